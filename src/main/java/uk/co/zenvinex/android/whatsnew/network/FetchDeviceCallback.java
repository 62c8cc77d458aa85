/*
 * Turns the JSON reply of a device fetch into the repository's current device and passes it on; an
 * error or a body that is not an object goes to the callback with a null device.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import android.util.Log;

import org.json.JSONObject;

import uk.co.zenvinex.android.whatsnew.api.DeviceModel;
import uk.co.zenvinex.android.whatsnew.api.TargetParameters;
import uk.co.zenvinex.android.whatsnew.errors.ResponseCastError;

final class FetchDeviceCallback extends Lambda implements Function2 {
    final Function2 callback;

    FetchDeviceCallback(Function2 callback) {
        super(2);
        this.callback = callback;
    }

    @Override
    public Object invoke(Object responseData, Object error) {
        onFetched(responseData, (Error) error);
        return Unit.INSTANCE;
    }

    public final void onFetched(Object responseData, Error error) {
        Function2 function = null;
        if (error != null) {
            function = this.callback;
        } else if (!(responseData instanceof JSONObject)) {
            function = this.callback;
            error = new ResponseCastError();
        } else {
            // Reuses the current device object when there is one, so references others hold to it
            // see the new attributes; a new DeviceModel is made only when none is loaded.
            DeviceModel device = DeviceRepository.INSTANCE.getDevice();
            if (device == null) {
                device = new DeviceModel();
            }
            device.setAttributesFromJson((JSONObject) responseData, TargetParameters.Target.NETWORK_IN);
            DeviceRepository.INSTANCE.setDevice(device);
            Integer id = device.getUserId();
            // Caching needs a user id from the reply. With none, the device is still made current
            // but not saved, and a failed save is only logged.
            if (id != null && !DeviceRepository.getDeviceCache(DeviceRepository.INSTANCE).saveById(device, id.intValue())) {
                Log.d(DeviceRepository.getTag(DeviceRepository.INSTANCE), "Could not cache device with id '" + id + "' after fetching.");
            }
            this.callback.invoke(device, null);
            return;
        }
        function.invoke(null, error);
    }
}
