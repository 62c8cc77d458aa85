package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.CompanyModel;
import uk.co.zenvinex.android.whatsnew.api.ObjectCache;
import uk.co.zenvinex.android.whatsnew.errors.ConcurrentCallError;
import uk.co.zenvinex.android.whatsnew.errors.UrlGenerationError;
import uk.co.zenvinex.android.whatsnew.models.ContextHolder;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

/**
 * A singleton which stores information about companies locally.
 *
 */
public final class CompanyRepository {

    private static final String TAG = CompanyRepository.class.getSimpleName();
    private static final String BEGIN_FETCHING_ACTION = TAG + ".DID_BEGIN_FETCHING";
    private static final String END_FETCHING_ACTION = TAG + ".DID_END_FETCHING";


    public static final CompanyRepository INSTANCE = new CompanyRepository();
    /**
     * Store named "Companies" on disk. cachedCompanies is its in-memory copy.
     */
    private static final ObjectCache<CompanyModel> companyCache = new ObjectCache<CompanyModel>(CompanyModel.class, "Companies");

    private static List<CompanyModel> cachedCompanies = new ArrayList<CompanyModel>();

    /**
     * Guards against overlapping fetches. CompaniesFetchedHandler clears it when a fetch ends,
     * whether it succeeded or failed.
     */
    private static boolean fetching = false;

    private static Call activeCall = null;

    private CompanyRepository() {
    }


    /**
     * Static accessors for helpers in this package. The instance argument is not used.
     */
    public static final ObjectCache getCompanies(CompanyRepository instance) {
        return companyCache;
    }

    public static final void setActiveCall(CompanyRepository instance, Call call) {
        activeCall = call;
    }

    public static final void setCachedCompanies(CompanyRepository instance, List<CompanyModel> companies) {
        cachedCompanies = companies;
    }

    public static final void setFetching(CompanyRepository instance, boolean fetching) {
        CompanyRepository.fetching = fetching;
    }

    /**
     * Begin fetching all companies from the API. Calling this method while companies are already
     * being fetched will result in an error callback with a ConcurrentCallError.
     *
     * @param completion The callback to be called when companies are loaded from the API.
     */
    public final void fetchCompanies(Function2<? super List<CompanyModel>, ? super Error, Unit> completion) {
        Intrinsics.checkParameterIsNotNull(completion, "completion");

        // A second call while a fetch is running fails at once. It leaves the running fetch's
        // state and notifications alone.
        if (fetching) {
            completion.invoke(null, new ConcurrentCallError());
        }
        else {
            // Set before the begin action is posted, so its observers already see isFetching() as
            // true.
            fetching = true;
            NotificationCenter.postNotificationAsync$default(NotificationCenter.INSTANCE, BEGIN_FETCHING_ACTION, null, 2, null);

            // Every outcome, including the URL failure below, passes through this handler. That
            // resets fetching and posts the end action.
            Function2 fetchedHandler = new CompaniesFetchedHandler(completion);
            Request request = ApiClient.jsonRequest$default(ApiClient.INSTANCE, "/companies", null, null, null, 14, null);
            Error error;

            if(request != null) {
                // CompaniesFetchCallback parses and stores the response before this handler sees
                // it.
                activeCall = ApiClient.enqueueJson$default(ApiClient.INSTANCE, request, null, new CompaniesFetchCallback(fetchedHandler), 2, null);
            }
            else {
                error = (Error)(new UrlGenerationError());
                // Synchronous failure: the handler runs, and fetching is reset, before
                // fetchCompanies returns.
                fetchedHandler.invoke(null, error);
            }
        }
    }

    public final String getEndFetchingAction() {
        return END_FETCHING_ACTION;
    }

    public final List<CompanyModel> getCachedCompanies() {
        return cachedCompanies;
    }

    public final boolean isFetching() {
        return fetching;
    }

    /**
     * Restore the companies saved to disk into the local list and register to clear them when the
     * logout notification is posted.
     */
    public final void restoreCompaniesFromCache() {
        // Only logged. The restore carries on even without a context.
        if(ContextHolder.Companion.getContext() == null) {
            Log.e(TAG, "The application context is not yet available! This may lead to application instability!");
        }

        //Register for logout events so we can clear the local cache.
        NotificationCenter.INSTANCE.addObserver(
                this,
                ApiClient.INSTANCE.getLogoutAction(),
                CacheClearHandler.INSTANCE
        );

        //Populate the cached companies list with companies saved to disk.
        List<CompanyModel> cached = companyCache.readAll();
        List<CompanyModel> companies = cached != null ? CollectionsKt.toMutableList((Collection) cached) : null;

        // With nothing stored, the in-memory list starts empty rather than null.
        if(companies == null) {
            companies = new ArrayList<CompanyModel>();
        }

        cachedCompanies = companies;
    }

}
