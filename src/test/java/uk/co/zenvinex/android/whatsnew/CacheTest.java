/*
 * Checks the app's on-disk caches, both end to end and piece by piece. The first test seeds a
 * submission over HTTP, syncs, points the app at a port where nothing listens and restarts it. It
 * then expects one connectivity alert with no Retry and all data read back from disk, and after
 * logout the repositories must be empty both in memory and on disk. The other tests drive
 * ObjectCache directly and check which model fields go to the network and which go to the cache.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Arrays;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.zenvinex.android.whatsnew.activities.TabActivity;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.CompanyModel;
import uk.co.zenvinex.android.whatsnew.api.DeviceModel;
import uk.co.zenvinex.android.whatsnew.api.ObjectCache;
import uk.co.zenvinex.android.whatsnew.api.TargetParameters;
import uk.co.zenvinex.android.whatsnew.fragments.AccountFragment;
import uk.co.zenvinex.android.whatsnew.network.CompanyRepository;
import uk.co.zenvinex.android.whatsnew.network.DeviceRepository;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;
import uk.co.zenvinex.android.whatsnew.network.SiteRepository;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;
import uk.co.zenvinex.android.whatsnew.network.SyncManager;

public class CacheTest extends AppTest {

    @Test
    public void restartWithNoServerShowsTheLastDataAndLogoutEmptiesIt() throws Exception {
        String email = newUser("Cache");
        signIn(email);
        String token = DeviceRepository.INSTANCE.getDevice().getAuthenticationToken();
        // Posted straight to the server with the device's token, so the app only learns of it by
        // syncing.
        MultipartBody submission = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("submission[site_id]", "2").addFormDataPart("submission[description]", "Kept").build();
        new OkHttpClient().newCall(new Request.Builder().url(server.getUrl() + "/submissions").post(submission)
                .header("Authorization", "Bearer " + token).build()).execute().close();
        // Mask 1 marks the first argument for its default value, so the null passed for it is not
        // used.
        SyncManager.syncAll$default(SyncManager.INSTANCE, null, 1, null);
        waitForSync();
        // Kept to show that the restarted app reads the same device from disk.
        Integer deviceId = DeviceRepository.INSTANCE.getDevice().getId();
        start(TabActivity.class);  // a resumed screen for the alert, whenever the failures arrive

        String url = server.getUrl();
        // Port 0 gets a free port; closing the socket before the app uses it leaves nothing
        // listening there, so connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            SyncTest.pointAt("http://127.0.0.1:" + closed.getLocalPort());
        }
        // The finally block points the app back at the real server even when an assertion fails,
        // so later tests still reach it.
        try {
            RuntimeEnvironment.getApplication().onCreate();  // a new start: loads from disk, then syncs
            TabActivity tabs = start(TabActivity.class);
            // Waits for both the alert and the end of every fetch, so no later failure can add a
            // second dialog after the count below.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !SyncManager.INSTANCE.isAnyFetching());
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(tabs.getString(R.string.network_connectivity_error), Shadows.shadowOf(alert).getMessage());
            // The positive button, which holds Retry when one is offered, is hidden here.
            assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

            // Device, companies, sites and the submission posted above all come from disk, as the
            // server cannot be reached.
            assertEquals(deviceId, DeviceRepository.INSTANCE.getDevice().getId());
            assertEquals(2, CompanyRepository.INSTANCE.getCachedCompanies().size());
            assertEquals(3, SiteRepository.INSTANCE.getSites().size());
            assertTrue(SubmissionRepository.INSTANCE.getSubmissions().stream().anyMatch(it -> "Kept".equals(it.getDescription())));
            View account = null;
            // If no AccountFragment is attached, account stays null and the lookups below throw.
            for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AccountFragment) account = fragment.getView();
            }
            assertEquals("Cache Tester", ((TextView) account.findViewById(ResourceIds.ViewId.fullNameTextField)).getText().toString());
            assertEquals(email, ((TextView) account.findViewById(ResourceIds.ViewId.emailTextField)).getText().toString());
            assertEquals("Harbourside Construction Ltd", ((TextView) account.findViewById(ResourceIds.ViewId.companyNameTextField)).getText().toString());

            ApiClient.INSTANCE.broadcastLogout();
            assertNull(DeviceRepository.INSTANCE.getDevice());
            assertNull(ProfileRepository.INSTANCE.getCurrentProfile());
            // Two passes: the first checks memory right after logout, then onCreate reloads from
            // disk and the second pass checks that what was reloaded is empty too.
            for (int start = 0; start < 2; start++) {  // emptied in memory, and on disk for the next start
                assertTrue(CompanyRepository.INSTANCE.getCachedCompanies().isEmpty());
                assertTrue(SiteRepository.INSTANCE.getSites().isEmpty());
                assertTrue(SubmissionRepository.INSTANCE.getSubmissions().isEmpty());
                RuntimeEnvironment.getApplication().onCreate();
            }
        } finally {
            SyncTest.pointAt(url);
        }
    }

    @Test
    public void objectCacheReplacesReadsAndClears() throws Exception {
        ObjectCache<CompanyModel> cache = new ObjectCache<>(CompanyModel.class, "CacheTest");
        CompanyModel a = company(1, "A"), b = company(2, "B"), noId = company(null, "C");
        cache.saveAll(Arrays.asList(a, b), c -> c.getId() == null ? null : c.getId().toString());
        assertEquals(2, cache.readAll().size());
        // Saving a second list replaces the first: a is gone, b stays and the company with a null
        // key is not kept, so one entry remains.
        cache.saveAll(Arrays.asList(b, noId), c -> c.getId() == null ? null : c.getId().toString());
        assertEquals(1, cache.readAll().size());
        assertNull(cache.readById(1));
        assertEquals("B", cache.readById(2).getName());
        assertTrue(cache.clear());
        assertTrue(cache.readAll().isEmpty());
    }

    private static CompanyModel company(Integer id, String name) throws Exception {
        CompanyModel company = new CompanyModel();
        // JSONObject.NULL keeps the id key present with a null value; org.json's put with a plain
        // null would remove the key instead.
        company.setAttributesFromJson(new JSONObject().put("id", id == null ? JSONObject.NULL : id).put("name", name), TargetParameters.Target.NETWORK_IN);
        return company;
    }

    @Test
    public void modelsSendAndCacheOnlyTheirOwnFields() throws Exception {
        DeviceModel device = new DeviceModel();
        device.setAttributesFromJson(new JSONObject().put("id", 3).put("authentication_token", "secret").put("name", "Phone")
                .put("created_at", "2024-05-01T10:00:00Z").put("updated_at", "2024-05-02T10:00:00Z"), TargetParameters.Target.NETWORK_IN);
        // The network form is wrapped under device and leaves out both timestamps.
        JSONObject sent = device.getNetworkJson().getJSONObject("device");
        assertFalse(sent.has("created_at") || sent.has("updated_at"));
        // isNull also holds for a missing key, so this passes whether the tokens are sent as null
        // or not sent at all.
        assertTrue(sent.isNull("authentication_token") && sent.isNull("push_token"));
        assertEquals("Phone", sent.get("name"));
        JSONObject cached = device.getCacheJson();
        // The cache form drops the token but keeps created_at as the string it received.
        assertFalse(cached.has("authentication_token"));
        assertEquals("2024-05-01T10:00:00Z", cached.get("created_at"));
        assertEquals(1714557600000L, device.getCreatedAt().getTime());  // UTC, whatever the device's zone
    }
}
