/*
 * Adapts the sync's error list to a boolean: a non-null list is handed to ErrorHandler and
 * reported as false, and a null list is reported as true.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.List;

import uk.co.zenvinex.android.whatsnew.models.ErrorHandler;

final class SyncResultCallback extends Lambda implements Function1 {
    final Function1 callback;

    SyncResultCallback(Function1 callback) {
        super(1);
        this.callback = callback;
    }

    @Override
    public Object invoke(Object errors) {
        reportErrors((List) errors);
        return Unit.INSTANCE;
    }

    public final void reportErrors(List<? extends Error> list) {
        Function1 function12;
        boolean success;
        if (list != null) {
            ErrorHandler.handleErrors$default(ErrorHandler.INSTANCE, list, null, null, null, 14, null);
            // A null callback still lets the errors be handled; only the boolean report is
            // skipped. An empty but non-null list would count as failure, though FetchAllCallback
            // sends null in that case.
            if (this.callback == null) {
                return;
            }
            function12 = this.callback;
            success = false;
        } else {
            if (this.callback == null) {
                return;
            }
            function12 = this.callback;
            success = true;
        }
        function12.invoke(success);
    }
}
