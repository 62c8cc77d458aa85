/*
 * Wraps the caller's completion for a profile fetch: it resets ProfileRepository's call handle and
 * in-progress flag, posts the end-of-fetch notification, then forwards the profile or error
 * unchanged.
 */
package uk.co.zenvinex.android.whatsnew.network;

import okhttp3.Call;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.api.UserModel;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

final class FetchProfileDoneCallback extends Lambda implements Function2 {
    final Function2<? super UserModel, ? super Error, Unit> completion;

    FetchProfileDoneCallback(Function2<? super UserModel, ? super Error, Unit> completion) {
        super(2);
        this.completion = completion;
    }

    @Override
    public Object invoke(Object profile, Object error) {
        invoke((UserModel) profile, (Error) error);
        return Unit.INSTANCE;
    }

    public final void invoke(UserModel profile, Error error) {
        // The flag is cleared before the completion runs, so the completion can start another
        // fetchProfile without getting ConcurrentCallError.
        ProfileRepository.setProfileCall(ProfileRepository.INSTANCE, (Call) null);
        ProfileRepository.setFetchInProgress(ProfileRepository.INSTANCE, false);

        NotificationCenter.postNotificationAsync$default(NotificationCenter.INSTANCE,
                ProfileRepository.INSTANCE.getEndFetchingAction(), null, 2, null);

        completion.invoke(profile, error);
    }
}
