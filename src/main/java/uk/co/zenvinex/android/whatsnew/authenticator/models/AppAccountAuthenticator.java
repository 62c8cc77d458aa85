/*
 * Account authenticator for the app's account type that allows one account per type and returns
 * stored tokens. addAccount returns a login-screen intent only when no account of the requested
 * type exists; otherwise it returns an error bundle and posts a toast. getAuthToken returns the
 * AccountManager's cached token, or the same login intent when none is stored. Removal is always
 * allowed, confirmCredentials returns null, and the remaining operations throw
 * UnsupportedOperationException. The bundle keys are the literal values of AccountManager's KEY_*
 * constants.
 */
package uk.co.zenvinex.android.whatsnew.authenticator.models;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.activities.LoginActivity;

public final class AppAccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    /**
     * Created in the constructor without a looper, so it posts to the thread that built the
     * authenticator.
     */
    private final Handler handler;

    private final AccountManager getAccountManager() {
        AccountManager manager = AccountManager.get(this.context);
        return manager;
    }

    // True when no account of the given type exists yet.
    private final boolean isAccountTypeAvailable(String type) {
        Account[] accounts = this.getAccountManager().getAccountsByType(type);
        return accounts.length == 0;
    }

    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Bundle result = new Bundle();
        // For example, with zero accounts of the type the caller gets "intent"; with one or more
        // it gets "errorCode" and "errorMessage" and no intent.
        if(this.isAccountTypeAvailable(accountType)) {
            Intent intent = new Intent(this.context, LoginActivity.class);
            // The pending response goes into the intent under the framework's response key,
            // handing the request to the login screen.
            intent.putExtra("accountAuthenticatorResponse", (Parcelable)response);
            result.putParcelable("intent", (Parcelable)intent);
        } else {
            final String message = this.context.getString(R.string.account_already_exists_toast);
            result.putInt("errorCode", 1);
            result.putString("errorMessage", message);
            // The toast is posted through the handler rather than shown directly, because this
            // method can run on a binder thread of the calling process.
            this.handler.post((Runnable)(new Runnable() {
                public final void run() {
                    Toast.makeText(AppAccountAuthenticator.getContext(AppAccountAuthenticator.this), (CharSequence)message, Toast.LENGTH_SHORT).show();
                }
            }));
        }

        return result;
    }

    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return (Bundle)null;
    }

    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        // Always true, so an account can be removed without any check.
        Bundle result = new Bundle();
        result.putBoolean("booleanResult", true);
        return result;
    }

    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        String token = this.getAccountManager().peekAuthToken(account, authTokenType);
        // A null token and an empty token both count as no token and lead to the login intent.
        if(token != null && !TextUtils.isEmpty((CharSequence)token)) {
            Bundle result = new Bundle();
            result.putString("authAccount", account.name);
            result.putString("accountType", account.type);
            result.putString("authtoken", token);
            return result;
        } else {
            // Without a stored token the login screen is offered, for this account too.
            Intent intent = new Intent(this.context, LoginActivity.class);
            intent.putExtra("accountAuthenticatorResponse", (Parcelable)response);
            Bundle result = new Bundle();
            result.putParcelable("intent", (Parcelable)intent);
            return result;
        }
    }

    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }

    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    public AppAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        this.handler = new Handler();
    }

    /**
     * Static accessor the anonymous toast Runnable uses to reach the private context.
     */
    public static final Context getContext(AppAccountAuthenticator authenticator) {
        return authenticator.context;
    }
}
