/*
 * Handles the response to the PATCH that ProfileRepository.updateProfile sends. A transport error
 * is forwarded unchanged. A JSON object is merged into the caller's profile, which is cached by
 * id, made the current profile and returned. Any other shape becomes a ResponseCastError.
 */
package uk.co.zenvinex.android.whatsnew.network;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

import uk.co.zenvinex.android.whatsnew.api.TargetParameters;
import uk.co.zenvinex.android.whatsnew.api.UserModel;
import uk.co.zenvinex.android.whatsnew.errors.ResponseCastError;

final class UpdateProfileCallback extends Lambda implements Function2 {
    final Function2<? super UserModel, ? super Error, Unit> completion;
    final UserModel profile;

    UpdateProfileCallback(Function2<? super UserModel, ? super Error, Unit> completion, UserModel profile) {
        super(2);
        this.completion = completion;
        this.profile = profile;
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
            profile.setAttributesFromJson((JSONObject) responseData, TargetParameters.Target.NETWORK_IN);

            // updateProfile only sends profiles that have an id, but the id is checked again after
            // the merge, and a failed save is only logged.
            Integer id = profile.getId();

            if (id != null
                    && !ProfileRepository.getProfileCache(ProfileRepository.INSTANCE).saveById(profile, id.intValue())) {
                Log.d(ProfileRepository.getTag(ProfileRepository.INSTANCE), "Could not cache profile with id '" + id + "' after updating.");
            }

            // Set after the cache attempt, even when the save failed, so the current profile
            // always reflects the update.
            ProfileRepository.setCurrentProfile(ProfileRepository.INSTANCE, profile);
            completion.invoke(profile, null);
            return;
        }

        completion.invoke(null, new ResponseCastError());
    }

}
