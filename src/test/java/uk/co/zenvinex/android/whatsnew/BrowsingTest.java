/*
 * Gives browsing tests their server-side data and their hands on the app's screens. token
 * registers a device under Basic credentials and yields the bearer token that submit and
 * serverJson send; submit returns the new submission's server id; serverJson reads that submission
 * back from the listing; and changeFirstAttachment feeds an edited copy of it into the app's
 * repository as network input. The view helpers run under Robolectric and expect the list or
 * screen to be laid out already, giving null or failing when it is not.
 */
package uk.co.zenvinex.android.whatsnew;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import uk.co.zenvinex.android.whatsnew.activities.SubmissionDetailsActivity;
import uk.co.zenvinex.android.whatsnew.activities.TabActivity;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.api.TargetParameters;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;

/** Seeds submissions through the stub server's HTTP API, as the app's users would have made them. */
public abstract class BrowsingTest extends AppTest {
    /**
     * One client for every seeding call, so all of them share OkHttp's connection pool.
     */
    private static final OkHttpClient http = new OkHttpClient();

    /** A new device's token for the user. */
    protected static String token(String email) throws Exception {
        // Posts a device named seed under the user's Basic credentials; the answer's
        // authentication_token is the bearer token for every later call.
        Request request = new Request.Builder().url(server.getUrl() + "/devices").header("Authorization", Credentials.basic(email, PASSWORD))
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"device\":{\"name\":\"seed\"}}")).build();
        // Closing the response in try-with-resources frees its connection; the body can be read
        // only once.
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string()).getString("authentication_token");
        }
    }

    /** Posts a submission with one file of each given mime type; gives its id. */
    protected static int submit(String token, int siteId, String description, String... mimeTypes) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("submission[site_id]", String.valueOf(siteId))
                .addFormDataPart("submission[description]", description)
                .addFormDataPart("submission[has_more_details]", "false");
        for (String type : mimeTypes) {
            // image/png gets real PNG bytes from png(); any other type gets its own name as UTF-8
            // bytes, so application/pdf sends 15 bytes.
            byte[] data = type.equals("image/png") ? png() : type.getBytes(StandardCharsets.UTF_8);
            // The file name takes the part after the slash, so image/png becomes file.png; with no
            // slash indexOf gives -1 and the whole type is used, as in file.text.
            body.addFormDataPart("attachments[]", "file." + type.substring(type.indexOf('/') + 1), RequestBody.create(MediaType.parse(type), data));
        }
        Request request = new Request.Builder().url(server.getUrl() + "/submissions").header("Authorization", "Bearer " + token).post(body.build()).build();
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string()).getInt("id");
        }
    }

    /**
     * Encodes a 40 by 30 RGB image, every pixel still zero and so black, as PNG in memory.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The server's JSON of a submission, as its listing gives it. */
    protected static JSONObject serverJson(String token, int id) throws Exception {
        JSONArray list = call("GET", "/submissions/all", null, token).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            // Linear scan of the whole listing; an id not in it fails the test below.
            if (list.getJSONObject(i).getInt("id") == id) return list.getJSONObject(i);
        }
        throw new AssertionError("no submission " + id);
    }

    /** The app's copy of the submission gets the server's answer with its first attachment's key changed. */
    protected static void changeFirstAttachment(String token, int id, String key, Object value) throws Exception {
        JSONObject json = serverJson(token, id);
        // Only this local copy changes, not the server's; getJSONObject(0) throws if the
        // submission has no attachments.
        json.getJSONArray("attachments").getJSONObject(0).put(key, value);
        for (SubmissionRequest submission : SubmissionRepository.INSTANCE.getSubmissions()) {
            // Every app copy with this id takes the edited JSON as network input; if the app holds
            // none, nothing changes and no error is raised.
            if (submission.getId() == id) submission.setAttributesFromJson(json, TargetParameters.Target.NETWORK_IN);
        }
    }

    protected static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the list has no holder at this position, for example before layout or after
        // the row is recycled.
        return holder != null ? holder.itemView : null;
    }

    protected static boolean loaded(View cell) {
        // A missing cell counts as not loaded, so a wait can poll before the row exists; a spinner
        // that is GONE or INVISIBLE counts as loaded.
        return cell != null && cell.findViewById(ResourceIds.ViewId.indeterminateProgressBar).getVisibility() != View.VISIBLE;
    }

    protected static int icon(View cell) {
        // Robolectric's record of the resource id the drawable was made from, so tests can compare
        // it with R.drawable ids.
        return Shadows.shadowOf(((ImageView) cell.findViewById(ResourceIds.ViewId.imageView)).getDrawable()).getCreatedFromResId();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the list's row at the position, as a finger would. */
    protected static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        // Centre of the row in the list's own coordinates, as left and top are relative to the
        // parent; a row at left 0, width 480, top 200, height 100 is tapped at 240, 250.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same point 50 ms later go through the list's own touch
        // dispatch; the row must be laid out, or row() gives null and this throws.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The details screen, as a list's tap opens it. */
    protected static Activity details(int id) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), SubmissionDetailsActivity.class).putExtra("submissionId", id));
    }

    /** Taps the details' attachment; gives the intent it started, if any. */
    protected static Intent click(Activity details, int position) {
        GridView grid = details.findViewById(ResourceIds.ViewId.attachmentsGridView);
        // getChildAt counts visible children, so it matches the position only while the grid shows
        // its first item first; the position is passed as the id too.
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Takes the next started intent off Robolectric's queue, or null when the click started
        // nothing.
        return Shadows.shadowOf(details).getNextStartedActivity();
    }

    protected static Activity open(Intent intent) throws Exception {
        // Needs an explicit component, whose class name picks the activity class handed to launch.
        return launch(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
    }

    /** The list of the tab's fragment. */
    protected static RecyclerView list(TabActivity tabs, Class<? extends Fragment> tab) {
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            // The first fragment of the given class wins; its view must already be created, or
            // getView gives null.
            if (tab.isInstance(fragment)) return fragment.getView().findViewById(ResourceIds.ViewId.recyclerView);
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }
}
