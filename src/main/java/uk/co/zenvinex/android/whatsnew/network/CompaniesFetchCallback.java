package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.CompanyModel;
import uk.co.zenvinex.android.whatsnew.errors.ResponseCastError;

/**
 * Turns the raw API result into companies. Errors pass straight through and a JSONArray is parsed
 * and stored. Any other result becomes ResponseCastError.
 */
final class CompaniesFetchCallback extends Lambda implements Function2 {

    final Function2<? super List<CompanyModel>, ? super Error, Unit> handler;

    CompaniesFetchCallback(Function2<? super List<CompanyModel>, ? super Error, Unit> handler) {
        super(2);
        this.handler = handler;
    }

    @Override
    public Object invoke(Object result, Object error) {
        onCompaniesResponse(result, (Error) error);
        return Unit.INSTANCE;
    }

    public final void onCompaniesResponse(Object result, Error error) {
        Function2<? super List<CompanyModel>, ? super Error, Unit> callback = handler;
        Error e;

        if(error != null) {
            //Trigger the fetchedHandler with the error that occurred when attempting the request.
            e = error;
        } else if(result != null && result instanceof JSONArray) {
            //Response was OK, so parse the JSON response.
            JSONArray json = (JSONArray)result;

            //Now we have the JSON array, parse the companies out of it.
            List<CompanyModel> companies = ApiClient.INSTANCE.parseModels(CompanyModel.class, json);

            // A null parse result counts as a cast failure, not as an empty list.
            if(companies != null) {
                //Replace the local copy of the companies with the new list.
                CompanyRepository.setCachedCompanies(CompanyRepository.INSTANCE, CollectionsKt.toMutableList((Collection)companies));
                // The in-memory list is replaced before the disk save, and both happen before the
                // handler runs.
                CompanyRepository.getCompanies(CompanyRepository.INSTANCE).saveAll(companies, CompanyIdMapper.INSTANCE);

                handler.invoke(companies, null);
                return;
            }
            else {
                e = (Error)(new ResponseCastError());
            }
        }
        else {
            e = (Error)(new ResponseCastError());
        }

        //Pass the error on to the handler.
        callback.invoke(null, e);
    }
}
