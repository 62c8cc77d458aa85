/*
 * Turns the GET /sites response into SiteModel objects. A JSON array that parses becomes the new
 * in-memory list, is written to the sites cache and is returned. A transport error is forwarded
 * unchanged. Any other shape, or a failed parse, ends as a ResponseCastError.
 */
package uk.co.zenvinex.android.whatsnew.network;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;

import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.SiteModel;
import uk.co.zenvinex.android.whatsnew.errors.ResponseCastError;

final class FetchSitesCallback extends Lambda implements Function2 {
    final Function2<List<SiteModel>, Error, Unit> completion;

    FetchSitesCallback(Function2<List<SiteModel>, Error, Unit> completion) {
        super(2);
        this.completion = completion;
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

        if (responseData instanceof JSONArray) {
            // A null result from parseModels is treated like a wrong-shaped response and falls
            // through to ResponseCastError below.
            List<SiteModel> modelArray = ApiClient.INSTANCE.parseModels(SiteModel.class, (JSONArray) responseData);

            if (modelArray != null) {
                // update cache
                SiteRepository.setSites(SiteRepository.INSTANCE, CollectionsKt.toMutableList(modelArray));
                // The repository keeps a mutable copy, while the parsed list is written to the
                // cache, keyed by SiteIdMapper's string ids, and passed to the caller.
                SiteRepository.getSitesCache(SiteRepository.INSTANCE).saveAll(modelArray, SiteIdMapper.INSTANCE);
                completion.invoke(modelArray, null);
                return;
            }
        }

        completion.invoke(null, new ResponseCastError());
    }
}
