/*
 * Runs an optional dismiss callback when the Cancel button is pressed; ErrorHandler adds this
 * button beside Retry.
 */
package uk.co.zenvinex.android.whatsnew.models;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final Function0 onDismiss;

    CancelClickListener(Function0 onDismiss) {
        this.onDismiss = onDismiss;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Function0 callback = this.onDismiss;
        // A null callback is allowed, and the click then only closes the dialog.
        if (callback != null) {
            callback.invoke();
        }
    }
}
