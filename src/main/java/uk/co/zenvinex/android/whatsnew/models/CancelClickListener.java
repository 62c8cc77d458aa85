package uk.co.zenvinex.android.whatsnew.models;

import android.content.DialogInterface;

/**
 * Handler for the Cancel button. onDismiss is optional, so with null the click only closes the
 * dialog.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
    final a.e.a.a_2 onDismiss;

    CancelClickListener(a.e.a.a_2 onDismiss) {
        this.onDismiss = onDismiss;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        a.e.a.a_2 callback = this.onDismiss;
        if (callback != null) {
            callback.a();
        }
    }
}
