/*
 * Runs the sign-in screen. It validates the typed email and password, sends them with a device
 * description to the shared API client, and handles the asynchronous result on the main thread. A
 * successful login starts a sync, reports RESULT_OK, opens the tab screen if the launching intent
 * asked for it, and finishes. Registration is started for a result, and credentials it returns are
 * filled in and submitted at once. A forgot-password dialog sends a reset request through the same
 * client, and every method reaches its views through one lazily built per-activity cache.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.HashMap;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds.ViewId;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.DeviceModel;
import uk.co.zenvinex.android.whatsnew.api.UserModel;
import uk.co.zenvinex.android.whatsnew.errors.UnexpectedStatusError;
import uk.co.zenvinex.android.whatsnew.models.ErrorHandler;
import uk.co.zenvinex.android.whatsnew.network.SyncManager;
import uk.co.zenvinex.android.whatsnew.util.DialogExtensionsKt;

/** A login screen that offers login via email/password. */
public final class LoginActivity extends AppCompatActivity {

  /**
   * Lets other classes read the intent extra key through getExtraKey without touching the private
   * static field.
   */
  public static final Companion Companion;

  private static final String TAG;

  /**
   * Request code passed to startActivityForResult for registration; onActivityResult handles only
   * results that carry this same value.
   */
  private static int registrationRequestCode = 1;
  /**
   * Name of a boolean intent extra: a caller that launches this screen with true under it gets
   * TabActivity started after a successful login.
   */
  private static String shouldStartTabExtraKey = "shouldStartTabActivityAfterLogin";

  /**
   * Maps view ids to views; it stays null until the first findCachedView call creates it.
   */
  private HashMap cachedViews;

  /**
   * Sets the target visibility before animating, so a view being shown is already visible while
   * its alpha fades in; VisibilityListener receives the view and that same visibility value.
   */
  private final void fadeView(View view, boolean show, int duration) {
    int visibility = show ? View.VISIBLE : View.INVISIBLE;
    view.setVisibility(visibility);
    view.animate()
        .setDuration(duration)
        .alpha(show ? 1 : 0)
        .setListener(new VisibilityListener(view, visibility));
  }

  public static final class Companion {
    private Companion() {
    }

    public final String getExtraKey() {
      return LoginActivity.getShouldStartTabExtraKey();
    }
  }

  /** Shows the progress UI and hides the login form. */
  private final void showProgress(boolean show) {
    // One platform-defined short duration drives all three fades, so the form, the register button
    // and the spinner animate together.
    int animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    LinearLayout linearLayout = (LinearLayout) findCachedView(ViewId.loginForm);
    // The form and register button always fade opposite to the spinner: showProgress(true) hides
    // them and shows the spinner.
    fadeView(linearLayout, !show, animationTime);
    AppCompatButton appCompatButton = (AppCompatButton) findCachedView(ViewId.registerButton);
    fadeView(appCompatButton, !show, animationTime);
    ProgressBar progressBar =
        (ProgressBar) findCachedView(ViewId.indeterminateProgressBar);
    fadeView(progressBar, show, animationTime);
  }

  private final boolean isValidEmail(String email) {
    return StringsKt.contains(email, "@", false)
        && StringsKt.contains(email, ".", false);
  }

  private final boolean isValidPassword(String password) {
    // Counts characters, so "12345" fails and "123456" passes.
    return password.length() >= 6;
  }

  private final void setupListeners() {
    ((AppCompatAutoCompleteTextView) findCachedView(ViewId.emailTextView))
        .setOnEditorActionListener(new OnEditorActionListener() {
          @Override
          public final boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
            boolean shouldConsume;
            // IME_ACTION_DONE and IME_NULL, the id reported for an Enter key press, both move
            // focus on to the password field; returning true consumes the event so no default
            // action runs.
            if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
              ((AppCompatEditText) findCachedView(ViewId.passwordEditText)).requestFocus();
              shouldConsume = true;
            } else {
              shouldConsume = false;
            }
            return shouldConsume;
          }
        });
    ((AppCompatEditText) findCachedView(ViewId.passwordEditText)).setOnEditorActionListener(
            new OnEditorActionListener() {
              @Override
              public final boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {

                boolean shouldConsume;

                // The same keys in the password field submit the form instead of moving focus.
                if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                  ((AppCompatEditText) findCachedView(ViewId.passwordEditText)).clearFocus();

                  LoginActivity.this.attemptLogin();
                  shouldConsume = true;
                } else {
                  shouldConsume = false;
                }
                return shouldConsume;
              }
            });

    ((AppCompatButton) findCachedView(ViewId.loginButton)).setOnClickListener(
            new View.OnClickListener() {
              @Override
              public final void onClick(View view) {

                LoginActivity.this.attemptLogin();
              }
            });

    ((AppCompatButton) findCachedView(ViewId.registerButton)).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public final void onClick(View view) {
            startRegistration();
          }
        });

    ((AppCompatButton) findCachedView(ViewId.forgotPasswordButton)).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public final void onClick(View view) {
            LoginActivity.this.showForgotPasswordDialog();
          }
        });
  }

  /**
   * Validates both fields and, only if neither ends up with an error, calls ApiClient.login; the
   * result arrives later through LoginCallback.
   */
  private final void attemptLogin() {

    AppCompatAutoCompleteTextView appCompatAutoCompleteTextView =
        (AppCompatAutoCompleteTextView) findCachedView(ViewId.emailTextView);
    // Old errors must be cleared first, because the go/no-go decision below reads getError and a
    // stale message would block every retry.
    appCompatAutoCompleteTextView.setError((CharSequence) null);
    AppCompatEditText appCompatEditText =
        (AppCompatEditText) findCachedView(ViewId.passwordEditText);
    appCompatEditText.setError((CharSequence) null);

    AppCompatAutoCompleteTextView emailField =
        (AppCompatAutoCompleteTextView) findCachedView(ViewId.emailTextView);
    String email = emailField.getText().toString();
    AppCompatEditText passwordField =
        (AppCompatEditText) findCachedView(ViewId.passwordEditText);
    String password = String.valueOf(passwordField.getText());

    String emailError;
    int errorId;

    // An empty email gets the required-field message; otherwise, an email failing isValidEmail
    // gets the invalid-email message. Either way the email field takes focus.
    if (TextUtils.isEmpty((CharSequence) email)) {
      AppCompatAutoCompleteTextView errorField =
          ((AppCompatAutoCompleteTextView) findCachedView(ViewId.emailTextView));
      errorId = R.string.error_field_required;
      emailError = getString(errorId);
      errorField.setError((CharSequence) emailError);
      AppCompatAutoCompleteTextView viewToFocus =
          ((AppCompatAutoCompleteTextView) findCachedView(ViewId.emailTextView));
      viewToFocus.requestFocus();
    } else if ((!isValidEmail(email))) {
      AppCompatAutoCompleteTextView errorField =
          ((AppCompatAutoCompleteTextView) findCachedView(ViewId.emailTextView));
      errorId = R.string.error_invalid_email;
      emailError = getString(errorId);
      errorField.setError((CharSequence) emailError);
      AppCompatAutoCompleteTextView viewToFocus =
          ((AppCompatAutoCompleteTextView) findCachedView(ViewId.emailTextView));
      viewToFocus.requestFocus();
    }
    // An empty password is not flagged here; only a non-empty one shorter than six characters gets
    // an error.
    if ((!TextUtils.isEmpty((CharSequence) password) && !isValidPassword(password))) {
      AppCompatEditText errorField =
          ((AppCompatEditText) findCachedView(ViewId.passwordEditText));
      errorId = R.string.error_invalid_password;
      String passwordError = getString(errorId);
      errorField.setError((CharSequence) passwordError);
      AppCompatEditText viewToFocus =
          ((AppCompatEditText) findCachedView(ViewId.passwordEditText));
      // This runs after the email checks, so when both fields fail, the password field ends up
      // focused.
      viewToFocus.requestFocus();
    }

    AppCompatAutoCompleteTextView emailErrorCheck =
        (AppCompatAutoCompleteTextView) findCachedView(ViewId.emailTextView);
    // Submits only when both fields are error-free after the checks above.
    if (emailErrorCheck.getError() == null) {
      AppCompatEditText passwordErrorCheck =
          (AppCompatEditText) findCachedView(ViewId.passwordEditText);
      if (passwordErrorCheck.getError() == null) {
        // The form is hidden and focus cleared before the request starts, so the user cannot edit
        // or resubmit while it is pending.
        showProgress(true);
        ((AppCompatAutoCompleteTextView) findCachedView(ViewId.emailTextView))
            .clearFocus();
        ((AppCompatEditText) findCachedView(ViewId.passwordEditText)).clearFocus();

        ApiClient apiClient = ApiClient.INSTANCE;
        // Adapts the client's two-argument callback of (device, error) to onResult; the returned
        // device is not used, and success is judged only by a null error.
        final class LoginCallback extends Lambda implements Function2 {
          LoginCallback() {
            super(2);
          }

          @Override
          public Object invoke(Object device, Object error) {
            onResult((DeviceModel) device, (Error) error);
            return Unit.INSTANCE;
          }

          public final void onResult(DeviceModel deviceModel, final Error error) {
            (new Handler(Looper.getMainLooper())).post((Runnable) (new Runnable() {
              @Override
              public final void run() {
                LoginActivity.this.showProgress(false);

                if (error == null) {
                  // Starts a full sync after a successful login.
                  SyncManager.syncAll$default(SyncManager.INSTANCE, null, 1, null);
                  LoginActivity.this.setResult(Activity.RESULT_OK);
                  // An absent extra reads as false, so by default the screen just finishes and
                  // returns RESULT_OK to its caller.
                  if ((LoginActivity.this.getIntent().getBooleanExtra(Companion.getExtraKey(),
                      false) == true)) {
                    LoginActivity.this.startActivity(new Intent((Context) LoginActivity.this, TabActivity.class));
                  }

                  // Finishes in both cases; returning here keeps the error branches below from
                  // running.
                  LoginActivity.this.finish();
                  return;
                }

                // Only an UnexpectedStatusError with status 401 gets the login-failed dialog; any
                // other error goes to the shared ErrorHandler with only the error supplied.
                if (!(error instanceof UnexpectedStatusError)
                        || ((UnexpectedStatusError) error).getStatusCode() != 401) {
                  ErrorHandler.handleError$default(ErrorHandler.INSTANCE, error, null, null, null, 14, null);
                  return;
                }

                AlertDialog.Builder errorDialog = new AlertDialog.Builder(LoginActivity.this);
                errorDialog.setTitle(R.string.uh_oh);
                errorDialog.setMessage(R.string.login_error);
                errorDialog.setNegativeButton(android.R.string.ok, null).show();
              }
            }));
          }
        }

        LoginCallback callback = new LoginCallback();

        // Describes this device to the server: the platform model name and a fixed version string.
        DeviceModel deviceModel = new DeviceModel();
        deviceModel.setName(Build.MODEL);
        deviceModel.setVersion("1.4.0");
        apiClient.login(email, password, deviceModel, (Function2) callback);
      }
    }
  }

  /**
   * The reset button accepts the email only if isValidEmail passes. Otherwise it opens a fresh
   * copy of this dialog with an empty field, so the user repeats until the input is valid or they
   * cancel.
   */
  private final void showForgotPasswordDialog() {
    Context context = this;
    final EditText input = new EditText(context);
    input.setHint((CharSequence) getString(R.string.email));

    input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.forgot_password);
    builder.setMessage(R.string.forgot_password_message);
    builder.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null);
    builder.setPositiveButton(R.string.reset, (DialogInterface.OnClickListener) (new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        final String email = input.getText().toString();
        if ((!LoginActivity.this.isValidEmail(email))) {
          LoginActivity.this.showForgotPasswordDialog();
        } else {
          LoginActivity.this.showProgress(true);
          // Adapts the client's one-argument callback: a null error means the reset mail was sent.
          final class ForgotPasswordCallback extends Lambda implements Function1 {
            ForgotPasswordCallback() {
              super(1);
            }

            @Override
            public Object invoke(Object result) {
              this.onResult((Error) result);
              return Unit.INSTANCE;
            }

            public final void onResult(final Error error) {
              (new Handler(Looper.getMainLooper())).post((Runnable) (new Runnable() {
                @Override
                public final void run() {
                  // Hides the spinner before showing either the error handling or the confirmation
                  // dialog.
                  LoginActivity.this.showProgress(false);
                  if (error != null) {
                    ErrorHandler.handleError$default(ErrorHandler.INSTANCE, error, null, null, null, 14, null);
                  } else {
                    AlertDialog.Builder sentDialog = new AlertDialog.Builder(LoginActivity.this);
                    sentDialog.setTitle(R.string.reminder_sent);
                    sentDialog.setMessage(R.string.forgot_password_sent);
                    sentDialog.setNegativeButton(android.R.string.ok, null).show();
                  }
                }
              }));
            }
          }
          ApiClient.INSTANCE.forgotPassword(email, (Function1) new ForgotPasswordCallback());
        }
      }
    }));
    // The input field is attached to the builder by the extension helper before the dialog is
    // shown.
    DialogExtensionsKt.addEditTextToDialog(builder, input, 18.0F).show();
  }

  private final void startRegistration() {
    Intent intent = new Intent((Context) this, RegistrationActivity.class);
    // The result comes back through onActivityResult under registrationRequestCode.
    this.startActivityForResult(intent, registrationRequestCode);
  }

  /** Looks up a view by id, caching it for later calls. */
  public View findCachedView(int viewId) {
    if ((this.cachedViews == null)) {
      this.cachedViews = new HashMap();
    }
    Integer key = viewId;

    View result;
    // A lookup that finds nothing stores null, which the next call treats as a miss, so it
    // searches with findViewById again.
    View view = (View) this.cachedViews.get(key);
    if ((view == null)) {
      View found = (View) this.findViewById(viewId);
      this.cachedViews.put(key, found);
      result = found;
    } else {
      result = view;
    }

    return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == registrationRequestCode) {
      if (resultCode == Activity.RESULT_OK) {
        if (data != null) {
          String email = data.getStringExtra(UserModel.UserField.EMAIL.getRawValue());
          String password = data.getStringExtra(UserModel.UserField.PASSWORD.getRawValue());
          if (email != null && password != null) {
            ((AppCompatAutoCompleteTextView) findCachedView(ViewId.emailTextView)).setText((CharSequence) email);
            ((AppCompatEditText) findCachedView(ViewId.passwordEditText)).setText((CharSequence) password);
            this.attemptLogin();
          }
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    // Listeners look views up through findCachedView, so they must be set after setContentView has
    // inflated the layout.
    this.setupListeners();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Closes the screen when a session already exists, for example after a successful login from
    // another screen.
    if ((ApiClient.INSTANCE.isLoggedIn() == true)) {
      this.finish();
    }
  }

  static {
    // Builds the Companion accessor and TAG, and sets the request code and extra key used by the
    // methods above.
    registrationRequestCode = 1;
    shouldStartTabExtraKey = "shouldStartTabActivityAfterLogin";
    Companion = new Companion();
    TAG = (LoginActivity.class.getSimpleName());
    registrationRequestCode = 1;
    shouldStartTabExtraKey = "shouldStartTabActivityAfterLogin";
  }

  /**
   * Public static forwarders that call the matching private instance method on the given activity.
   */
  public static final void attemptLogin(LoginActivity $this) {
    $this.attemptLogin();
  }

  public static final void showProgress(LoginActivity $this, boolean show) {
    $this.showProgress(show);
  }

  public static final boolean isValidEmail(LoginActivity $this, String email) {
    return $this.isValidEmail(email);
  }

  public static final void startRegistration(LoginActivity $this) {
    $this.startRegistration();
  }

  public static final void showForgotPasswordDialog(LoginActivity $this) {
    $this.showForgotPasswordDialog();
  }

  /**
   * Read by Companion.getExtraKey, which the login callback uses to look up the tab-screen extra.
   */
  public static final String getShouldStartTabExtraKey() {
    return shouldStartTabExtraKey;
  }
}
