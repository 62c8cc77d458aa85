/*
 * Wraps the caller's completion for a sites fetch: it clears SiteRepository's call handle and
 * in-progress flag, posts the end-of-fetch notification, and then forwards the list or error
 * unchanged.
 */
package uk.co.zenvinex.android.whatsnew.network;

import java.util.List;

import okhttp3.Call;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.api.SiteModel;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

final class FetchSitesDoneCallback extends Lambda implements Function2 {
    final Function2<? super List<SiteModel>, ? super Error, Unit> completion;

    FetchSitesDoneCallback(Function2<? super List<SiteModel>, ? super Error, Unit> completion) {
        super(2);
        this.completion = completion;
    }

    @Override
    public Object invoke(Object siteArray, Object error) {
        invoke((List<SiteModel>) siteArray, (Error) error);
        return Unit.INSTANCE;
    }

    public final void invoke(List<SiteModel> siteArray, Error error) {
        // Reset before the completion runs, so a caller that fetches again from inside its
        // completion is not refused with ConcurrentCallError.
        SiteRepository.setSiteCall(SiteRepository.INSTANCE, (Call) null);
        SiteRepository.setFetchInProgress(SiteRepository.INSTANCE, false);

        NotificationCenter.postNotificationAsync$default(NotificationCenter.INSTANCE,
                SiteRepository.INSTANCE.getEndFetchingAction(), null, 2, null);

        completion.invoke(siteArray, error);
    }
}
