/*
 * Unchecked Error raised when a call needs authentication but no suitable authentication was
 * supplied.
 */
package uk.co.zenvinex.android.whatsnew.errors;

public final class AuthenticationRequiredError extends Error {

    public AuthenticationRequiredError() {
        super("The call failed because it requires authentication, but no suitable authentication was provided.");
    }

}
