/*
 * Error used when a response can't be turned into the expected type, such as a non-array companies
 * response.
 */
package uk.co.zenvinex.android.whatsnew.errors;

public final class ResponseCastError extends Error {

    public ResponseCastError() {
        super("The call failed because the response couldn't be cast into the required type.");
    }

}
