/*
 * Lets the user edit the current profile held by ProfileRepository and save it to the server.
 * onCreate fills the text fields from that profile, shows the form and hooks the update button to
 * submitForm. submitForm copies the fields into the profile and checks them in a fixed order. If
 * they pass, it swaps the form for a spinner and sends the update. The callback then moves back to
 * the main thread to show errors or to finish with RESULT_OK. Views are found through a lazily
 * built cache, and fades use VisibilityEndListener to settle the final visibility.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds;
import uk.co.zenvinex.android.whatsnew.api.UserModel;
import uk.co.zenvinex.android.whatsnew.errors.UnexpectedStatusError;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;
import uk.co.zenvinex.android.whatsnew.models.ErrorHandler;

public final class EditAccountActivity extends AppCompatActivity {

    /**
     * Null until findCachedViewById first runs; it holds this activity's views, keyed by id.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Sets the visibility at once, then fades alpha to 1 or 0 over shortAnimTime ms, and the
     * listener applies the same visibility again when the fade ends. Hidden views use INVISIBLE,
     * so they keep their space in the layout.
     */
    private static void animateVisibility(View view, boolean visible, int shortAnimTime) {
        final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        view.setVisibility(visibility);
        view.animate()
                .setDuration(shortAnimTime)
                .alpha(visible ? 1f : 0f)
                .setListener(new VisibilityEndListener(view, visibility));
    }

    private void submitForm() {
        // cancel records that a check failed and focusId names the field to focus; focusId stays 0
        // only when every check passes.
        boolean cancel = false;
        int focusId = 0;

        // clear errors
        ((EditText) findCachedViewById(ResourceIds.ViewId.firstNameTextField)).setError(null);
        ((EditText) findCachedViewById(ResourceIds.ViewId.lastNameTextField)).setError(null);
        ((EditText) findCachedViewById(ResourceIds.ViewId.emailTextField)).setError(null);
        ((EditText) findCachedViewById(ResourceIds.ViewId.telephoneTextField)).setError(null);
        ((EditText) findCachedViewById(ResourceIds.ViewId.jobTitleTextField)).setError(null);

        // Field values are written into the profile before any check runs, and when there is no
        // current profile the tap does nothing at all.
        final UserModel user = ProfileRepository.INSTANCE.getCurrentProfile();
        if (user != null) {
            user.setFirstName(((EditText) findCachedViewById(ResourceIds.ViewId.firstNameTextField)).getText().toString());
            user.setLastName(((EditText) findCachedViewById(ResourceIds.ViewId.lastNameTextField)).getText().toString());
            user.setEmail(((EditText) findCachedViewById(ResourceIds.ViewId.emailTextField)).getText().toString());
            user.setJobTitle(((EditText) findCachedViewById(ResourceIds.ViewId.jobTitleTextField)).getText().toString());
            final String telephoneStr = ((EditText) findCachedViewById(ResourceIds.ViewId.telephoneTextField)).getText().toString();
            // An empty telephone box is stored as null, and telephone is the only field with no
            // required check.
            if (!telephoneStr.isEmpty()) {
                user.setTelephone(telephoneStr);
            } else {
                user.setTelephone(null);
            }

            // The else-if chain stops at the first failing field, so each tap marks at most one
            // error; for example, a blank last name plus a bad email marks only the last name.
            if (TextUtils.isEmpty(user.getFirstName())) {
                ((EditText) findCachedViewById(ResourceIds.ViewId.firstNameTextField)).setError(getString(R.string.error_field_required));
                focusId = ResourceIds.ViewId.firstNameTextField;
                cancel = true;

            } else if (TextUtils.isEmpty(user.getLastName())) {
                ((EditText) findCachedViewById(ResourceIds.ViewId.lastNameTextField)).setError(getString(R.string.error_field_required));
                focusId = ResourceIds.ViewId.lastNameTextField;
                cancel = true;

            } else if (TextUtils.isEmpty(user.getEmail())) {
                ((EditText) findCachedViewById(ResourceIds.ViewId.emailTextField)).setError(getString(R.string.error_field_required));
                focusId = ResourceIds.ViewId.emailTextField;
                cancel = true;

            } else if (!isValidEmail(user.getEmail())) {
                ((EditText) findCachedViewById(ResourceIds.ViewId.emailTextField)).setError(getString(R.string.error_invalid_email));
                focusId = ResourceIds.ViewId.emailTextField;
                cancel = true;

            } else if (TextUtils.isEmpty(user.getJobTitle())) {
                ((EditText) findCachedViewById(ResourceIds.ViewId.jobTitleTextField)).setError(getString(R.string.error_field_required));
                focusId = ResourceIds.ViewId.jobTitleTextField;
                cancel = true;
            }

            if (cancel) {
                // Moves focus to the field that failed so its error message is shown to the user.
                findCachedViewById(focusId).requestFocus();

            } else {
                // Hides the form and shows the spinner while the request is running.
                showLoading(true);

                ProfileRepository.INSTANCE.updateProfile(user, (savedProfile, error) -> {
                    // The result is posted to the main looper because the handling touches views
                    // and sets the activity result.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showLoading(false);

                        if (error != null) {
                            // handleHttpError returns false, so the generic ErrorHandler runs even
                            // after an email dialog has been shown.
                            if (!handleHttpError(error)) {
                                ErrorHandler.handleError$default(ErrorHandler.INSTANCE, error, null, null, null, 14, null);
                            }

                        } else if (savedProfile != null) {
                            // RESULT_OK tells the activity that launched this one that the save
                            // succeeded, and then this screen closes.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });

                    return Unit.INSTANCE;
                });
            }
        }
    }

    private void showLoading(boolean loading) {
        // Uses the platform's short animation duration so that both fades run for the same time.
        final int shortAnimTime =
                getResources().getInteger(android.R.integer.config_shortAnimTime);

        animateVisibility(findCachedViewById(ResourceIds.ViewId.contentScrollView), !loading, shortAnimTime);
        animateVisibility(findCachedViewById(ResourceIds.ViewId.indeterminateProgressBar), loading, shortAnimTime);
    }

    // Shows server-side email validation messages; always reports the error as unhandled
    private boolean handleHttpError(Error error) {
        // Only UnexpectedStatusError instances with a JSON body are examined, and all others fall
        // through to the return.
        if (error instanceof UnexpectedStatusError) {
            final JSONObject json = ((UnexpectedStatusError) error).getJson();
            if (json != null) {
                try {
                    final List<String> errors = new ArrayList();

                    // In org.json, getJSONArray throws JSONException when the body has no "email"
                    // array; the catch below only logs that case.
                    final JSONArray fieldErrors = json.getJSONArray("email");
                    if (fieldErrors != null) {
                        for (int index = 0, len = fieldErrors.length(); index < len; ++index) {
                            // Each server message gets a prefix, so a body of {"email":["is
                            // already taken"]} becomes "The email address is already taken".
                            errors.add("The email address " + fieldErrors.getString(index));
                        }
                    }

                    if (!errors.isEmpty()) {
                        // Messages are joined one per line, and the -1 limit means none of them
                        // are cut off.
                        new AlertDialog.Builder((Context) this)
                                .setTitle(R.string.uh_oh)
                                .setMessage(CollectionsKt.joinToString(errors, "\n", "", "", -1, "...", null))
                                .setNegativeButton(android.R.string.ok, null)
                                .show();
                    }

                } catch (JSONException e) {
                    Log.d(tag, "Caught JSONException whilst handling HTTP error", e);
                }
            }
        }

        return false;
    }

    private boolean isValidEmail(String email) {
        // Any string that contains both '@' and '.' passes, so "a.b@c" is accepted while
        // "user@host" is not.
        return email != null
                && email.contains("@")
                && email.contains(".");
    }

    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * With no current profile, every field is set to null, which leaves it empty.
     */
    private void populateFields() {
        final UserModel profile = ProfileRepository.INSTANCE.getCurrentProfile();

        ((EditText) findCachedViewById(ResourceIds.ViewId.firstNameTextField)).setText(profile != null ? profile.getFirstName() : null);
        ((EditText) findCachedViewById(ResourceIds.ViewId.lastNameTextField)).setText(profile != null ? profile.getLastName() : null);
        ((EditText) findCachedViewById(ResourceIds.ViewId.emailTextField)).setText(profile != null ? profile.getEmail() : null);
        ((EditText) findCachedViewById(ResourceIds.ViewId.telephoneTextField)).setText(profile != null ? profile.getTelephone() : null);
        ((EditText) findCachedViewById(ResourceIds.ViewId.jobTitleTextField)).setText(profile != null ? profile.getJobTitle() : null);
    }

    // Looks up a view by id once and caches it for later calls
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // As in the other activities, a null lookup is cached but then retried on the next call,
        // because get returns null again.
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_account);
        setupActionBar();
        populateFields();
        // Runs after populateFields so the screen opens with the form visible and the spinner
        // hidden, whatever the layout sets.
        showLoading(false);

        setTitle(getString(R.string.update_your_account));

        ((AppCompatButton) findCachedViewById(ResourceIds.ViewId.updateAccountButton)).setOnClickListener(v -> submitForm());
    }

    public static final Companion companion = new Companion();

    /**
     * Used as the log tag for the JSONException message in handleHttpError.
     */
    private static final String tag = EditAccountActivity.class.getSimpleName();

    public static final class Companion {

        private Companion() {
        }

    }

}
