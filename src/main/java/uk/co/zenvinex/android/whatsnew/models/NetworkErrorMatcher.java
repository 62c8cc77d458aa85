/*
 * Predicate ErrorHandler uses to spot connectivity failures: an error counts only when it is a
 * NetworkIOError whose cause is one of the listed java.net exceptions.
 */
package uk.co.zenvinex.android.whatsnew.models;

import java.net.BindException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.errors.NetworkIOError;

final class NetworkErrorMatcher extends Lambda implements Function1 {
    /**
     * Keeps no state, so one shared instance serves every check.
     */
    public static final NetworkErrorMatcher INSTANCE = new NetworkErrorMatcher();

    NetworkErrorMatcher() {
        super(1);
    }

    public final boolean isNetworkError(Error error) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        // Errors of any other type return false whatever their cause; a NetworkIOError with a null
        // cause also returns false, since instanceof fails on null.
        if (error instanceof NetworkIOError) {
            Throwable cause = error.getCause();
            // SSL exceptions are not in this list; SslErrorMatcher reports those separately.
            if ((cause instanceof BindException) || (cause instanceof ConnectException) || (cause instanceof MalformedURLException) || (cause instanceof NoRouteToHostException) || (cause instanceof PortUnreachableException) || (cause instanceof ProtocolException) || (cause instanceof SocketException) || (cause instanceof SocketTimeoutException) || (cause instanceof UnknownHostException) || (cause instanceof UnknownServiceException) || (cause instanceof URISyntaxException)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object invoke(Object obj) {
        // Adapts the check to the Function1 form that ErrorHandler.anyMatches calls; an argument
        // that is not an Error throws ClassCastException.
        return Boolean.valueOf(isNetworkError((Error) obj));
    }
}
