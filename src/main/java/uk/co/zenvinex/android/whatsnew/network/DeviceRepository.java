/*
 * Keeps the app's single current device and its on-disk cache, and starts the device's network
 * calls. createDevice and updateDevice send the device JSON and hand the reply to
 * CreateDeviceCallback or UpdateDeviceCallback. fetchDevice wraps the caller's completion in
 * FetchCompleteCallback, which FetchDeviceCallback calls after parsing. All state is static and is
 * shared with those package callbacks through the static accessors at the end. fetchDevice sets
 * the fetching flag and only FetchCompleteCallback clears it, so every fetch path must end there.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Request;

import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.DeviceModel;
import uk.co.zenvinex.android.whatsnew.api.ObjectCache;
import uk.co.zenvinex.android.whatsnew.errors.AlreadyHasIdError;
import uk.co.zenvinex.android.whatsnew.errors.ConcurrentCallError;
import uk.co.zenvinex.android.whatsnew.errors.MissingIdError;
import uk.co.zenvinex.android.whatsnew.errors.UrlGenerationError;
import uk.co.zenvinex.android.whatsnew.models.ContextHolder;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

public final class DeviceRepository {
    public static final DeviceRepository INSTANCE = new DeviceRepository();
    private static final String TAG = DeviceRepository.class.getSimpleName();
    private static final String BEGIN_FETCHING_ACTION = TAG + ".DID_BEGIN_FETCHING";
    private static final String END_FETCHING_ACTION = TAG + ".DID_END_FETCHING";
    /**
     * Holds devices keyed by user id; it is written after each successful create, update or fetch
     * and read by loadCachedDevice.
     */
    private static final ObjectCache<DeviceModel> deviceCache = new ObjectCache<>(DeviceModel.class, "Devices");
    private static DeviceModel device;
    /**
     * Set to the running fetch's call and cleared to null when that fetch finishes.
     */
    private static Call fetchCall;
    private static boolean fetching;

    private DeviceRepository() {
    }

    /**
     * Only a device with no id may be created. Any other device, or a request that cannot be
     * built, calls completion at once with an error and returns null; otherwise the enqueued call
     * is returned.
     */
    public final Call createDevice(DeviceModel device, final Pair<String, String> credentials,
            final Function2<? super DeviceModel, ? super Error, Unit> completion) {
        Intrinsics.checkParameterIsNotNull(device, "device");
        Intrinsics.checkParameterIsNotNull(credentials, "credentials");
        Intrinsics.checkParameterIsNotNull(completion, "completion");
        Error error;
        if (device.getId() == null) {
            Request request = ApiClient.INSTANCE.basicAuthRequest(credentials, "/devices", null, device.getNetworkJson(), ApiClient.HttpMethod.POST);
            if (request != null) {
                return ApiClient.enqueueJson$default(ApiClient.INSTANCE, request, null, (Function2) new CreateDeviceCallback(completion, device), 2, null);
            }
            error = new UrlGenerationError();
        } else {
            error = new AlreadyHasIdError();
        }
        completion.invoke(null, error);
        return null;
    }

    /**
     * The reverse rule of createDevice: the device must already have an id, and it is sent as a
     * PATCH to the token-authorised device path.
     */
    public final Call updateDevice(DeviceModel device, Function2<? super DeviceModel, ? super Error, Unit> completion) {
        Intrinsics.checkParameterIsNotNull(device, "device");
        Intrinsics.checkParameterIsNotNull(completion, "completion");
        Error error;
        if (device.getId() != null) {
            Request tokenJsonRequest = ApiClient.INSTANCE.tokenJsonRequest("/device", null, device.getNetworkJson(), ApiClient.HttpMethod.PATCH);
            if (tokenJsonRequest != null) {
                return ApiClient.enqueueJson$default(ApiClient.INSTANCE, tokenJsonRequest, null, (Function2) new UpdateDeviceCallback(completion, device), 2, null);
            }
            error = new UrlGenerationError();
        } else {
            error = new MissingIdError();
        }
        completion.invoke(null, error);
        return null;
    }

    public final String getEndFetchingAction() {
        return END_FETCHING_ACTION;
    }

    public final void fetchDevice(Function2<? super DeviceModel, ? super Error, Unit> completion) {
        Intrinsics.checkParameterIsNotNull(completion, "completion");
        // A second fetch while one is open gets ConcurrentCallError and leaves the running fetch
        // and its flag untouched.
        if (fetching) {
            completion.invoke(null, new ConcurrentCallError());
        } else {
            fetching = true;
            NotificationCenter.postNotificationAsync$default(NotificationCenter.INSTANCE, BEGIN_FETCHING_ACTION, null, 2, null);
            Function2 callback = new FetchCompleteCallback(completion);
            Request request = ApiClient.jsonRequest$default(ApiClient.INSTANCE, "/device", null, null, null, 14, null);
            if (request != null) {
                fetchCall = ApiClient.enqueueJson$default(ApiClient.INSTANCE, request, null, (Function2) new FetchDeviceCallback(callback), 2, null);
            } else {
                // Routed through FetchCompleteCallback rather than straight to completion, so the
                // flag set above is cleared and the end notification still posts.
                callback.invoke(null, new UrlGenerationError());
            }
        }
    }

    public final void setDevice(DeviceModel value) {
        device = value;
    }

    public final DeviceModel getDevice() {
        return device;
    }

    public final boolean isFetching() {
        return fetching;
    }

    /**
     * With no logged-in user id the current device becomes null rather than keeping an earlier
     * value. The logout observer registered here is what later clears the cache and the device.
     */
    public final void loadCachedDevice() {
        if (ContextHolder.Companion.getContext() == null) {
            Log.e(TAG, "The application context is not yet available! This may lead to application instability!");
        }
        NotificationCenter.INSTANCE.addObserver(this, ApiClient.INSTANCE.getLogoutAction(), ClearDeviceCallback.INSTANCE);
        Integer userId = ApiClient.INSTANCE.getUserId();
        DeviceModel deviceModel = null;
        if (userId != null) {
            deviceModel = (DeviceModel) deviceCache.readById(userId.intValue());
        }
        device = deviceModel;
    }

    /**
     * The DeviceRepository argument is not read; these static accessors let the package callbacks
     * reach private state.
     */
    public static final ObjectCache getDeviceCache(DeviceRepository deviceRepository) {
        return deviceCache;
    }

    public static final void setFetchCall(DeviceRepository deviceRepository, Call apiCall) {
        fetchCall = apiCall;
    }

    public static final void setFetching(DeviceRepository deviceRepository, boolean fetching) {
        DeviceRepository.fetching = fetching;
    }

    public static final String getTag(DeviceRepository deviceRepository) {
        return TAG;
    }
}
