package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import android.util.Log;

import org.json.JSONObject;

import uk.co.zenvinex.android.whatsnew.api.DeviceModel;
import uk.co.zenvinex.android.whatsnew.api.TargetParameters;
import uk.co.zenvinex.android.whatsnew.errors.ResponseCastError;

final class CreateDeviceCallback extends Lambda implements Function2 {
    final Function2 callback;
    final DeviceModel device;

    CreateDeviceCallback(Function2 callback, DeviceModel deviceModel) {
        super(2);
        this.callback = callback;
        this.device = deviceModel;
    }

    @Override
    public Object invoke(Object responseData, Object error) {
        onCreated(responseData, (Error) error);
        return Unit.INSTANCE;
    }

    /**
     * A transport error is passed through, and a body that is not a JSONObject becomes
     * ResponseCastError. On success the same device object is filled from the response, cached
     * under its user id, and made current before the caller is told. A failed cache write is only
     * logged.
     */
    public final void onCreated(Object responseData, Error error) {
        Function2 function = null;
        if (error != null) {
            function = this.callback;
        } else if (!(responseData instanceof JSONObject)) {
            function = this.callback;
            error = new ResponseCastError();
        } else {
            this.device.setAttributesFromJson((JSONObject) responseData, TargetParameters.Target.NETWORK_IN);
            Integer id = this.device.getUserId();
            if (id != null && !DeviceRepository.getDeviceCache(DeviceRepository.INSTANCE).saveById(this.device, id.intValue())) {
                Log.d(DeviceRepository.getTag(DeviceRepository.INSTANCE), "Could not cache device with id '" + id + "' after creating.");
            }
            DeviceRepository.INSTANCE.setDevice(this.device);
            this.callback.invoke(this.device, null);
            return;
        }
        function.invoke(null, error);
    }
}
