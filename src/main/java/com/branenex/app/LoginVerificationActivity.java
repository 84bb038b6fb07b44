/*
 * Verifies a user's e-mail address or mobile number with a code. The identity comes from the
 * "loginId" intent extra. A code that is typed, or received by SMS broadcast, is sent with
 * IdentityVerificationTask; on success /rest/login/refresh is fetched, then a local "action"
 * broadcast reports the channel and the activity finishes. Whether the identity contains "@"
 * decides e-mail or mobile for the message text, the SMS Retriever and the broadcast code.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.branenex.model.IdentityVerification;
import com.branenex.model.ResourceState;

import app.api.ApiSession;
import app.api.FilePicker;
import app.callback.IdentityVerificationTask;
import app.callback.ResourceFetchTask;
import app.callback.ResourceLookupTask;
import app.callback.TaskCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LoginVerificationActivity extends BaseActivity2 {

	private EditText codeField;

	private ErrorHandler feedbackView;

	private TextView messageText;

	private String userIdentity;

	/**
	 * Hides the keyboard and returns silently when the code is empty. Otherwise it chains
	 * verification and refresh, so the broadcast goes out only after both succeed.
	 */
	private void submitVerificationCode() {
		FilePicker.hideKeyboard(codeField);
		String code = codeField.getText().toString();
		try {
			InputValidator.requireNotEmpty(code, codeField, getString(R.string.error_field_required));
		}
		catch(AppException ex) {
			return;
		}

		IdentityVerification request = new IdentityVerification();
		request.userIdentity = userIdentity;
		request.verificationCode = code;
		new IdentityVerificationTask(getSessionId(), request, null, new TaskCallback<ResourceState>() {
			@Override
			protected void onWarn(int errorCode, String errorMessage) {
				// Error 50007 gets the localized invalid-code message; any other error shows the
				// server's text.
				if ( errorCode == 50007 ) {
					feedbackView.showError(getString(R.string.invalid_verification_code));
				}
				else {
					feedbackView.showError(errorMessage);
				}
			}

			@Override
			protected void onSuccess(ResourceState result) {

				String authUrl = ApiSession.getInstance().getBaseUrl() + "/rest/login/refresh";
				new ResourceFetchTask(getSessionId(), authUrl, null, new TaskCallback<ResourceState>() {
					@Override
					protected void onWarn(int errorCode, String errorMessage) {
						feedbackView.showError(errorMessage);
					}

					@Override
					protected void onSuccess(ResourceState result) {
						Intent intent = new Intent("action");
						// 1 = verified by e-mail, 2 = verified by mobile number
						if ( userIdentity.contains("@") ) {
							intent.putExtra("code", 1);
						}
						else {
							intent.putExtra("code", 2);
						}

						LocalBroadcastManager.getInstance(LoginVerificationActivity.this).sendBroadcast(intent);
						finish();
					}
				}).execute();
			}
		}).execute();
	}

	/**
	 * Requests a new code for userIdentity, passing the same 0L and empty-string arguments that
	 * LoginActivity passes to loginPublic.
	 */
	private void resendVerificationCode() {

		new ResourceLookupTask(userIdentity, 0L, "", this, new TaskCallback<ResourceState>() {
			@Override
			protected void onWarn(int errorCode, String errorMessage) {
				feedbackView.showError(errorMessage);
			}

			@Override
			protected void onSuccess(ResourceState result) {
				Toast.makeText(LoginVerificationActivity.this, "Verification code sent...", Toast.LENGTH_SHORT).show();
			}
		}).execute();
	}

	private void showSentMessage() {
		// The identity is wrapped in red bold HTML and passed as the format argument of the
		// sent-message string.
		String idText = "<font color='#de4141'><b>"+ userIdentity + "</b></font>";
		if( userIdentity.contains("@") ) {

			messageText.setText(DialogUtils.fromHtml(getString(R.string.verificationMailSent, idText)));
		}
		else {

			messageText.setText(DialogUtils.fromHtml(getString(R.string.verificationSmsSent, idText)));
		}
	}

	@Override
	protected void onBroadcastReceived(final Intent intent, int intentCode) {
		// A code delivered by SMS arrives as the "token" extra and is submitted at once on the UI
		// thread.
		if( intentCode == 63 ) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					codeField.setText(intent.getStringExtra("token"));
					submitVerificationCode();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_verification);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);

		codeField = (EditText) findViewById(R.id.verificationCode);
		messageText = (TextView) findViewById(R.id.message);
		feedbackView = new ErrorHandler(codeField);

		// The "loginId" extra is required, because it is dereferenced immediately below.
		userIdentity = getIntent().getStringExtra("loginId");

		// Only a mobile identity starts the SMS Retriever, so only those codes can arrive by
		// broadcast.
		if( !userIdentity.contains("@") ) {
			com.google.android.gms.auth.api.phone.SmsRetrieverClient messageSynchronizer = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(this);
			messageSynchronizer.startSmsRetriever();
		}

		showSentMessage();

		((Button)findViewById(R.id.performVerification)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitVerificationCode();
			}
		});

		((Button)findViewById(R.id.resendCode)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resendVerificationCode();
			}
		});
	}

}
