/*
 * Checks the site-request path from the Submit tab: choosing the spinner's last entry opens the
 * request screen, which validates its fields, posts the request to the stub server and finishes
 * with a result that the tab turns into a confirmation dialog. A second case makes the server
 * refuse the request and checks that the screen stays open and usable. Both cases need
 * SubmitTestBase to have signed in a fresh user and opened the tab, and need launchNext to only
 * peek the started intent so answerLast can still deliver its result.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import uk.co.zenvinex.android.whatsnew.activities.SiteRequestActivity;

public class SiteRequestTest extends SubmitTestBase {

    private SiteRequestActivity openRequestForm() {
        Spinner spinner = (Spinner) view(ResourceIds.ViewId.siteSpinner);
        spinner.setSelection(4);  // "My site is not listed"
        idle(0);
        // Choosing the not-listed entry starts the request screen and puts the spinner back on its
        // prompt, so position 0 is expected here rather than 4.
        assertEquals(0, spinner.getSelectedItemPosition());
        return launchNext(SiteRequestActivity.class);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void aRequestedSiteReachesTheServerAndTheSubmitTabConfirms() throws Exception {
        openSubmitTab("Request");
        SiteRequestActivity screen = openRequestForm();
        // Counting requests first lets the test prove that a submit blocked by validation sent
        // nothing to the server.
        int before = server.getSiteRequests().size();
        screen.findViewById(ResourceIds.ViewId.requestSiteButton).performClick();
        assertEquals("This field is required", ((EditText) screen.findViewById(ResourceIds.ViewId.siteNameTextField)).getError().toString());
        assertEquals(before, server.getSiteRequests().size());

        type(screen, ResourceIds.ViewId.siteNameTextField, "Harbour Lofts");
        type(screen, ResourceIds.ViewId.addressLine1TextField, "1 Dock Lane");
        type(screen, ResourceIds.ViewId.townTextField, "Bristol");
        type(screen, ResourceIds.ViewId.countyTextField, "Avon");
        type(screen, ResourceIds.ViewId.postcodeTextField, "BS1 5AA");
        screen.findViewById(ResourceIds.ViewId.requestSiteButton).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The newest request is the last in the server's list, and an address line left untyped
        // arrives there as JSON null.
        JSONObject received = server.getSiteRequests().get(server.getSiteRequests().size() - 1);
        assertEquals("Harbour Lofts", received.getString("name"));
        assertEquals("1 Dock Lane", received.getString("address_line_1"));
        assertTrue(received.isNull("address_line_2"));
        assertEquals("BS1 5AA", received.getString("postcode"));

        // Delivers the finished request screen's result to the tab, which is what makes the
        // confirmation dialog appear.
        answerLast(Activity.RESULT_OK, null);
        assertEquals(tabs.getString(R.string.site_requested_message), shadowOf((AlertDialog) latestDialog()).getMessage());
    }

    @Test
    public void aRefusedRequestShowsTheErrorAndKeepsTheForm() throws Exception {
        openSubmitTab("Refusal");
        SiteRequestActivity screen = openRequestForm();
        type(screen, ResourceIds.ViewId.siteNameTextField, "  ");  // the server refuses a blank name (422)
        screen.findViewById(ResourceIds.ViewId.requestSiteButton).performClick();
        // The refusal comes back asynchronously, so the test waits for the dialog instead of
        // checking right after the click.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(screen.getString(R.string.server_error), shadowOf((AlertDialog) latestDialog()).getMessage());
        assertFalse(screen.isFinishing());
        // The form stays visible and the button stays enabled, so the user can correct the name
        // and send again.
        assertEquals(View.VISIBLE, screen.findViewById(ResourceIds.ViewId.contentScrollView).getVisibility());
        assertTrue(screen.findViewById(ResourceIds.ViewId.requestSiteButton).isEnabled());
    }
}
