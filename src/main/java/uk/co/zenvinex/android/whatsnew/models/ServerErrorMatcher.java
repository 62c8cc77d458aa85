package uk.co.zenvinex.android.whatsnew.models;

import uk.co.zenvinex.android.whatsnew.errors.AlreadyHasIdError;
import uk.co.zenvinex.android.whatsnew.errors.AuthenticationRequiredError;
import uk.co.zenvinex.android.whatsnew.errors.ConcurrentCallError;
import uk.co.zenvinex.android.whatsnew.errors.MissingIdError;
import uk.co.zenvinex.android.whatsnew.errors.ResponseCastError;
import uk.co.zenvinex.android.whatsnew.errors.UnexpectedStatusError;
import uk.co.zenvinex.android.whatsnew.errors.UrlGenerationError;

/**
 * Matcher for SERVER_ERROR. Unlike the network and SSL matchers, it checks the error's own class
 * and ignores its cause.
 */
final class ServerErrorMatcher extends a.e.b.d implements a.e.a.b_2 {
    public static final ServerErrorMatcher INSTANCE = new ServerErrorMatcher();

    ServerErrorMatcher() {
        super(1);
    }

    public final boolean isServerError(Error error) {
        a.e.b.c_2.b(error, "error");
        return (error instanceof ConcurrentCallError) || (error instanceof AuthenticationRequiredError) || (error instanceof UnexpectedStatusError) || (error instanceof AlreadyHasIdError) || (error instanceof MissingIdError) || (error instanceof ResponseCastError) || (error instanceof UrlGenerationError);
    }

    @Override
    public Object a(Object obj) {
        return Boolean.valueOf(isServerError((Error) obj));
    }
}
