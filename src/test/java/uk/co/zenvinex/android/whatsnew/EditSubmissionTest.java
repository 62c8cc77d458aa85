/*
 * Tests the edit screen for a submission seeded over HTTP. One test reaches the screen from the
 * details screen's edit menu, moves the submission to another site with new details, and checks
 * both the server and the refreshed details screen. The other opens the screen directly and checks
 * the validation order and the site-not-listed entry.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import uk.co.zenvinex.android.whatsnew.activities.EditSubmissionActivity;
import uk.co.zenvinex.android.whatsnew.activities.SiteRequestActivity;

public class EditSubmissionTest extends BrowsingTest {

    private static void select(Activity edit, int position) {
        ((Spinner) edit.findViewById(ResourceIds.ViewId.siteSpinner)).setSelection(position);
        waitFor(() -> true);
    }

    /**
     * Presses Update and gives the snackbar's text, or null when no snackbar appeared; any
     * snackbar shown must sit on the red background, checked on the text view's grandparent.
     */
    private static String update(Activity edit) {
        edit.findViewById(ResourceIds.ViewId.updateSubmissionButton).performClick();
        waitFor(() -> true);
        TextView snackbar = edit.findViewById(android.support.design.R.id.snackbar_text);
        if (snackbar == null) return null;
        assertEquals(edit.getColor(R.color.redColor), ((ColorDrawable) ((View) snackbar.getParent().getParent()).getBackground()).getColor());
        return snackbar.getText().toString();
    }

    @Test
    public void editingChangesTheSiteAndDetailsAndTheDetailsScreenShowsThem() throws Exception {
        String me = newUser("Editor");
        String mine = token(me);
        int id = submit(mine, 1, "Cracked lintel");
        signIn(me);
        Activity details = details(id);
        Shadows.shadowOf(details).clickMenuItem(R.id.action_edit);
        // Peeking leaves the intent queued for startNext and keeps it, so the details screen can
        // be answered with a result later.
        Intent request = Shadows.shadowOf(details).peekNextStartedActivity();
        Activity edit = startNext(details);
        assertTrue(edit instanceof EditSubmissionActivity);
        Spinner spinner = edit.findViewById(ResourceIds.ViewId.siteSpinner);
        assertEquals("P-1001 - Riverside Apartments", spinner.getSelectedItem());
        EditText text = edit.findViewById(ResourceIds.ViewId.detailsTextView);
        assertEquals("Cracked lintel", text.getText().toString());

        // Position 3 is the site that is checked below as site_id 3.
        select(edit, 3);
        text.setText("Lintel replaced");
        assertNull(update(edit));
        waitFor(edit::isFinishing);
        assertEquals("Lintel replaced", serverJson(mine, id).getString("description"));
        assertEquals(3, serverJson(mine, id).getInt("site_id"));
        // A cancelled result with no data is enough for the details screen to show the edited
        // description and site.
        Shadows.shadowOf(details).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Lintel replaced", ((TextView) details.findViewById(ResourceIds.ViewId.descriptionLabel)).getText().toString());
        assertEquals("Millbrook Primary School Extension", ((TextView) details.findViewById(ResourceIds.ViewId.siteNameLabel)).getText().toString());
    }

    @Test
    public void detailsAreCheckedBeforeTheSiteAndSiteNotListedAsksForANewSite() throws Exception {
        String me = newUser("Editor");
        int id = submit(token(me), 2, "Scaffold");
        signIn(me);
        Activity edit = open(new Intent(RuntimeEnvironment.getApplication(), EditSubmissionActivity.class).putExtra("submissionId", id));
        ((EditText) edit.findViewById(ResourceIds.ViewId.detailsTextView)).setText("");
        // With empty details and position 0 together, the details error comes first; position 0
        // then yields the site error once the details are filled.
        select(edit, 0);
        assertEquals(edit.getString(R.string.error_details_required), update(edit));
        ((EditText) edit.findViewById(ResourceIds.ViewId.detailsTextView)).setText("Scaffold down");
        assertEquals(edit.getString(R.string.error_site_required), update(edit));

        Spinner spinner = edit.findViewById(ResourceIds.ViewId.siteSpinner);
        // The last spinner entry is the site-not-listed choice; choosing it starts the site
        // request screen and puts the selection back at 0.
        assertEquals(edit.getString(R.string.site_not_listed), spinner.getItemAtPosition(spinner.getCount() - 1));
        select(edit, spinner.getCount() - 1);
        assertEquals(SiteRequestActivity.class.getName(), Shadows.shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, spinner.getSelectedItemPosition());
    }
}
