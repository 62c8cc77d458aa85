package uk.co.zenvinex.android.whatsnew.network;

import a.e.a.c_2;
import a.e.b.d;
import a.g_2;

import java.util.List;

import uk.co.zenvinex.android.whatsnew.api.CompanyModel;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

/**
 * Runs at the end of every fetch, whether it succeeded or failed.
 */
final class CompaniesFetchedHandler extends d implements c_2 {

    final c_2<? super List<CompanyModel>, ? super Error, g_2> completion;

    CompaniesFetchedHandler(c_2<? super List<CompanyModel>, ? super Error, g_2> completion) {
        super(2);
        this.completion = completion;
    }

    @Override
    public Object a(Object p1, Object p2) {
        onCompaniesFetched((List) p1, (Error) p2);
        return g_2.a;
    }

    public final void onCompaniesFetched(List<CompanyModel> companies, Error error) {
        // Clears the call and the busy flag before notifying, so the completion may start a new
        // fetch.
        CompanyRepository.setActiveCall(CompanyRepository.INSTANCE, (b.e)null);
        CompanyRepository.setFetching(CompanyRepository.INSTANCE, false);

        // Posted on failure as well as on success.
        NotificationCenter.postNotificationAsync$default(NotificationCenter.INSTANCE, CompanyRepository.INSTANCE.getEndFetchingAction(), null, 2, null);

        //Pass the result of the fetch back to the calling method.
        completion.a(companies, error);
    }
}
