/*
 * Lets a user change their password from a settings screen by typing it twice in a dialog. When OK
 * is pressed and both entries match, the password is set on the user loaded from SessionHelper,
 * and that user is passed to a UserFetchTask while a progress dialog shows. Both callbacks clear
 * the password, dismiss the progress dialog and show a toast.
 */
package com.branenex.app;

import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.branenex.model.User;

import app.api.FilePicker;
import app.callback.TaskCallback;
import app.callback.UserFetchTask;

public class PasswordDialogPreference extends DialogPreference
{
    private EditText passwordField;
    private EditText verifyPasswordField;

    public PasswordDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Nothing is saved to shared preferences; the dialog only starts the password change.
        setPersistent(false);

        setDialogLayoutResource(R.layout.dialog_password_change);
        setPositiveButtonText("OK");
        setNegativeButtonText("Cancel");
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        // onDialogClosed reads these fields, so they must be bound each time the dialog view is
        // created.
        passwordField = (EditText) view.findViewById(R.id.password);
        verifyPasswordField = (EditText) view.findViewById(R.id.verify_password);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // Cancel or any other dismissal gives false, and nothing is sent.
        if (positiveResult)
        {
            final String password = passwordField.getText().toString();
            String verifyPassword = verifyPasswordField.getText().toString();

            // Requires an exact, case-sensitive match; two empty entries also match.
            if (password.compareTo(verifyPassword) == 0)
            {
                final User user = SessionHelper.loadUser(getContext());
                user.password = verifyPassword;

                final Dialog progressDialog = FilePicker.showProgressDialog(getContext(), "Saving");

                new UserFetchTask(0, user, null, new TaskCallback<User>()
                {
                    @Override
                    protected void onSuccess(User result)
                    {
                        // The same user object holds the password until the task reports back.
                        user.password = null;
                        progressDialog.dismiss();

                        Toast.makeText(getContext(), "Password changed successfully", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onWarn(int code, String message)
                    {
                        user.password = null;
                        progressDialog.dismiss();

                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                }).execute();
            }
            else
            {
                Toast.makeText(getContext(), "Error: Password mismatch", Toast.LENGTH_LONG).show();
            }
        }
    }
}
