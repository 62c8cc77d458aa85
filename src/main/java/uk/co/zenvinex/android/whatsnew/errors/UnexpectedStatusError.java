/*
 * Error carrying the unexpected HTTP status code and the JSON body returned with it, so callers
 * can inspect both; the message embeds the code, for example "unexpected HTTP status code - 404.".
 */
package uk.co.zenvinex.android.whatsnew.errors;

import org.json.JSONObject;

public final class UnexpectedStatusError extends Error {

    private final int statusCode;
    private final JSONObject json;

    public UnexpectedStatusError(int statusCode, JSONObject json) {
        super("The call failed because the API returned an unexpected HTTP status code - " + String.valueOf(statusCode) + ".");

        this.statusCode = statusCode;
        this.json = json;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final JSONObject getJson() {
        return json;
    }

}
