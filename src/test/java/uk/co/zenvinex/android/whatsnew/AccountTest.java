/*
 * Drives the account screens against the stub server: the account tab shows the signed-in user's
 * profile, its rows open the editor and the contact screen, and the tab refreshes on the editor's
 * result, after a server-side change plus a profile fetch, and on logout. The other tests check
 * how the editor reports the server's email refusals, the order of its own field checks, and the
 * chooser intents behind each contact row. Each test makes its own user with newUser and signs in
 * before launching any screen, so no test depends on another's data.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.zenvinex.android.whatsnew.ResourceIds.ViewId;
import uk.co.zenvinex.android.whatsnew.activities.ContactActivity;
import uk.co.zenvinex.android.whatsnew.activities.EditAccountActivity;
import uk.co.zenvinex.android.whatsnew.activities.TabActivity;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.fragments.AccountFragment;
import uk.co.zenvinex.android.whatsnew.network.DeviceRepository;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;

public class AccountTest extends AppTest {
    /**
     * The editor's checked fields in the order it marks them; editorMarksOneFieldAtATimeInOrder
     * indexes this array by step, so reordering it changes that test's expectations.
     */
    private static final int[] CHECKED = {ViewId.firstNameTextField, ViewId.lastNameTextField, ViewId.emailTextField, ViewId.jobTitleTextField};

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static void type(Activity in, int id, String text) {
        ((EditText) in.findViewById(id)).setText(text);
    }

    /**
     * Reads the profile from the server itself rather than from the app, so asserts see what the
     * editor really saved.
     */
    private static JSONObject profile() throws Exception {
        return call("GET", "/profile", null, DeviceRepository.INSTANCE.getDevice().getAuthenticationToken());
    }

    @Test
    public void accountTabShowsTheProfileOpensItsRowsAndRefreshes() throws Exception {
        String email = newUser("Account");
        signIn(email);
        TabActivity tabs = start(TabActivity.class);
        ((TabLayout) tabs.findViewById(ViewId.tabLayout)).getTabAt(3).select();
        waitFor(() -> true);
        View tab = null;
        // If no AccountFragment is attached, tab stays null and the first text() call throws.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AccountFragment) tab = fragment.getView();
        }
        // A second variable because tab is reassigned in the loop and so cannot be captured by the
        // lambda further down.
        View account = tab;
        assertEquals("Account Tester", text(account, ViewId.fullNameTextField));
        assertEquals(email, text(account, ViewId.emailTextField));
        assertEquals("01234 567890", text(account, ViewId.telephoneTextField));
        assertEquals("Site manager", text(account, ViewId.jobTitleTextField));
        // newUser sends only a company code; the company name shown here is what the server
        // returns for that code.
        assertEquals("Harbourside Construction Ltd", text(account, ViewId.companyNameTextField));

        account.findViewById(ViewId.accountDetailsLayout).performClick();
        // Peeked, not taken, so startNext can still consume it and the same intent can be handed
        // back to receiveResult below.
        Intent edit = Shadows.shadowOf(tabs).peekNextStartedActivity();
        Activity editor = startNext(tabs);
        assertTrue(editor instanceof EditAccountActivity);
        type(editor, ViewId.jobTitleTextField, "Foreman");
        editor.findViewById(ViewId.updateAccountButton).performClick();
        waitFor(editor::isFinishing);
        // Finishing the editor alone leaves the tab as it was; only the RESULT_OK delivered for
        // this request makes it reload.
        assertEquals("Site manager", text(account, ViewId.jobTitleTextField));
        Shadows.shadowOf(tabs).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("Foreman", text(account, ViewId.jobTitleTextField));

        account.findViewById(ViewId.contactLayout).performClick();
        assertTrue(startNext(tabs) instanceof ContactActivity);

        // Changes the name on the server behind the app's back; the tab only updates once
        // fetchProfile brings the change in, and the callback's result is ignored.
        call("PATCH", "/profile", new JSONObject().put("user", new JSONObject().put("first_name", "Renamed")),
                DeviceRepository.INSTANCE.getDevice().getAuthenticationToken());
        ProfileRepository.INSTANCE.fetchProfile((profile, error) -> kotlin.Unit.INSTANCE);
        waitFor(() -> text(account, ViewId.fullNameTextField).equals("Renamed Tester"));
        ApiClient.INSTANCE.broadcastLogout();
        // Checked straight after the broadcast with no waitFor, so the tab clears its fields
        // synchronously on logout.
        assertEquals("", text(account, ViewId.fullNameTextField));
        assertEquals("", text(account, ViewId.companyNameTextField));
    }

    @Test
    public void editorSendsTheChangeAndShowsTheServersEmailErrors() throws Exception {
        String taken = newUser("Taken");
        String email = newUser("Editor");
        signIn(email);
        Activity editor = start(EditAccountActivity.class);
        assertEquals("Editor", text(editor.getWindow().getDecorView(), ViewId.firstNameTextField));
        assertEquals(email, text(editor.getWindow().getDecorView(), ViewId.emailTextField));
        assertEquals("01234 567890", text(editor.getWindow().getDecorView(), ViewId.telephoneTextField));

        // Each pair is an email and the message the server sends back for it; "editor@example."
        // gets past the editor's own check and reaches the server.
        String[][] refusals = {{taken, "The email address has already been taken"}, {"editor@example.", "The email address is invalid"}};
        for (String[] refusal : refusals) {
            type(editor, ViewId.emailTextField, refusal[0]);
            // Counted before the click, so get(shown) below is the first dialog this click opened:
            // the email message, followed by the generic server_error alert, two dialogs per
            // refusal.
            int shown = ShadowDialog.getShownDialogs().size();
            editor.findViewById(ViewId.updateAccountButton).performClick();
            waitFor(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
            Dialog emailDialog = ShadowDialog.getShownDialogs().get(shown);
            assertEquals(refusal[1], ((TextView) emailDialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals(editor.getString(R.string.server_error), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        assertFalse(editor.isFinishing());

        // Sending the user's own email again is accepted, and a blank telephone is stored as JSON
        // null.
        type(editor, ViewId.emailTextField, email);
        type(editor, ViewId.firstNameTextField, "Edited");
        type(editor, ViewId.telephoneTextField, "");
        editor.findViewById(ViewId.updateAccountButton).performClick();
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        JSONObject saved = profile();
        assertEquals("Edited", saved.get("first_name"));
        assertEquals(email, saved.get("email"));
        assertTrue(saved.isNull("telephone"));
    }

    @Test
    public void editorMarksOneFieldAtATimeInOrder() throws Exception {
        signIn(newUser("Order"));
        Activity editor = start(EditAccountActivity.class);
        for (int id : CHECKED) {
            // Clearing every checked field plus the telephone makes each save attempt stop at the
            // first empty or invalid field.
            type(editor, id, "");
        }
        type(editor, ViewId.telephoneTextField, "");
        String[] fill = {"First", "Last", "not-an-email", "first@example.com", "Builder"};
        List<Integer> marked = new ArrayList<>();
        for (int step = 0; step < fill.length; step++) {
            editor.findViewById(ViewId.updateAccountButton).performClick();
            marked.clear();
            for (int id : CHECKED) {
                if (((EditText) editor.findViewById(id)).getError() != null) marked.add(id);
            }
            // Traced: steps 0, 1, 2 give indexes 0, 1, 2; step 2 fills the email with
            // "not-an-email", so step 3 marks the email again (index 2) as invalid; step 4 gives
            // index 3, the job title.
            int expected = CHECKED[step < 3 ? step : step - 1];
            assertEquals(Collections.singletonList(expected), marked);
            assertEquals(editor.getString(step == 3 ? R.string.error_invalid_email : R.string.error_field_required),
                    ((EditText) editor.findViewById(expected)).getError().toString());
            type(editor, expected, fill[step]);
        }
        // The telephone is still blank here yet the save succeeds, so it is optional.
        editor.findViewById(ViewId.updateAccountButton).performClick();
        waitFor(editor::isFinishing);
        assertEquals("Builder", profile().get("job_title"));
    }

    @Test
    public void contactRowsOpenChoosers() throws Exception {
        signIn(newUser("Contact"));
        Activity contact = start(ContactActivity.class);
        Intent dial = chosen(contact, ViewId.callLayout);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+440000000000", dial.getDataString());
        Intent email = chosen(contact, ViewId.emailLayout);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals("info@company.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent site = chosen(contact, ViewId.onlineLayout);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://company.example", site.getDataString());
        // Every row, the website rows included, opens a chooser; the asserts compare the intent
        // inside it.
        assertEquals("https://app.company.example", chosen(contact, ViewId.onlineWhatsNewLayout).getDataString());
    }

    /**
     * Clicks a row, requires that a chooser was started and returns the intent it wraps;
     * getNextStartedActivity consumes it, so each call sees only its own row's intent.
     */
    private static Intent chosen(Activity from, int row) {
        from.findViewById(row).performClick();
        Intent chooser = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
