/*
 * Collects the details of a refund of a flat's advance payments and hands them to the hosting
 * activity, which must implement the nested listener interface. onCreate reads the society and
 * flat ids from the arguments and seeds a PaymentDetails with Cash and the current date.
 * onCreateDialog builds the view and fills it from that object and from the listener's advance
 * amount, and it dismisses at once when the listener reports no advances. Choosing a payment mode
 * toggles the cheque, transaction and bank-account views, and for bank transfer or cheque it asks
 * the listener for the society's bank accounts. The OK button runs validateForm, which copies the
 * inputs into the shared PaymentDetails and passes it to submitRefund only when every check
 * passes.
 */
package com.branenex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.Ledger;
import com.branenex.model.PaymentDetails;
import com.branenex.model.PaymentMode;
import com.branenex.model.SocietyBankAccount;

import app.callback.TaskCallback;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.ApartmentService;
import app.api.Callback;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class RefundAdvancesDialog extends DialogHostFragment
        implements View.OnClickListener {

    /**
     * Contract the hosting activity must fulfil; onCreate throws a RuntimeException when the
     * activity does not implement it. The dialog reads hasAdvances and the advance amount while
     * filling fields, delegates bank-account loading, and hands over the validated details on OK.
     */
    interface RefundAdvancesDialogListener {
        BigDecimal getAdvanceAmount();

        void submitRefund(PaymentDetails paymentDetails);

        void loadSocietyBankAccounts(TaskCallback<List<SocietyBankAccount>> callback);

        boolean hasAdvances();
    }

    /**
     * Flat whose members fill the paid-by suggestions and the member picker; read from the
     * arguments in onCreate.
     */
    private long flatId;
    private RefundAdvancesDialogListener listener8;
    private EditText paidOnInput;
    private AutoCompleteTextView paidByInput;
    private EditText amountInput;
    private EditText commentInput;
    private EditText chequeNoInput;
    private EditText transactionNoInput;
    /**
     * Single mutable record shared by every handler. Pickers, spinner listeners and validateForm
     * all write into it, and this same instance is passed to submitRefund.
     */
    private PaymentDetails paymentDetails;
    private Spinner paymentModeSpinner;
    private Spinner societyBankSpinner;
    private ProgressBar progressBar;
    private View chequeContainer;
    private View transactionContainer;
    private View societyBankLabel;
    private View bankTransactionForm;
    private View noBankInfoError;
    /**
     * Last list returned by the listener. Bank spinner positions index into it, so it has to be
     * replaced together with the spinner adapter, as onSuccess does.
     */
    private List<SocietyBankAccount> societyBankAccounts;
    /**
     * Used only to list ledgers for the ledger picker.
     */
    private long societyId;
    /**
     * Set when a bank-account load returns an empty list and cleared on every mode change. While
     * it is true, validateForm rejects the form without marking any field.
     */
    private boolean noBankAccounts;
    /**
     * True from onCreateDialog until the delayed finishInitializing call. While it is true,
     * selecting the ledger mode updates the views but does not open the ledger picker.
     */
    private boolean initializing;

    /**
     * Positions must match the spinner entries built in createDialogView, where the ledger label
     * is appended after the resource array entries. Any position outside 0 to 3 yields None.
     */
    private PaymentMode paymentModeFromIndex(int idx) {
        PaymentMode paymentMode;
        switch (idx) {
            // @formatter:off
            case 0: paymentMode = PaymentMode.BankTransfer; break;
            case 1: paymentMode = PaymentMode.Cheque; break;
            case 2: paymentMode = PaymentMode.Cash; break;
            case 3: paymentMode = PaymentMode.Ledger; break;
            default: paymentMode = PaymentMode.None;
            // @formatter:on
        }
        return paymentMode;
    }

    private void finishInitializing() {
        initializing = false;
    }

    /**
     * Dismisses and stops when the listener reports no advances; otherwise fills the bound views
     * from paymentDetails. The amount always starts from the listener's advance amount, formatted
     * for the default locale, not from paymentDetails.amount. The one referenceNo value goes into
     * both the cheque and the transaction field, since only one of them is visible for a given
     * mode.
     */
    private void populateFields() {
        if (!listener8.hasAdvances()) {
            dismiss();
            return;
        }

        if (paymentDetails.paidOn != null) {
            showPaidOn();
        }
        // With the Cash default from onCreate, this selects spinner position 2 and runs
        // updatePaymentModeViews, which hides the bank form.
        if (paymentDetails.paymentMode != null) {
            selectPaymentMode(paymentDetails.paymentMode);
        }
        amountInput.setText(NumberFormat.getInstance().format(listener8.getAdvanceAmount().
                doubleValue()));
        chequeNoInput.setText(paymentDetails.referenceNo);
        paidByInput.setText(paymentDetails.memberName);
        transactionNoInput.setText(paymentDetails.referenceNo);
    }

    /**
     * The ids travel in the fragment arguments; onCreate reads them back under the same keys.
     */
    public static RefundAdvancesDialog newInstance(long societyId, long flatId) {
        RefundAdvancesDialog fragment = new RefundAdvancesDialog();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        args.putLong("flatId", flatId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the missing-bank error and flag first, so switching away from a mode whose load found
     * no accounts lets the form validate again. Bank transfer and cheque show the bank form and
     * start an account load, while cash and ledger hide it along with the bank spinner. Any other
     * mode, such as None, changes only the error and the flag.
     */
    private void updatePaymentModeViews(PaymentMode paymentMode) {
        noBankInfoError.setVisibility(View.GONE);
        noBankAccounts = false;

        switch (paymentMode) {
            case BankTransfer:
                bankTransactionForm.setVisibility(View.VISIBLE);
                transactionContainer.setVisibility(View.VISIBLE);
                chequeContainer.setVisibility(View.GONE);
                loadBankAccounts(true);
                break;
            case Cheque:
                bankTransactionForm.setVisibility(View.VISIBLE);
                transactionContainer.setVisibility(View.GONE);
                chequeContainer.setVisibility(View.VISIBLE);
                loadBankAccounts(true);
                break;
            case Cash:
            case Ledger:
                bankTransactionForm.setVisibility(View.GONE);
                transactionContainer.setVisibility(View.GONE);
                chequeContainer.setVisibility(View.GONE);
                loadBankAccounts(false);
                break;
        }
    }

    private void setPaidOn(Date paidOn) {
        paymentDetails.paidOn = paidOn;
        showPaidOn();
    }

    /**
     * Moves the spinner to the mode's position and also refreshes the views directly, so the views
     * match the mode even when the position does not change. Ledger and other modes leave the
     * spinner where it is but still update the views.
     */
    private void selectPaymentMode(PaymentMode paymentMode) {
        switch (paymentMode) {
            case BankTransfer:
                paymentModeSpinner.setSelection(0);
                break;
            case Cheque:
                paymentModeSpinner.setSelection(1);
                break;
            case Cash:
                paymentModeSpinner.setSelection(2);
                break;
            default:
                break;
        }
        updatePaymentModeViews(paymentMode);
    }

    /**
     * With load true, it locks the mode spinner, hides the bank form and shows the progress bar
     * until the listener's callback answers; both outcomes re-enable the spinner and hide the
     * progress bar. With load false, it only hides the bank spinner and its label and makes no
     * request.
     */
    private void loadBankAccounts(boolean load) {
        if (load) {
            paymentModeSpinner.setEnabled(false);
            bankTransactionForm.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            listener8.loadSocietyBankAccounts(new TaskCallback<List<SocietyBankAccount>>() {
                @Override
                protected void onWarn(int errorCode, String error) {
                    paymentModeSpinner.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                protected void onSuccess(List<SocietyBankAccount> accounts) {
                    societyBankAccounts = accounts;
                    List<String> societyBankOptions = new ArrayList<>();
                    int selectedIndex = -1;
                    if (! accounts.isEmpty()) {
                        int i = 0;
                        for (SocietyBankAccount sba : accounts) {
                            societyBankOptions.add(DialogUtils.bankAccountLabel(sba));
                            // Remembers the position of the account already held in
                            // paymentDetails, so a chosen account is kept across mode switches.
                            // With no match, selectedIndex stays -1.
                            if (sba.id == paymentDetails.societyBankId) {
                                selectedIndex = i;
                            }
                            i++;
                        }
                        // Registered only when accounts exist. Each selection writes the id at
                        // that position in the latest list back to paymentDetails.
                        societyBankSpinner.setOnItemSelectedListener(
                                new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view,
                                                               int position, long id) {
                                        paymentDetails.societyBankId = societyBankAccounts.
                                                get(position).id;
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });
                    }
                    // The adapter is replaced even for an empty list, which removes options left
                    // over from an earlier load.
                    ArrayAdapter<String> adapter =
                            new ArrayAdapter<>(getActivity(),
                                    android.R.layout.simple_spinner_item,
                                    societyBankOptions);
                    societyBankSpinner.setAdapter(adapter);

                    // An empty list hides the bank selector and shows the error. The
                    // noBankAccounts flag then makes validateForm fail until the mode changes.
                    if (accounts.size() == 0) {
                        societyBankSpinner.setVisibility(View.GONE);
                        societyBankLabel.setVisibility(View.GONE);
                        noBankInfoError.setVisibility(View.VISIBLE);
                        noBankAccounts = true;
                    } else {
                        bankTransactionForm.setVisibility(View.VISIBLE);
                        societyBankSpinner.setVisibility(View.VISIBLE);
                        societyBankLabel.setVisibility(View.VISIBLE);
                        if (selectedIndex >= 0) {
                            societyBankSpinner.setSelection(selectedIndex);
                        } else {
                            // no matching account yet, default to the first one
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
     * Shows a ledger picker whose ledgers are fetched on demand for societyId through the
     * accounting API. A fetch error is ignored here.
     */
    private void openLedgerPicker() {
        LedgerPickerDialog ledgerPicker = LedgerPickerDialog.newInstance();
        ledgerPicker.setPickerListener(new LedgerPickerDialog.LedgerPickerListener() {
            @Override
            public void loadLedgers(final TaskCallback<List<Ledger>> callback) {
                Call<List<Ledger>> call = initState().retrofit.create(AccountingApi.class).listLedgers(
                        societyId);
                new ApiCallback<List<Ledger>>(call, initState(), null) {
                    @Override
                    public void onSuccess(List<Ledger> response) {
                        // The fetched list is handed to both update and success on the picker's
                        // callback.
                        callback.update(response);
                        callback.success(response);
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                    }
                };
            }

            @Override
            public void onLedgerSelected(Ledger ledger) {
                paymentDetails.memberName = ledger.name;
                paymentDetails.memberId = 0;
                paidByInput.setText(ledger.name);
                paymentDetails.societyBankId = ledger.id;
            }
        });
        ledgerPicker.show(getActivity().getSupportFragmentManager(), "ledgerPicker");
    }

    /**
     * Uses the default locale's date style, so only the date part of paidOn is shown.
     */
    private void showPaidOn() {
        DateFormat df = SimpleDateFormat.getDateInstance();
        paidOnInput.setText(df.format(paymentDetails.paidOn));
    }

    /**
     * Checks run in order and stop at the first failure, each returning false so the dialog stays
     * open. Values are written into paymentDetails as each check passes, so a failed run can leave
     * it partly updated.
     */
    private boolean validateForm() {
        if (noBankAccounts) {
            return false;
        }
        String amount = amountInput.getText().toString();
        if (amount.isEmpty()) {
            amountInput.setError(getString(R.string.error_field_required));
            return false;
        }
        // Parsed only after the empty check. A result of zero or below gets the same
        // required-field error, so an input of 0 fails here.
        paymentDetails.amount = DialogUtils.parseAmount(amount);
        if (paymentDetails.amount.compareTo(BigDecimal.ZERO) <= 0) {
            amountInput.setError(getString(R.string.error_field_required));
            return false;
        }

        paymentDetails.paymentMode = getSelectedPaymentMode();

        // In ledger mode with no ledger picked, validation fails and opens the picker instead of
        // marking a field. Pressing OK again after a pick passes this check.
        if (paymentDetails.paymentMode == PaymentMode.Ledger) {
            if (paymentDetails.societyBankId <= 0) {
                openLedgerPicker();
                return false;
            }
        }
        String memberName = paidByInput.getText().toString().trim();
        // A typed name that differs from the one set by a picker or by the single-member prefill
        // resets memberId to 0, so the submitted id does not stay attached to a different name.
        // When no name was set before, memberId is left as it is.
        if (paymentDetails.memberName != null && ! memberName.equals(paymentDetails.memberName)) {
            paymentDetails.memberId = 0;
        }
        paymentDetails.memberName = memberName;
        paymentDetails.verifyComment = commentInput.getText().toString();

        // Only bank transfer and cheque need a reference number, read from the field shown for
        // that mode. InputValidator signals an empty value with AppException, which here just
        // makes validation fail.
        if (paymentDetails.paymentMode == PaymentMode.BankTransfer || paymentDetails.paymentMode ==
                PaymentMode.Cheque) {
            try {
                if (paymentDetails.paymentMode == PaymentMode.BankTransfer) {
                    paymentDetails.referenceNo = transactionNoInput.getText().toString();
                    InputValidator.requireNotEmpty(paymentDetails.referenceNo, transactionNoInput,
                            getString(R.string.error_field_required));
                } else {
                    paymentDetails.referenceNo = chequeNoInput.getText().toString();
                    InputValidator.requireNotEmpty(paymentDetails.referenceNo, chequeNoInput,
                            getString(R.string.error_field_required));
                }
            } catch (AppException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fetches the flat's members and offers their names as suggestions in the paid-by field. With
     * exactly one member, that member is prefilled as the payer, with id and trimmed name. Errors
     * leave the field without suggestions.
     */
    private void loadApartmentMembers() {
        Call<List<ApartmentMemberDetail>> call = initState().retrofit.create(ApartmentService.class).getApartmentMembers(flatId);
        new ApiCallback<List<ApartmentMemberDetail>>(call, initState(), null) {
            @Override
            public void onSuccess(List<ApartmentMemberDetail> response) {
                List<String> memberNames = new ArrayList<>();
                for (ApartmentMemberDetail userFlatInfo : response) {
                    memberNames.add(userFlatInfo.userInfo.name);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line,
                        memberNames);
                paidByInput.setAdapter(adapter);
                if (response.size() == 1) {
                    paidByInput.setText(response.get(0).userInfo.name);
                    paymentDetails.memberId = response.get(0).userInfo.id;
                    paymentDetails.memberName = response.get(0).userInfo.name.trim();
                }
            }

            @Override
            public void onError(int errorCode, String error) {
            }
        };
    }

    /**
     * Reads the mode from the spinner position at call time, not from paymentDetails.
     */
    private PaymentMode getSelectedPaymentMode() {
        return paymentModeFromIndex(paymentModeSpinner.getSelectedItemPosition());
    }

    /**
     * Inflates the layout, binds every view field, and wires the mode spinner, the date field and
     * the browse button before loading members and filling fields. populateFields comes last
     * because it uses the bound views and the spinner adapter.
     */
    public View createDialogView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_refund_bill, container, false);
        amountInput = view.findViewById(android.R.id.text1);
        commentInput = view.findViewById(android.R.id.text2);
        paidOnInput = view.findViewById(R.id.paidOn);
        paidByInput = view.findViewById(R.id.paidBy);
        chequeNoInput = view.findViewById(R.id.chequeNo);
        Button browseBankAccoutButton = view.findViewById(R.id.browsePaidBy);
        transactionNoInput = view.findViewById(R.id.transactionNo);
        paymentModeSpinner = view.findViewById(R.id.paymentMode);
        societyBankSpinner = view.findViewById(R.id.societyBank);
        progressBar = view.findViewById(R.id.progressBar);
        chequeContainer = view.findViewById(R.id.cheque_container);
        transactionContainer = view.findViewById(R.id.transaction_container);
        societyBankLabel = view.findViewById(R.id.societyBankLabel);
        bankTransactionForm = view.findViewById(R.id.bankTransactionForm);
        noBankInfoError = view.findViewById(R.id.noBankInfoError);

        // copy into a modifiable list so the ledger option can be appended
        List<String> paymentModes = new ArrayList<String>(Arrays.asList(getResources().
                getStringArray(R.array.payment_mode)));
        // Appended after the resource entries; paymentModeFromIndex relies on this order to map
        // the last position to Ledger.
        paymentModes.add(getString(R.string.payment_mode_ledger));
        ArrayAdapter<String> paymentModeAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                paymentModes);
        paymentModeSpinner.setAdapter(paymentModeAdapter);
        paymentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing ledger clears societyBankId, so a bank account id left from an earlier
                // mode is not taken for a picked ledger, and validateForm then requires a pick.
                PaymentMode pm = paymentModeFromIndex(position);
                if (pm == PaymentMode.Ledger) {
                    paymentDetails.societyBankId = 0;
                }
                updatePaymentModeViews(pm);
                if (! initializing && pm == PaymentMode.Ledger) {
                    openLedgerPicker();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starts at position 2, the cash entry, which matches the default mode set in onCreate.
        paymentModeSpinner.setSelection(2);

        paidOnInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment datePicker = new DatePickerFragment();
                datePicker.setDate(paymentDetails.paidOn);
                // allow dates up to 10 minutes from now
                datePicker.setMaxDate2(new Date().getTime() + 10 * 60 * 1000);
                datePicker.setDateListener(new Callback<Date>() {
                    @Override
                    public void onResult(Date date) {
                        // The chosen date replaces paidOn and is shown at once.
                        setPaidOn(date);
                    }
                });
                datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        // The dialog itself handles the browse click; see onClick.
        browseBankAccoutButton.setOnClickListener(this);

        // Runs asynchronously, so its single-member prefill can arrive after populateFields has
        // already set the paid-by text.
        loadApartmentMembers();

        populateFields();

        return view;
    }

    // Build a dialog using AlertDialog.Builder
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Raised before the views are built, so spinner selections made during setup cannot open
        // the ledger picker.
        initializing = true;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        // This handler is left empty because onShow replaces the button's click listener, so a
        // failed validation keeps the dialog open instead of letting AlertDialog dismiss it
        // automatically.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // The view is built here directly, and onViewCreated is called by hand with it.
        View view = createDialogView(getActivity().getLayoutInflater(), null);
        onViewCreated(view, null);

        builder.setView(view);

        final Dialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // The positive button exists only once the dialog is shown, which is why its
                // listener is attached in onShow.
                Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Submits and closes only when validateForm passes; otherwise the dialog
                        // stays open showing whatever errors were set.
                        if (validateForm()) {
                            if (listener8 != null) {
                                listener8.submitRefund(paymentDetails);
                            }
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });

        // spinner selections during setup do not open the ledger picker until this flag clears
        final RefundAdvancesDialog self = this;
        // Clears the flag after a fixed 500 ms, posted through a Handler on the current thread's
        // looper.
        new Handler().postDelayed(() -> self.finishInitializing(), 500);

        return dialog;
    }

    /**
     * Resolves the listener from the hosting activity, throwing a RuntimeException if it does not
     * implement the interface. It then reads the ids from the arguments and seeds paymentDetails
     * with Cash and the current time. It runs before onCreateDialog, which relies on all three.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (getActivity() instanceof RefundAdvancesDialogListener) {
            listener8 = (RefundAdvancesDialogListener) getActivity();
        } else {
            throw new RuntimeException(getActivity().toString()
                    + " must implement RefundAdvancesDialogListener");
        }

        // Bundle.getLong returns 0 for a missing key.
        societyId = args.getLong("societyId");
        flatId = args.getLong("flatId");

        paymentDetails =  new PaymentDetails();
        paymentDetails.paymentMode = PaymentMode.Cash;
        paymentDetails.paidOn = new Date();
    }

    /**
     * Handles only the browse button. In ledger mode it opens the ledger picker; otherwise it
     * opens a member picker for the flat, whose choice sets the paid-by text, memberId and the
     * trimmed memberName. Picker errors and clears are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.browsePaidBy) {
            PaymentMode paymentMode = getSelectedPaymentMode();
            if (paymentMode == PaymentMode.Ledger) {
                openLedgerPicker();
            } else {
                ApartmentMemberPicker memberPicker = ApartmentMemberPicker.newInstance(flatId,
                        false, null, null);
                memberPicker.setListener(new ApartmentMemberPicker.PickerListener() {
                    @Override
                    public void onMemberChosen(ApartmentMemberDetail m) {
                        paidByInput.setText(m.userInfo.name);
                        paymentDetails.memberId = m.userInfo.id;
                        paymentDetails.memberName = m.userInfo.name.trim();
                        // close the suggestion drop down on the UI thread
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                paidByInput.dismissDropDown();
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {

                    }

                    @Override
                    public void onClear() {

                    }
                });
                memberPicker.show(getActivity().getSupportFragmentManager(), "memberPicker");
            }
        }
    }
}
