/*
 * Final step of every DeviceRepository.fetchDevice run, on success or failure. It clears the
 * stored call and the fetching flag, posts the end notification asynchronously, and only then
 * passes the device or error to the caller's completion.
 */
package uk.co.zenvinex.android.whatsnew.network;

import okhttp3.Call;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.api.DeviceModel;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;

final class FetchCompleteCallback extends Lambda implements Function2 {
    final Function2 callback;

    FetchCompleteCallback(Function2 callback) {
        super(2);
        this.callback = callback;
    }

    @Override
    public Object invoke(Object device, Object error) {
        onFetchDone((DeviceModel) device, (Error) error);
        return Unit.INSTANCE;
    }

    public final void onFetchDone(DeviceModel deviceModel, Error error) {
        // Cleared first, so a completion that starts another sync does not meet
        // ConcurrentCallError from the device check.
        DeviceRepository.setFetchCall(DeviceRepository.INSTANCE, (Call) null);
        DeviceRepository.setFetching(DeviceRepository.INSTANCE, false);
        NotificationCenter.postNotificationAsync$default(NotificationCenter.INSTANCE, DeviceRepository.INSTANCE.getEndFetchingAction(), null, 2, null);
        this.callback.invoke(deviceModel, error);
    }
}
