/*
 * Applies the server's reply to a device PATCH onto the same DeviceModel that was sent and returns
 * it to the caller. A transport error passes through, and a body that is not a JSON object becomes
 * ResponseCastError.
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

final class UpdateDeviceCallback extends Lambda implements Function2 {
    final Function2 callback;
    final DeviceModel device;

    UpdateDeviceCallback(Function2 callback, DeviceModel deviceModel) {
        super(2);
        this.callback = callback;
        this.device = deviceModel;
    }

    @Override
    public Object invoke(Object responseData, Object error) {
        onUpdated(responseData, (Error) error);
        return Unit.INSTANCE;
    }

    public final void onUpdated(Object responseData, Error error) {
        Function2 function = null;
        if (error != null) {
            function = this.callback;
        } else if (!(responseData instanceof JSONObject)) {
            function = this.callback;
            error = new ResponseCastError();
        } else {
            // Unlike the create and fetch callbacks, this does not call setDevice; the
            // repository's current device changes only if it is this very object.
            this.device.setAttributesFromJson((JSONObject) responseData, TargetParameters.Target.NETWORK_IN);
            Integer id = this.device.getUserId();
            // With no user id in the result nothing is cached; a failed save is logged, but the
            // update still reports success.
            if (id != null && !DeviceRepository.getDeviceCache(DeviceRepository.INSTANCE).saveById(this.device, id.intValue())) {
                Log.d(DeviceRepository.getTag(DeviceRepository.INSTANCE), "Could not cache device with id '" + id + "' after updating.");
            }
            this.callback.invoke(this.device, null);
            return;
        }
        function.invoke(null, error);
    }
}
