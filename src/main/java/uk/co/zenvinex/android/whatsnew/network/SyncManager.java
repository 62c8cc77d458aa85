/*
 * Coordinates a full data sync across the device, profile, company, site and submission
 * repositories. syncAll refuses to start while any of them is fetching, posts the begin
 * notification, and then starts the device fetch with FetchAllCallback, which chains the rest and
 * posts the finish notification. syncIfLoggedIn adds a login check and reduces the error list to a
 * boolean through SyncResultCallback.
 */
package uk.co.zenvinex.android.whatsnew.network;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.errors.ConcurrentCallError;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

public final class SyncManager {
    public static final SyncManager INSTANCE = new SyncManager();
    private static final String TAG = SyncManager.class.getSimpleName();
    private static final String BEGIN_FETCHING_ACTION = TAG + ".DID_BEGIN_FETCHING";
    private static final String FINISH_FETCHING_ACTION = TAG + ".DID_FINISH_FETCHING";

    private SyncManager() {
    }

    /**
     * Kotlin default-argument bridge: when bit 1 of mask is set the completion is replaced by
     * null, so the sync result reaches no caller.
     */
    public static void syncIfLoggedIn$default(SyncManager syncManager, Function1 completion, int mask, Object marker) {
        syncManager.syncIfLoggedIn((mask & 1) != 0 ? (Function1) null : completion);
    }

    /**
     * When bit 1 of mask is set, the completion argument is ignored and the errors are reported
     * with no callback, as SyncResultCallback does.
     */
    public static void syncAll$default(SyncManager syncManager, Function1 completion, int mask, Object marker) {
        syncManager.syncAll((mask & 1) != 0 ? new SyncResultCallback(null) : completion);
    }

    public final String getBeginFetchingAction() {
        return BEGIN_FETCHING_ACTION;
    }

    public final void syncAll(Function1<? super List<? extends Error>, Unit> completion) {
        Intrinsics.checkParameterIsNotNull(completion, "completion");
        // The busy check covers all five repositories, so a sync started while any one of them is
        // running fails at once with a single ConcurrentCallError and posts no notification.
        if (isAnyFetching()) {
            completion.invoke(CollectionsKt.listOf(new ConcurrentCallError()));
        } else {
            NotificationCenter.postNotification$default(NotificationCenter.INSTANCE, BEGIN_FETCHING_ACTION, null, 2, null);
            List results = new ArrayList();
            // Get the device; the callback chains the remaining fetches
            DeviceRepository.INSTANCE.fetchDevice(new FetchAllCallback(results, completion));
        }
    }

    public final String getFinishFetchingAction() {
        return FINISH_FETCHING_ACTION;
    }

    public final void syncIfLoggedIn(Function1<? super Boolean, Unit> completion) {
        if (ApiClient.INSTANCE.isLoggedIn()) {
            INSTANCE.syncAll(new SyncResultCallback(completion));
        } else if (completion != null) {
            // When logged out, the completion gets false at once and no fetch or notification
            // happens; a null completion means nothing is reported.
            completion.invoke(false);
        }
    }

    public final boolean isAnyFetching() {
        return DeviceRepository.INSTANCE.isFetching() ||
                ProfileRepository.INSTANCE.getFetchInProgress() ||
                CompanyRepository.INSTANCE.isFetching() ||
                SiteRepository.INSTANCE.getFetchInProgress() ||
                SubmissionRepository.INSTANCE.isFetching();
    }
}
