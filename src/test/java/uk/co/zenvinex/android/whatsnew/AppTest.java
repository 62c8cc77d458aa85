package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubApiServer;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.DeviceModel;
import uk.co.zenvinex.android.whatsnew.network.SyncManager;

/**
 * Runs the app from its own start (WhatsNewApplication from the manifest) against the stub server,
 * which one static instance serves for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PASSWORD = "secret1";
    protected static final int COMPANY_CODE = 4821;
    protected static StubApiServer server;
    private static final OkHttpClient http = new OkHttpClient();
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = new StubApiServer();
            server.start();
        }
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.getUrl());
    }

    /**
     * Closes every screen the test launched, so no observer of an old screen reacts in a later
     * test, and lets a running sync end.
     */
    @After
    public void closeScreens() {
        waitForSync();
        for (ActivityController<?> controller : launched) {
            try {
                controller.pause().stop();
            } catch (RuntimeException alreadyStopped) {
                // a finished or paused screen
            }
            controller.destroy();
        }
        launched.clear();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) {
        try {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Runs the main looper until no repository fetches. */
    protected static void waitForSync() {
        waitFor(() -> !SyncManager.INSTANCE.isAnyFetching());
    }

    /** Calls the stub server directly; token may be null. */
    protected static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        Request.Builder request = new Request.Builder().url(server.getUrl() + path)
                .method(method, body != null ? RequestBody.create(MediaType.parse("application/json"), body.toString()) : null);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        try (Response response = http.newCall(request.build()).execute()) {
            Object json = new JSONTokener(response.body().string()).nextValue();
            return json instanceof JSONObject ? ((JSONObject) json).put("status", response.code()) : new JSONObject().put("status", response.code()).put("list", json);
        }
    }

    /** Signs a new user up with the server and gives their email. */
    protected static String newUser(String firstName) throws Exception {
        String email = firstName.toLowerCase() + "-" + UUID.randomUUID() + "@example.com";
        JSONObject user = new JSONObject().put("first_name", firstName).put("last_name", "Tester").put("email", email)
                .put("password", PASSWORD).put("password_confirmation", PASSWORD).put("telephone", "01234 567890")
                .put("job_title", "Site manager").put("company_code", COMPANY_CODE);
        assertNotNull(call("POST", "/signup", new JSONObject().put("user", user), null).opt("id"));
        return email;
    }

    /** Signs in through the app's own ApiClient.login and waits for the sync it starts. */
    protected static void signIn(String email) {
        final boolean[] done = {false};
        DeviceModel device = new DeviceModel();
        device.setName("test");
        ApiClient.INSTANCE.login(email, PASSWORD, device, new Function2<DeviceModel, Error, Unit>() {
            @Override
            public Unit invoke(DeviceModel deviceModel, Error error) {
                done[0] = true;
                return Unit.INSTANCE;
            }
        });
        waitFor(() -> done[0]);
        SyncManager.syncAll$default(SyncManager.INSTANCE, null, 1, null);
        waitForSync();
    }

    protected static <T extends Activity> T start(Class<T> activity) {
        return launch(Robolectric.buildActivity(activity));
    }

    /** Like Android, an activity that finishes in onCreate is not resumed. */
    protected static <T extends Activity> T launch(ActivityController<T> controller) {
        launched.add(controller);
        if (!controller.create().get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Starts the activity that the given one started last. */
    protected static Activity startNext(Activity from) throws Exception {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(Robolectric.buildActivity(screen, next));
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
