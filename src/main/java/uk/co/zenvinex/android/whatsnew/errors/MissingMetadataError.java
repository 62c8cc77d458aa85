/*
 * Error reported when required metadata is absent, such as an attachment lacking a download path
 * or target file.
 */
package uk.co.zenvinex.android.whatsnew.errors;

public final class MissingMetadataError extends Error {

    public MissingMetadataError() {
        super("The call failed because the required metadata wasn't available.");
    }

}
