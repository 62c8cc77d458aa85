// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (not served here):
// a plain Service whose token-refresh hook does nothing until a subclass overrides it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    /** Called when this install's token changes; the stand-in's own version does nothing. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
