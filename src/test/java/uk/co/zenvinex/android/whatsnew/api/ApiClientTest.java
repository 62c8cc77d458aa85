/*
 * Exercises ApiClient against the test server through send, which enqueues a request and polls
 * until its callback has run. The first test covers building plain requests and token requests,
 * mapping 401 and 422 answers, network failures and model parsing. The second checks that a 401
 * from a basic-auth call keeps the session. It then checks that a 401 after the stored token is
 * replaced ends the session and clears the user id.
 */
package uk.co.zenvinex.android.whatsnew.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;

import java.net.ServerSocket;

import kotlin.Pair;
import kotlin.Unit;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.co.zenvinex.android.whatsnew.AppTest;
import uk.co.zenvinex.android.whatsnew.errors.NetworkIOError;
import uk.co.zenvinex.android.whatsnew.errors.UnexpectedStatusError;

/** The rules every call rests on: answers and errors, the headers, and a 401 ending the session. */
public class ApiClientTest extends AppTest {
    private static final ApiClient api = ApiClient.INSTANCE;

    /** Runs the request through enqueueJson and gives {json, error}. */
    private static Object[] send(Request request) {
        // A third slot marks completion, because a call may end with both json and error null.
        Object[] result = new Object[3];
        // Kotlin's default-arguments bridge: mask 2 sets bit 1, so the second parameter takes its
        // default and the null passed in its place is ignored.
        ApiClient.enqueueJson$default(api, request, null, (json, error) -> {
            result[0] = json;
            result[1] = error;
            result[2] = true;
            return Unit.INSTANCE;
        }, 2, null);
        waitFor(() -> result[2] != null);
        return result;
    }

    private static int status(Object[] result) {
        return ((UnexpectedStatusError) result[1]).getStatusCode();
    }

    @Test
    public void answersAndErrorsAreMapped() throws Exception {
        // With no token stored, tokenJsonRequest builds no request at all.
        assertNull("no token call when logged out", api.tokenJsonRequest("/profile", null, null, ApiClient.HttpMethod.GET));
        // Mask 14 (binary 1110) defaults the second to fourth parameters, so only the path is
        // given; the result is a GET with no body.
        Request plain = ApiClient.jsonRequest$default(api, "/companies", null, null, null, 14, null);
        assertEquals("GET", plain.method());
        assertNull(plain.body());
        assertEquals(401, status(send(plain)));

        String email = newUser("Api");
        // Reuses the email just registered together with company code 1. Both fields come back as
        // errors in the 422 body.
        JSONObject taken = new JSONObject().put("user", new JSONObject().put("email", email).put("company_code", 1));
        Object[] refused = send(api.jsonRequest("/signup", null, taken, ApiClient.HttpMethod.POST));
        assertEquals(422, status(refused));
        JSONObject body = ((UnexpectedStatusError) refused[1]).getJson();
        assertEquals("has already been taken", body.getJSONArray("email").get(0));
        assertEquals("is invalid", body.getJSONArray("company_code").get(0));

        signIn(email);
        assertTrue(send(api.tokenJsonRequest("/profile", null, null, ApiClient.HttpMethod.GET))[0] instanceof JSONObject);
        assertTrue(send(ApiClient.jsonRequest$default(api, "/sites", null, null, null, 14, null))[0] instanceof JSONArray);

        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the request cannot connect and must give NetworkIOError.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Object[] down = send(new Request.Builder().url("http://127.0.0.1:" + closedPort + "/device").build());
        assertTrue(down[1] instanceof NetworkIOError);

        JSONArray sites = new JSONArray("[{\"id\": 7, \"name\": \"Quay\"}]");
        assertEquals(Integer.valueOf(7), api.parseModels(SiteModel.class, sites).get(0).getId());
        // Appending the number 3 adds an element that is not an object. parseModels then returns
        // null for the whole list, not a partial list.
        assertNull(api.parseModels(SiteModel.class, sites.put(3)));
    }

    @Test
    public void onlyA401ToTheTokenEndsTheSession() throws Exception {
        String email = newUser("Bearer");
        signIn(email);
        // A wrong password on a basic-auth call answers 401, yet isLoggedIn stays true.
        Object[] wrongPair = send(api.basicAuthRequest(new Pair<>(email, "wrong1"), "/devices", null,
                new JSONObject().put("device", new JSONObject()), ApiClient.HttpMethod.POST));
        assertEquals(401, status(wrongPair));
        assertTrue(api.isLoggedIn());

        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Replaces the stored token with one the server does not know, so the next call answers
        // 401 and the client must then report logged out with no user id.
        accounts.setAuthToken(accounts.getAccountsByType(ApiClient.ACCOUNT_TYPE)[0], ApiClient.AUTH_TOKEN_TYPE, "unknown");
        assertEquals(401, status(send(api.jsonRequest("/profile", null, null, ApiClient.HttpMethod.GET))));
        assertFalse(api.isLoggedIn());
        assertNull(api.getUserId());
    }
}
