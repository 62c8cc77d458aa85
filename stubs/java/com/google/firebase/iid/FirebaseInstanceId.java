// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (not served here):
// one instance per process, holding a token generated once for this install.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** This install's push token. */
    public String getToken() {
        return token;
    }
}
