/*
 * Unchecked Error that wraps an IOException from network access as its cause.
 */
package uk.co.zenvinex.android.whatsnew.errors;

import java.io.IOException;

public final class NetworkIOError extends Error {

    public NetworkIOError(IOException cause) {
        super(cause);
    }

}
