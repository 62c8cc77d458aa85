/*
 * Holds the app's profile state as static fields behind a singleton: the current profile, a stored
 * profile cache, and the handle and flag of a running fetch. createProfile, fetchProfile and
 * updateProfile build requests through ApiClient and pass the responses to callback classes in
 * this package, which write back through the static accessors. loadCachedProfile restores the
 * current profile from the cache and registers logout clearing. It should run once the application
 * context exists.
 */
package uk.co.zenvinex.android.whatsnew.network;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Request;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.DeviceModel;
import uk.co.zenvinex.android.whatsnew.api.ObjectCache;
import uk.co.zenvinex.android.whatsnew.api.UserModel;
import uk.co.zenvinex.android.whatsnew.errors.AlreadyHasIdError;
import uk.co.zenvinex.android.whatsnew.errors.ConcurrentCallError;
import uk.co.zenvinex.android.whatsnew.errors.MissingIdError;
import uk.co.zenvinex.android.whatsnew.errors.UrlGenerationError;
import uk.co.zenvinex.android.whatsnew.models.ContextHolder;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

public final class ProfileRepository {
    /**
     * Handle of the request started by fetchProfile; FetchProfileDoneCallback sets it back to null
     * when the fetch ends.
     */
    private static Call profileCall;

    /**
     * The profile of the signed-in user, or null if none is known.
     */
    private static UserModel currentProfile;

    /**
     * Guards fetchProfile against overlapping fetches; true from the start of a fetch until
     * FetchProfileDoneCallback resets it.
     */
    private static boolean fetchInProgress;

    public static final ProfileRepository INSTANCE = new ProfileRepository();

    private static final String TAG = ProfileRepository.class.getSimpleName();

    /**
     * Posted when a fetch starts; unlike the end action it has no public getter.
     */
    private static final String _beginFetchingAction = TAG + ".DID_BEGIN_FETCHING";

    private static final String endFetchingAction = TAG + ".DID_END_FETCHING";

    /**
     * Profiles are stored here under their integer user id.
     */
    private static final ObjectCache<UserModel> profileCache = new ObjectCache<>(UserModel.class, "Profiles");

    private ProfileRepository() {}

    /**
     * This static accessor and the setters below take the instance and ignore it; they let the
     * package's callback classes reach the private static state.
     */
    public static final ObjectCache<UserModel> getProfileCache(ProfileRepository repository) {
        return profileCache;
    }

    public static final void setProfileCall(ProfileRepository repository, Call call) {
        profileCall = call;
    }

    public static final void setCurrentProfile(ProfileRepository repository, UserModel profile) {
        currentProfile = profile;
    }

    public static final void setFetchInProgress(ProfileRepository repository, boolean fetchInProgress) {
        ProfileRepository.fetchInProgress = fetchInProgress;
    }

    public static final String getTag(ProfileRepository repository) {
        return TAG;
    }

    // user management

    public final Call createProfile(UserModel profile, Function2<? super UserModel, ? super Error, Unit> completion) {
        // Holds the reason for an early failure, which is reported through completion before
        // returning null instead of a Call.
        Error error;

        // Only a profile without an id can sign up; one that already has an id gets
        // AlreadyHasIdError.
        if (profile.getId() == null) {
            // Built with jsonRequest, whereas updateProfile uses tokenJsonRequest; a null request
            // means no URL could be built.
            Request request = ApiClient.INSTANCE.jsonRequest("/signup", null, profile.getNetworkJson(), ApiClient.HttpMethod.POST);

            if (request != null) {
                // mask 2: only the second argument takes its default
                return ApiClient.enqueueJson$default(ApiClient.INSTANCE, request, null, new CreateProfileCallback(completion, profile), 2, null);
            }
            error = new UrlGenerationError();
        } else {
            error = new AlreadyHasIdError();
        }

        completion.invoke(null, error);

        return null;
    }

    public final String getEndFetchingAction() {
        return endFetchingAction;
    }

    public final void fetchProfile(Function2<? super UserModel, ? super Error, Unit> completion) {
        // A second call while a fetch runs fails at once with ConcurrentCallError and leaves the
        // running request alone.
        if (fetchInProgress) {
            completion.invoke(null, new ConcurrentCallError());
        } else {
            // Set before the request is built, so the URL-failure path also goes through the
            // wrapper that resets it.
            fetchInProgress = true;

            NotificationCenter.postNotificationAsync$default(NotificationCenter.INSTANCE, _beginFetchingAction, null, 2, null);

            // Every outcome passes through this wrapper, so the flag, the call handle and the end
            // notification are reset on success, error and URL failure alike.
            Function2<UserModel, Error, Unit> callback = new FetchProfileDoneCallback(completion);

            // mask 14: only the path is given, the other arguments take their defaults
            Request request = ApiClient.jsonRequest$default(ApiClient.INSTANCE, "/profile", null, null, null, 14, null);

            if (request != null) {
                profileCall = ApiClient.enqueueJson$default(ApiClient.INSTANCE, request, null, new FetchProfileCallback(callback), 2, null);
            } else {
                // Runs synchronously, so the caller's completion fires before fetchProfile
                // returns.
                callback.invoke(null, new UrlGenerationError());
            }
        }
    }

    public final Call updateProfile(UserModel profile, Function2<? super UserModel, ? super Error, Unit> completion) {
        Error error;

        // The reverse of createProfile: the profile must already have an id, otherwise it gets
        // MissingIdError, and it is sent as a PATCH.
        if (profile.getId() != null) {
            Request request = ApiClient.INSTANCE.tokenJsonRequest("/profile", null, profile.getNetworkJson(), ApiClient.HttpMethod.PATCH);

            if (request != null) {
                return ApiClient.enqueueJson$default(ApiClient.INSTANCE, request, null, new UpdateProfileCallback(completion, profile), 2, null);
            }
            error = new UrlGenerationError();
        } else {
            error = new MissingIdError();
        }

        completion.invoke(null, error);

        return null;
    }

    public final UserModel getCurrentProfile() {
        return currentProfile;
    }

    public final boolean getFetchInProgress() {
        return fetchInProgress;
    }

    public final void loadCachedProfile() {
        // A missing context is only logged; loading goes on regardless.
        if (ContextHolder.Companion.getContext() == null) {
            Log.e(
                    TAG,
                    "The application context is not yet available! This may lead to application instability!"
            );
        }

        NotificationCenter.INSTANCE.addObserver(this, ApiClient.INSTANCE.getLogoutAction(), ClearProfileCacheCallback.INSTANCE);

        // The cache is looked up by the device's user id; for example, a device with userId 7
        // restores profileCache.readById(7), and no device or no id leaves the current profile
        // null.
        DeviceModel device = DeviceRepository.INSTANCE.getDevice();
        Integer userId;
        if (device != null) {
            userId = device.getUserId();
        } else {
            userId = null;
        }

        if (userId != null) {
            currentProfile = profileCache.readById(userId.intValue());
        } else {
            currentProfile = null;
        }
    }
}
