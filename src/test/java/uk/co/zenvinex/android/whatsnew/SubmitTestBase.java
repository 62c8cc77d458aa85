/*
 * Base for Submit-tab tests: a fresh user signs in, TabActivity is launched through a kept
 * controller, and the SubmitFragment is found among its fragments. Helpers then act on that
 * fragment's view, drive the main looper, fake a camera app or a gallery item, and hand results
 * back for activities the form started. openSubmitTab must run before any helper that touches tabs
 * or form, since both stay null until then. Time moves only when idle is called, so helpers that
 * trigger work end with idle(0).
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;

import uk.co.zenvinex.android.whatsnew.activities.TabActivity;
import uk.co.zenvinex.android.whatsnew.fragments.SubmitFragment;

/** The app started by a new signed-in user, on its Submit tab. */
abstract class SubmitTestBase extends AppTest {
    protected ActivityController<TabActivity> controller;
    protected TabActivity tabs;
    protected SubmitFragment form;

    protected void openSubmitTab(String firstName) throws Exception {
        signIn(newUser(firstName));
        controller = Robolectric.buildActivity(TabActivity.class);
        tabs = launch(controller);
        // If several SubmitFragment instances were listed, the last one would be kept.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SubmitFragment) {
                form = (SubmitFragment) fragment;
            }
        }
        // What a phone's MimeTypeMap knows; Robolectric's is empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(tabs.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        idle(0);
    }

    protected static void idle(long millis) {
        // Runs the tasks on the paused main looper that fall due within millis; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected View view(int id) {
        return form.getView().findViewById(id);
    }

    protected GridView grid() {
        return (GridView) view(ResourceIds.ViewId.attachmentsGridView);
    }

    protected void tapCell(int position) {
        // The grid gets no row view, and the position doubles as the item id.
        grid().performItemClick(null, position, position);
        idle(0);
    }

    /** Taps the add cell, then 0 take a picture ... 3 choose a video. */
    protected void addAttachment(int choice) {
        // The add cell is taken to be the last one: with two attachments the count is 3 and
        // position 2 is tapped.
        tapCell(grid().getAdapter().getCount() - 1);
        shadowOf((AlertDialog) latestDialog()).clickOnItem(choice);
        idle(0);
    }

    /** Installs an app that answers the action, like a phone's camera app. */
    protected void installApp(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        // Any names work here; the entry is registered for an intent that has just this action.
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        shadowOf(tabs.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    /** A gallery item: its path column, or null when only its content can be read. */
    protected Uri galleryItem(String path, byte[] content) {
        // nanoTime keeps each item's URI distinct, so cursors and streams set by earlier calls are
        // not overwritten.
        Uri uri = Uri.parse("content://com.example.gallery/media/" + System.nanoTime());
        shadowOf(tabs.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            // Every column lookup gives index 0 and every string read gives the path, whatever
            // column the app asks for.
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return path; }
            @Override public void close() { }
        });
        shadowOf(tabs.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(content));
        return uri;
    }

    /** Launches the screen the form started last, leaving its request for answerLast. */
    protected <T extends Activity> T launchNext(Class<T> screen) {
        // Peeking leaves the intent queued, so answerLast can still take it and deliver a result.
        return launch(Robolectric.buildActivity(screen, shadowOf(tabs).peekNextStartedActivity()));
    }

    /** Gives the result of the activity the form started last, as the app receives it. */
    protected Intent answerLast(int resultCode, Intent data) {
        // Unlike peek, this takes the intent off the queue, so each started activity is answered
        // at most once.
        Intent request = shadowOf(tabs).getNextStartedActivity();
        shadowOf(tabs).receiveResult(request, resultCode, data);
        idle(0);
        return request;
    }

    protected static File file(File dir, String name, byte[] content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Asserts the last snackbar shows the message on red. */
    protected static void assertRedSnackbar(Activity activity, int message) {
        idle(0);
        TextView text = (TextView) find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(message), text.getText().toString());
        // The snackbar's background is held two levels above its text view.
        View bar = (View) text.getParent().getParent();
        assertEquals(activity.getColor(R.color.redColor), ((ColorDrawable) bar.getBackground()).getColor());
    }

    private static View find(View view, int id) {
        View found = view.getId() == id ? view : null;
        // Searches depth first, and a later match replaces an earlier one, so with duplicate ids
        // the last in traversal order wins; for a parent and a child sharing the id, the child is
        // returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = find(((ViewGroup) view).getChildAt(i), id);
            found = child != null ? child : found;
        }
        return found;
    }
}
