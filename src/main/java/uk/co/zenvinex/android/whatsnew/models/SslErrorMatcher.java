/*
 * Predicate ErrorHandler uses for secure-connection failures: an error matches only when it is a
 * NetworkIOError whose cause is an SSLException or one of its listed subclasses.
 */
package uk.co.zenvinex.android.whatsnew.models;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.errors.NetworkIOError;

final class SslErrorMatcher extends Lambda implements Function1 {
    public static final SslErrorMatcher INSTANCE = new SslErrorMatcher();

    SslErrorMatcher() {
        super(1);
    }

    public final boolean isSslError(Error error) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        if (error instanceof NetworkIOError) {
            Throwable cause = error.getCause();
            // The other listed types extend SSLException, so any cause of an SSLException subtype
            // matches; a null cause does not.
            if ((cause instanceof SSLException) || (cause instanceof SSLHandshakeException) || (cause instanceof SSLKeyException) || (cause instanceof SSLPeerUnverifiedException) || (cause instanceof SSLProtocolException)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object invoke(Object obj) {
        // Adapts the check to the Function1 form that anyMatches calls.
        return Boolean.valueOf(isSslError((Error) obj));
    }
}
