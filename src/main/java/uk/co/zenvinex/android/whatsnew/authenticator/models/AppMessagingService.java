/*
 * Reacts to Firebase Cloud Messaging token refreshes by reading the new instance token, logging it
 * and sending it to ApiClient.updatePushToken. A PushTokenCallback built with the same token
 * receives the outcome and logs it under this class's tag, which it reads through getTag. A null
 * token is logged but not sent.
 */
package uk.co.zenvinex.android.whatsnew.authenticator.models;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import kotlin.jvm.functions.Function1;

import uk.co.zenvinex.android.whatsnew.api.ApiClient;

public final class AppMessagingService extends FirebaseInstanceIdService {
    public static final Companion Companion = new Companion();
    private static final String TAG;
    /**
     * Static getter so PushTokenCallback, in the same package, can log under this tag.
     */
    public static final String getTag() {
        return TAG;
    }

    public void onTokenRefresh() {
        super.onTokenRefresh();
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        String token = instanceId.getToken();
        Log.d(TAG, "Found new FCM token: " + token);
        if(token != null) {
            ApiClient.INSTANCE.updatePushToken(token, (Function1)(new PushTokenCallback(token)));
        }

    }

    static {
        TAG = AppMessagingService.class.getSimpleName();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
