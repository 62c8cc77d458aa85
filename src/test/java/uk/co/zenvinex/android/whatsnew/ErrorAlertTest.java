/*
 * Tests the alert that ErrorHandler shows for a list of errors: which messages it joins and in
 * what order, when the Retry button appears, and which callback each button runs.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLHandshakeException;

import kotlin.Unit;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.zenvinex.android.whatsnew.activities.TabActivity;
import uk.co.zenvinex.android.whatsnew.errors.ConcurrentCallError;
import uk.co.zenvinex.android.whatsnew.errors.NetworkIOError;
import uk.co.zenvinex.android.whatsnew.errors.UnexpectedStatusError;
import uk.co.zenvinex.android.whatsnew.errors.UnknownError;
import uk.co.zenvinex.android.whatsnew.models.ErrorHandler;

public class ErrorAlertTest extends AppTest {
    /**
     * Counts of retry and dismiss callbacks, in that order; JUnit's new instance per test starts
     * them at zero, and they add up within a test.
     */
    private final int[] calls = {0, 0};

    private AlertDialog alert(java.util.List<? extends Error> errors, boolean retry) {
        // Remembers how many dialogs were shown so the wait ends on exactly one new one; retry
        // passes the retry callback, otherwise null.
        int shown = ShadowDialog.getShownDialogs().size();
        ErrorHandler.INSTANCE.handleErrors(errors, null, retry ? () -> { calls[0]++; return Unit.INSTANCE; } : null,
                () -> { calls[1]++; return Unit.INSTANCE; });
        waitFor(() -> ShadowDialog.getShownDialogs().size() == shown + 1);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void oneAlertHoldsEachKindOnceInOrderAndItsButtonsRunTheCallbacks() throws Exception {
        Activity login = startNext(start(TabActivity.class));
        AlertDialog alert = alert(Arrays.asList(new UnexpectedStatusError(500, null), new NetworkIOError(new SSLHandshakeException("x")),
                new NetworkIOError(new ConnectException()), new ConcurrentCallError(), new NetworkIOError(new SocketTimeoutException())), true);
        // Five errors make three parts, in a fixed order unlike the input's: both connection
        // failures share one connectivity line, then SSL, then the 500 as a server error, and the
        // concurrent-call error adds nothing.
        assertEquals(login.getString(R.string.network_connectivity_error) + "\n\n" + login.getString(R.string.ssl_error) + "\n\n"
                + login.getString(R.string.server_error), Shadows.shadowOf(alert).getMessage());
        assertEquals(login.getString(R.string.retry), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(alert, AlertDialog.BUTTON_POSITIVE, 1, 0);
        // After the Retry press above, a dismiss here makes the totals one retry and one
        // dismissal.
        press(alert(Collections.singletonList(new UnexpectedStatusError(422, null)), true), AlertDialog.BUTTON_NEUTRAL, 1, 1);

        alert = alert(Arrays.asList(new UnknownError(), new Error()), false);
        // An UnknownError and a plain Error give one generic message; with no retry callback the
        // positive button is hidden.
        assertEquals(login.getString(R.string.generic_error), Shadows.shadowOf(alert).getMessage());
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        press(alert, AlertDialog.BUTTON_NEUTRAL, 1, 2);
    }

    private void press(AlertDialog alert, int button, int retries, int dismissals) {
        alert.getButton(button).performClick();
        waitFor(() -> !alert.isShowing());
        assertEquals(retries, calls[0]);
        assertEquals(dismissals, calls[1]);
    }
}
