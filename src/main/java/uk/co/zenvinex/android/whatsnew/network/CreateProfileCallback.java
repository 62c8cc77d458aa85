/*
 * Handles the response to the signup POST that ProfileRepository.createProfile sends. A transport
 * error goes straight to the caller. A JSON object is merged into the same profile the caller
 * supplied, stored by its new id, made the current profile and returned. Any other response shape
 * becomes a ResponseCastError.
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

final class CreateProfileCallback extends Lambda implements Function2 {
    final Function2<? super UserModel, ? super Error, Unit> completion;
    /**
     * The caller's own model, so the caller's reference also sees the server's attributes once the
     * response arrives.
     */
    final UserModel profile;

    CreateProfileCallback(Function2<? super UserModel, ? super Error, Unit> completion, UserModel profile) {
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
            profile.setAttributesFromJson(
                    (JSONObject) responseData,
                    TargetParameters.Target.NETWORK_IN
            );

            Integer id = profile.getId();

            // A profile still without an id is not cached; a failed save is only logged and does
            // not fail the call.
            if (id != null
                    && !ProfileRepository.getProfileCache(ProfileRepository.INSTANCE).saveById(profile, id.intValue())) {
                Log.d(ProfileRepository.getTag(ProfileRepository.INSTANCE), "Could not cache profile with id '" + id + "' after creating.");
            }

            // Set even when caching failed, so in-memory state reflects the created user.
            ProfileRepository.setCurrentProfile(ProfileRepository.INSTANCE, profile);
            completion.invoke(profile, null);
            return;
        }

        completion.invoke(null, new ResponseCastError());
    }

}
