/*
 * Collects the details of a manual payment (amount, date, payer, mode and bank or ledger) and
 * hands them to the host activity. newInstance packs the arguments, onCreate unpacks them and
 * copies the PaymentDetails2, and onCreateDialog builds the form through createContentView.
 * Choosing a mode in the spinner drives updateFormVisibility, which may fetch society bank
 * accounts through the listener. The OK button is rewired once the dialog shows, so validateInput
 * can keep the dialog open on bad input. On success, onSaveClicked stores the last-used mode and
 * bank details in shared preferences and calls savePayment.
 */
package com.branenex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.api.AccountingApi;
import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.Callback;
import app.callback.TaskCallback;

import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.Ledger;
import com.branenex.model.PaymentMode;
import com.branenex.model.SocietyBankAccount;
import com.branenex.model.SocietyPermissions;
import com.branenex.model.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class ManualPaymentDialog extends DialogHostFragment implements View.OnClickListener {

    /**
     * Serializable so it can travel in the fragment arguments bundle; the dialog edits a copy made
     * in onCreate, so the caller's instance is not touched.
     */
    static class PaymentDetails2 implements Serializable {
        PaymentMode paymentMode;
        Date paidOn;
        /**
         * Member user id of the payer. It is reset to 0 when the payer name is edited by hand or a
         * ledger is chosen.
         */
        long paidBy;
        String paidByName;
        Date paidTill;
        String accountNo;
        String bankName;
        String referenceNo;
        /**
         * Holds the chosen society bank account id, or in Ledger mode the picked ledger's id. Zero
         * means nothing is chosen, which validateInput treats as a missing ledger.
         */
        long societyBankId;
        /**
         * On save a value of 3 is left in place and any other value is replaced with 1.
         */
        short paymentStatus;
        BigDecimal amount;
        BigDecimal discount;
        long advanceTargetId;
        short advanceTargetType;

        PaymentDetails2() {
        }

        /**
         * Copies each field reference. The dialog only reassigns these fields and never mutates
         * the shared Date or BigDecimal objects.
         */
        PaymentDetails2(PaymentDetails2 pend) {
            this.paymentMode = pend.paymentMode;
            this.paidOn = pend.paidOn;
            this.paidBy = pend.paidBy;
            this.paidByName = pend.paidByName;
            this.paidTill = pend.paidTill;
            this.accountNo = pend.accountNo;
            this.bankName = pend.bankName;
            this.referenceNo = pend.referenceNo;
            this.societyBankId = pend.societyBankId;
            this.paymentStatus = pend.paymentStatus;
            this.amount = pend.amount;
            this.discount = pend.discount;
            this.advanceTargetId = pend.advanceTargetId;
            this.advanceTargetType = pend.advanceTargetType;
        }
    }

    private long apartmentId;
    private long societyId;
    private long paymentId;
    /**
     * In entry mode a new payment's payer is not defaulted to the signed-in user, and a Remove
     * button appears for details that already have a mode. Cheques also always load bank accounts,
     * and the last-used values are saved under the apartment keys.
     */
    private boolean entryMode;
    private boolean canManageBills;
    private boolean userPayment;
    /**
     * When set, the amount field stays hidden and the amount is not validated.
     */
    private boolean advance;
    /**
     * Passed back unchanged to the listener's savePayment.
     */
    private String requestTag;

    private EditText amountField;

    private EditText paidOnField;

    private AutoCompleteTextView paidByField;

    private EditText accountNoField;
    private EditText bankNameField;
    private EditText chequeNoField;
    private EditText transactionNoField;

    private View accountContainer;
    private View bankContainer;
    private View chequeContainer;
    private View transactionContainer;
    private TextView societyBankLabel;
    private Spinner paymentModeSpinner;
    private Spinner societyBankSpinner;
    private ProgressBar progressBar;
    private View bankTransactionForm;
    private TextView noBankInfoError;

    private String title;

    /**
     * Working copy that the form reads from and writes into; the listener receives this instance
     * on save.
     */
    private PaymentDetails2 paymentDetails;

    /**
     * Last list returned by loadSocietyBankAccounts; its positions match societyBankSpinner
     * positions one to one.
     */
    private List<SocietyBankAccount> societyBankAccounts;

    private ManualPaymentDialogListener listener;

    private ErrorHandler progressHelper;

    /**
     * Set when the loaded bank list is empty, which makes validateInput refuse to save. Every mode
     * change clears it again.
     */
    private boolean noBankAccounts;
    /**
     * True from onCreateDialog until 500 ms later. Spinner selection events raised while the form
     * is being set up or restored therefore do not pop up the ledger picker.
     */
    private boolean ignoreLedgerSelection;

    /**
     * Must be implemented by the host activity; onCreate throws otherwise.
     */
    interface ManualPaymentDialogListener {
        void loadSocietyBankAccounts(TaskCallback<List<SocietyBankAccount>> callback);
        void savePayment(String requestTag, PaymentDetails2 paymentDetails2);
        void onRemove();
    }

    /**
     * Fetches the apartment's members to feed the payer autocomplete. A failed request is ignored,
     * leaving the field as free text.
     */
    private void loadMembers() {
        Call call = initState().retrofit.create(ApartmentService.class).getApartmentMembers(apartmentId);
        new ApiCallback<List<ApartmentMemberDetail>>(call, initState(), null) {
            @Override
            public void onSuccess(List<ApartmentMemberDetail> response) {
                // Replies can arrive after the dialog is gone, and getActivity() is null then; building an
                // adapter on a null context would crash.
                if (getActivity() == null) {
                    return; // dialog was dismissed in the meantime
                }
                List<String> memberNames = new ArrayList<>();
                for (ApartmentMemberDetail member : response) {
                    memberNames.add(member.userInfo.name);
                }
                ArrayAdapter<String> nameAdapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, memberNames);
                paidByField.setAdapter(nameAdapter);
                // With exactly one member there is nothing to choose, so the payer is filled in
                // along with the member id.
                if (response.size() == 1) {
                    paidByField.setText(response.get(0).userInfo.name);
                    paymentDetails.paidBy = response.get(0).userInfo.id;
                    paymentDetails.paidByName = response.get(0).userInfo.name.trim();
                }
            }

            @Override
            public void onError(int code, String message) {
            }
        };
    }

    private PaymentMode getSelectedPaymentMode() {
        return paymentModeAt(paymentModeSpinner.getSelectedItemPosition());
    }

    /**
     * Maps spinner positions to modes. The order must match R.array.payment_mode, with the ledger
     * entry appended at position 3 only when the user can manage bills. For example, position 2
     * gives Cash. selectPaymentMode is the inverse mapping.
     */
    private PaymentMode paymentModeAt(int position) {
        switch (position) {
            case 3:
                return PaymentMode.Ledger;
            case 2:
                return PaymentMode.Cash;
            case 1:
                return PaymentMode.Cheque;
            case 0:
                return PaymentMode.BankTransfer;
            default:
                return PaymentMode.None;
        }
    }

    private static void dismissDialog(DialogInterface dialog, int button) {
        dialog.dismiss();
    }

    /**
     * Placeholder for the positive button. onDialogShow replaces its click listener so that failed
     * validation does not dismiss the dialog.
     */
    private static void doNothing(DialogInterface dialog, int button) {

    }

    /**
     * Runs only after validateInput has copied the form into paymentDetails. Without a listener
     * the dialog still closes but nothing is saved.
     */
    private void onSaveClicked(final DialogInterface dialog, View v) {
        if (validateInput()) {
            if (listener != null) {
                // Self payments outside entry mode remember values per signed-in user; all other
                // cases remember them per apartment. restoreSavedDetails reads these keys back.
                if (!entryMode && userPayment) {
                    long userId = SessionHelper.loadUser(getActivity()).id;
                    SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("manualPaymentMode_" + userId, paymentDetails.paymentMode.toString());
                    editor.putString("manualPaymentBankName_" + userId, paymentDetails.bankName);
                    editor.putString("manualPaymentAccountNo_" + userId, paymentDetails.accountNo);
                    editor.apply();
                } else {
                    SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("fltPaymentMode_" + apartmentId, paymentDetails.paymentMode.toString());
                    editor.putString("fltPaymentBankName_" + apartmentId, paymentDetails.bankName);
                    editor.putString("fltPaymentAccountNo_" + apartmentId, paymentDetails.accountNo);
                    editor.apply();
                }
                // Status 3 is kept; any other status becomes 1 before the details are handed over.
                if (paymentDetails.paymentStatus != 3) {
                    paymentDetails.paymentStatus = 1;
                }
                listener.savePayment(requestTag, paymentDetails);
            }
            dialog.dismiss();
        }
    }

    /**
     * The positive button only exists once the dialog is shown, so it is rewired here rather than
     * in onCreateDialog.
     */
    private void onDialogShow(DialogInterface dialog) {
        Button button = ((AlertDialog) dialog)
                .getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener((v) -> onSaveClicked(dialog, v));
    }

    private void clearIgnoreLedgerSelection() {
        this.ignoreLedgerSelection = false;
    }

    /**
     * Called last in createContentView, so it overrides the cash default. If the details carry no
     * mode, the last-used values from shared preferences are used instead.
     */
    private void restoreSavedDetails() {
        if (paymentDetails.paidOn != null) {
            updatePaidOnText();
        }
        if (paymentDetails.paymentMode != null) {
            selectPaymentMode(paymentDetails.paymentMode);
        }
        bankNameField.setText(paymentDetails.bankName);
        accountNoField.setText(paymentDetails.accountNo);
        // referenceNo is put into both the cheque and the transaction field; validateInput reads
        // it back from whichever field the chosen mode uses.
        chequeNoField.setText(paymentDetails.referenceNo);
        paidByField.setText(paymentDetails.paidByName);
        transactionNoField.setText(paymentDetails.referenceNo);

        if (paymentDetails.paymentMode == PaymentMode.None) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
            String modeStr;
            String bankName;
            String accountNo;
            if (userPayment) {
                long userId = SessionHelper.loadUser(getActivity()).id;
                modeStr = prefs.getString("manualPaymentMode_" + userId, "");
                bankName = prefs.getString("manualPaymentBankName_" + userId, "");
                accountNo = prefs.getString("manualPaymentAccountNo_" + userId, "");
            } else {
                modeStr = prefs.getString("fltPaymentMode_" + apartmentId, "");
                bankName = prefs.getString("fltPaymentBankName_" + apartmentId, "");
                accountNo = prefs.getString("fltPaymentAccountNo_" + apartmentId, "");
            }

            // Ledger is not restored from preferences because its id lives in societyBankId, which
            // is not stored there. The user must pick a ledger again.
            if (modeStr != null && !modeStr.isEmpty() && !modeStr.equalsIgnoreCase(PaymentMode.Ledger.name())) {
                PaymentMode mode = PaymentMode.valueOf(modeStr);
                selectPaymentMode(mode);

                if (mode == PaymentMode.BankTransfer || mode == PaymentMode.Cheque) {
                    bankNameField.setText(bankName);
                    accountNoField.setText(accountNo);
                }
            }
        }
    }

    /**
     * Every key written here is read back in onCreate. paymentDetails and title are optional; a
     * missing paymentDetails makes onCreate start with blank details in mode None.
     */
    public static ManualPaymentDialog newInstance(long apartmentId, long societyId, PaymentDetails2 paymentDetails, String requestTag,
                                           long paymentId, boolean entryMode, boolean canManageBills, boolean userPayment, boolean advance,
                                           String title) {
        ManualPaymentDialog fragment = new ManualPaymentDialog();
        Bundle args = new Bundle();
        args.putLong("apartmentId", apartmentId);
        args.putLong("societyId", societyId);
        args.putLong("paymentId", paymentId);
        args.putBoolean("entryMode", entryMode);
        args.putBoolean("canManageBills", canManageBills);
        args.putBoolean("userPayment", userPayment);
        args.putBoolean("advance", advance);
        args.putString("requestTag", requestTag);
        if (paymentDetails != null) {
            args.putSerializable("paymentDetails", paymentDetails);
        }
        if (title != null) {
            args.putString("title", title);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private View createContentView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_manual_payment, null, false);

        View container1 = view.findViewById(R.id.textContainer1);
        amountField = view.findViewById(android.R.id.text1);
        paidOnField = view.findViewById(R.id.paidOn);
        paidByField = view.findViewById(R.id.paidBy);
        bankNameField = view.findViewById(R.id.bankName);
        accountNoField = view.findViewById(R.id.accountNo);
        chequeNoField = view.findViewById(R.id.chequeNo);
        Button browsePaidByField = view.findViewById(R.id.browsePaidBy);
        transactionNoField = view.findViewById(R.id.transactionNo);
        paymentModeSpinner = view.findViewById(R.id.paymentMode);
        societyBankSpinner = view.findViewById(R.id.societyBank);
        progressBar = view.findViewById(R.id.progressBar);
        accountContainer = view.findViewById(R.id.account_container);
        bankContainer = view.findViewById(R.id.bank_container);
        chequeContainer = view.findViewById(R.id.cheque_container);
        transactionContainer = view.findViewById(R.id.transaction_container);
        societyBankLabel = view.findViewById(R.id.societyBankLabel);
        bankTransactionForm = view.findViewById(R.id.bankTransactionForm);
        noBankInfoError = view.findViewById(R.id.noBankInfoError);

        progressHelper = new ErrorHandler(view);

        // The amount is shown with the locale's number format and parsed back by
        // DialogUtils.parseAmount at validation time.
        if (!advance && paymentDetails.amount != null) {
            container1.setVisibility(View.VISIBLE);
            amountField.setText(NumberFormat.getInstance().format(paymentDetails.amount.doubleValue()));
        }

        // A new payment outside entry mode defaults the payer to the signed-in user.
        // restoreSavedDetails then writes that name into paidByField.
        if (paymentId <= 0 && !entryMode) {
            User self = SessionHelper.loadUser(getActivity());
            paymentDetails.paidBy = self.id;
            paymentDetails.paidByName = self.name;
        }

        SocietyPermissions permissions = SessionHelper.getPermissions(requireContext(),
                societyId).permissions;

        List<String> paymentModes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.payment_mode)));
        // Only with this permission does spinner position 3, the ledger option, exist.
        if (permissions.canManageBills()) {
            paymentModes.add(getString(R.string.payment_mode_ledger));
        }
        ArrayAdapter<String> paymentModeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, paymentModes);
        paymentModeSpinner.setAdapter(paymentModeAdapter);
        paymentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PaymentMode mode = paymentModeAt(position);
                updateFormVisibility(mode);
                // Clearing societyBankId keeps an earlier bank account id from being taken as a
                // ledger id, since validateInput accepts any positive value.
                if (!ignoreLedgerSelection && mode == PaymentMode.Ledger) {
                    paymentDetails.societyBankId = 0;
                    openLedgerPicker();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Cash is the default. It runs inside the ignoreLedgerSelection window, like the selection
        // made by restoreSavedDetails.
        paymentModeSpinner.setSelection(2); // cash is the default

        paidOnField.setOnClickListener(this);

        // Without an apartment there are no members to browse or suggest, so the browse button is
        // hidden.
        if (apartmentId > 0) {
            browsePaidByField.setOnClickListener(this);
            loadMembers();
        } else {
            browsePaidByField.setVisibility(View.GONE);
        }

        restoreSavedDetails();
        return view;
    }

    /**
     * Shows the fields for the given mode and decides whether bank accounts are needed.
     * BankTransfer always loads them, Cheque only in entry mode or for bill managers, and Cash and
     * Ledger hide the bank spinner. Any other mode changes only the error and flag reset at the
     * top.
     */
    private void updateFormVisibility(PaymentMode mode) {
        noBankInfoError.setVisibility(View.GONE);
        noBankAccounts = false;

        switch (mode) {
            case BankTransfer:
                bankTransactionForm.setVisibility(View.VISIBLE);
                accountContainer.setVisibility(View.VISIBLE);
                bankContainer.setVisibility(View.VISIBLE);
                transactionContainer.setVisibility(View.VISIBLE);
                chequeContainer.setVisibility(View.GONE);
                loadBankAccounts(true);
                break;
            case Cheque:
                bankTransactionForm.setVisibility(View.VISIBLE);
                accountContainer.setVisibility(View.VISIBLE);
                bankContainer.setVisibility(View.VISIBLE);
                transactionContainer.setVisibility(View.GONE);
                chequeContainer.setVisibility(View.VISIBLE);
                loadBankAccounts(entryMode || canManageBills);
                break;
            case Cash:
            case Ledger:
                bankTransactionForm.setVisibility(View.GONE);
                transactionContainer.setVisibility(View.GONE);
                chequeContainer.setVisibility(View.GONE);
                bankContainer.setVisibility(View.GONE);
                accountContainer.setVisibility(View.GONE);
                loadBankAccounts(false);
                break;
        }
    }

    private void onPaidOnPicked(Date date) {
        paymentDetails.paidOn = date;
        updatePaidOnText();
    }

    /**
     * Inverse of paymentModeAt. A mode with no spinner position (None) leaves the spinner as it
     * is.
     */
    private void selectPaymentMode(PaymentMode mode) {
        switch (mode) {
            case BankTransfer:
                paymentModeSpinner.setSelection(0);
                break;
            case Cheque:
                paymentModeSpinner.setSelection(1);
                break;
            case Cash:
                paymentModeSpinner.setSelection(2);
                break;
            case Ledger:
                paymentModeSpinner.setSelection(3);
                break;
            default:
                break;
        }
        updateFormVisibility(mode);
    }

    /**
     * While loading, the mode spinner is disabled and the bank form hidden, so the mode cannot
     * change under the request. Both callbacks re-enable the spinner. With load false only the
     * bank spinner and its label are hidden.
     */
    private void loadBankAccounts(boolean load) {
        if (load) {
            paymentModeSpinner.setEnabled(false);
            bankTransactionForm.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            listener.loadSocietyBankAccounts(new TaskCallback<List<SocietyBankAccount>>() {
                @Override
                protected void onWarn(int code, String message) {
                    paymentModeSpinner.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
                @Override
                protected void onSuccess(List<SocietyBankAccount> response) {
                    // Replies can arrive after the dialog is gone, when there is no activity to
                    // build the adapter on.
                    if (getActivity() == null) {
                        return; // dialog was dismissed in the meantime
                    }
                    societyBankAccounts = response;

                    int selectedIndex = -1;
                    int index = 0;
                    List<String> accountLabels = new ArrayList<>();
                    if (!response.isEmpty()) {
                        for (SocietyBankAccount account : response) {
                            accountLabels.add(DialogUtils.bankAccountLabel(account));
                            if (account.id == paymentDetails.societyBankId) {
                                selectedIndex = index;
                            }
                            ++index;
                        }


                        // Attached only for a non-empty list, because positions index straight
                        // into societyBankAccounts.
                        societyBankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                paymentDetails.societyBankId = societyBankAccounts.get(position).id;
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }
                    ArrayAdapter<String> bankAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, accountLabels);

                    societyBankSpinner.setAdapter(bankAdapter);

                    if (response.size() == 0) {
                        societyBankSpinner.setVisibility(View.GONE);
                        societyBankLabel.setVisibility(View.GONE);
                        // Bill managers see the message about receiving payments; other users see
                        // the one about sending payments.
                        if (canManageBills) {
                            noBankInfoError.setText(R.string.no_bank_info_to_receive_payment);
                        } else {
                            noBankInfoError.setText(R.string.no_bank_info_to_send_payment);
                        }
                        noBankInfoError.setVisibility(View.VISIBLE);
                        noBankAccounts = true;
                    } else {
                        bankTransactionForm.setVisibility(View.VISIBLE);
                        societyBankSpinner.setVisibility(View.VISIBLE);
                        societyBankLabel.setVisibility(View.VISIBLE);
                        if (selectedIndex >= 0) {
                            societyBankSpinner.setSelection(selectedIndex);
                        } else {
                            societyBankSpinner.setSelection(0);
                            paymentDetails.societyBankId = societyBankAccounts.get(0).id;
                        }
                    }
                    paymentModeSpinner.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            societyBankSpinner.setVisibility(View.GONE);
            societyBankLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The picker asks for ledgers through loadLedgers, which fetches the society's ledgers from
     * the accounting API. The chosen ledger becomes the payer with paidBy 0, and its id goes into
     * societyBankId.
     */
    private void openLedgerPicker() {
        LedgerPickerDialog ledgerPicker = LedgerPickerDialog.newInstance();
        ledgerPicker.setPickerListener(new LedgerPickerDialog.LedgerPickerListener() {
            @Override
            public void loadLedgers(TaskCallback<List<Ledger>> callback) {
                Call call = initState().retrofit.create(AccountingApi.class).listLedgers(societyId);
                new ApiCallback<List<Ledger>>(call, initState(), null) {
                    @Override
                    public void onSuccess(List<Ledger> response) {
                        callback.update(response);
                        callback.success(response);
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Errors are shown in this dialog's view, not the picker's.
                        progressHelper.showError(message);
                    }
                };
            }

            @Override
            public void onLedgerSelected(Ledger ledger) {
                paymentDetails.paidByName = ledger.name;
                paymentDetails.paidBy = 0;
                paidByField.setText(ledger.name);
                paymentDetails.societyBankId = ledger.id;
            }
        });
        ledgerPicker.show(getActivity().getSupportFragmentManager(), "ledgerPicker");
    }

    private void updatePaidOnText() {
        // Uses the default locale's medium date style.
        DateFormat df = SimpleDateFormat.getDateInstance();
        paidOnField.setText(df.format(paymentDetails.paidOn));
    }

    /**
     * Checks run in order and stop at the first failure. Values checked before a failure are
     * already written into paymentDetails.
     */
    private boolean validateInput() {
        if (noBankAccounts) {
            return false;
        }

        if (!advance && paymentDetails.amount != null) {
            String amountStr = amountField.getText().toString();
            if (amountStr.isEmpty()) {
                amountField.setError(getString(R.string.error_field_required));
                return false;
            } else {
                paymentDetails.amount = DialogUtils.parseAmount(amountStr);
                // Zero and negative amounts are rejected with the same required-field error as an
                // empty field.
                if (paymentDetails.amount.compareTo(BigDecimal.ZERO) <= 0) {
                    amountField.setError(getString(R.string.error_field_required));
                    return false;
                }
            }
        }

        paymentDetails.paymentMode = getSelectedPaymentMode();

        // Saving in Ledger mode without a picked ledger opens the picker instead. Returning false
        // keeps this dialog open.
        if (paymentDetails.paymentMode == PaymentMode.Ledger && paymentDetails.societyBankId <= 0) {
            openLedgerPicker();
            return false; // no ledger chosen yet
        }

        String paidBy = paidByField.getText().toString().trim();
        // If a member was picked and the text was then edited to another name, paidBy is reset to
        // 0. The typed name then no longer carries that member's id.
        if (paymentDetails.paidByName != null && !paidBy.equals(paymentDetails.paidByName)) {
            paymentDetails.paidBy = 0;
        }
        paymentDetails.paidByName = paidBy;
        if (paidBy.isEmpty()) {
            paidByField.setError(getString(R.string.error_field_required));
            return false;
        }

        // Only the transfer or cheque reference is required; bank name and account number may be
        // empty. requireNotEmpty signals a failure by throwing AppException, which is caught here.
        if (paymentDetails.paymentMode == PaymentMode.BankTransfer || paymentDetails.paymentMode == PaymentMode.Cheque) {
            paymentDetails.bankName = bankNameField.getText().toString();
            paymentDetails.accountNo = accountNoField.getText().toString();
            try {
                if (paymentDetails.paymentMode == PaymentMode.BankTransfer) {
                    paymentDetails.referenceNo = transactionNoField.getText().toString();
                    InputValidator.requireNotEmpty(paymentDetails.referenceNo, transactionNoField, getString(R.string.error_field_required));
                } else {
                    paymentDetails.referenceNo = chequeNoField.getText().toString();
                    InputValidator.requireNotEmpty(paymentDetails.referenceNo, chequeNoField, getString(R.string.error_field_required));
                }
            } catch (AppException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set before the view is built so that selections made during setup do not open the ledger
        // picker.
        ignoreLedgerSelection = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        builder.setPositiveButton(android.R.string.ok, ManualPaymentDialog::doNothing)
                .setNegativeButton(android.R.string.cancel, ManualPaymentDialog::dismissDialog);

        // Remove appears only when existing details in entry mode already have a mode. The button
        // defers to listener.onRemove.
        if (entryMode && paymentDetails.paymentMode != null && paymentDetails.paymentMode != PaymentMode.None) {
            builder.setNeutralButton(R.string.remove, this::removeDetails);
        }

        View view = createContentView(getActivity().getLayoutInflater());
        // Called by hand because this view is built here for the AlertDialog rather than returned
        // from onCreateView.
        onViewCreated(view, null);
        builder.setView(view);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }

        Dialog dialog = builder.create();

        dialog.setOnShowListener(this::onDialogShow);

        // Runs on the thread that created the dialog. After 500 ms, picking Ledger in the spinner
        // opens the ledger picker.
        new Handler().postDelayed(this::clearIgnoreLedgerSelection, 500);

        return dialog;
    }

    private void removeDetails(DialogInterface dialog, int which) {
        listener.onRemove();
    }

    /**
     * Reads back the arguments written by newInstance. The host activity must implement
     * ManualPaymentDialogListener, or a RuntimeException is thrown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (!(getActivity() instanceof ManualPaymentDialogListener)) {
            throw new RuntimeException(getActivity().toString()
                    + " must implement ManualPaymentDialogListener");
        }

        listener = (ManualPaymentDialogListener) getActivity();

        apartmentId = args.getLong("apartmentId");
        societyId = args.getLong("societyId");
        paymentId = args.getLong("paymentId");
        entryMode = args.getBoolean("entryMode");
        canManageBills = args.getBoolean("canManageBills");
        userPayment = args.getBoolean("userPayment");
        advance = args.getBoolean("advance");
        title = args.getString("title");
        requestTag = args.getString("requestTag");

        paymentDetails = (PaymentDetails2) args.getSerializable("paymentDetails");
        if (paymentDetails == null) {
            paymentDetails = new PaymentDetails2();
            // Mode None lets restoreSavedDetails fall back to the last-used values from
            // preferences.
            paymentDetails.paymentMode = PaymentMode.None;
        } else {
            paymentDetails = new PaymentDetails2(paymentDetails);
        }
        // A missing payment date defaults to now, so updatePaidOnText always has a date to format.
        if (paymentDetails.paidOn == null) {
            paymentDetails.paidOn = new Date();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.paidOn) {
            DatePickerFragment dialog = new DatePickerFragment();
            if (paymentDetails.paidOn != null) {
                dialog.setDate(paymentDetails.paidOn);
            }
            // 10 * 60 * 1000 = 600000 ms, which lets the current day be picked.
            dialog.setMaxDate2(new Date().getTime() + 10 * 60 * 1000); // 10 minutes from now
            dialog.setDateListener(new Callback<Date>() {
                @Override
                public void onResult(Date date) {
                    onPaidOnPicked(date);
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "datePicker");
        } else if (id == R.id.browsePaidBy) {
            // In Ledger mode the payer is a ledger, so the browse button opens the ledger picker
            // instead of the member list.
            if (getSelectedPaymentMode() == PaymentMode.Ledger) {
                openLedgerPicker();
            } else {
                ApartmentMemberPicker picker = ApartmentMemberPicker.newInstance(apartmentId, false, null, null);
                picker.setListener(new ApartmentMemberPicker.PickerListener() {
                    @Override
                    public void onMemberChosen(ApartmentMemberDetail member) {
                        paidByField.setText(member.userInfo.name);
                        paymentDetails.paidBy = member.userInfo.id;
                        paymentDetails.paidByName = member.userInfo.name.trim();
                        // setText triggers autocomplete filtering, which can open the suggestion
                        // dropdown over the chosen name.
                        getActivity().runOnUiThread(this::dismissDropdown);
                    }

                    @Override
                    public void onError(String error) {
                    }

                    @Override
                    public void onClear() {

                    }

                    private void dismissDropdown() {
                        paidByField.dismissDropDown();
                    }
                });
                picker.show(getActivity().getSupportFragmentManager(), "memberPicker");
            }
        }
    }
}
