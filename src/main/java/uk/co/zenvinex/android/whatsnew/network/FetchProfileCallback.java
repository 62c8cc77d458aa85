/*
 * Turns the GET /profile response into the current profile and passes it to the completion. In
 * fetchProfile that completion is a FetchProfileDoneCallback, which resets the fetch state before
 * the caller hears the result. Errors are forwarded unchanged, and a response that is not a JSON
 * object becomes a ResponseCastError.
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

final class FetchProfileCallback extends Lambda implements Function2 {
    final Function2<UserModel, Error, Unit> completion;

    FetchProfileCallback(Function2<UserModel, Error, Unit> completion) {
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

        if (responseData instanceof JSONObject) {
            // An existing current profile is updated in place, so other holders of that object see
            // the new attributes; a new model is built only when none is known.
            UserModel profile = ProfileRepository.INSTANCE.getCurrentProfile();
            if (profile == null) {
                profile = new UserModel();
            }

            profile.setAttributesFromJson((JSONObject) responseData, TargetParameters.Target.NETWORK_IN);

            // Set before the cache write, so a failed save only logs and still returns the
            // profile.
            ProfileRepository.setCurrentProfile(ProfileRepository.INSTANCE, profile);

            Integer id = profile.getId();

            if (id != null
                    && !ProfileRepository.getProfileCache(ProfileRepository.INSTANCE).saveById(profile, id.intValue())) {
                Log.d(ProfileRepository.getTag(ProfileRepository.INSTANCE), "Could not cache profile with id '" + id + "' after fetching.");
            }

            completion.invoke(profile, null);
            return;
        }

        completion.invoke(null, new ResponseCastError());
    }

}
