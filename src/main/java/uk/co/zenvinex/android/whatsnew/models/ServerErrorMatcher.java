/*
 * Predicate ErrorHandler uses to pick out errors that get the server error message: the error
 * itself, not its cause, must be one of the seven listed error types.
 */
package uk.co.zenvinex.android.whatsnew.models;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.errors.AlreadyHasIdError;
import uk.co.zenvinex.android.whatsnew.errors.AuthenticationRequiredError;
import uk.co.zenvinex.android.whatsnew.errors.ConcurrentCallError;
import uk.co.zenvinex.android.whatsnew.errors.MissingIdError;
import uk.co.zenvinex.android.whatsnew.errors.ResponseCastError;
import uk.co.zenvinex.android.whatsnew.errors.UnexpectedStatusError;
import uk.co.zenvinex.android.whatsnew.errors.UrlGenerationError;

final class ServerErrorMatcher extends Lambda implements Function1 {
    public static final ServerErrorMatcher INSTANCE = new ServerErrorMatcher();

    ServerErrorMatcher() {
        super(1);
    }

    public final boolean isServerError(Error error) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        // Matching uses instanceof, so subclasses of the listed types also count.
        return (error instanceof ConcurrentCallError) || (error instanceof AuthenticationRequiredError) || (error instanceof UnexpectedStatusError) || (error instanceof AlreadyHasIdError) || (error instanceof MissingIdError) || (error instanceof ResponseCastError) || (error instanceof UrlGenerationError);
    }

    @Override
    public Object invoke(Object obj) {
        // Adapts the check to the Function1 form that ErrorHandler.anyMatches calls.
        return Boolean.valueOf(isServerError((Error) obj));
    }
}
