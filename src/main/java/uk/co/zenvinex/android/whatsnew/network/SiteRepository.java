/*
 * Holds the site list as static state behind a singleton: an in-memory list, a stored cache, and
 * the handle and flag of a running fetch. fetchSites requests /sites and passes the response
 * through FetchSitesCallback, which replaces the list and the cache, and then through
 * FetchSitesDoneCallback, which resets the fetch state. loadCachedSites fills the list from the
 * cache and registers logout clearing.
 */
package uk.co.zenvinex.android.whatsnew.network;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;

import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.ObjectCache;
import uk.co.zenvinex.android.whatsnew.api.SiteModel;
import uk.co.zenvinex.android.whatsnew.errors.ConcurrentCallError;
import uk.co.zenvinex.android.whatsnew.errors.UrlGenerationError;
import uk.co.zenvinex.android.whatsnew.models.ContextHolder;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

public final class SiteRepository {
    /**
     * Handle of the request started by fetchSites; FetchSitesDoneCallback sets it back to null.
     */
    private static Call siteCall;

    /**
     * Blocks overlapping fetchSites calls; it stays true until the done wrapper resets it.
     */
    private static boolean fetchInProgress;

    public static final SiteRepository INSTANCE = new SiteRepository();

    private static final String TAG = SiteRepository.class.getSimpleName();

    private static final String _beginFetchingAction = TAG + ".DID_BEGIN_FETCHING";

    private static final String endFetchingAction = TAG + ".DID_END_FETCHING";

    private static final ObjectCache<SiteModel> sitesCache = new ObjectCache<>(SiteModel.class, "Sites");

    /**
     * Starts empty; loadCachedSites, a successful fetch and logout each replace it with a new
     * list.
     */
    private static List<SiteModel> sites = new ArrayList<>();

    private SiteRepository() {}

    /**
     * This static accessor and the setters below ignore their instance argument; they give the
     * package's callbacks access to the private static state.
     */
    public static final ObjectCache<SiteModel> getSitesCache(SiteRepository repository) {
        return sitesCache;
    }

    public static final void setSiteCall(SiteRepository repository, Call call) {
        siteCall = call;
    }

    public static final void setSites(SiteRepository repository, List<SiteModel> sites) {
        SiteRepository.sites = sites;
    }

    public static final void setFetchInProgress(SiteRepository repository, boolean fetchInProgress) {
        SiteRepository.fetchInProgress = fetchInProgress;
    }

    public final String getEndFetchingAction() {
        return endFetchingAction;
    }

    public final void fetchSites(Function2<? super List<SiteModel>, ? super Error, Unit> completion) {
        // An overlapping call fails at once with ConcurrentCallError and leaves the running fetch
        // alone.
        if (fetchInProgress) {
            completion.invoke(null, new ConcurrentCallError());
        } else {
            // Raised before the request is built, so that the wrapper, which every outcome passes
            // through, lowers it even when no URL can be built.
            fetchInProgress = true;

            NotificationCenter.postNotificationAsync$default(NotificationCenter.INSTANCE, _beginFetchingAction, null, 2, null);

            Function2<List<SiteModel>, Error, Unit> callback = new FetchSitesDoneCallback(completion);

            // mask 14: only the path is given, the other arguments take their defaults
            Request request = ApiClient.jsonRequest$default(ApiClient.INSTANCE, "/sites", null, null, null, 14, null);

            if (request != null) {
                siteCall = ApiClient.enqueueJson$default(ApiClient.INSTANCE, request, null, new FetchSitesCallback(callback), 2, null);
            } else {
                // The done wrapper runs synchronously here, so the completion fires before
                // fetchSites returns.
                callback.invoke(null, new UrlGenerationError());
            }
        }
    }

    public final List<SiteModel> getSites() {
        return sites;
    }

    public final boolean getFetchInProgress() {
        return fetchInProgress;
    }

    public final void loadCachedSites() {
        // A missing context is logged but does not stop loading.
        if (ContextHolder.Companion.getContext() == null) {
            Log.e(
                    TAG, "The application context is not yet available! This may lead to application instability!");
        }

        NotificationCenter.INSTANCE.addObserver(this, ApiClient.INSTANCE.getLogoutAction(), ClearSitesCacheCallback.INSTANCE);

        // With nothing cached the list becomes empty rather than null; otherwise a mutable copy of
        // the cached sites is kept.
        List<SiteModel> cachedSites = sitesCache.readAll();
        if (cachedSites != null) {
            sites = CollectionsKt.toMutableList(cachedSites);
        } else {
            sites = new ArrayList<>();
        }
    }
}
