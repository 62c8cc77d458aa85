/*
 * Carries a name and a map to the main thread and there performs the ordinary synchronous post on
 * NotificationCenter.
 */
package uk.co.zenvinex.android.whatsnew.models;

import java.util.Map;

final class PostNotificationRunnable implements Runnable {
    final String name;
    final Map map;

    PostNotificationRunnable(String name, Map map) {
        this.name = name;
        this.map = map;
    }

    @Override
    public final void run() {
        NotificationCenter.INSTANCE.postNotification(this.name, this.map);
    }
}
