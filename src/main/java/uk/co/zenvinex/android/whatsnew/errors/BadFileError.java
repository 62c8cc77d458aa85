/*
 * Unchecked Error reporting that a call was given an unusable file.
 */
package uk.co.zenvinex.android.whatsnew.errors;

public final class BadFileError extends Error {

    public BadFileError() {
        super("The call failed because the specified file was bad.");
    }

}
