/*
 * Handles the response to a site request POST. A transport error is forwarded unchanged, a JSON
 * object is merged into the caller's SiteRequest, which is then returned, and any other shape
 * becomes a ResponseCastError.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

import uk.co.zenvinex.android.whatsnew.api.SiteRequest;
import uk.co.zenvinex.android.whatsnew.api.TargetParameters;
import uk.co.zenvinex.android.whatsnew.errors.ResponseCastError;

final class RequestSiteCallback extends Lambda implements Function2 {
    final Function2<? super SiteRequest, ? super Error, Unit> completion;
    final SiteRequest siteRequest;

    RequestSiteCallback(Function2<? super SiteRequest, ? super Error, Unit> completion, SiteRequest siteRequest) {
        super(2);
        this.completion = completion;
        this.siteRequest = siteRequest;
    }

    @Override
    public Object invoke(Object responseData, Object error) {
        invoke(responseData, (Error) error);
        return Unit.INSTANCE;
    }

    public final void invoke(Object responseData, Error error) {
        if (error != null) {
            completion.invoke(null, error);
            return;
        }

        if (responseData instanceof JSONObject) {
            // The same SiteRequest the caller passed is updated and returned; nothing is cached.
            siteRequest.setAttributesFromJson((JSONObject) responseData, TargetParameters.Target.NETWORK_IN);
            completion.invoke(siteRequest, null);
            return;
        }

        completion.invoke(null, new ResponseCastError());
    }
}
