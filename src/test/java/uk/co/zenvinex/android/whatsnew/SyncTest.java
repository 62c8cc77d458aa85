/*
 * Checks the whole-app sync. SyncManager fetches device, profile, company, sites and submissions
 * in that order, posting a notification after each, then calls the completion and posts a finish
 * notification. A second sync started while one runs gets a ConcurrentCallError, and with the
 * server unreachable every fetch still runs and its error is gathered for the completion. Other
 * cases check that the refresh action becomes a progress bar during a sync, and that a push-token
 * refresh reaches both the server and the local device cache.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.ProgressBar;

import com.google.firebase.iid.FirebaseInstanceId;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.zenvinex.android.whatsnew.activities.TabActivity;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.BaseModel;
import uk.co.zenvinex.android.whatsnew.authenticator.models.AppMessagingService;
import uk.co.zenvinex.android.whatsnew.errors.ConcurrentCallError;
import uk.co.zenvinex.android.whatsnew.errors.NetworkIOError;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;
import uk.co.zenvinex.android.whatsnew.network.CompanyRepository;
import uk.co.zenvinex.android.whatsnew.network.DeviceRepository;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;
import uk.co.zenvinex.android.whatsnew.network.SiteRepository;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;
import uk.co.zenvinex.android.whatsnew.network.SyncManager;

public class SyncTest extends AppTest {
    /**
     * Seven notification names, in the order a sync posts them; syncTwice records them as they
     * arrive.
     */
    private static final String[] STEPS = {SyncManager.INSTANCE.getBeginFetchingAction(),
            DeviceRepository.INSTANCE.getEndFetchingAction(), ProfileRepository.INSTANCE.getEndFetchingAction(),
            CompanyRepository.INSTANCE.getEndFetchingAction(), SiteRepository.INSTANCE.getEndFetchingAction(),
            SubmissionRepository.INSTANCE.getEndFetchingAction(), SyncManager.INSTANCE.getFinishFetchingAction()};

    /** Runs two syncs at once: gives what the second got, and the notifications and completion of the first, in order. */
    private List<Object> syncTwice(Object[] second) {
        List<Object> seen = new ArrayList<>();
        for (String step : STEPS) {
            // Observers are registered under this test object, so removeObserver drops all seven
            // at once.
            NotificationCenter.INSTANCE.addObserver(this, step, info -> { seen.add(step); return Unit.INSTANCE; });
        }
        SyncManager.INSTANCE.syncAll(errors -> { seen.add(errors); return Unit.INSTANCE; });
        SyncManager.INSTANCE.syncAll(errors -> { second[0] = errors; return Unit.INSTANCE; });
        // Seven notifications plus the first sync's completion make eight entries.
        waitFor(() -> seen.size() == STEPS.length + 1);
        NotificationCenter.INSTANCE.removeObserver(this);
        return seen;
    }

    @Test
    public void syncFetchesEachInTurnAndCollectsErrorsWithoutStopping() throws Exception {
        signIn(newUser("Sync"));
        String token = DeviceRepository.INSTANCE.getDevice().getAuthenticationToken();
        // Changing the job title on the server first shows that the sync's profile fetch brings it
        // into the repository.
        call("PATCH", "/profile", new JSONObject().put("user", new JSONObject().put("job_title", "Foreman")), token);
        Object[] second = {null};
        List<Object> expected = new ArrayList<Object>(Arrays.asList(STEPS));
        // On success the completion is handed null rather than an empty list, so a null entry
        // marks where it ran.
        expected.add(6, null);  // completion, between the last fetch and the finish notification
        assertEquals(expected, syncTwice(second));
        assertEquals(ConcurrentCallError.class, ((List<?>) second[0]).get(0).getClass());
        assertEquals("Foreman", ProfileRepository.INSTANCE.getCurrentProfile().getJobTitle());
        assertEquals(3, SiteRepository.INSTANCE.getSites().size());

        String url = server.getUrl();
        // Binding port 0 gets a free port; closing the socket at once leaves nothing listening
        // there, so each fetch fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            pointAt("http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            List<Object> seen = syncTwice(second);
            // set returns the error list it replaces, and the null put in its place lets the order
            // be compared as before.
            List<?> errors = (List<?>) seen.set(6, null);
            assertEquals(expected, seen);
            // One network error for each of the five fetches, showing that a failure does not stop
            // the later fetches.
            assertEquals(5, errors.size());
            for (Object error : errors) {
                assertTrue(error instanceof NetworkIOError);
            }
        } finally {
            pointAt(url);
        }
    }

    /**
     * Updates the property and sets the client up again on the new base URL.
     */
    static void pointAt(String url) {
        System.setProperty(ApiClient.BASE_URL_PROPERTY, url);
        ApiClient.INSTANCE.setup(url);
    }

    @Test
    public void refreshShowsOnSubmissionTabsAndProgressWhileSyncing() throws Exception {
        signIn(newUser("Refresh"));
        TabActivity tabs = start(TabActivity.class);
        TabLayout tabLayout = tabs.findViewById(ResourceIds.ViewId.tabLayout);
        for (int tab : new int[] {3, 2, 1, 0}) {
            tabLayout.getTabAt(tab).select();
            waitFor(() -> true);
            // Only tabs 0 and 1, the submission lists, carry the refresh action.
            assertEquals(tab < 2, tabs.findViewById(R.id.action_refresh) != null);
        }
        synchronized (server) {  // holds the server's answers back while the sync is under way
            tabs.findViewById(R.id.action_refresh).performClick();
            // With the replies held back the sync cannot finish, so fetching is still reported and
            // the action can be seen as a progress bar.
            assertTrue(SyncManager.INSTANCE.isAnyFetching());
            waitFor(() -> tabs.findViewById(R.id.action_refresh) instanceof ProgressBar);
        }
        waitForSync();
        // Once the block releases the server, the sync completes and the action is restored.
        waitFor(() -> !(tabs.findViewById(R.id.action_refresh) instanceof ProgressBar));
    }

    @Test
    public void tokenRefreshSendsThePushTokenToTheServer() throws Exception {
        String email = newUser("Push");
        signIn(email);
        // The cache below is read by user id, and with equal ids that read could not tell the two
        // ids apart.
        if (ApiClient.INSTANCE.getUserId().equals(DeviceRepository.INSTANCE.getDevice().getId())) {
            signIn(email);  // a second device, so that the device and user ids differ
        }
        String token = DeviceRepository.INSTANCE.getDevice().getAuthenticationToken();
        Robolectric.setupService(AppMessagingService.class).onTokenRefresh();
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        // The server's device record, read with the device token, must end up with the token
        // Firebase reports.
        waitFor(() -> pushToken.equals(call("GET", "/device", null, token).opt("push_token")));
        int userId = ApiClient.INSTANCE.getUserId();
        // The device cache, read by the user id, must also hold the same push token.
        waitFor(() -> pushToken.equals(((BaseModel) DeviceRepository.getDeviceCache(DeviceRepository.INSTANCE).readById(userId)).getCacheJson().opt("push_token")));
    }
}
