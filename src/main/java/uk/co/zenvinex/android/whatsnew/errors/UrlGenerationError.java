/*
 * Error raised when no absolute API URL could be built, as when request building returns null.
 */
package uk.co.zenvinex.android.whatsnew.errors;

public final class UrlGenerationError extends Error {

    public UrlGenerationError() {
        super("The call failed because an absolute url for the API couldn't be generated.");
    }

}
