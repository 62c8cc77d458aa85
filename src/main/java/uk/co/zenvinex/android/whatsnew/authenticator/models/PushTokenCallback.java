/*
 * Kotlin one-argument function that ApiClient calls with the result of a push-token update. invoke
 * casts the argument to Error, and onUpdateResult logs success when it is null, or failure with
 * the error's stack trace otherwise, naming the token in both cases.
 */
package uk.co.zenvinex.android.whatsnew.authenticator.models;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import android.util.Log;

final class PushTokenCallback extends Lambda implements Function1 {
    final String token;

    public Object invoke(Object error) {
        this.onUpdateResult((Error)error);
        return Unit.INSTANCE;
    }

    public final void onUpdateResult(Error error) {
        if(error != null) {
            Log.d(AppMessagingService.getTag(), "Unable to update account with new push token - " + this.token, (Throwable)error);
        } else {
            Log.d(AppMessagingService.getTag(), "Updated account with new push token - " + this.token);
        }

    }

    PushTokenCallback(String token) {
        // The 1 is the function's arity, matching Function1.
        super(1);
        this.token = token;
    }
}
