/*
 * Creates or edits a single payment inside an AlertDialog, working on a PaymentDetails taken from
 * the fragment arguments, or on a fresh cash payment dated now. The hosting activity must
 * implement PaymentActions; it supplies the cash, bank and ledger lists and receives the delete or
 * save. onCreate reads the arguments, then onCreateDialog builds the buttons and calls
 * createContentView, which wires the views and the mode spinner before populateFields selects the
 * stored values. The selected mode decides which inputs are visible. validateAndSave copies the
 * inputs back into the payment and remembers the last bank or cash ledger in preferences; the OK
 * handler saves only if the paid total stays within the invoice total.
 */
package com.branenex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.branenex.model.Ledger;
import com.branenex.model.PaymentDetails;
import com.branenex.model.PaymentMode;
import com.branenex.model.SocietyBankAccount;
import com.branenex.model.SocietyMemberDetail;

import app.callback.TaskCallback;

import app.api.Callback;
import app.api.DateUtils2;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import preference.PreferenceStore;

public class PaymentEditDialog extends DialogHostFragment implements View.OnClickListener {

    /**
     * Edited in place: the mode listener and the ledger picker write societyBankId straight into
     * it, and validateAndSave writes the other fields.
     */
    private PaymentDetails payment;
    private Spinner modeSpinner;
    private EditText paidOnInput;
    /**
     * Working copy of the payment date, changed only by the date picker and copied into payment on
     * a successful validate.
     */
    private Date paidOnDate;
    private EditText amountInput;
    private Spinner bankSpinner;
    private EditText accountNoInput;
    private EditText chequeNoInput;
    private EditText transactionNoInput;
    private EditText receiptNoInput;
    /**
     * Mode chosen in the spinner. It becomes None when Cheque or NEFT/IMPS is picked but the host
     * has no bank accounts, and validateAndSave then refuses.
     */
    private PaymentMode paymentMode;
    /**
     * Bound to the date field, but also used to show the mode and ledger errors from
     * validateAndSave.
     */
    private ErrorHandler dateValidator;
    private View noBankView;
    private View accountContainer;
    private View chequeContainer;
    private View transactionContainer;
    private View societyBankLabel;
    private View cashLabel;
    private Spinner cashBankSpinner;
    private TextView ledgerView;
    private EditText verifiedByInput;
    /**
     * Bank ledger id last used for a cheque or transfer, kept under "expBank"; 0 when nothing is
     * stored. A payment without its own bank id preselects it.
     */
    private long expenseBankId;
    /**
     * Cash ledger id last used, kept under "expCash"; 0 when nothing is stored. Only a new cash
     * payment preselects it.
     */
    private long expenseCashId;

    private PaymentActions listener;
    /**
     * True from the start of view setup until 500 ms later, so the Ledger case of the mode
     * listener keeps an edited payment's ledger instead of clearing it and opening the picker.
     */
    private boolean ignoreSelectionEvents;

    /**
     * Implemented by the host activity. Spinner positions are passed back as indexes, so
     * getCashAccountNames must line up with getCashLedgers, and getBankAccountNames with
     * getBankAccount, entry for entry.
     */
    interface PaymentActions {

        int getDefaultCashIndex();

        List<String> getCashAccountNames();

        List<Ledger> getCashLedgers();

        int indexOfBank(long societyBankId);

        List<String> getBankAccountNames();

        SocietyBankAccount getBankAccount(int pos);

        /**
         * Called by the OK handler together with getInvoiceTotal, passing this dialog's editIndex
         * and the updated payment.
         */
        BigDecimal getPaidTotalWith(int index, PaymentDetails payment);

        BigDecimal getInvoiceTotal();

        int indexOfCashLedger(long societyBankId);

        List<Ledger> getLedgers();

        LongSparseArray<Ledger> getLedgerMap();

        void deletePayment(int i, PaymentDetails payment);

        void savePayment(int i, PaymentDetails payment);
    }

    /**
     * Position of the payment in the host's list. A value of 0 or more adds a Delete button; a
     * negative value shows Cancel instead.
     */
    private int editIndex;
    private long societyId;

    private void endInitialization() {
        ignoreSelectionEvents = false;
    }

    /**
     * Spinner positions 0 to 3 follow the paymentModes order Cash, Cheque, NEFT/IMPS, Accounts
     * Adjustment; any other mode leaves the mode spinner unchanged. The amount, date, receipt,
     * reference and verifier texts are always filled. Only one account spinner is positioned: the
     * cash one for Cash, the bank one otherwise.
     */
    private void populateFields() {
        // Formats with the default locale, so grouping separators may appear in the text; the
        // amount is read back through DialogUtils.parseAmount.
        amountInput.setText(NumberFormat.getInstance().format(payment.amount.doubleValue()));
        paidOnInput.setText(DateUtils2.dateFormat.format(payment.paidOn));
        receiptNoInput.setText(payment.receiptNo);
        boolean hasCash = false;
        switch (payment.paymentMode) {
            case Cash:
                modeSpinner.setSelection(0);
                hasCash = true;
                break;
            case Cheque:
                modeSpinner.setSelection(1);
                break;
            case BankTransfer:
                modeSpinner.setSelection(2);
                break;
            case Ledger:
                modeSpinner.setSelection(3);
                break;
        }
        accountNoInput.setText(payment.accountNo);
        chequeNoInput.setText(payment.referenceNo);
        // Cheques and transfers share referenceNo, so both inputs get the same text and
        // validateAndSave keeps the one that matches the mode.
        transactionNoInput.setText(payment.referenceNo);
        verifiedByInput.setText(payment.verifiedByName);
        if (hasCash) {
            if (payment.societyBankId > 0) {
                cashBankSpinner.setSelection(listener.indexOfCashLedger(payment.societyBankId));

            } else {
                // A saved payment without a cash ledger, or a new one with no remembered ledger,
                // takes the host's default. For example, a new payment with expCash 12 selects
                // indexOfCashLedger(12) instead.
                if (payment.id > 0 || expenseCashId == 0) {
                    cashBankSpinner.setSelection(listener.getDefaultCashIndex());
                } else {
                    cashBankSpinner.setSelection(listener.indexOfCashLedger(expenseCashId));
                }
            }
        } else {
            if (payment.societyBankId > 0) {
                bankSpinner.setSelection(listener.indexOfBank(payment.societyBankId));
            } else {
                // A payment without its own bank uses the remembered bank, which is 0 when none
                // was stored.
                bankSpinner.setSelection(listener.indexOfBank(expenseBankId));
            }
        }
    }

    /**
     * The payment is left out of the arguments when null, so onCreate builds the default new cash
     * payment.
     */
    public static PaymentEditDialog newInstance(int index, long societyId, PaymentDetails payment) {
        PaymentEditDialog frag = new PaymentEditDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("editIndex", index);
        bundle.putLong("societyId", societyId);
        if (payment != null) {
            bundle.putSerializable("payment", payment);
        }
        frag.setArguments(bundle);
        return frag;
    }

    private View createContentView(LayoutInflater inflater) {

        // Inflated without a parent because the view is handed to the AlertDialog through setView.
        View view = inflater.inflate(R.layout.purchase_order_edit_payment, null, false);

        // Without an activity the inflated view is returned with no fields found, no listeners and
        // no values.
        if (getActivity() == null) return view;

        // Spinner selection callbacks arrive after layout, not during setAdapter or setSelection,
        // so this flag is cleared only later by the delayed endInitialization.
        ignoreSelectionEvents = true;
        // Throws ClassCastException if the host activity does not implement PaymentActions.
        listener = (PaymentActions) getActivity();

        modeSpinner = (Spinner) view.findViewById(R.id.paymentMode);
        paidOnInput = (EditText) view.findViewById(R.id.paidOn);
        amountInput = (EditText) view.findViewById(R.id.amount);
        bankSpinner = (Spinner) view.findViewById(R.id.societyBank);
        accountNoInput = (EditText) view.findViewById(R.id.accountNo);
        chequeNoInput = (EditText) view.findViewById(R.id.chequeNo);
        transactionNoInput = (EditText) view.findViewById(R.id.transactionNo);
        receiptNoInput = (EditText) view.findViewById(R.id.receiptNo);
        noBankView = view.findViewById(R.id.noBank);

        accountContainer = view.findViewById(R.id.account_container);
        chequeContainer = view.findViewById(R.id.cheque_container);
        transactionContainer = view.findViewById(R.id.transaction_container);
        societyBankLabel = view.findViewById(R.id.societyBankLabel);
        cashLabel = view.findViewById(R.id.cashLabel);
        cashBankSpinner = (Spinner) view.findViewById(R.id.societyCash);
        ledgerView = (TextView) view.findViewById(R.id.ledger);
        verifiedByInput = (EditText) view.findViewById(R.id.label1);

        view.findViewById(android.R.id.button1).setOnClickListener(this);

        dateValidator = new ErrorHandler(paidOnInput);

        // The mode and date are edited as working copies; the payment's own values change only
        // when validateAndSave succeeds.
        paymentMode = payment.paymentMode;
        paidOnDate = payment.paidOn;

        SharedPreferences prefs = PreferenceStore.getPreferences(requireContext());
        expenseBankId = prefs.getLong("expBank", 0);
        expenseCashId = prefs.getLong("expCash", 0);

        // This order fixes the positions used by populateFields and by the switch in the listener
        // below.
        String[] paymentModes = {"Cash", "Cheque", "NEFT/IMPS", "Accounts Adjustment"};
        ArrayAdapter<String> modeArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, paymentModes);
        modeSpinner.setAdapter(modeArrayAdapter);
        // The cash spinner is filled from getCashAccountNames, but validateAndSave reads its
        // position from getCashLedgers, so both lists must have the same order.
        ArrayAdapter<String> cashArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listener.getCashAccountNames());
        cashBankSpinner.setAdapter(cashArrayAdapter);

        ArrayAdapter<String> bankArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listener.getBankAccountNames());
        bankSpinner.setAdapter(bankArrayAdapter);

        if (paymentMode == PaymentMode.Ledger) {
            ledgerView.setVisibility(View.VISIBLE);
            // In ledger mode the map must contain payment.societyBankId, because the ledger's name
            // is read from the result directly.
            Ledger ledger = listener.getLedgerMap().get(payment.societyBankId);
            ledgerView.setText("Ledger: " + ledger.name);
        }
        ledgerView.setOnClickListener(this);

        // Each case shows only the inputs its mode needs and sets paymentMode to match. Cheque and
        // NEFT/IMPS go through hasBankAccounts, which also hides the bank inputs and falls back to
        // None when no bank account exists.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        bankSpinner.setVisibility(View.GONE);
                        accountContainer.setVisibility(View.GONE);
                        chequeContainer.setVisibility(View.GONE);
                        transactionContainer.setVisibility(View.GONE);
                        societyBankLabel.setVisibility(View.GONE);
                        noBankView.setVisibility(View.GONE);
                        ledgerView.setVisibility(View.GONE);
                        paymentMode = PaymentMode.Cash;
                        // A cash payment starts with no bank id. validateAndSave fills it from the
                        // cash spinner only when more than one cash ledger exists, so with a
                        // single one it is saved as 0.
                        payment.societyBankId = 0;
                        // With one cash account there is nothing to choose, so its label and
                        // spinner stay hidden.
                        if (listener.getCashAccountNames().size() > 1) {
                            cashLabel.setVisibility(View.VISIBLE);
                            cashBankSpinner.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        cashLabel.setVisibility(View.GONE);
                        cashBankSpinner.setVisibility(View.GONE);
                        ledgerView.setVisibility(View.GONE);
                        if (hasBankAccounts()) {
                            accountContainer.setVisibility(View.GONE);
                            chequeContainer.setVisibility(View.VISIBLE);
                            transactionContainer.setVisibility(View.GONE);
                            paymentMode = PaymentMode.Cheque;
                        } else {
                            paymentMode = PaymentMode.None;
                        }
                        break;
                    case 2:
                        cashLabel.setVisibility(View.GONE);
                        cashBankSpinner.setVisibility(View.GONE);
                        ledgerView.setVisibility(View.GONE);
                        if (hasBankAccounts()) {
                            accountContainer.setVisibility(View.VISIBLE);
                            chequeContainer.setVisibility(View.GONE);
                            transactionContainer.setVisibility(View.VISIBLE);
                            paymentMode = PaymentMode.BankTransfer;
                        } else {
                            paymentMode = PaymentMode.None;
                        }
                        break;
                    case 3:
                        bankSpinner.setVisibility(View.GONE);
                        accountContainer.setVisibility(View.GONE);
                        chequeContainer.setVisibility(View.GONE);
                        transactionContainer.setVisibility(View.GONE);
                        societyBankLabel.setVisibility(View.GONE);
                        noBankView.setVisibility(View.GONE);
                        cashLabel.setVisibility(View.GONE);
                        cashBankSpinner.setVisibility(View.GONE);
                        ledgerView.setVisibility(View.VISIBLE);
                        paymentMode = PaymentMode.Ledger;
                        // Only a selection made after setup clears the ledger, shows the
                        // placeholder text and opens the picker; the initial selection keeps the
                        // stored ledger.
                        if (!ignoreSelectionEvents) {
                            payment.societyBankId = 0;
                            ledgerView.setText("<< Select Ledger >>");
                            showLedgerPicker();
                        }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        paidOnInput.setOnClickListener(this);

        populateFields();
        // Selections made while the view is being set up do not open the ledger picker.
        new Handler().postDelayed(() -> endInitialization(), 500);
        return view;
    }

    /**
     * Besides answering, this shows either the no-bank notice or the bank label and spinner. In
     * the no-bank case it also hides every bank input; otherwise the caller decides which cheque,
     * account and transaction containers show.
     */
    private boolean hasBankAccounts() {
        if (listener.getBankAccountNames().isEmpty()) {
            noBankView.setVisibility(View.VISIBLE);
            bankSpinner.setVisibility(View.GONE);
            accountContainer.setVisibility(View.GONE);
            chequeContainer.setVisibility(View.GONE);
            transactionContainer.setVisibility(View.GONE);
            societyBankLabel.setVisibility(View.GONE);
            return false;
        } else {
            noBankView.setVisibility(View.GONE);
            societyBankLabel.setVisibility(View.VISIBLE);
            bankSpinner.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * The picker gets the host's ledger list straight away through both update and success. A pick
     * writes the ledger id into payment.societyBankId, which validateAndSave requires to be above
     * 0 in ledger mode.
     */
    private void showLedgerPicker() {
        LedgerPickerDialog fragment = LedgerPickerDialog.newInstance();
        fragment.setPickerListener(new LedgerPickerDialog.LedgerPickerListener() {
            @Override
            public void loadLedgers(TaskCallback<List<Ledger>> callback) {
                callback.update(listener.getLedgers());
                callback.success(listener.getLedgers());
            }

            @Override
            public void onLedgerSelected(Ledger ledger) {
                ledgerView.setText("Ledger: " + ledger.name);
                payment.societyBankId = ledger.id;
            }
        });
        fragment.show(getActivity().getSupportFragmentManager(), "ledgerPicker");
    }

    /**
     * Returns true only after every check passes. Mode-specific fields such as referenceNo,
     * accountNo and societyBankId are written before the amount is parsed and checked, so a false
     * return can still leave them changed on payment.
     */
    private boolean validateAndSave() {
        dateValidator.dismissSnackbar();
        if (paymentMode == PaymentMode.None) {
            dateValidator.showError("Please select a valid payment mode");
            return false;
        }
        String amountString = amountInput.getText().toString();
        String chequeString = chequeNoInput.getText().toString();
        String accountNoString = accountNoInput.getText().toString();
        String transString = transactionNoInput.getText().toString();

        BigDecimal amount;
        try {
            // Any AppException from these required-field checks or from parseAmount ends the
            // method with false.
            InputValidator.requireNotEmpty(amountString, amountInput, getString(R.string.error_field_required));

            // The remembered ids are read again here, because they are rewritten below for the
            // mode that is being saved.
            SharedPreferences prefs = PreferenceStore.getPreferences(requireContext());
            expenseBankId = prefs.getLong("expBank", 0);
            expenseCashId = prefs.getLong("expCash", 0);

            if (paymentMode == PaymentMode.Cheque) {
                InputValidator.requireNotEmpty(chequeString, chequeNoInput, getString(R.string.error_field_required));
                payment.referenceNo = chequeString;
                // The bank comes from the bank spinner position and is stored as expBank, so the
                // next payment without a bank preselects it.
                payment.societyBankId = listener.getBankAccount(bankSpinner.getSelectedItemPosition()).id;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("expBank", payment.societyBankId);
                editor.apply();
            } else if (paymentMode == PaymentMode.BankTransfer) {
                InputValidator.requireNotEmpty(accountNoString, accountNoInput, getString(R.string.error_field_required));
                InputValidator.requireNotEmpty(transString, transactionNoInput, getString(R.string.error_field_required));
                payment.accountNo = accountNoString;
                payment.referenceNo = transString;
                payment.societyBankId = listener.getBankAccount(bankSpinner.getSelectedItemPosition()).id;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("expBank", payment.societyBankId);
                editor.apply();
            } else if (paymentMode == PaymentMode.Cash && listener.getCashLedgers().size() > 1) {
                payment.societyBankId = listener.getCashLedgers().get(cashBankSpinner.getSelectedItemPosition()).id;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("expCash", payment.societyBankId);
                editor.apply();
            } else if (paymentMode == PaymentMode.Ledger && payment.societyBankId <= 0) {
                dateValidator.showError("Please select ledger for adjustment");
                return false;
            }

            amount = DialogUtils.parseAmount(amountString);
        } catch (AppException e) {
            return false;
        }

        // An amount of zero or less is refused; for example "0" or "-5" puts an error on the
        // amount field and returns false.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            amountInput.setError("Please enter positive amount");
            amountInput.requestFocus();
            return false;
        }
        // The mode, amount, date, receipt and verifier are copied only once every check has
        // passed.
        payment.paymentMode = paymentMode;
        payment.amount = amount;
        payment.paidOn = paidOnDate;
        payment.receiptNo = receiptNoInput.getText().toString();
        payment.verifiedByName = verifiedByInput.getText().toString();
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        // The empty listener still makes AlertDialog create the positive button, which onShow then
        // takes over.
        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        if (editIndex >= 0) {
            builder1.setNegativeButton("Delete Payment", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    listener.deletePayment(editIndex, payment);
                    dialog.dismiss();
                }
            });
        } else {
            builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }

        View dialogView = createContentView(getActivity().getLayoutInflater());
        // The view goes to the AlertDialog rather than being returned from onCreateView, so
        // onViewCreated is called here by hand.
        onViewCreated(dialogView, null);
        builder1.setView(dialogView);
        final AlertDialog dialog = builder1.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final AlertDialog alertDialog = (AlertDialog) dialogInterface;

                // The positive button only closes the dialog once the payment is valid.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View ignored) {
                        boolean valid = validateAndSave();
                        if (valid) {
                            if (listener != null) {
                                // The host totals all payments with this one placed at editIndex.
                                // For example, 700 already paid plus this payment's 400 gives
                                // 1100, which exceeds an invoice of 1000, so an error is shown and
                                // the dialog stays open.
                                if (listener.getPaidTotalWith(editIndex, payment).compareTo(listener.getInvoiceTotal()) > 0) {
                                    amountInput.setError("Total payment amount cannot exceed total invoice amount");
                                    amountInput.requestFocus();
                                } else {
                                    listener.savePayment(editIndex, payment);
                                    alertDialog.dismiss();
                                }
                            } else {

                                // With no host listener, a valid entry just closes the dialog
                                // without saving.
                                alertDialog.dismiss();
                            }
                        }
                    }
                });
            }
        });

        setRetainInstance(false);
        return dialog;
    }

    /**
     * Runs before onCreateDialog, so payment and editIndex are set before the buttons and views
     * are built. editIndex is -1 only when the key is missing from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            editIndex = bundle.getInt("editIndex", -1);
            societyId = bundle.getLong("societyId", 0);
            payment = (PaymentDetails) bundle.getSerializable("payment");
        }
        // A missing payment becomes a new cash payment with amount zero, dated now.
        if (payment == null) {
            payment = new PaymentDetails();
            payment.amount = BigDecimal.ZERO;
            payment.paymentMode = PaymentMode.Cash;
            payment.paidOn = new Date();
        }
    }

    /**
     * Handles three sources: the ledger text reopens the ledger picker, the date field opens a
     * date picker, and button1 picks the verifying member.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ledger:
                showLedgerPicker();
                break;
            case R.id.paidOn:
                DatePickerFragment fragment = new DatePickerFragment();
                // The date picker starts at the working date. Its result updates only paidOnDate
                // and the text, and the payment's date is set on save.
                fragment.setDate(paidOnDate);
                fragment.setDateListener(new Callback<Date>() {
                    @Override
                    public void onResult(Date date) {
                        paidOnDate = date;
                        paidOnInput.setText(DateUtils2.dateFormat.format(paidOnDate));
                    }
                });
                fragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                break;
            case android.R.id.button1:
                SocietyMemberPicker memberPicker = SocietyMemberPicker.newInstance(societyId, true, 0L, false);
                memberPicker.setListener(new SocietyMemberPicker.MemberSelectionListener() {
                    @Override
                    public void onMemberSelected(SocietyMemberDetail member, String unit, String phone) {
                        // Only the member's name is used; the unit and phone that come with the
                        // selection are ignored.
                        verifiedByInput.setText(member.userInfo.name);
                    }
                });
                memberPicker.show(getActivity().getSupportFragmentManager(), "societyMemberPicker");
                break;
        }
    }
}
