/*
 * Shows a dialog form to add or edit a society bank account and saves it through the accounting
 * API. newInstance packs the account, or a new one, and the society id into arguments; onCreate
 * unpacks them, and onCreateDialog builds the alert dialog around the form from createFormView.
 * Pressing Ok validates the form and copies the fields back into the account, then creates the
 * account when its id is not positive and updates it otherwise. A success broadcasts code 10 with
 * the society id and closes the dialog; a failure keeps it open and shows an error alert. Progress
 * display, KYC submission and deletion are handed to the BankAccountCallback, which must be set
 * before any of these run.
 */
package com.branenex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.branenex.model.SocietyBankAccount;

import app.api.AccountingApi;
import app.api.ApiCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import retrofit2.Call;

public class BankAccountDialogFragment extends DialogHostFragment {

    /**
     * Working copy from the arguments. The form writes into it on save, and its id decides between
     * add and update.
     */
    private SocietyBankAccount account;
    private EditText holderNameField;
    private EditText accountNumberField;
    private EditText ifscCodeField;
    private EditText bankNameField;
    private SwitchCompat overdraftSwitch;
    private Spinner accountTypeSpinner;
    private BankAccountCallback callback;
    /**
     * Society id from the arguments. Only addBankAccount applies it to the account; update keeps
     * the account's own value.
     */
    private long societyId;

    /**
     * Checks IFSC, account number and holder name for blank text after trimming; bank name is not
     * checked. Every field is checked without stopping early, so all errors show at once. Each
     * failure requests focus, so the last one wins: with all three blank, focus lands on holder
     * name.
     */
    private boolean validateFields() {
        boolean valid = true;
        ifscCodeField.setError(null);
        accountNumberField.setError(null);
        holderNameField.setError(null);

        // Check empty fields
        if (ifscCodeField.getText().toString().trim().isEmpty()) {
            ifscCodeField.setError(getString(R.string.error_field_required));
            ifscCodeField.requestFocus();
            valid = false;
        }

        if (accountNumberField.getText().toString().trim().isEmpty()) {
            accountNumberField.setError(getString(R.string.error_field_required));
            accountNumberField.requestFocus();
            valid = false;
        }

        if (holderNameField.getText().toString().trim().isEmpty()) {
            holderNameField.setError(getString(R.string.error_field_required));
            holderNameField.requestFocus();
            valid = false;
        }
        return valid;
    }

    /**
     * Shows the message in a modal alert. Returns quietly when the fragment has no activity or the
     * activity is finishing or destroyed, since a reply can arrive after the screen has closed.
     */
    private void showError(String msg) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setTitle("Error");
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok", (dialog, i) -> dialog.dismiss())
                .show();
    }

    /**
     * Copies the fragment's society id into the account before posting, so a new account goes to
     * the society the dialog was opened for.
     */
    private void addBankAccount() {
        account.societyId = societyId;
        callback.showProgress("Adding bank account");
        Call<SocietyBankAccount> call;
        AccountingApi accountingApi = initState().retrofit.create(AccountingApi.class);
        call = accountingApi.createBankAccount(account.societyId, account);
        new ApiCallback<SocietyBankAccount>(call, initState(), null) {
            @Override
            public void onSuccess(SocietyBankAccount response) {
                // Broadcast code 10 carries the society id returned by the server, so listeners
                // learn which society's accounts changed.
                Intent intent = new Intent("action");
                intent.putExtra("code", 10);
                intent.putExtra("societyId", response.societyId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                callback.hideProgress();
                dismiss();
                // The info dialog is shown on the host activity after this dialog has been
                // dismissed.
                DialogUtils.showInfoDialog(getActivity(), "Bank Account Added", getString(R.string.society_bank_account_added));
            }

            @Override
            public void onError(int statusCode, String message) {
                // The dialog is not dismissed on error, so the user can correct the form and press
                // Ok again.
                callback.hideProgress();
                showError(message);
            }
        };
    }

    /**
     * Inflates the form and fills it from account. A saved account (id above zero) gets the delete
     * button, and a saved account with KYC done has account number and bank name locked.
     */
    private View createFormView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_bank_account, container, false);
        holderNameField = view.findViewById(R.id.holderName);
        accountNumberField = view.findViewById(R.id.accountNumber);
        ifscCodeField = view.findViewById(R.id.ifscCode);
        bankNameField = view.findViewById(R.id.bankName);
        accountTypeSpinner = view.findViewById(R.id.accountType);
        overdraftSwitch = view.findViewById(R.id.overdraft);
        Button deleteButton = view.findViewById(R.id.downloadButton);
        if (account.id > 0 && account.kycDone) {
            accountNumberField.setEnabled(false);
            bankNameField.setEnabled(false);
        }

        holderNameField.setText(account.accountHolder);
        accountNumberField.setText(account.accountNumber);
        ifscCodeField.setText(account.ifscCode);
        bankNameField.setText(account.bankName);
        // The account type is used directly as the spinner position, and onSaveClicked stores the
        // position back.
        accountTypeSpinner.setSelection(account.accountType);
        overdraftSwitch.setChecked(account.overDraft);
        if (account.id > 0) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this::onDeleteClicked);
        }
        // Account type spinner listener
        accountTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // Position 2 forces overdraft on and locks the switch. Any other type unlocks the
                // switch but leaves its checked state as it is.
                switch (position) {
                    case 2:
                        overdraftSwitch.setChecked(true);
                        overdraftSwitch.setEnabled(false);
                        break;
                    default:
                        overdraftSwitch.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        // Applies the same rule to the loaded type right away, so the switch is correct before any
        // selection callback arrives.
        if (account.accountType == 2) {
            overdraftSwitch.setChecked(true);
            overdraftSwitch.setEnabled(false);
        } else {
            overdraftSwitch.setEnabled(true);
        }

        return view;
    }

    /**
     * Posts to the account's own society id. Success broadcasts the same way as add but shows no
     * info dialog.
     */
    private void updateBankAccount() {
        callback.showProgress("Saving bank account");
        AccountingApi accountingApi = initState().retrofit.create(AccountingApi.class);
        Call<SocietyBankAccount> call = accountingApi.updateBankAccount(account.societyId, account);
        new ApiCallback<SocietyBankAccount>(call, initState(), null) {
            @Override
            public void onSuccess(SocietyBankAccount response) {
                Intent intent = new Intent("action");
                intent.putExtra("code", 10);
                intent.putExtra("societyId", response.societyId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                callback.hideProgress();
                dismiss();
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.hideProgress();
                showError(message);
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        // The empty listener only creates the button; its real handler is attached once the dialog
        // is shown.
        builder.setPositiveButton("Ok", (dialogInterface, i) -> {
        })
                .setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());
        // KYC can only be submitted for an already saved account that has not done KYC yet.
        if (account.id > 0 && !account.kycDone) {
            builder.setNeutralButton("Submit KYC", this::onSubmitKyc);
        }
        View view = createFormView(getActivity().getLayoutInflater(), null);
        // Runs the fragment's onViewCreated hook on the form by hand, because the view goes to the
        // builder instead of coming from onCreateView.
        onViewCreated(view, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // getButton only returns the button after the dialog is shown, so the save handler is
        // attached in the show listener. Replacing the button's own click listener also stops the
        // default dismiss on click.
        dialog.setOnShowListener(this::bindSaveButton);
        return dialog;
    }

    // The positive button validates and saves instead of closing the dialog directly.
    private void bindSaveButton(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(-1).setOnClickListener(this::onSaveClicked);
    }

    /**
     * Does nothing if validation fails, leaving the errors on screen. Values are trimmed before
     * storing, matching what validateFields tested.
     */
    private void onSaveClicked(View view) {
        if (validateFields()) {
            account.accountHolder = holderNameField.getText().toString().trim();
            account.accountNumber = accountNumberField.getText().toString().trim();
            account.ifscCode = ifscCodeField.getText().toString().trim();
            account.bankName = bankNameField.getText().toString().trim();
            account.accountType = accountTypeSpinner.getSelectedItemPosition();
            account.overDraft = overdraftSwitch.isChecked();
            if (account.id <= 0) {
                addBankAccount();
            } else {
                updateBankAccount();
            }
        }
    }

    /**
     * Passes the account as loaded, without the current form edits, to the callback and closes the
     * dialog.
     */
    private void onSubmitKyc(DialogInterface dialog, int i) {
        callback.submitKyc(account);
        dismiss();
    }

    /**
     * Deletion itself is left to the callback; the dialog closes right away without waiting for
     * it.
     */
    private void onDeleteClicked(View view) {
        callback.deleteAccount(account.id);
        dismiss();
    }

    /**
     * Reads the arguments without a null check, so the fragment must be made through newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        account = (SocietyBankAccount) args.getSerializable("account");
        societyId = args.getLong("societyId");
    }

    /**
     * A null account becomes a new one with onlineDefault taken from defaultOnline. Otherwise a
     * new SocietyBankAccount is built from the given one, and the form edits go into that new
     * instance.
     */
    public static BankAccountDialogFragment newInstance(SocietyBankAccount account,
                                                        long societyId, boolean defaultOnline) {
        BankAccountDialogFragment fragment = new BankAccountDialogFragment();
        Bundle args = new Bundle();
        SocietyBankAccount acctData;
        if (account == null) {
            acctData = new SocietyBankAccount();
            acctData.onlineDefault = defaultOnline;
        } else {
            acctData = new SocietyBankAccount(account);
        }
        args.putSerializable("account", acctData);
        args.putLong("societyId", societyId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before the dialog can save, submit KYC or delete, since those paths use the
     * callback without a null check.
     */
    public void setCallback(BankAccountCallback accountCallback) {
        callback = accountCallback;
    }

    /**
     * Host hooks: progress display around network calls, plus the KYC and delete actions that the
     * dialog starts but does not perform.
     */
    interface BankAccountCallback {
        void showProgress(String message);

        void hideProgress();

        void submitKyc(SocietyBankAccount account);

        void deleteAccount(long accountId);
    }
}
