/*
 * A single shared, name-based publish/subscribe hub. Observers register a handler under a
 * notification name, and postNotification calls every handler registered under that name with the
 * given map. removeObserver drops all entries of one observer, and postNotificationAsync defers
 * the same post to the main thread's queue.
 */
package uk.co.zenvinex.android.whatsnew.models;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class NotificationCenter {
    public static final NotificationCenter INSTANCE = new NotificationCenter();
    private static final String TAG = NotificationCenter.class.getSimpleName();
    // Each entry holds the notification name, the observer and its handler
    private static final List<Triple<String, Object, Function1<Map<String, ? extends Object>, Unit>>> observers = new ArrayList<>();

    private NotificationCenter() {
    }

    /**
     * Bit 2 of mask replaces map with null, and handlers then receive null.
     */
    public static void postNotification$default(NotificationCenter notificationCenter, String name, Map map, int mask, Object marker) {
        if ((mask & 2) != 0) {
            map = null;
        }
        notificationCenter.postNotification(name, map);
    }

    /**
     * Applies the same mask rule, for the deferred post.
     */
    public static void postNotificationAsync$default(NotificationCenter notificationCenter, String name, Map map, int mask, Object marker) {
        if ((mask & 2) != 0) {
            map = null;
        }
        notificationCenter.postNotificationAsync(name, map);
    }

    /**
     * An identical triple is added only once, by Triple equality; the same observer may still
     * register several different handlers for one name.
     */
    public final void addObserver(Object observer, String name, Function1<? super Map<String, ? extends Object>, Unit> handler) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(handler, "handler");
        Triple observerEntry = new Triple<>(name, observer, handler);
        if (!observers.contains(observerEntry)) {
            Log.d(TAG, "Object '" + observer + "' started observing notifications with the name '" + name + "'");
            observers.add(observerEntry);
        }
    }

    public final void postNotification(String name, Map<String, ? extends Object> map) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Log.d(TAG, "Posting notification with name '" + name + "'");
        // Because matches are copied into a separate list, handlers that add or remove observers
        // do not change the list being looped over.
        List<Triple> matching = new ArrayList<>();
        for (Triple entry : observers) {
            if (Intrinsics.areEqual(entry.getFirst(), name)) {
                matching.add(entry);
            }
        }
        // Handlers run in registration order on the caller's thread.
        for (Triple entry : matching) {
            ((Function1) entry.getThird()).invoke(map);
        }
    }

    public final void postNotificationAsync(String name, Map<String, ? extends Object> map) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        // Returns at once; observers added or removed before the queued post runs change who
        // receives it.
        new Handler(Looper.getMainLooper()).post(new PostNotificationRunnable(name, map));
    }

    public final void removeObserver(Object observer) {
        Intrinsics.checkParameterIsNotNull(observer, "observer");
        Log.d(TAG, "Removing all observers for '" + observer + "'");
        // Removes every entry whose observer equals the argument, across all names.
        CollectionsKt.removeAll(observers, new ObserverMatcher(observer));
    }
}
