/*
 * Runs when the logout notification registered in DeviceRepository.loadCachedDevice fires,
 * ignoring the notification's map: it empties the device cache and drops the current device, so
 * the next user starts with none.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Map;

final class ClearDeviceCallback extends Lambda implements Function1 {
    public static final ClearDeviceCallback INSTANCE = new ClearDeviceCallback();

    ClearDeviceCallback() {
        super(1);
    }

    @Override
    public Object invoke(Object userInfo) {
        onCleared((Map) userInfo);
        return Unit.INSTANCE;
    }

    public final void onCleared(Map<String, ?> map) {
        DeviceRepository.getDeviceCache(DeviceRepository.INSTANCE).clear();
        DeviceRepository.INSTANCE.setDevice(null);
    }
}
