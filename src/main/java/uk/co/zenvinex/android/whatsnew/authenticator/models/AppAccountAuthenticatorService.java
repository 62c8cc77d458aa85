/*
 * Bound service that exposes AppAccountAuthenticator to the system: onCreate builds the
 * authenticator with this service as its context, and onBind returns its binder, or null if called
 * before onCreate.
 */
package uk.co.zenvinex.android.whatsnew.authenticator.models;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class AppAccountAuthenticatorService extends Service {
    private AppAccountAuthenticator authenticator;

    public IBinder onBind(Intent intent) {
        AppAccountAuthenticator current = authenticator;
        return current != null ? current.getIBinder() : null;
    }

    public void onCreate() {
        super.onCreate();
        authenticator = new AppAccountAuthenticator((Context)this);
    }
}
