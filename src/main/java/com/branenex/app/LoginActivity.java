/*
 * Runs a two-step sign-in screen. The user enters an e-mail or mobile number, the server is asked
 * to start sign-in, and the screen then shows either an OTP field or a password field, depending
 * on the server's hint. submitLoginId validates the terms checkbox and the identifier, stores it
 * in loginId and calls requestOtp. attemptLogin then sends loginId plus the credential as a Basic
 * authorization header. A successful lookup leads to finishLoginWithToken, which fetches a token,
 * stores it in default shared preferences, puts it on ApiSession, may prompt for a name, and opens
 * MainActivity in a cleared task. The state of the screen lives in view visibility: resetLoginView
 * and showPasswordOrOtpStep switch between the steps, and several methods branch on which field is
 * visible.
 */
package com.branenex.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.branenex.model.ResourceState;
import com.branenex.model.User;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.PermissionCache;
import app.api.UrlService;
import app.api.UserApi;
import app.callback.TaskCallback;
import app.callback.UserFetchTask;

import retrofit2.Call;

public class LoginActivity extends BaseActivity2 implements View.OnClickListener {

	/**
	 * Identifier submitted in the first step, either a trimmed e-mail or a full mobile number. It
	 * stays null until submitLoginId accepts input, and both requestOtp and attemptLogin read it.
	 */
	private String loginId = null;

	/**
	 * Set true once an e-mail identifier is submitted and never cleared in this class.
	 * resetLoginView reads it to decide which identifier field to restore.
	 */
	private boolean emailMode = false; 

	/**
	 * Shows the e-mail fallback dialog. onClick posts it 60 seconds after each resend tap, but
	 * only while resendHandler is non-null.
	 */
	private Runnable resendTimeoutTask;

	/**
	 * Non-null only after a mobile identifier is submitted. cancelResendTimer and
	 * switchToEmailLogin null it, after which resend taps no longer schedule the fallback.
	 */
	private Handler resendHandler;

	private EditText loginIdField;

	private View loginIdIcon;

	private EditText passwordField;

	private View passwordIcon;

	private EditText serverField;

	private Button signInButton;

	private Button passwordLoginButton;

	private Button switchModeButton;

	private Button otpLoginButton;

	private MobileNumberControl mobileNumberField;

	private View termsGroup;

	private CheckBox termsCheckBox;

	private View resendButton;

	private Button nextButton;

	private EditText otpField;

	private View otpIcon;

	/**
	 * Created on the first mobile submission to start the SMS Retriever. Later submissions reuse
	 * it without starting it again.
	 */
	private com.google.android.gms.auth.api.phone.SmsRetrieverClient messageSynchronizer;

	private ErrorHandler feedbackView;

	/**
	 * Counts logo taps and then taps on text1. revealServerField acts once the count reaches six.
	 */
	private int tapCount;

	/**
	 * Crossfades between the login form (primary) and the progress view (secondary) while requests
	 * run.
	 */
	private ViewCrossfader loadingView;

	/**
	 * Reads the credential from whichever of the password and OTP fields is visible and requires
	 * it to be non-empty. useOtp only decides the prefix; it does not choose which field is read.
	 */
	private void attemptLogin(boolean useOtp) {
		loginIdField.setError(null);

		EditText primaryField = null;
		String credentialValue = null;
		if ( passwordField.getVisibility() == View.VISIBLE ) {
			primaryField = passwordField;
			credentialValue = passwordField.getText().toString();
		}
		else {
			primaryField = otpField;
			credentialValue = otpField.getText().toString();
		}
		primaryField.setError(null);

		// InputValidator reports an empty value by throwing AppException, and here that only
		// blocks the request.
		boolean inputInvalid = false;
		try {
			InputValidator.requireNotEmpty(credentialValue, primaryField, getString(R.string.error_field_required));
		}
		catch(AppException ex) {
			inputInvalid = true;
		}

		if ( !inputInvalid ) {
			// Stops any pending fallback dialog before the request starts.
			cancelResendTimer();
			loadingView.showSecondary();

			String authValue = loginId + ":" + credentialValue;
			// OTP credentials are marked with a "##" prefix
			if ( useOtp ) {
				authValue = "##" + authValue;
			}

			authValue = "Basic " + Base64.encodeToString(authValue.getBytes(), Base64.NO_WRAP);
			Call<User> call = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl()).createService(UserApi.class).getUserByAuth(authValue);
			new ApiCallback<User>(call, getAppComponents(), null) {

				@Override
				public void onError(int errorCode, String errorMessage) {
					// Callbacks can arrive after the activity has closed, so the UI is touched
					// only while it is still live.
					if ( !isFinishing() && !isDestroyed() ) {
						loadingView.showPrimary();
						// Error code 10009 ends here, with only the form restored.
						if ( errorCode == 10009 || isFinishing() ) {
							return;
						}

						loadingView.showPrimary();
						// Code 10019 or 0 shows a connection-failure dialog. Any other code marks
						// the visible credential field as invalid and focuses it.
						if ( errorCode == 10019 || errorCode == 0 ) {
							androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LoginActivity.this, R.style.AlertDialogTheme);
							builder.setMessage(getString(R.string.failed_to_connect_branenex))
							.setCancelable(true)
							.setPositiveButton("OK", (dialog, which) -> dismissOk(dialog, which));

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
						else {

							if ( otpField.getVisibility() == View.VISIBLE ) {
								otpField.setError("Invalid OTP");
								otpField.requestFocus();
							}

							else {
								passwordField.setError("Invalid Password");
								passwordField.requestFocus();
							}
						}
					}
				}

				// Positive-button handler; the dialog's own button dismissal is the only effect.
				private static void dismissOk(DialogInterface dialog, int which) {

				}

				@Override
				public void onSuccess(User user) {
					if ( !isFinishing() && !isDestroyed() ) {

						// Publishes the user id to PermissionCache and persists the user before
						// the token step starts.
						PermissionCache.currentUserId = user.id;
						loadingView.showPrimary();
						SessionHelper.saveUser(LoginActivity.this, user);
						finishLoginWithToken(user);
					}
				}
			};
		}
	}

	/**
	 * Second stage after a successful lookup. It requests the resource at /rest/login/auth/token
	 * from the current ApiSession, stores the identity and token, and then moves on to the main
	 * screen.
	 */
	private void finishLoginWithToken(final User user) {
		String authUrl = ApiSession.getInstance().getBaseUrl() + "/rest/login/auth/token";
		Call<ResourceState> call = ApiSession.getInstance().createService(UrlService.class).fetchResourceState(authUrl);
		new ApiCallback<ResourceState>(call, getAppComponents(), null) {

			@Override
			public void onError(int errorCode, String errorMessage) {

				// On failure the user stays on this screen with the error shown; the form was
				// already restored before this call.
				feedbackView.showError(errorMessage);
			}

			@Override
			public void onSuccess(ResourceState resource) {
				SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
				// The stored login id is "$" followed by the numeric user id, so user 42 gives
				// "$42". It is stored with the token under "password", and the same pair becomes
				// the session's basic auth.
				String appKey = "$" + user.id;
				String jwt = resource.tokens.get("token");
				editor.putString("loginId", appKey);
				editor.putString("password", jwt);
				editor.putLong("currentUserId", user.id);
				editor.apply();


				ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl()).setBasicAuth(appKey, jwt);
				// A name equal to "<Unknown>", in any case, triggers a prompt before continuing.
				// Every path out of the prompt ends in goToMain.
				if ( user.name.equalsIgnoreCase("<Unknown>") ) {
					DialogUtils.showTypedTextInputDialog(LoginActivity.this,
							LoginActivity.this.getString(R.string.set_name),
							LoginActivity.this.getString(R.string.name_prompt),
							InputType.TYPE_CLASS_TEXT,
							"",
							false,
							new DialogUtils.TextInputListener() {

								@Override
								public void onTextEntered(String result) {
									// An empty entry skips the name update.
									if( result.isEmpty() ) {
										goToMain();
										return;
									}

									// The local user gets the entered name before the update task
									// runs. A failed update only shows a toast and still continues
									// to the main screen.
									user.name = result;
									new UserFetchTask(0, user, null, new TaskCallback<User>() {
										@Override
										protected void onWarn(int errorCode, String errorMessage) {
											Toast.makeText(LoginActivity.this, "Failed to set name. Please change it later from User Settings.", Toast.LENGTH_LONG).show();
											goToMain();
										}

										@Override
										protected void onSuccess(User result) {
											// Saves the user returned by the server, so the stored
											// copy carries the new name.
											SessionHelper.saveUser(LoginActivity.this, result);
											goToMain();
										}
									}).execute();
								}

								@Override
								public void onTextCancelled() {
									goToMain();
								}

							});
				}
				else {
					goToMain();
				}
			}
		};
	}

	/**
	 * Removes any pending fallback and nulls the handler. Resend taps then no longer reschedule
	 * the fallback until submitLoginId creates a new handler.
	 */
	private void cancelResendTimer() {
		if ( resendHandler != null ) {
			resendHandler.removeCallbacks(resendTimeoutTask);

		}

		resendHandler = null;
	}

	/**
	 * Asks the server to start sign-in for loginId. A "hint" token equal to "password" (any case)
	 * shows the password step; any other value, or no hint, shows the OTP step.
	 */
	private void requestOtp() {
		loadingView.showSecondary();
		Call<ResourceState> call = initState().loadingDialog.createService(UserApi.class).loginPublic(loginId, 0L, "");
		new ApiCallback<ResourceState>(call, initState(), null) {

			@Override
			public void onError(int errorCode, String errorMessage) {

				loadingView.showPrimary();
				// For error 500048 a dialog offers the password step (yes) or the OTP step (no).
				if ( errorCode == 500048 ) {

					String empStr = "You have reached maximum allowed OTP per day. Do you want to login using password.";
					DialogUtils.showYesNoDialog(LoginActivity.this, "OTP Limit Reached", empStr, true, new DialogUtils.YesNoListener() {
						@Override
						public void onYes() {
							showPasswordOrOtpStep(true);
						}

						@Override
						public void onNo() {
							showPasswordOrOtpStep(false);
						}
					});

				}
				else {
					feedbackView.showError(errorMessage);
				}
			}

			@Override
			public void onSuccess(ResourceState resource) {
				loadingView.showPrimary();
				String hint = resource.tokens.get("hint");
				showPasswordOrOtpStep(hint != null && hint.equalsIgnoreCase("password"));
			}
		};
	}

	/**
	 * Resets ApiSession and starts MainActivity with NEW_TASK and CLEAR_TASK, which removes the
	 * existing task's activities. finish() also ends this one.
	 */
	private void goToMain() {
		ApiSession.reset();
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

	/**
	 * Drops the resend handler so the fallback is not rescheduled. It then rebuilds the first step
	 * and forces the e-mail field whatever emailMode holds.
	 */
	private void switchToEmailLogin() {
		resendHandler = null;
		resetLoginView();

		loginIdField.setVisibility(View.VISIBLE);
		loginIdIcon.setVisibility(View.VISIBLE);
		mobileNumberField.setVisibility(View.GONE);
		switchModeButton.setText(getResources().getString(R.string.signin_with_mobile));
	}

	private void showEmailFallbackDialog() {
		// Runs from a delayed post, so it can fire while the activity is closing.
		if( isFinishing() || isDestroyed() ) {
			return;
		}

		DialogUtils.showMessageDialog(LoginActivity.this, "Use E-Mail?", "It looks like SMS is not getting delivered to given number. This can happen if DND is active for your mobile number.\n\nDo you want to sign-in using E-Mail.",
				true, () -> {
					switchToEmailLogin();
				});
	}

	/**
	 * Next-button handler. It saves any custom server URL and resets the session before checking
	 * the terms box and the visible identifier, then requests sign-in.
	 */
	private void submitLoginId(View v) {
		saveServerUrl();

		if ( !termsCheckBox.isChecked() ) {
			DialogUtils.showInfoDialog(this, getString(R.string.pending_action), getString(R.string.terms_select));
			return;
		}

		boolean inputInvalid = false;
		try {
			if ( loginIdField.getVisibility() == View.VISIBLE ) {
				// emailMode is set before validation, so it stays true even when the e-mail is
				// empty.
				emailMode = true;
				InputValidator.requireNotEmpty(loginIdField.getText().toString(), loginIdField, getString(R.string.error_field_required));
				loginId = loginIdField.getText().toString().trim();
			}
			else {
				InputValidator.requireMobileNotEmpty(mobileNumberField.getFullNumber(), mobileNumberField, getString(R.string.error_field_required));
				loginId = mobileNumberField.getFullNumber();

				// Starting the SMS Retriever before the request lets an incoming code reach
				// onBroadcastReceived.
				if ( messageSynchronizer == null ) {
					messageSynchronizer = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(this);
					messageSynchronizer.startSmsRetriever();
				}

				// A fresh handler for each mobile submission enables the resend-timeout fallback.
				// Nothing is posted until resend is tapped.
				resendHandler = new Handler();
			}

		}
		catch(AppException e) {
			inputInvalid = true;
		}

		if( !inputInvalid ) {

			requestOtp();
		}
	}

	/**
	 * Flips the button text and the field visibility independently. Each depends on the other
	 * already being in step, which resetLoginView and switchToEmailLogin keep.
	 */
	private void toggleSignInMode(View v) {
		if ( switchModeButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.signin_with_mobile)) ) {
			switchModeButton.setText(getResources().getString(R.string.signin_with_email));

		}
		else {
			switchModeButton.setText(getResources().getString(R.string.signin_with_mobile));
		}

		if ( mobileNumberField.getVisibility() == View.VISIBLE ) {
			loginIdField.setVisibility(View.VISIBLE);
			loginIdIcon.setVisibility(View.VISIBLE);
			mobileNumberField.setVisibility(View.GONE);
		}
		else {
			loginIdField.setVisibility(View.GONE);
			loginIdIcon.setVisibility(View.GONE);
			mobileNumberField.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Submits from the keyboard for the layout's login action id or for IME_NULL, as sent by Enter
	 * on a hardware keyboard. Returning true marks the event as consumed.
	 */
	private boolean onPasswordEditorAction(TextView textView, int id, KeyEvent keyEvent) {
		if ( id == getResources().getInteger(R.integer.imeActionIdLogin) || id == EditorInfo.IME_NULL ) {
			attemptLogin(false);
			return true;
		}
		return false;
	}

	/**
	 * Same as the password handler, but submits the credential as an OTP.
	 */
	private boolean onOtpEditorAction(TextView textView, int id, KeyEvent keyEvent) {
		if ( id == getResources().getInteger(R.integer.imeActionIdLogin) || id == EditorInfo.IME_NULL ) {
			attemptLogin(true);
			return true;
		}
		return false;
	}

	/**
	 * Opens the terms page in a browser. If no app can handle the link, nothing happens.
	 */
	private void openTerms(View v) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.community-portal.example/terms-of-service/"));
			startActivity(browserIntent);
		}
		catch(ActivityNotFoundException ex) {

		}


	}

	/**
	 * Same as openTerms, for the privacy page.
	 */
	private void openPrivacy(View v) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.community-portal.example/privacy-policy/"));
			startActivity(browserIntent);
		}
		catch(ActivityNotFoundException ex) {

		}
	}

	/**
	 * Fills the OTP field from the "token" extra. It submits only when the OTP step is showing;
	 * otherwise the text waits in the hidden field.
	 */
	private void applyTokenFromIntent(Intent intent) {
		otpField.setText(intent.getStringExtra("token"));
		if ( otpField.getVisibility() == View.VISIBLE ) {
			attemptLogin(true);
		}
	}

	/**
	 * Stores a non-empty URL from the visible server field under "serviceUrl". ApiSession is reset
	 * and reconfigured with ApiConfig.getBaseUrl() even when the field is hidden.
	 */
	private void saveServerUrl() {
		if ( serverField.getVisibility() == View.VISIBLE ) {
			String url = serverField.getText().toString();
			if ( !url.isEmpty() ) {
				SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putString("serviceUrl", url);
				editor.apply();
			}
		}

		ApiSession.reset();
		ApiSession.getInstance().configure(getApplicationContext(), ApiConfig.getBaseUrl());
	}

	/**
	 * Returns to the identifier step, choosing the e-mail or mobile field by emailMode, and hides
	 * every credential control.
	 */
	private void resetLoginView() {

		if( !emailMode ) {
			mobileNumberField.setVisibility(View.VISIBLE);
			loginIdField.setVisibility(View.GONE);
			loginIdIcon.setVisibility(View.GONE);
			switchModeButton.setVisibility(View.VISIBLE);
			switchModeButton.setText(getResources().getString(R.string.signin_with_email));
		}
		else {
			mobileNumberField.setVisibility(View.GONE);
			loginIdField.setVisibility(View.VISIBLE);
			loginIdIcon.setVisibility(View.VISIBLE);
			switchModeButton.setVisibility(View.VISIBLE);
			switchModeButton.setText(getResources().getString(R.string.signin_with_mobile));
		}

		nextButton.setVisibility(View.VISIBLE);

		passwordField.setVisibility(View.GONE);
		passwordIcon.setVisibility(View.GONE);

		otpField.setVisibility(View.GONE);
		otpIcon.setVisibility(View.GONE);
		resendButton.setVisibility(View.GONE);

		signInButton.setVisibility(View.GONE);
		switchModeButton.setVisibility(View.VISIBLE);
		passwordLoginButton.setVisibility(View.GONE);
		otpLoginButton.setVisibility(View.GONE);
		termsGroup.setVisibility(View.VISIBLE);
	}

	/**
	 * Moves to the credential step. passwordMode shows the password field with a switch-to-OTP
	 * button; otherwise the OTP field shows with resend and switch-to-password buttons.
	 */
	private void showPasswordOrOtpStep(boolean passwordMode) {

		termsGroup.setVisibility(View.GONE);
		loginIdField.setVisibility(View.GONE);
		loginIdIcon.setVisibility(View.GONE);

		mobileNumberField.setVisibility(View.GONE);

		nextButton.setVisibility(View.GONE);
		signInButton.setVisibility(View.VISIBLE);
		switchModeButton.setVisibility(View.GONE);

		if ( passwordMode ) {
			otpField.setVisibility(View.GONE);
			otpIcon.setVisibility(View.GONE);

			passwordLoginButton.setVisibility(View.GONE);
			passwordField.setVisibility(View.VISIBLE);
			passwordIcon.setVisibility(View.VISIBLE);

			otpLoginButton.setVisibility(View.VISIBLE);
			resendButton.setVisibility(View.GONE);
		}
		else {
			otpField.setVisibility(View.VISIBLE);
			otpIcon.setVisibility(View.VISIBLE);
			resendButton.setVisibility(View.VISIBLE);

			passwordLoginButton.setVisibility(View.VISIBLE);
			passwordField.setVisibility(View.GONE);
			passwordIcon.setVisibility(View.GONE);
			otpLoginButton.setVisibility(View.GONE);
		}
	}

	/**
	 * From the sixth counted tap on, shows the nameBox group and fills the server field with the
	 * saved URL. It falls back to ApiConfig.getBaseUrl() when the stored value is null or empty.
	 */
	private void revealServerField() {
		if ( tapCount >= 6 ) {
			findViewById(R.id.nameBox).setVisibility(View.VISIBLE);

			SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
			String url = prefs.getString("serviceUrl", ApiConfig.getBaseUrl());

			if ( url == null || url.isEmpty() ) {
				url = ApiConfig.getBaseUrl();
			}

			serverField.setText(url);
		}
	}

	@Override
	protected void onBroadcastReceived(Intent intent, int intentCode) {
		// Intent code 63 carries the "token" extra that applyTokenFromIntent reads; the UI work is
		// posted to the main thread.
		if ( intentCode == 63 ) {
			runOnUiThread(() -> applyTokenFromIntent(intent));
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the credential step returns to the identifier step instead of leaving the
		// screen.
		if ( otpField.getVisibility() == View.VISIBLE || passwordField.getVisibility() == View.VISIBLE ) {
			resetLoginView();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Repeated taps on the logo unlock the hidden server URL field
		if ( viewId == R.id.nbmText ) {

			// Example: the fourth logo tap makes tapCount 4 and attaches this listener to text1.
			// Each text1 tap then adds one, so the second text1 tap reaches 6 and reveals the
			// server field.
			if ( ++tapCount >= 4 ) {
				findViewById(android.R.id.text1).setOnClickListener(this);
			}
		}

		if ( viewId == android.R.id.text1 ) {
			tapCount++;
			revealServerField();
		}
		else if ( v.getId() == R.id.resendCode ) {
			// Each resend tap reschedules the fallback, so it appears 60 seconds after the latest
			// tap, and only while a handler exists.
			if ( resendHandler != null ) {
				resendHandler.removeCallbacks(resendTimeoutTask);
				resendHandler.postDelayed(resendTimeoutTask, 60000);
			}

			requestOtp();
		}
		else if ( v.getId() == R.id.login_with_password ) {
			// Cancels the fallback timer and drops its handler, so later resend taps no longer
			// schedule it.
			cancelResendTimer();
			passwordField.setVisibility(View.VISIBLE);
			passwordIcon.setVisibility(View.VISIBLE);

			otpField.setVisibility(View.GONE);
			otpIcon.setVisibility(View.GONE);

			signInButton.setVisibility(View.VISIBLE);
			otpLoginButton.setVisibility(View.VISIBLE);
			passwordLoginButton.setVisibility(View.GONE);
			resendButton.setVisibility(View.GONE);
		}
		else if ( v.getId() == R.id.login_with_otp ) {
			passwordField.setVisibility(View.GONE);
			passwordIcon.setVisibility(View.GONE);

			otpField.setVisibility(View.VISIBLE);
			otpIcon.setVisibility(View.VISIBLE);

			signInButton.setVisibility(View.VISIBLE);
			otpLoginButton.setVisibility(View.GONE);
			passwordLoginButton.setVisibility(View.VISIBLE);
			resendButton.setVisibility(View.VISIBLE);
		}
		else if ( v.getId() == R.id.sign_in_button ) {
			// The OTP flag follows whichever credential field is visible.
			attemptLogin(otpField.getVisibility() == View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		FirebaseAnalytics.getInstance(this);
		setTitle(R.string.login);

		// Until "introPending" is stored as false (it defaults to true), the intro wizard runs
		// instead and this activity finishes before any view setup.
		if ( androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("introPending", true) ) {
			Intent i = new Intent(this, IntroWizardActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(i);
			return;
		}

		loginIdField = (EditText) findViewById(R.id.login_id);
		loginIdIcon = findViewById(R.id.icon101);
		passwordField = (EditText) findViewById(R.id.password);
		passwordIcon = findViewById(R.id.icon102);
		serverField = (EditText) findViewById(R.id.server);
		signInButton = (Button) findViewById(R.id.sign_in_button);
		passwordLoginButton = (Button) findViewById(R.id.login_with_password);
		switchModeButton = (Button) findViewById(R.id.txt_sign_in_with);
		otpLoginButton = (Button) findViewById(R.id.login_with_otp);
		mobileNumberField = (MobileNumberControl) findViewById(R.id.txtmobile);
		termsGroup = findViewById(R.id.termsGroup);
		termsCheckBox = (CheckBox) findViewById(R.id.checkbox);

		resendButton = findViewById(R.id.resendCode);
		nextButton = (Button) findViewById(R.id.next_button);
		otpField = (EditText) findViewById(R.id.edit_otp);
		otpIcon = findViewById(R.id.icon103);
		feedbackView = new ErrorHandler(findViewById(R.id.feedbackMain), (TextView) findViewById(R.id.feedbackText), findViewById(R.id.feedbackButton), (LottieAnimationView) findViewById(R.id.feedbackIcon), null);
		tapCount = 0;

		// Built once here; only resend taps post it.
		resendTimeoutTask = () -> showEmailFallbackDialog();

		nextButton.setOnClickListener(v -> submitLoginId(v));
		switchModeButton.setOnClickListener(v -> {
			LoginActivity.this.toggleSignInMode(v);
		});

		passwordField.setOnEditorActionListener((view, id, keyEvent) -> LoginActivity.this.onPasswordEditorAction(view, id, keyEvent));
		otpField.setOnEditorActionListener( (view, id, keyEvent) -> LoginActivity.this.onOtpEditorAction(view, id, keyEvent));
		passwordLoginButton.setOnClickListener(this);
		resendButton.setOnClickListener(this);
		otpLoginButton.setOnClickListener(this);
		signInButton.setOnClickListener(this);
		findViewById(R.id.nbmText).setOnClickListener(this);
		findViewById(R.id.terms).setOnClickListener(v -> {
			LoginActivity.this.openTerms(v);
		});
		findViewById(R.id.privacy).setOnClickListener(v -> {
			LoginActivity.this.openPrivacy(v);
		});

		View loginFormView = findViewById(R.id.login_form);
		View progressView = findViewById(R.id.login_progress);
		loadingView = new ViewCrossfader(this, loginFormView, progressView);
	}

	@Override
	public void onDestroy() {
		// Drops any posted fallback together with the activity.
		cancelResendTimer();
		super.onDestroy();
	}

}
