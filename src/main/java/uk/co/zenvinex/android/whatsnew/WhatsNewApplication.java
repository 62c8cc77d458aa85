/*
 * Sets up process-wide state when the app starts and then watches each activity's lifecycle.
 * onCreate first hands the application context to ContextHolder and configures ApiClient. It then
 * loads cached device, profile, company and site data, sets up submissions, clears temporary
 * attachments and asks SyncManager to sync, all before any activity is created. The registered
 * callbacks lock most activities to portrait and keep ContextHolder's current activity in step
 * with resume and pause. They also drop NotificationCenter observers on destroy and send any
 * activity other than login or registration to LoginActivity when ApiClient reports no login.
 */
package uk.co.zenvinex.android.whatsnew;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.util.Objects;

import uk.co.zenvinex.android.whatsnew.activities.ImageAttachmentActivity;
import uk.co.zenvinex.android.whatsnew.activities.LoginActivity;
import uk.co.zenvinex.android.whatsnew.activities.RegistrationActivity;
import uk.co.zenvinex.android.whatsnew.activities.VideoAttachmentActivity;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.network.AttachmentManager;
import uk.co.zenvinex.android.whatsnew.network.CompanyRepository;
import uk.co.zenvinex.android.whatsnew.network.DeviceRepository;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;
import uk.co.zenvinex.android.whatsnew.network.SiteRepository;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;
import uk.co.zenvinex.android.whatsnew.network.SyncManager;
import uk.co.zenvinex.android.whatsnew.models.ContextHolder;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

public final class WhatsNewApplication extends Application {

    private static final String TAG = WhatsNewApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // Give the app state the application context
        ContextHolder.Companion.setContext(getApplicationContext());

        ApiClient.INSTANCE.setup("https://api.service.example");

        // Load the last saved data, so the screens have it before the first sync
        DeviceRepository.INSTANCE.loadCachedDevice();
        ProfileRepository.INSTANCE.loadCachedProfile();
        CompanyRepository.INSTANCE.restoreCompaniesFromCache();
        SiteRepository.INSTANCE.loadCachedSites();
        SubmissionRepository.INSTANCE.setup();

        // Clear out any temporary attachments left behind
        AttachmentManager.INSTANCE.clearTemporaryAttachments();

        // Kick off a sync with default arguments
        SyncManager.syncIfLoggedIn$default(SyncManager.INSTANCE, null, 1, null);


        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only when the bool resource is false is each activity, as it is created, fixed
                // to portrait. ImageAttachmentActivity and VideoAttachmentActivity are left free
                // to rotate.
                if (!getResources().getBoolean(R.bool.supports_landscape_orientation)) {
                    if (!(activity instanceof ImageAttachmentActivity) &&
                            !(activity instanceof VideoAttachmentActivity)) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clean up any observer references
                NotificationCenter.INSTANCE.removeObserver(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The equality check stops a pause of some other activity from clearing a
                // reference set by a later resume.
                if (Objects.equals(ContextHolder.Companion.getActivity(), activity)) {
                    ContextHolder.Companion.setActivity(null);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ContextHolder.Companion.setActivity(activity);

                // Logout is broadcast first; then LoginActivity is started and this activity is
                // finished, so it leaves the back stack.
                if (requiresLogin(activity)) {
                    ApiClient.INSTANCE.broadcastLogout();
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    activity.finish();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
    }

    private boolean requiresLogin(Activity activity) {
        // True only when the activity is neither login nor registration and ApiClient reports no
        // login. Those two are exempt so they do not redirect to LoginActivity on every resume.
        return !((activity instanceof LoginActivity) || (activity instanceof RegistrationActivity)) &&
                          !ApiClient.INSTANCE.isLoggedIn();
    }
}
