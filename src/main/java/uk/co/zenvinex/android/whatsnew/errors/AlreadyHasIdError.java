/*
 * Unchecked Error signalling that a call was given an object that already carries an ID value.
 */
package uk.co.zenvinex.android.whatsnew.errors;

public final class AlreadyHasIdError extends Error {

    public AlreadyHasIdError() {
        super("The call failed because the provided object already has an ID value and as such can't be used.");
    }

}
