/*
 * Unchecked Error for calls that need an object carrying an ID value.
 */
package uk.co.zenvinex.android.whatsnew.errors;

public final class MissingIdError extends Error {

    public MissingIdError() {
        super("The call failed because the provided object already does not have an ID value and as such can't be used.");
    }

}
