package uk.co.zenvinex.android.whatsnew.models;

import a.d_2;
import a.g_2;

import java.util.Map;

/**
 * Predicate for removeObserver. Selects entries whose observer part equals the given observer,
 * whatever the notification name.
 */
final class ObserverMatcher extends a.e.b.d implements a.e.a.b_2 {
    final Object observer;

    ObserverMatcher(Object observer) {
        super(1);
        this.observer = observer;
    }

    public final boolean matchesObserver(d_2<String, ? extends Object, ? extends a.e.a.b_2<? super Map<String, ? extends Object>, g_2>> entry) {
        a.e.b.c_2.b(entry, "it");
        return a.e.b.c_2.a(entry.b(), this.observer);
    }

    @Override
    public Object a(Object obj) {
        return Boolean.valueOf(matchesObserver((d_2) obj));
    }
}
