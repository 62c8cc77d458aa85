package uk.co.zenvinex.android.whatsnew.models;

import a.d_2;
import a.g_2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Delivers name-based notifications to registered handlers. postNotificationAsync delivers on the
 * main thread.
 */
public final class NotificationCenter {
    public static final NotificationCenter INSTANCE = new NotificationCenter();
    private static final String TAG = NotificationCenter.class.getSimpleName();
    // Each entry holds the notification name, the observer and its handler
    private static final List<d_2<String, Object, a.e.a.b_2<Map<String, ? extends Object>, g_2>>> observers = new ArrayList<>();

    private NotificationCenter() {
    }

    /**
     * Bit 2 of mask nulls the map. Other bits and marker are not read.
     */
    public static void postNotification$default(NotificationCenter notificationCenter, String name, Map map, int mask, Object marker) {
        if ((mask & 2) != 0) {
            map = null;
        }
        notificationCenter.postNotification(name, map);
    }

    public static void postNotificationAsync$default(NotificationCenter notificationCenter, String name, Map map, int mask, Object marker) {
        if ((mask & 2) != 0) {
            map = null;
        }
        notificationCenter.postNotificationAsync(name, map);
    }

    /**
     * An entry already in the list is not added a second time.
     */
    public final void addObserver(Object observer, String name, a.e.a.b_2<? super Map<String, ? extends Object>, g_2> handler) {
        a.e.b.c_2.b(name, "name");
        a.e.b.c_2.b(handler, "handler");
        d_2 observerEntry = new d_2<>(name, observer, handler);
        if (!observers.contains(observerEntry)) {
            Log.d(TAG, "Object '" + observer + "' started observing notifications with the name '" + name + "'");
            observers.add(observerEntry);
        }
    }

    public final void postNotification(String name, Map<String, ? extends Object> map) {
        a.e.b.c_2.b(name, "name");
        Log.d(TAG, "Posting notification with name '" + name + "'");
        // Matches are copied first, so a handler can add or remove observers without breaking the
        // iteration over the list.
        List<d_2> matching = new ArrayList<>();
        for (d_2 entry : observers) {
            if (a.e.b.c_2.a((Object) entry.a(), (Object) name)) {
                matching.add(entry);
            }
        }
        for (d_2 entry : matching) {
            ((a.e.a.b_2) entry.c()).a(map);
        }
    }

    /**
     * Delivery happens later on the main thread, even when called from it.
     */
    public final void postNotificationAsync(String name, Map<String, ? extends Object> map) {
        a.e.b.c_2.b(name, "name");
        new Handler(Looper.getMainLooper()).post(new PostNotificationRunnable(name, map));
    }

    /**
     * Removes this observer's entries under every name.
     */
    public final void removeObserver(Object observer) {
        a.e.b.c_2.b(observer, "observer");
        Log.d(TAG, "Removing all observers for '" + observer + "'");
        a.a.i.a(observers, (a.e.a.b_2) new ObserverMatcher(observer));
    }
}
