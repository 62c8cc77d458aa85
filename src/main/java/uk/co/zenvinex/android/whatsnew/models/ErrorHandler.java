/*
 * Turns one or more errors into a single alert dialog. handleErrors checks the list against the
 * network, SSL and server matchers in that fixed order and builds one localized message for each
 * category found. When none match, it falls back to the generic message, then hands the messages
 * to showAlert. Both steps need the activity held by ContextHolder; without one they log a warning
 * and nothing is shown. An optional transformer can rewrite each message, and the optional retry
 * and dismiss callbacks are wired to the dialog buttons.
 */
package uk.co.zenvinex.android.whatsnew.models;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvinex.android.whatsnew.R;

public final class ErrorHandler {
    public static final ErrorHandler INSTANCE = new ErrorHandler();
    private static final String TAG = ErrorHandler.class.getSimpleName();

    private ErrorHandler() {
    }

    /**
     * Looks up the localized text for errorType from the current activity's resources, then lets
     * messageTransformer replace it; a null result from the transformer keeps the original text.
     * Returns null when no activity is available, and callers treat that as no message.
     */
    private final String buildMessage(ErrorType errorType, Function2<? super ErrorType, ? super String, String> messageTransformer) {
        String message;
        Activity activity = ContextHolder.Companion.getActivity();
        if (activity != null) {
            switch (errorType) {
                case GENERIC:
                    message = activity.getString(R.string.generic_error);
                    break;
                case NETWORK_CONNECTIVITY_ERROR:
                    message = activity.getString(R.string.network_connectivity_error);
                    break;
                case SERVER_ERROR:
                    message = activity.getString(R.string.server_error);
                    break;
                case SSL_ERROR:
                    message = activity.getString(R.string.ssl_error);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            if (messageTransformer == null) {
                return message;
            }
            Intrinsics.checkExpressionValueIsNotNull(message, "error");
            String transformed = messageTransformer.invoke(errorType, message);
            return transformed != null ? transformed : message;
        }
        Log.w(TAG, "There is no activity available to generate the error message");
        return null;
    }

    /**
     * Joins the messages with a blank line between each and builds a titled dialog. With onRetry
     * it offers Retry and Cancel, and only Cancel runs onDismiss; without onRetry a single OK
     * button runs onDismiss.
     */
    private final void showAlert(List<String> messages, Function0<Unit> onRetry, Function0<Unit> onDismiss) {
        Activity activity = ContextHolder.Companion.getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.uh_oh);
            // A limit of -1 means no limit, so every message is included and the "..." marker is
            // never added.
            builder.setMessage(CollectionsKt.joinToString(messages, "\n\n", "", "", -1, "...", null));
            if (onRetry != null) {
                builder.setPositiveButton(R.string.retry, new RetryClickListener(onRetry));
                builder.setNeutralButton(android.R.string.cancel, new CancelClickListener(onDismiss));
            } else {
                builder.setNeutralButton(android.R.string.ok, new OkClickListener(onDismiss));
            }
            // The dialog must be shown from the main thread
            new Handler(Looper.getMainLooper()).post(new ShowDialogRunnable(builder));
            return;
        }
        Log.w(TAG, "There is no activity available to present the error alert");
    }

    /**
     * Each set bit in mask replaces the matching argument with null: 2 for messageTransformer, 4
     * for onRetry, 8 for onDismiss. For example, mask 6 keeps only onDismiss before delegating.
     */
    public static void handleError$default(ErrorHandler errorHandler, Error error, Function2 messageTransformer, Function0 onRetry, Function0 onDismiss, int mask, Object marker) {
        if ((mask & 2) != 0) {
            messageTransformer = null;
        }
        if ((mask & 4) != 0) {
            onRetry = null;
        }
        if ((mask & 8) != 0) {
            onDismiss = null;
        }
        errorHandler.handleError(error, messageTransformer, onRetry, onDismiss);
    }

    /**
     * Applies the same mask rule as handleError$default, but delegates to handleErrors.
     */
    public static void handleErrors$default(ErrorHandler errorHandler, List errors, Function2 messageTransformer, Function0 onRetry, Function0 onDismiss, int mask, Object marker) {
        if ((mask & 2) != 0) {
            messageTransformer = null;
        }
        if ((mask & 4) != 0) {
            onRetry = null;
        }
        if ((mask & 8) != 0) {
            onDismiss = null;
        }
        errorHandler.handleErrors(errors, messageTransformer, onRetry, onDismiss);
    }

    /**
     * Stops at the first error the matcher accepts; an empty list returns false.
     */
    private final boolean anyMatches(List<? extends Error> errors, Function1<? super Error, Boolean> matcher) {
        for (Error error : errors) {
            if (matcher.invoke(error).booleanValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * GENERIC has no matcher and returns false without scanning the list; the generic message
     * comes instead from the fallback in handleErrors.
     */
    private final boolean hasErrorOfType(ErrorType errorType, List<? extends Error> errors) {
        Function1 matcher;
        switch (errorType) {
            case GENERIC:
                return false;
            case NETWORK_CONNECTIVITY_ERROR:
                matcher = NetworkErrorMatcher.INSTANCE;
                break;
            case SERVER_ERROR:
                matcher = ServerErrorMatcher.INSTANCE;
                break;
            case SSL_ERROR:
                matcher = SslErrorMatcher.INSTANCE;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return anyMatches(errors, matcher);
    }

    /**
     * Wraps a single error in a list; a null error gives an empty list, which ends in the generic
     * message.
     */
    public final void handleError(Error error, Function2<? super ErrorType, ? super String, String> messageTransformer, Function0<Unit> onRetry, Function0<Unit> onDismiss) {
        ArrayList errors = new ArrayList();
        if (error != null) {
            errors.add(error);
        }
        handleErrors(errors, messageTransformer, onRetry, onDismiss);
    }

    /**
     * Collects at most one message per category, whatever the number of errors in it, in the order
     * network, SSL, server. Example: two network errors and one server error give two messages,
     * network first, then server.
     */
    public final void handleErrors(List<? extends Error> errors, Function2<? super ErrorType, ? super String, String> messageTransformer, Function0<Unit> onRetry, Function0<Unit> onDismiss) {
        String networkMessage;
        Intrinsics.checkParameterIsNotNull(errors, "errors");
        Log.d(TAG, "Handling " + errors.size() + " error(s) - " + errors);
        ArrayList<String> messages = new ArrayList<>();
        if (hasErrorOfType(ErrorType.NETWORK_CONNECTIVITY_ERROR, errors) && (networkMessage = buildMessage(ErrorType.NETWORK_CONNECTIVITY_ERROR, messageTransformer)) != null) {
            messages.add(networkMessage);
        }
        if (hasErrorOfType(ErrorType.SSL_ERROR, errors)) {
            String sslMessage = buildMessage(ErrorType.SSL_ERROR, messageTransformer);
            if (sslMessage != null) {
                messages.add(sslMessage);
            }
        }
        if (hasErrorOfType(ErrorType.SERVER_ERROR, errors)) {
            String serverMessage = buildMessage(ErrorType.SERVER_ERROR, messageTransformer);
            if (serverMessage != null) {
                messages.add(serverMessage);
            }
        }
        // Fall back to a generic message when no specific error type was recognised
        if (messages.isEmpty()) {
            String genericMessage = buildMessage(ErrorType.GENERIC, messageTransformer);
            if (genericMessage != null) {
                messages.add(genericMessage);
            }
        }
        // The list is still empty only when no activity was available, because buildMessage then
        // returns null for every type.
        if (messages.isEmpty()) {
            return;
        }
        showAlert(messages, onRetry, onDismiss);
    }

    public enum ErrorType {
        GENERIC,
        NETWORK_CONNECTIVITY_ERROR,
        SSL_ERROR,
        SERVER_ERROR
    }
}
