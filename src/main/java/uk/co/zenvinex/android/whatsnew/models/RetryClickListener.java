package uk.co.zenvinex.android.whatsnew.models;

import android.content.DialogInterface;

/**
 * Handler for the Retry button. It is only created with a non-null onRetry.
 */
final class RetryClickListener implements DialogInterface.OnClickListener {
    final a.e.a.a_2 onRetry;

    RetryClickListener(a.e.a.a_2 onRetry) {
        this.onRetry = onRetry;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.onRetry.a();
    }
}
