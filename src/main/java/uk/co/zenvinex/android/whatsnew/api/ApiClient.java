/*
 * Builds OkHttp requests against the base URL given to setup and sends them asynchronously,
 * posting results back to the main thread. A bearer token is added whenever AccountManager holds
 * one for the ACCOUNT_TYPE account. Sign-in goes through DeviceRepository: a created device's user
 * id and token are stored as a new account and LOGIN_ACTION is posted, while broadcastLogout
 * removes them and posts LOGOUT_ACTION. A 401 answer to a token-bearing call removes the account,
 * so isLoggedIn becomes false. setup must run before any request is built, because every URL is
 * null while the base URL is unset.
 */
package uk.co.zenvinex.android.whatsnew.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.zenvinex.android.whatsnew.errors.NetworkIOError;
import uk.co.zenvinex.android.whatsnew.errors.UnexpectedStatusError;
import uk.co.zenvinex.android.whatsnew.errors.UrlGenerationError;
import uk.co.zenvinex.android.whatsnew.models.ContextHolder;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;
import uk.co.zenvinex.android.whatsnew.network.DeviceRepository;

/**
 * The one client of the API server. The signed-in account and its token are kept in Android's
 * AccountManager, under the account type the authenticator is registered for.
 */
public final class ApiClient {
    /**
     * The single shared instance; the constructor is private.
     */
    public static final ApiClient INSTANCE = new ApiClient();
    private static final String TAG = ApiClient.class.getSimpleName();
    public static final String ACCOUNT_TYPE = "uk.co.zenvinex.android.whatsnew";
    public static final String AUTH_TOKEN_TYPE = "authentication_token";
    private static final String USER_ID_KEY = "user_id";
    /**
     * A system property that, when set, points the app at another server, such as a local one.
     */
    public static final String BASE_URL_PROPERTY = "whatsnew.api.url";
    /**
     * Sent as the Content-Type of every JSON body, with UTF-8 stated explicitly.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Prefixed with the class's simple name, giving "ApiClient.DID_LOGIN" and
     * "ApiClient.DID_LOGOUT" as notification names.
     */
    private static final String LOGIN_ACTION = TAG + ".DID_LOGIN";
    private static final String LOGOUT_ACTION = TAG + ".DID_LOGOUT";

    /**
     * One OkHttpClient serves every call, so all calls share its connection and thread pools.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Null until setup runs; url() then returns null and the request builders return null.
     */
    private String baseUrl;

    public enum HttpMethod {
        GET,
        POST,
        PATCH
    }

    private ApiClient() {
    }

    public final void setup(String baseUrl) {
        // The system property wins: the argument is used only when the property is unset.
        this.baseUrl = System.getProperty(BASE_URL_PROPERTY, baseUrl);
    }

    public final String getLoginAction() {
        return LOGIN_ACTION;
    }

    public final String getLogoutAction() {
        return LOGOUT_ACTION;
    }

    // account

    private AccountManager accountManager() {
        Context context = ContextHolder.Companion.getContext();
        // Without a context there is no manager, and account() then sees no accounts, so the user
        // counts as signed out.
        return context != null ? AccountManager.get(context) : null;
    }

    private Account account() {
        AccountManager manager = accountManager();
        Account[] accounts = manager != null ? manager.getAccountsByType(ACCOUNT_TYPE) : new Account[0];
        // Only the first account of this type is used, even if more exist.
        return accounts.length > 0 ? accounts[0] : null;
    }

    private String token() {
        Account account = account();
        // peekAuthToken reads the stored token without prompting, and gives null when none is
        // stored.
        return account != null ? accountManager().peekAuthToken(account, AUTH_TOKEN_TYPE) : null;
    }

    public final boolean isLoggedIn() {
        return token() != null;
    }

    public final Integer getUserId() {
        Account account = account();
        String userId = account != null ? accountManager().getUserData(account, USER_ID_KEY) : null;
        // The id is stored as text in the account's user data and parsed back here, so "42" gives
        // 42.
        return userId != null ? Integer.valueOf(userId) : null;
    }

    /**
     * Creates a device with the credentials; its token and user id become the signed-in account.
     */
    public final void login(final String email, String password, DeviceModel device, final Function2<? super DeviceModel, ? super Error, Unit> completion) {
        DeviceRepository.INSTANCE.createDevice(device, new Pair<>(email, password), new Function2<DeviceModel, Error, Unit>() {
            @Override
            public Unit invoke(DeviceModel created, Error error) {
                // Nothing is stored when the device was not created; the completion still receives
                // the error.
                if (created != null) {
                    AccountManager manager = accountManager();
                    Account account = new Account(email, ACCOUNT_TYPE);
                    Bundle userData = new Bundle();
                    // Stored as a string because account user data holds strings; getUserId parses
                    // it back.
                    userData.putString(USER_ID_KEY, String.valueOf(created.getUserId()));
                    manager.addAccountExplicitly(account, null, userData);
                    manager.setAuthToken(account, AUTH_TOKEN_TYPE, created.getAuthenticationToken());
                    // Posted after the token is stored, so observers that check isLoggedIn already
                    // see true.
                    NotificationCenter.postNotification$default(NotificationCenter.INSTANCE, LOGIN_ACTION, null, 2, null);
                }
                // Called in both cases, on whatever thread DeviceRepository calls back on; it is
                // not posted to the main thread here.
                completion.invoke(created, error);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Forgets the account and its token, then tells the repositories to clear their caches.
     */
    public final void broadcastLogout() {
        Account account = account();
        if (account != null) {
            // The token is invalidated before the account is removed, because token() finds the
            // token only through the account.
            accountManager().invalidateAuthToken(ACCOUNT_TYPE, token());
            accountManager().removeAccountExplicitly(account);
        }
        // Posted even when there was no account, so observers clear their state either way.
        NotificationCenter.postNotification$default(NotificationCenter.INSTANCE, LOGOUT_ACTION, null, 2, null);
    }

    public final void forgotPassword(String email, final Function1<? super Error, Unit> completion) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
        } catch (JSONException e) {
            // A failed put is thrown to the caller as an unchecked exception rather than passed to
            // completion.
            throw new IllegalArgumentException(e);
        }
        Request request = jsonRequest("/forgot_password", null, body, HttpMethod.POST);
        if (request == null) {
            // Called directly on the caller's thread, not posted the way network results are.
            completion.invoke(new UrlGenerationError());
            return;
        }
        // The response body is ignored, and only the error, or null, reaches completion.
        enqueueJson(request, null, new Function2<Object, Error, Unit>() {
            @Override
            public Unit invoke(Object response, Error error) {
                return completion.invoke(error);
            }
        });
    }

    public final void updatePushToken(String token, final Function1<? super Error, Unit> completion) {
        // Reuses the stored device when there is one, so the update carries its other fields;
        // otherwise a blank model is sent.
        DeviceModel device = DeviceRepository.INSTANCE.getDevice();
        if (device == null) {
            device = new DeviceModel();
        }
        device.setPushToken(token);
        device.setPushType("fcm");
        DeviceRepository.INSTANCE.updateDevice(device, new Function2<DeviceModel, Error, Unit>() {
            @Override
            public Unit invoke(DeviceModel updated, Error error) {
                return completion.invoke(error);
            }
        });
    }

    // requests

    /**
     * The absolute URL for an API path, or null without a base URL.
     */
    public final String buildUrl(String path) {
        HttpUrl url = url(path, null);
        return url != null ? url.toString() : null;
    }

    private HttpUrl url(String path, Map<String, String> query) {
        // The path is joined by plain concatenation: "/forgot_password" after a base ending in
        // "/api" gives ".../api/forgot_password". HttpUrl.parse returns null for a malformed
        // result.
        HttpUrl url = baseUrl != null && path != null ? HttpUrl.parse(baseUrl + path) : null;
        // Without a query the parsed URL is returned unchanged.
        if (url == null || query == null) {
            return url;
        }
        HttpUrl.Builder builder = url.newBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            // addQueryParameter encodes each key and value, so callers pass them raw.
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * Requests made while signed in carry the token.
     */
    public final Request buildRequest(String path, Map<String, String> query, RequestBody body, HttpMethod method) {
        HttpUrl url = url(path, query);
        if (url == null) {
            return null;
        }
        // OkHttp's method() throws when GET is given a body, or when POST or PATCH is given none,
        // so the body must match the method.
        Request.Builder builder = new Request.Builder().url(url).method(method.name(), body);
        String token = token();
        if (token != null) {
            // Added whenever a token exists, even for paths that do not require sign-in.
            builder.header("Authorization", "Bearer " + token);
        }
        return builder.build();
    }

    public final Request jsonRequest(String path, Map<String, String> query, JSONObject body, HttpMethod method) {
        // A null JSON object means no body at all, which GET requires.
        return buildRequest(path, query, body != null ? RequestBody.create(JSON_TYPE, body.toString()) : null, method);
    }

    /**
     * Each set bit replaces one argument with its default: 2 drops the query, 4 drops the body and
     * 8 makes the method GET. A mask of 6 keeps only the path and the method given.
     */
    public static Request jsonRequest$default(ApiClient client, String path, Map query, JSONObject body, HttpMethod method, int mask, Object marker) {
        if ((mask & 2) != 0) {
            query = null;
        }
        if ((mask & 4) != 0) {
            body = null;
        }
        if ((mask & 8) != 0) {
            method = HttpMethod.GET;
        }
        return client.jsonRequest(path, query, body, method);
    }

    /**
     * Like jsonRequest, but null when no one is signed in.
     */
    public final Request tokenJsonRequest(String path, Map<String, String> query, JSONObject body, HttpMethod method) {
        // The sign-in check happens before building, so callers get null rather than a request
        // without a token.
        return isLoggedIn() ? jsonRequest(path, query, body, method) : null;
    }

    public final Request basicAuthRequest(Pair<String, String> credentials, String path, Map<String, String> query, JSONObject body, HttpMethod method) {
        Request request = jsonRequest(path, query, body, method);
        // header() replaces the Bearer value that buildRequest may have set, so the given
        // credentials are sent even when someone is signed in.
        return request != null ? request.newBuilder().header("Authorization", Credentials.basic(credentials.getFirst(), credentials.getSecond())).build() : null;
    }

    public final Request binaryRequest(String path, Map<String, String> query) {
        return buildRequest(path, query, null, HttpMethod.GET);
    }

    public static Request binaryRequest$default(ApiClient client, String path, Map query, int mask, Object marker) {
        if ((mask & 2) != 0) {
            query = null;
        }
        return client.binaryRequest(path, query);
    }

    // calls

    /**
     * Runs the call off the main thread; the callback gets a JSONObject or JSONArray on a 2xx
     * answer, on the main thread. progress gets 100 once the answer is read.
     */
    public final Call enqueueJson(final Request request, final Function1<? super Long, Unit> progress, final Function2<Object, ? super Error, Unit> callback) {
        // The Call is returned so callers can cancel it; the callbacks below run on OkHttp's
        // threads.
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, null, new NetworkIOError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Checked before the body is read, for every answer including successful ones.
                endSessionOn401(request, response);
                Object json = null;
                Error error = null;
                try {
                    String text = response.body().string();
                    // An empty body gives null rather than a parse error; otherwise nextValue
                    // yields a JSONObject, a JSONArray or a plain value.
                    Object parsed = text.isEmpty() ? null : new JSONTokener(text).nextValue();
                    if (response.isSuccessful()) {
                        json = parsed;
                        if (progress != null) {
                            // Reported only on success and only as 100, on OkHttp's thread rather
                            // than the main thread.
                            progress.invoke(100L);
                        }
                    } else {
                        // The parsed body is attached only when it is a JSON object; an array or a
                        // plain value is dropped.
                        error = new UnexpectedStatusError(response.code(), parsed instanceof JSONObject ? (JSONObject) parsed : null);
                    }
                } catch (IOException e) {
                    error = new NetworkIOError(e);
                } catch (JSONException e) {
                    // A body that is not JSON gives an error without a body on non-2xx answers; on
                    // a 2xx answer the callback gets neither JSON nor an error.
                    error = response.isSuccessful() ? null : new UnexpectedStatusError(response.code(), null);
                } finally {
                    // Closing in finally releases the connection on every path, including when the
                    // body read fails.
                    response.close();
                }
                // Delivered after the response is closed, so the callback never sees an open
                // response.
                deliver(callback, json, error);
            }
        });
        return call;
    }

    /**
     * Bit 2 drops the progress callback.
     */
    public static Call enqueueJson$default(ApiClient client, Request request, Function1 progress, Function2 callback, int mask, Object marker) {
        if ((mask & 2) != 0) {
            progress = null;
        }
        return client.enqueueJson(request, progress, callback);
    }

    /**
     * Writes the answer's body to the file; the callback gets null on success, on the main thread.
     */
    public final Call downloadFile(final Request request, final File file, final Function1<? super Error, Unit> callback) {
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, new NetworkIOError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                endSessionOn401(request, response);
                Error error = null;
                try {
                    if (!response.isSuccessful()) {
                        // The body of a non-2xx answer is not written, and the file is left
                        // untouched.
                        error = new UnexpectedStatusError(response.code(), null);
                    } else {
                        // Okio.sink(file) replaces whatever the file held.
                        BufferedSink sink = Okio.buffer(Okio.sink(file));
                        sink.writeAll(response.body().source());
                        sink.close();
                    }
                } catch (IOException e) {
                    error = new NetworkIOError(e);
                } finally {
                    response.close();
                }
                deliver(callback, error);
            }
        });
        return call;
    }

    /**
     * A 401 to a call made with the token ends the session, so the next resumed screen sends the
     * user to login.
     */
    private void endSessionOn401(Request request, Response response) {
        String authorization = request.header("Authorization");
        Account account = account();
        // All four must hold. A 401 to a request sent with basic credentials, such as a login,
        // leaves the account in place because its header does not start with "Bearer ".
        if (response.code() == 401 && authorization != null && authorization.startsWith("Bearer ") && account != null) {
            accountManager().removeAccountExplicitly(account);
        }
    }

    private static void deliver(final Function2<Object, ? super Error, Unit> callback, final Object json, final Error error) {
        // Posting to the main looper means callbacks always run on the main thread, whichever
        // thread produced the result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(json, error);
            }
        });
    }

    private static void deliver(final Function1<? super Error, Unit> callback, final Error error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(error);
            }
        });
    }

    /**
     * One model for each JSON object, read as NETWORK_IN; null when an element is not an object.
     */
    public final <T extends BaseModel> List<T> parseModels(Class<T> klass, JSONArray array) {
        List<T> models = new ArrayList<>();
        try {
            // An empty array gives an empty list, while [{...}, 3] gives null because 3 is not an
            // object.
            for (int i = 0; i < array.length(); i++) {
                Object element = array.get(i);
                if (!(element instanceof JSONObject)) {
                    return null;
                }
                // newInstance needs an accessible no-argument constructor; without one the catch
                // below returns null.
                T model = klass.newInstance();
                model.setAttributesFromJson((JSONObject) element, TargetParameters.Target.NETWORK_IN);
                models.add(model);
            }
        } catch (JSONException | InstantiationException | IllegalAccessException e) {
            return null;
        }
        return models;
    }
}
