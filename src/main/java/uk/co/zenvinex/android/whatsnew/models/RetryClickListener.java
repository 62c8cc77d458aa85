/*
 * Runs the retry callback when the Retry button is pressed; ErrorHandler adds this button only
 * when a retry callback was supplied.
 */
package uk.co.zenvinex.android.whatsnew.models;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

final class RetryClickListener implements DialogInterface.OnClickListener {
    final Function0 onRetry;

    RetryClickListener(Function0 onRetry) {
        this.onRetry = onRetry;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.onRetry.invoke();
    }
}
