/*
 * Runs the account-registration screen: on each button press it reads the form into a UserModel
 * and checks the fields in a fixed order, stopping at the first failure to mark that field and
 * focus it. When every check passes, it swaps the form for a progress bar and hands the model to
 * ProfileRepository.createProfile with a callback. The callback re-posts to the main looper and
 * restores the form. On error it shows per-field server messages or falls back to ErrorHandler; on
 * success it returns the typed email and password as result extras and finishes. Every view lookup
 * goes through findCachedView, which memoizes findViewById by id.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds;
import uk.co.zenvinex.android.whatsnew.errors.UnexpectedStatusError;
import uk.co.zenvinex.android.whatsnew.models.ErrorHandler;
import uk.co.zenvinex.android.whatsnew.api.UserModel;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;

public final class RegistrationActivity extends AppCompatActivity {

	/**
	 * Maps boxed view ids to views for findCachedView; it is created on first use and entries are
	 * never removed.
	 */
	private HashMap viewCache;


	/**
	 * Fades a view to full or zero alpha over the given milliseconds. The view gets VISIBLE or
	 * INVISIBLE at once, and the listener applies it again
	 * when the animation ends.
	 */
	private final void animateVisibility(View view, boolean visible, int duration) {

		int visibilityCode;
		if (visible) {
			visibilityCode = View.VISIBLE;
		} else {
			visibilityCode = View.INVISIBLE;
		}

		view.setVisibility(visibilityCode);
		view.animate()
				.setDuration((long) duration)
				.alpha((float) (visible ? 1 : 0))
				.setListener(new VisibilityListener(view, visibilityCode));
	}

	/**
	 * Cross-fades the scrollable form against the progress bar using the platform short animation
	 * time, so at most one of the two ends up visible.
	 */
	private final void setProgressVisible(boolean visible) {

		int animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		NestedScrollView contentScrollView = (NestedScrollView)this.findCachedView(ResourceIds.ViewId.contentScrollView);
		animateVisibility((View)contentScrollView, !visible, animationTime);
		ProgressBar progressBar = (ProgressBar)this.findCachedView(ResourceIds.ViewId.indeterminateProgressBar);
		animateVisibility((View)progressBar, visible, animationTime);
	}

	/**
	 * Returns true only when it has shown a dialog; on false, the callback falls back to
	 * ErrorHandler. Only UnexpectedStatusError carrying a JSON body is inspected, and only its
	 * "email" and "company_code" arrays.
	 */
	private final boolean showServerErrors(Error error) {

		if (error instanceof UnexpectedStatusError && ((UnexpectedStatusError) error).getJson() != null) {

			List errorMessages = (List)(new ArrayList());

			// Each key sits in its own try block, so a missing "email" key (which throws
			// JSONException) does not stop the company_code messages from being read.
			try {
				JSONArray emailErrors = ((UnexpectedStatusError) error).getJson().getJSONArray("email");
				if (emailErrors != null) {
					int size = emailErrors.length();
					// Skips empty arrays; otherwise i runs from 0 to size - 1, so an array of two
					// strings adds two lines.
					if (size - 1 >= 0) {
						int i = 0;

						do {
							// The server text is appended to a field prefix, e.g. "has already
							// been taken" becomes "The email address has already been taken".
							errorMessages.add("The email address " + emailErrors.getString(i));
							if (i == size - 1) {
								break;
							}

							++i;
						} while (true);
					}
				}
			} catch (JSONException e) { }

			try {
				JSONArray companyCodeErrors = ((UnexpectedStatusError) error).getJson().getJSONArray("company_code");
				if (companyCodeErrors != null) {
					int size = companyCodeErrors.length();
					if (size - 1 >= 0) {
						int i = 0;

						do {
							errorMessages.add("The company code " + companyCodeErrors.getString(i));
							if (i == size - 1) {
								break;
							}
							++i;
						} while (true);
					}
				}
			} catch (JSONException e) { }

				// Messages are joined one per line, and the limit of -1 means none are truncated;
				// if both arrays were absent or empty, no dialog appears.
				if (!((Collection)errorMessages).isEmpty()) {
					(new AlertDialog.Builder((Context)this))
							.setTitle(R.string.uh_oh)
							.setMessage(CollectionsKt.joinToString(errorMessages, "\n", "", "", -1, "...", null))
							.setNeutralButton(android.R.string.ok, null)
							.show();
					return true;
				}
		}

		return false;
	}

	/**
	 * Only checks that both characters occur somewhere, so "a.b@c" passes and "ab@c" fails.
	 */
	private final boolean isValidEmail(String email) {
		return email != null && StringsKt.contains(email, "@", false) && StringsKt.contains(email, ".", false);
	}

	/**
	 * Counts characters only: "abc12" (5) fails and "abc123" (6) passes.
	 */
	private final boolean isValidPassword(String password) {
		return password != null && password.length() >= 6;
	}

	/**
	 * Clears every field's error first, so messages from an earlier press do not linger on fields
	 * that are now valid.
	 */
	private final void validateAndRegister() {

		EditText firstNameInput = (EditText)this.findCachedView(ResourceIds.ViewId.firstNameTextField);
		firstNameInput.setError((CharSequence)((String)null));
		EditText lastNameInput = (EditText)this.findCachedView(ResourceIds.ViewId.lastNameTextField);
		lastNameInput.setError((CharSequence)((String)null));
		EditText emailInput = (EditText)this.findCachedView(ResourceIds.ViewId.emailTextField);
		emailInput.setError((CharSequence)((String)null));
		EditText passwordInput = (EditText)this.findCachedView(ResourceIds.ViewId.passwordTextField);
		passwordInput.setError((CharSequence)((String)null));
		EditText passwordConfirmationInput = (EditText)this.findCachedView(ResourceIds.ViewId.passwordConfirmationTextField);
		passwordConfirmationInput.setError((CharSequence)((String)null));
		EditText telephoneNumberInput = (EditText)this.findCachedView(ResourceIds.ViewId.telephoneTextField);
		telephoneNumberInput.setError((CharSequence)((String)null));
		EditText jobTitleInput = (EditText)this.findCachedView(ResourceIds.ViewId.jobTitleTextField);
		jobTitleInput.setError((CharSequence)((String)null));
		EditText companyCodeInput = (EditText)this.findCachedView(ResourceIds.ViewId.companyCodeTextField);
		companyCodeInput.setError((CharSequence)((String)null));
		// Email and password are also held in final locals so the asynchronous callback can return
		// exactly what was submitted.
		EditText usernameView = (EditText)this.findCachedView(ResourceIds.ViewId.emailTextField);
		final String email = usernameView.getText().toString();
		EditText passwordView = (EditText)this.findCachedView(ResourceIds.ViewId.passwordTextField);
		final String password = passwordView.getText().toString();
		final UserModel user = new UserModel();
		EditText firstNameField = (EditText)this.findCachedView(ResourceIds.ViewId.firstNameTextField);
		String firstName = firstNameField.getText().toString();
		user.setFirstName(firstName);
		EditText lastNameField = (EditText)this.findCachedView(ResourceIds.ViewId.lastNameTextField);
		String lastName = lastNameField.getText().toString();
		user.setLastName(lastName);
		EditText emailField = (EditText)this.findCachedView(ResourceIds.ViewId.emailTextField);
		String emailAddress = emailField.getText().toString();
		user.setEmail(emailAddress);
		EditText passwordField = (EditText)this.findCachedView(ResourceIds.ViewId.passwordTextField);
		String passwordText = passwordField.getText().toString();
		user.setPassword(passwordText);
		EditText passwordConfirmationField = (EditText)this.findCachedView(ResourceIds.ViewId.passwordConfirmationTextField);
		String passwordConfirmation = passwordConfirmationField.getText().toString();
		user.setPasswordConfirmation(passwordConfirmation);
		EditText jobTitleField = (EditText)this.findCachedView(ResourceIds.ViewId.jobTitleTextField);
		String jobTitle = jobTitleField.getText().toString();
		user.setJobTitle(jobTitle);
		EditText companyCodeField = (EditText)this.findCachedView(ResourceIds.ViewId.companyCodeTextField);
		// A missing or non-numeric code is kept as 0 and reported as a required field below
		int companyCode = 0;
		try {
			companyCode = Integer.parseInt(companyCodeField.getText().toString());
		} catch (NumberFormatException e) { }
		user.setCompanyCode(Integer.valueOf(companyCode));
		EditText telephoneField = (EditText)this.findCachedView(ResourceIds.ViewId.telephoneTextField);
		String telephoneNumber = telephoneField.getText().toString();
		// Telephone is optional: an empty field leaves the model's telephone unset rather than set
		// to an empty string.
		CharSequence telephoneChars = (CharSequence)telephoneNumber;
		if (telephoneChars.length() > 0) {
			user.setTelephone(telephoneNumber);
		}

		// The else-if chain below reports only the first failing field, checked in this order:
		// first name, last name, email, job title, password, confirmation, company code.
		boolean cancel = false;
		int focusViewId = 0;
		EditText errorInput;
		if (TextUtils.isEmpty((CharSequence)user.getFirstName())) {
			cancel = true;
			focusViewId = ResourceIds.ViewId.firstNameTextField;
			errorInput = (EditText)this.findCachedView(ResourceIds.ViewId.firstNameTextField);
			errorInput.setError((CharSequence)(this.getString(R.string.error_field_required)));
		} else if (TextUtils.isEmpty((CharSequence)user.getLastName())) {
			cancel = true;
			focusViewId = ResourceIds.ViewId.lastNameTextField;
			errorInput = (EditText)this.findCachedView(ResourceIds.ViewId.lastNameTextField);
			errorInput.setError((CharSequence)(this.getString(R.string.error_field_required)));
		} else if (TextUtils.isEmpty((CharSequence)user.getEmail())) {
			cancel = true;
			focusViewId = ResourceIds.ViewId.emailTextField;
			errorInput = (EditText)this.findCachedView(ResourceIds.ViewId.emailTextField);
			errorInput.setError((CharSequence)(this.getString(R.string.error_field_required)));
		} else if (!this.isValidEmail(user.getEmail())) {
			cancel = true;
			focusViewId = ResourceIds.ViewId.emailTextField;
			errorInput = (EditText)this.findCachedView(ResourceIds.ViewId.emailTextField);
			errorInput.setError((CharSequence)(this.getString(R.string.error_invalid_email)));
		} else if (TextUtils.isEmpty((CharSequence)user.getJobTitle())) {
			cancel = true;
			focusViewId = ResourceIds.ViewId.jobTitleTextField;
			errorInput = (EditText)this.findCachedView(ResourceIds.ViewId.jobTitleTextField);
			errorInput.setError((CharSequence)(this.getString(R.string.error_field_required)));
		} else if (TextUtils.isEmpty((CharSequence)user.getPassword())) {
			cancel = true;
			focusViewId = ResourceIds.ViewId.passwordTextField;
			errorInput = (EditText)this.findCachedView(ResourceIds.ViewId.passwordTextField);
			errorInput.setError((CharSequence)(this.getString(R.string.error_field_required)));
		} else if (!this.isValidPassword(user.getPassword())) {
			cancel = true;
			focusViewId = ResourceIds.ViewId.passwordTextField;
			errorInput = (EditText)this.findCachedView(ResourceIds.ViewId.passwordTextField);
			errorInput.setError((CharSequence)(this.getString(R.string.error_invalid_password)));
		} else if (TextUtils.isEmpty((CharSequence)user.getPasswordConfirmation())) {
			cancel = true;
			focusViewId = ResourceIds.ViewId.passwordConfirmationTextField;
			errorInput = (EditText)this.findCachedView(ResourceIds.ViewId.passwordConfirmationTextField);
			errorInput.setError((CharSequence)(this.getString(R.string.error_field_required)));
		} else if (!Intrinsics.areEqual(user.getPassword(), user.getPasswordConfirmation())) {
			cancel = true;
			focusViewId = ResourceIds.ViewId.passwordConfirmationTextField;
			errorInput = (EditText)this.findCachedView(ResourceIds.ViewId.passwordConfirmationTextField);
			errorInput.setError((CharSequence)(this.getString(R.string.error_mismatched_password)));
		} else if (user.getCompanyCode() != null && user.getCompanyCode().intValue() != 0) {
			// The form stays hidden until the callback runs, which blocks further presses on the
			// now-invisible form.
			this.setProgressVisible(true);

			// Adapts the repository's two-argument callback: invoke casts its arguments, does the
			// work, and returns Unit.
			Function2 onCreated = new Function2() {

				@Override
				public Object invoke(Object model, Object error) {
					onProfileCreated((UserModel) model, (Error) error);
					return Unit.INSTANCE;
				}

				public final void onProfileCreated(final UserModel model, final Error error) {

					(new Handler(Looper.getMainLooper())).post(new Runnable() {

						@Override
						public final void run() {
							RegistrationActivity.this.setProgressVisible(false);
							// An error wins over a model; if both are null, only the progress bar
							// is hidden and the form stays open.
							if (error != null) {
								if (!RegistrationActivity.this.showServerErrors(error)) {
									// Used only when showServerErrors found no field messages to
									// show.
									ErrorHandler.handleError$default(ErrorHandler.INSTANCE, error, null, null, null, 14, null);
								}
							} else if (model != null) {

								// Extras are keyed by the raw values of UserModel.UserField, so
								// the receiving screen must read them with the same keys.
								Intent returnData = new Intent();
								returnData.putExtra(UserModel.UserField.EMAIL.getRawValue(), email);
								returnData.putExtra(UserModel.UserField.PASSWORD.getRawValue(), password);
								// The caller receives the credentials
								// typed at submit time.
								RegistrationActivity.this.setResult(Activity.RESULT_OK, returnData);
								RegistrationActivity.this.finish();
							}
						}
					});
				}
			};

			ProfileRepository.INSTANCE.createProfile(user, onCreated);
		} else {
			cancel = true;
			focusViewId = ResourceIds.ViewId.companyCodeTextField;
			errorInput = (EditText)this.findCachedView(ResourceIds.ViewId.companyCodeTextField);
			errorInput.setError((CharSequence)(this.getString(R.string.error_field_required)));
		}

		// focusViewId is read only when a check failed; on the submit path it stays 0 and is never
		// looked up.
		if (cancel) {
			EditText focusView = (EditText)this.findCachedView(focusViewId);
			focusView.requestFocus();
		}
	}

	private final void hideHomeAsUp() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	/**
	 * A lookup that returned null is stored but still triggers findViewById on the next call,
	 * because get returns null for it too.
	 */
	public View findCachedView(int viewId) {
		if (this.viewCache == null) {
			this.viewCache = new HashMap();
		}

		View view = (View)this.viewCache.get(Integer.valueOf(viewId));
		if (view == null) {
			view = this.findViewById(viewId);
			this.viewCache.put(Integer.valueOf(viewId), view);
		}

		return view;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view has to be set before any findCachedView call, otherwise the lookups
		// find nothing.
		this.setContentView(R.layout.activity_registration);
		// The registration screen shows no up arrow; a null action bar is tolerated.
		this.hideHomeAsUp();
		this.setTitle((CharSequence)this.getString(R.string.create_your_account));
		// Every press re-runs validation and, if it passes, starts a new create request.
		AppCompatButton button = (AppCompatButton)this.findCachedView(ResourceIds.ViewId.createAccountButton);
		button.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						RegistrationActivity.this.validateAndRegister();
					}
				});
	}

	/**
	 * Holds no members beyond its constructors; the public one takes the marker argument, which is
	 * ignored, and delegates to the private one.
	 */
	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker constructorMarker) {
			this();
		}
	}

	/**
	 * The single shared instance, created with a null marker.
	 */
	public static final RegistrationActivity.Companion companion = new RegistrationActivity.Companion((DefaultConstructorMarker)null);
	private static final String TAG;

	static {
		Class activityClass = RegistrationActivity.class;
		// Tagged with the simple class name, "RegistrationActivity".
		TAG = activityClass.getSimpleName();
	}
}
