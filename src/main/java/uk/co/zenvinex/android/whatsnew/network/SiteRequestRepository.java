/*
 * Sends a site request for the signed-in user. requestSite posts the request's network JSON to
 * /request_site through a token request, and RequestSiteCallback merges the response back into the
 * same object.
 */
package uk.co.zenvinex.android.whatsnew.network;

import okhttp3.Call;
import okhttp3.Request;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.SiteRequest;
import uk.co.zenvinex.android.whatsnew.errors.AlreadyHasIdError;
import uk.co.zenvinex.android.whatsnew.errors.UrlGenerationError;

public final class SiteRequestRepository {
    public static final SiteRequestRepository INSTANCE = new SiteRequestRepository();

    private static final String TAG = SiteRequestRepository.class.getSimpleName();

    private SiteRequestRepository() {}

    public final Call requestSite(SiteRequest siteRequest, Function2<? super SiteRequest, ? super Error, Unit> completion) {
        Error error;

        // Only a request without an id is sent; one that already has an id gets AlreadyHasIdError.
        if (siteRequest.getId() == null) {
            Request request = ApiClient.INSTANCE.tokenJsonRequest(
                    "/request_site", null, siteRequest.getNetworkJson(), ApiClient.HttpMethod.POST);

            if (request != null) {
                return ApiClient.enqueueJson$default(ApiClient.INSTANCE, request, null, new RequestSiteCallback(completion, siteRequest), 2, null);
            }
            error = new UrlGenerationError();
        } else {
            error = new AlreadyHasIdError();
        }

        // Early failures report synchronously through completion, and the method returns null
        // instead of a Call.
        completion.invoke(null, error);

        return null;
    }

}
