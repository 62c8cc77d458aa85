/*
 * Unchecked Error for failures that have no more specific cause.
 */
package uk.co.zenvinex.android.whatsnew.errors;

public final class UnknownError extends Error {

    public UnknownError() {
        super("The call failed because an unknown error occured.");
    }

}
