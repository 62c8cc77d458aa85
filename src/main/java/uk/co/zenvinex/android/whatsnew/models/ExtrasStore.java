package uk.co.zenvinex.android.whatsnew.models;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds objects handed from one screen to the next by key, for values that cannot travel as intent
 * extras. Each value is read once: removeExtra hands it out and forgets it.
 */
public final class ExtrasStore {
    public static final ExtrasStore INSTANCE = new ExtrasStore();
    private static final Map<String, Object> extras = new HashMap<>();

    private ExtrasStore() {
    }

    /**
     * A later value under the same key replaces the earlier one.
     */
    public final synchronized void putExtra(String key, Object value) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        extras.put(key, value);
    }

    /**
     * Returns the value stored under the key, or null, and removes it from the store.
     */
    public final synchronized Object removeExtra(String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        return extras.remove(key);
    }
}
