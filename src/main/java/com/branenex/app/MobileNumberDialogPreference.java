/*
 * Presents a dialog preference for changing the signed-in user's mobile number through the
 * country-aware number control. Binding the dialog view shows the stored user's dial code and
 * number and focuses the number box. Closing with OK on a changed value sends a copy of the user
 * with the new number through UserFetchTask behind a progress dialog. A warning restores the old
 * formatted number in shared preferences and the summary and shows a toast; success saves the
 * returned user to the session, passes its formatted number to the change listener, broadcasts the
 * outcome and, for a non-empty number, opens verification.
 */
package com.branenex.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.branenex.model.User;

import app.callback.TaskCallback;
import app.callback.UserFetchTask;

import app.api.FilePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/// <summary>
/// UI Pop up for User Mobile Number (login ID) input with Country Selector
/// </summary>
public class MobileNumberDialogPreference extends DialogPreference {

    private MobileNumberControl numberControl;

    public MobileNumberDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setPersistent(false);

        this.setDialogLayoutResource(R.layout.dialog_mobile_change);
        this.setPositiveButtonText("OK");
        this.setNegativeButtonText("Cancel");
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // locate/store View reference
        numberControl = view.findViewById(R.id.mobileNo);

        //Load Current User Details
        User currentUser = SessionHelper.loadUser(this.getContext());

        //Present Mobile Number
        numberControl.setCountryAndNumber(currentUser.dialCode, currentUser.mobile);

        //Start Accepting User Input immediately
        numberControl.requestMobileFocus();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        //Check for Abort
        if (!positiveResult)
            return;

        //Load Current User Details
        User oldUser = new User(SessionHelper.loadUser(this.getContext()));

        // Formatted before any change so the warning path can put back exactly the text shown
        // before the edit.
        String oldMobileText = PhoneNumbers.formatMobile(oldUser);

        //Check for Modification
        if (oldUser.dialCode == numberControl.getDialCode() && oldUser.mobile != null && numberControl.getMobileNumber().trim().equals(oldUser.mobile))
            return;

        //Show Progress while Saving
        Dialog workingDialog = FilePicker.showProgressDialog(getContext(), "Saving");

        //Prepare Updated User Details
        User mobileChangeUser = new User(oldUser);
        mobileChangeUser.dialCode = numberControl.getDialCode();
        mobileChangeUser.mobile = numberControl.getMobileNumber();

        // Both callbacks below dismiss the progress dialog, so neither path leaves it open.
        new UserFetchTask(0, mobileChangeUser, null, new TaskCallback<User>() {
            @Override
            protected void onWarn(int code, String message) {

                //Release Lock
                workingDialog.dismiss();

                //Restore Previous Mobile Number in Preference
                SharedPreferences.Editor prefEditor = getSharedPreferences().edit();
                // Writes the old formatted number back under the settings key, so the stored value
                // and the summary both show it again.
                prefEditor.putString(UserSettingsActivity.mobilePreferenceKey, oldMobileText);
                prefEditor.apply();
                setSummary(oldMobileText);

                //Notify User
                if (code == 50003)
                    Toast.makeText(getContext(), "ERROR: Given mobile number is already registered. Please provide another mobile number.", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getContext(), "ERROR: " + message, Toast.LENGTH_LONG).show();
            }

            // The session takes the user returned by the task, and the formatted text from it
            // drives both the change listener and the broadcast branch.
            @Override
            protected void onSuccess(User returned) {

                //Load Stored User
                User oldUser = SessionHelper.loadUser(getContext());
                oldUser.dialCode = numberControl.getDialCode();
                oldUser.mobile = numberControl.getMobileNumber();

                //Store to Session
                SessionHelper.saveUser(getContext(), returned);

                //Format Mobile Number
                String mobile = PhoneNumbers.formatMobile(returned);
                oldUser.mobile = returned.mobile;
                oldUser.dialCode = returned.dialCode;

                //Update Settings Preference
                callChangeListener(mobile);

                //Remove Lock
                workingDialog.dismiss();

                //Notify Caller
                if (mobile.isEmpty()) {

                    //Notify about Absent Number
                    Intent intent = new Intent("action");
                    // An empty formatted number is broadcast as code 2 on "action"; a non-empty
                    // one as code 4 and followed by the verification screen.
                    intent.putExtra("code", 2);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                } else {

                    //Notify about Changes in Number
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 4);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                    //Enter Re-verification Workflow
                    Intent verificationActivity = new Intent(getContext(), LoginVerificationActivity.class);
                    // The formatted number, dial code included, is passed as the loginId extra.
                    verificationActivity.putExtra("loginId", mobile);
                    getContext().startActivity(verificationActivity);
                }
            }
        }).execute();
    }
}
