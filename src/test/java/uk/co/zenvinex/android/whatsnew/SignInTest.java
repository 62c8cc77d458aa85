/*
 * Each test drives the screens under Robolectric against the shared server, starting at the login
 * screen that TabActivity opens when there is no session. Helpers read field errors and dialog
 * messages as plain strings, null when absent, so assertions can compare them with resource
 * strings. cachedFiles counts the files in the five cache directories, so a test can tell that
 * clearing the session reached the disk.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.zenvinex.android.whatsnew.ResourceIds.ViewId.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import uk.co.zenvinex.android.whatsnew.activities.LoginActivity;
import uk.co.zenvinex.android.whatsnew.activities.RegistrationActivity;
import uk.co.zenvinex.android.whatsnew.activities.TabActivity;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.authenticator.models.AppAccountAuthenticator;
import uk.co.zenvinex.android.whatsnew.network.CompanyRepository;
import uk.co.zenvinex.android.whatsnew.network.DeviceRepository;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;
import uk.co.zenvinex.android.whatsnew.network.SiteRepository;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;

/** Log in, forgot password, register, the account authenticator and losing the session. */
public class SignInTest extends AppTest {
    /**
     * Cache directory names under the app's cache dir; cachedFiles counts the files in each.
     */
    private static final String[] CACHES = {"Devices", "Profiles", "Companies", "Sites", "Submissions"};

    private static Activity loginScreen() throws Exception {
        // Starting the tabs with no signed-in user must send the next screen to login.
        Activity login = startNext(start(TabActivity.class));
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String error(Activity screen, int field) {
        CharSequence error = ((EditText) screen.findViewById(field)).getError();
        // Null when the field shows no error, which the field-by-field checks compare against.
        return error != null ? error.toString() : null;
    }

    private static String message(Dialog dialog) {
        // Null for a missing dialog, so polls can run before any dialog exists.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Depth-first search through nested view groups for the first EditText; null when the tree
     * holds none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The loop condition also ends the search at once for a view that is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into the forgot-password dialog and presses Reset. */
    private static void answer(Dialog dialog, String email) {
        // Finds the input by walking the window's views, so only the first EditText in the dialog
        // gets the address.
        editText(dialog.getWindow().getDecorView()).setText(email);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int cachedFiles() {
        int count = 0;
        for (String cache : CACHES) {
            String[] files = new File(RuntimeEnvironment.getApplication().getCacheDir(), cache).list();
            // list() gives null for a directory that does not exist, which counts as no files.
            count += files != null ? files.length : 0;
        }
        return count;
    }

    @Test
    public void logInChecksTheFieldsThenSignsInAndOpensTabs() throws Exception {
        Activity login = loginScreen();
        String email = newUser("Login");
        // Checks run in field order: an empty email gives the required error first, then an
        // address like login.example gives the invalid error.
        login.findViewById(loginButton).performClick();
        assertEquals(text(R.string.error_field_required), error(login, emailTextView));
        type(login, emailTextView, "login.example");
        login.findViewById(loginButton).performClick();
        assertEquals(text(R.string.error_invalid_email), error(login, emailTextView));
        type(login, emailTextView, email);
        type(login, passwordEditText, "12345");
        // With a valid email the five-character password fails locally, and the progress bar
        // staying hidden shows that no request went out.
        login.findViewById(loginButton).performClick();
        assertNull(error(login, emailTextView));
        assertEquals(text(R.string.error_invalid_password), error(login, passwordEditText));
        assertNotEquals("nothing sent", View.VISIBLE, login.findViewById(indeterminateProgressBar).getVisibility());

        // The six-character wrong1 passes the local checks, so the server rejects it and the login
        // error dialog appears.
        type(login, passwordEditText, "wrong1");
        login.findViewById(loginButton).performClick();
        waitFor(() -> text(R.string.login_error).equals(message(latestDialog())));

        type(login, passwordEditText, PASSWORD);
        login.findViewById(loginButton).performClick();
        // A correct login finishes the screen; the sync must end before the profile is read.
        waitFor(login::isFinishing);
        waitForSync();
        assertTrue(ApiClient.INSTANCE.isLoggedIn());
        assertEquals(email, ProfileRepository.INSTANCE.getCurrentProfile().getEmail());
        assertTrue(startNext(login) instanceof TabActivity);
    }

    @Test
    public void forgotPasswordAsksAgainThenSendsTheReminder() throws Exception {
        Activity login = loginScreen();
        String email = newUser("Forgot");
        login.findViewById(forgotPasswordButton).performClick();
        Dialog first = latestDialog();
        // An address without @ brings up a new dialog, so the wait compares against the first one.
        answer(first, "forgot-at-example");
        waitFor(() -> latestDialog() != first && latestDialog().isShowing());

        answer(latestDialog(), email);
        waitFor(() -> text(R.string.forgot_password_sent).equals(message(latestDialog())));

        login.findViewById(forgotPasswordButton).performClick();
        // An unknown address is refused by the server, and this is shown as the server error.
        answer(latestDialog(), "unknown-" + email);
        waitFor(() -> text(R.string.server_error).equals(message(latestDialog())));
    }

    @Test
    public void registeringReturnsToLoginWhichSignsIn() throws Exception {
        Activity login = loginScreen();
        login.findViewById(registerButton).performClick();
        Activity registration = startNext(login);
        // nanoTime keeps the address unique among the accounts already on the server.
        String email = "register-" + System.nanoTime() + "@example.com";
        // The telephone field is left out; the next test shows that it is never required.
        int[] fields = {firstNameTextField, lastNameTextField, emailTextField, jobTitleTextField, passwordTextField,
                passwordConfirmationTextField, companyCodeTextField};
        String[] values = {"Rita", "Tester", email, "Site manager", PASSWORD, PASSWORD, String.valueOf(COMPANY_CODE)};
        for (int i = 0; i < fields.length; i++) {
            type(registration, fields[i], values[i]);
        }
        registration.findViewById(createAccountButton).performClick();
        waitFor(registration::isFinishing);

        ShadowActivity shadow = Shadows.shadowOf(registration);
        // The registration's result code and intent are handed to login by hand; login then fills
        // in the email and signs in.
        Shadows.shadowOf(login).receiveResult(new Intent(login, RegistrationActivity.class),
                shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(email, ((EditText) login.findViewById(emailTextView)).getText().toString());
        waitFor(login::isFinishing);
        waitForSync();
        assertEquals(email, ProfileRepository.INSTANCE.getCurrentProfile().getEmail());
    }

    @Test
    public void registrationMarksOneFieldAtATimeThenShowsTheServersErrors() throws Exception {
        Activity login = loginScreen();
        String taken = newUser("Taken");
        login.findViewById(registerButton).performClick();
        Activity registration = startNext(login);
        int[] all = {firstNameTextField, lastNameTextField, emailTextField, jobTitleTextField, passwordTextField,
                passwordConfirmationTextField, telephoneTextField, companyCodeTextField};
        // Each step: the field marked by pressing Create, the error shown, then what is typed there.
        int[] marked = {firstNameTextField, lastNameTextField, emailTextField, emailTextField, jobTitleTextField,
                passwordTextField, passwordTextField, passwordConfirmationTextField, passwordConfirmationTextField,
                companyCodeTextField, companyCodeTextField};
        int required = R.string.error_field_required;
        int[] errors = {required, required, required, R.string.error_invalid_email, required, required,
                R.string.error_invalid_password, required, R.string.error_mismatched_password, required, required};
        String[] typed = {"Tina", "Tester", "taken.example", taken, "Site manager", "12345", PASSWORD, "secret2",
                PASSWORD, "0", "9999"};
        // Each press marks only the first failing field in form order. The email is first missing
        // and then invalid, the password 12345 is refused, and a confirmation of secret2 is marked
        // as mismatched. A company code of 0 is still marked required, so 9999 is typed next, and
        // the telephone field is never marked.
        for (int step = 0; step < marked.length; step++) {
            registration.findViewById(createAccountButton).performClick();
            for (int field : all) {
                // Every other field must show no error, so exactly one field is marked per step.
                assertEquals("step " + step, field == marked[step] ? text(errors[step]) : null, error(registration, field));
            }
            type(registration, marked[step], typed[step]);
        }
        // All local checks now pass; the server's answer lists the taken email and the invalid
        // company code, one per line, and registration stays open.
        registration.findViewById(createAccountButton).performClick();
        waitFor(() -> latestDialog() != null);
        assertEquals("The email address has already been taken\nThe company code is invalid", message(latestDialog()));
        assertFalse(registration.isFinishing());
    }

    @Test
    public void authenticatorKeepsOneAccountAndAnswersItsToken() throws Exception {
        start(TabActivity.class);
        AppAccountAuthenticator authenticator = new AppAccountAuthenticator(RuntimeEnvironment.getApplication());
        // Before any sign-in, adding an account answers with a login intent.
        Bundle none = authenticator.addAccount(null, ApiClient.ACCOUNT_TYPE, ApiClient.AUTH_TOKEN_TYPE, null, null);
        Intent intent = none.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        signIn(newUser("Auth"));
        // With a signed-in account, a second add is refused with an error code and a toast, so
        // only the one account is kept.
        Bundle second = authenticator.addAccount(null, ApiClient.ACCOUNT_TYPE, ApiClient.AUTH_TOKEN_TYPE, null, null);
        assertEquals(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, second.getInt(AccountManager.KEY_ERROR_CODE));
        waitFor(() -> text(R.string.account_already_exists_toast).equals(ShadowToast.getTextOfLatestToast()));

        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = accounts.getAccountsByType(ApiClient.ACCOUNT_TYPE)[0];
        // getAuthToken answers with the token stored on the account.
        assertEquals(accounts.peekAuthToken(account, ApiClient.AUTH_TOKEN_TYPE),
                authenticator.getAuthToken(null, account, ApiClient.AUTH_TOKEN_TYPE, null).getString(AccountManager.KEY_AUTHTOKEN));
        accounts.invalidateAuthToken(ApiClient.ACCOUNT_TYPE, accounts.peekAuthToken(account, ApiClient.AUTH_TOKEN_TYPE));
        // After invalidation no token is stored, so getAuthToken answers with a login intent
        // instead.
        Intent relogin = authenticator.getAuthToken(null, account, ApiClient.AUTH_TOKEN_TYPE, null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        assertTrue(authenticator.getAccountRemovalAllowed(null, account).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    @Test
    public void aRemovedAccountEmptiesTheCachesAndSendsTheNextScreenToLogin() throws Exception {
        signIn(newUser("Gone"));
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class);
        // A controller is used rather than start, so the test can pause and resume the same
        // screen.
        launch(tabs);
        // Sign-in and launch must have written cache files and sites before removal, or the
        // emptiness checks below would prove nothing.
        assertTrue(cachedFiles() > 0 && !SiteRepository.INSTANCE.getSites().isEmpty());

        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        accounts.removeAccountExplicitly(accounts.getAccountsByType(ApiClient.ACCOUNT_TYPE)[0]);
        // Resuming after the account was removed is what sends the screen to login and clears
        // every repository and cache directory.
        tabs.pause().resume();
        assertTrue(startNext(tabs.get()) instanceof LoginActivity);
        assertTrue(tabs.get().isFinishing());
        assertNull(DeviceRepository.INSTANCE.getDevice());
        assertNull(ProfileRepository.INSTANCE.getCurrentProfile());
        assertTrue(CompanyRepository.INSTANCE.getCachedCompanies().isEmpty());
        assertTrue(SiteRepository.INSTANCE.getSites().isEmpty());
        assertTrue(SubmissionRepository.INSTANCE.getSubmissions().isEmpty());
        // Zero files across all five directories shows that the removal emptied the disk as well
        // as memory.
        assertEquals(0, cachedFiles());
    }
}
