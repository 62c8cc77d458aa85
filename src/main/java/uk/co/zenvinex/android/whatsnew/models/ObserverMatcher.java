/*
 * Predicate NotificationCenter.removeObserver passes to removeAll; it accepts each entry whose
 * observer equals the given one.
 */
package uk.co.zenvinex.android.whatsnew.models;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Map;

final class ObserverMatcher extends Lambda implements Function1 {
    final Object observer;

    ObserverMatcher(Object observer) {
        super(1);
        this.observer = observer;
    }

    public final boolean matchesObserver(Triple<String, ? extends Object, ? extends Function1<? super Map<String, ? extends Object>, Unit>> entry) {
        Intrinsics.checkParameterIsNotNull(entry, "it");
        // Compares with equals rather than identity, and a stored null observer simply does not
        // match.
        return Intrinsics.areEqual(entry.getSecond(), this.observer);
    }

    @Override
    public Object invoke(Object obj) {
        return Boolean.valueOf(matchesObserver((Triple) obj));
    }
}
