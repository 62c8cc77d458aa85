/*
 * Final stage of every company fetch, on success, on failure and when no request could be built.
 * CompanyRepository.fetchCompanies wraps the caller's completion in this handler. It resets the
 * repository's active call and fetching flag, posts the end-of-fetch notification, and then
 * forwards the companies or the error unchanged.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import okhttp3.Call;

import java.util.List;

import uk.co.zenvinex.android.whatsnew.api.CompanyModel;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

final class CompaniesFetchedHandler extends Lambda implements Function2 {

    final Function2<? super List<CompanyModel>, ? super Error, Unit> completion;

    CompaniesFetchedHandler(Function2<? super List<CompanyModel>, ? super Error, Unit> completion) {
        super(2);
        this.completion = completion;
    }

    @Override
    public Object invoke(Object companies, Object error) {
        onCompaniesFetched((List) companies, (Error) error);
        return Unit.INSTANCE;
    }

    public final void onCompaniesFetched(List<CompanyModel> companies, Error error) {
        // Resetting the call and flag before completion runs lets a new fetchCompanies call start,
        // even from inside completion, instead of failing with ConcurrentCallError.
        CompanyRepository.setActiveCall(CompanyRepository.INSTANCE, (Call)null);
        CompanyRepository.setFetching(CompanyRepository.INSTANCE, false);

        NotificationCenter.postNotificationAsync$default(NotificationCenter.INSTANCE, CompanyRepository.INSTANCE.getEndFetchingAction(), null, 2, null);

        //Pass the result of the fetch back to the calling method.
        completion.invoke(companies, error);
    }
}
