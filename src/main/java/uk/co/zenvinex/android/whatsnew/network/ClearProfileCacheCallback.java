/*
 * Handles logout for profiles: it empties the stored profile cache and drops the current profile,
 * so later reads of ProfileRepository see no signed-in user.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Map;

import uk.co.zenvinex.android.whatsnew.api.UserModel;

final class ClearProfileCacheCallback extends Lambda implements Function1 {
    public static final ClearProfileCacheCallback INSTANCE = new ClearProfileCacheCallback();

    ClearProfileCacheCallback() {
        super(1);
    }

    @Override
    public Object invoke(Object userInfo) {
        invoke((Map) userInfo);
        return Unit.INSTANCE;
    }

    public final void invoke(Map<String, ? extends Object> userInfo) {

        // The user-info map is ignored; only the shared repository state changes.
        ProfileRepository.getProfileCache(ProfileRepository.INSTANCE).clear();

        ProfileRepository.setCurrentProfile(ProfileRepository.INSTANCE, (UserModel) null);
    }
}
