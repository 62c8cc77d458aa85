/*
 * Builds and shows the held dialog when run from the main-thread queue that ErrorHandler posts it
 * to.
 */
package uk.co.zenvinex.android.whatsnew.models;

import android.app.AlertDialog;

final class ShowDialogRunnable implements Runnable {
    final AlertDialog.Builder builder;

    ShowDialogRunnable(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    @Override
    public final void run() {
        this.builder.show();
    }
}
