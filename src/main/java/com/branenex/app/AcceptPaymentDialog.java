/*
 * Builds a dialog for recording a manual payment against one apartment. It loads the society's
 * bill settings, then the payable amount for the current bill target, and prefills the amount
 * field with that total. The user can adjust the paid-on date, payer, discount, payment mode and
 * society bank account. Edits to the amount are debounced by 500 ms, then the advance and the
 * summary line are recomputed from the last loaded payable amount. On Accept, validateInput copies
 * the form into the shared payment object, and the host activity receives it with the request tag;
 * the non-ledger mode and bank details are also saved per apartment and restored the next time.
 * onCreate must run before onCreateDialog, because createView reads the payment object that
 * onCreate creates.
 */
package com.branenex.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.ApartmentMemberType;
import com.branenex.model.BillSettings;
import com.branenex.model.Ledger;
import com.branenex.model.PayableAmount;
import com.branenex.model.PaymentFrequency;
import com.branenex.model.PaymentMode;
import com.branenex.model.SocietyBankAccount;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.ApartmentService;
import app.api.Callback;
import app.api.PaymentsApi;
import app.api.SocietyApi;
import app.callback.TaskCallback;
import com.branenex.app.ManualPaymentDialog.PaymentDetails2;
import preference.PreferenceStore;

import retrofit2.Call;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AcceptPaymentDialog extends DialogHostFragment implements View.OnClickListener {
    /**
     * Implemented by the host activity, otherwise onCreate throws a RuntimeException.
     * onSaveClicked passes the validated payment together with the requestTag given to
     * newInstance.
     */
    interface ManualPaymentListener {
        void onPaymentSubmitted(String requestTag, PaymentDetails2 payment);
    }

    /**
     * Created in onCreate in Cash mode with the current date and a zero discount. Every picker and
     * validateInput change it in place, and the same object is handed to the listener.
     */
    private PaymentDetails2 payment;
    private ManualPaymentListener listener;

    private long societyId;
    private long apartmentId;
    private String title;
    private String requestTag;
    /**
     * True from the start of onCreateDialog until the delayed clearInitializing runs 500 ms later.
     * While it is set, picking Ledger from the mode list does not open the ledger picker.
     */
    private boolean initializing;
    /**
     * Null until a bank-account load succeeds; the societyBank click shows a toast while it is
     * null or empty.
     */
    private List<SocietyBankAccount> societyBankAccounts;
    /**
     * Set when a bank-account load returns an empty list, which makes validateInput refuse to
     * submit; every updateFormVisibility call resets it to false.
     */
    private boolean noBankAccounts;
    /**
     * Starts as an all-zero placeholder built in createView, so the summary code can run before
     * the server answers. loadPayableAmount replaces it, and recalculateAdvance then overwrites
     * its advance field locally.
     */
    private PayableAmount payableAmount;
    /**
     * Null until getBillSettings succeeds; openBillPicker loads no schedules while it is null.
     */
    private BillSettings billSettings;
    /**
     * Bill target sent to getPayableAmount and copied into the payment on save; both fields stay 0
     * until the bill picker reports a choice.
     */
    private short advanceTargetType;
    private long advanceTargetId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by amountWatcher on the main-looper handler, so the recalculation always runs on the
     * UI thread.
     */
    private final Runnable recalcRunnable = () -> {
        recalculateAdvance();
    };

    private View noBankInfoError;
    private EditText amountField;
    private TextView summaryText;
    private TextView billText;
    private TextView discountText;
    private TextView paidOnText;
    private TextView paymentModeText;
    private TextView paidByLabel;
    private TextView paidByText;
    private EditText bankNameField;
    private EditText accountNoField;
    private EditText chequeNoField;
    private EditText transactionNoField;
    private TextView societyBankText;
    private View formContainer;
    private View accountContainer;
    private View bankContainer;
    private View chequeContainer;
    private View transactionContainer;
    private TextView societyBankLabel;
    private ProgressBar loadingBar;
    private ErrorHandler errorView;
    /**
     * Applied to paidByLabel once a payer is known, whether it is a member or a ledger.
     */
    private int highlightColor;

    public AcceptPaymentDialog() {
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Only registers the positive button. bindSaveButton later replaces the button's own click
     * listener, so a failed validation leaves the dialog open instead of dismissing it.
     */
    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    /**
     * The title is optional: when it is null the key is left out, onCreate reads null, and
     * onCreateDialog sets no title.
     */
    public static AcceptPaymentDialog newInstance(long apartmentId, long societyId, String requestTag, String title) {
        AcceptPaymentDialog instance = new AcceptPaymentDialog();
        Bundle args = new Bundle();
        args.putLong("apartmentId", apartmentId);
        args.putLong("societyId", societyId);
        args.putString("requestTag", requestTag);
        if (title != null) {
            args.putString("title", title);
        }
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onClick(View v) {
        // Every view registered in createView routes here; android.R.id.text2 is the bill-target
        // label.
        int id = v.getId();
        if (id == android.R.id.text2) {
            openBillPicker();
        } else if (id == R.id.paidOn) {
            DatePickerFragment dialog = new DatePickerFragment();
            if (payment.paidOn != null)
                dialog.setDate(payment.paidOn);
            // The upper limit is the current time plus 10 * 60 * 1000 = 600000 ms, so a date up to
            // ten minutes ahead can still be picked.
            dialog.setMaxDate2(new Date().getTime() + 10 * 60 * 1000);
            dialog.setDateListener(new Callback<Date>() {
                @Override
                public void onResult(Date item) {
                    onPaidOnChanged(item);
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "datePicker");
        } else if (id == R.id.paidBy) {
            // In Ledger mode the payer is a ledger rather than an apartment member.
            if (payment.paymentMode == PaymentMode.Ledger) {
                openLedgerPicker();
            } else {
                ApartmentMemberPicker picker = ApartmentMemberPicker.newInstance(apartmentId, true, null, null);
                picker.setListener(new ApartmentMemberPicker.PickerListener() {
                    @Override
                    public void onMemberChosen(ApartmentMemberDetail member) {
                        paidByText.setText(member.userInfo.name);
                        payment.paidBy = member.userInfo.id;
                        // The stored name is trimmed, and the label is highlighted only if
                        // something remains after trimming.
                        payment.paidByName = member.userInfo.name.trim();
                        if (!payment.paidByName.isEmpty())
                            paidByLabel.setTextColor(highlightColor);
                    }

                    @Override
                    public void onClear() {

                    }

                    @Override
                    public void onError(String error) {

                    }
                });
                picker.show(getActivity().getSupportFragmentManager(), "memberPicker");
            }
        } else if (id == R.id.discount) {
            // The prefill is the current discount formatted in the default locale; the decimal
            // flag allows fractional values.
            DialogUtils.showOptionalTextInputDialog(getContext(), "Discount", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, NumberFormat.getInstance().format(payment.discount.doubleValue()), new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String value) {
                    // Empty input resets the discount to zero. Either way only the local advance
                    // and summary are recomputed; the payable amount is not reloaded here.
                    if (!value.isEmpty()) {
                        payment.discount = DialogUtils.parseAmount(value);
                        discountText.setText(NumberFormat.getInstance().format(payment.discount.doubleValue()));
                    } else {
                        payment.discount = BigDecimal.ZERO;
                        discountText.setText(R.string.not_specified);
                    }
                    recalculateAdvance();
                }

                @Override
                public void onTextCancelled() {

                }
            });
        } else if (id == R.id.paymentMode) {
            // The list is the resource array followed by the Ledger entry. onPaymentModeChosen
            // maps rows 0 to 3 to BankTransfer, Cheque, Cash and Ledger, so the array's first
            // three entries must be in that order.
            List<String> paymentModes = new ArrayList<>(Arrays.asList(getResources()
                    .getStringArray(R.array.payment_mode)));
            paymentModes.add(getString(R.string.payment_mode_ledger));
            ArrayAdapter<String> chooseTypeAdapter = new ArrayAdapter<String>(
                    getContext(),
                    android.R.layout.simple_list_item_1,
                    paymentModes);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            builder.setTitle(R.string.payment_mode);
            builder.setAdapter(chooseTypeAdapter, this::onPaymentModeChosen);
            builder.show();
        } else if (id == R.id.societyBank) {
            if (societyBankAccounts != null && !societyBankAccounts.isEmpty()) {
                // With exactly one account no chooser opens, because loadSocietyBanks has already
                // selected it.
                if (societyBankAccounts.size() > 1) {
                    List<String> bankNames = new ArrayList<>();
                    for (SocietyBankAccount bankAccount : societyBankAccounts) {
                        bankNames.add(DialogUtils.bankAccountLabel(bankAccount));
                    }
                    ArrayAdapter<String> chooseTypeAdapter = new ArrayAdapter<String>(
                            getContext(),
                            android.R.layout.simple_list_item_1,
                            bankNames);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                    builder.setTitle(R.string.society_bank_account);
                    builder.setAdapter(chooseTypeAdapter, this::onSocietyBankChosen);
                    builder.show();
                }
            } else {
                Toast.makeText(getContext(), "No Society Bank", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.flat) {
            Intent intent = new Intent(getContext(), ViewFlatActivity.class);
            intent.putExtra("apartmentId", apartmentId);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.bills) {
            Intent intent = new Intent(getContext(), MyBillsActivity.class);
            intent.putExtra("apartmentId", apartmentId);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        }
    }

    /**
     * The listener is attached first, but no schedules are loaded while bill settings are still
     * missing.
     */
    private void openBillPicker() {
        SchedulePickerDialog dialog = SchedulePickerDialog.newInstance(true, null);
        dialog.setListener(new SchedulePickerDialog.SchedulePickerListener() {
            @Override
            public void onScheduleSelected(long scheduleId, short targetType, PaymentFrequency frequency, String scheduleName) {
                // Choosing a schedule or finding none both replace the target and reload the
                // payable amount for it. In the empty case, the label shows "any bill" with target
                // id 0.
                advanceTargetId = scheduleId;
                advanceTargetType = targetType;
                billText.setText(scheduleName);
                loadPayableAmount();
            }

            @Override
            public void onNoSchedulesFound() {
                advanceTargetId = 0;
                advanceTargetType = 3;
                billText.setText(R.string.any_bill);
                loadPayableAmount();
            }

            @Override
            public void onCancelled() {

            }
        });
        if (billSettings == null)
            return;
        // Passes the society's noAnyAdvance setting and the current target to the picker.
        dialog.loadSchedules(societyId, true, billSettings.noAnyAdvance, advanceTargetType, advanceTargetId,
                getStore(), getActivity(), errorView);
    }

    private void onPaymentModeChosen(DialogInterface dialog, int which) {
        // `which` is the row index in the list built in onClick. An index outside 0 to 3 leaves
        // the mode unchanged, but it is still re-applied below.
        switch (which) {
            case 0:
                payment.paymentMode = PaymentMode.BankTransfer;
                break;
            case 1:
                payment.paymentMode = PaymentMode.Cheque;
                break;
            case 2:
                payment.paymentMode = PaymentMode.Cash;
                break;
            case 3:
                // In Ledger mode societyBankId holds the chosen ledger id (see onLedgerSelected),
                // so entering Ledger from another mode clears it. For example, Cheque with bank id
                // 12 becomes 0, and validateInput then forces a ledger pick.
                if (payment.paymentMode != PaymentMode.Ledger)
                    payment.societyBankId = 0;
                payment.paymentMode = PaymentMode.Ledger;
                break;
        }
        setPaymentMode(payment.paymentMode);

        // Picking Ledger opens the ledger picker straight away, except while initializing is set.
        if (!initializing && payment.paymentMode == PaymentMode.Ledger)
            openLedgerPicker();
    }

    private void onSocietyBankChosen(DialogInterface dialog, int which) {
        // `which` indexes societyBankAccounts directly, because the labels were built from that
        // list in the same order.
        SocietyBankAccount bankAccount = societyBankAccounts.get(which);
        payment.societyBankId = bankAccount.id;
        societyBankText.setText(DialogUtils.bankAccountLabel(bankAccount));
    }

    private void loadPayableAmount() {
        // Detach the watcher so that filling in the amount below doesn't trigger a recalculation
        amountField.removeTextChangedListener(amountWatcher);

        // The discount is sent as a plain string, so a value such as 5E+1 goes out as "50" rather
        // than in exponent form.
        Call<PayableAmount> call = initState()
                .retrofit.create(PaymentsApi.class)
                .getPayableAmount(apartmentId,
                        societyId,
                        advanceTargetId,
                        advanceTargetType,
                        payment.discount.toPlainString());
        // The watcher is re-added only in onSuccess.
        new ApiCallback<PayableAmount>(call, super.initState(), null) {
            @Override
            public void onError(int code, String message) {
                errorView.showError(message);
            }

            @Override
            public void onSuccess(PayableAmount result) {
                payableAmount = result;
                // Prefilled amount = advance + pending + latePayment, for example 0 + 1200 + 50 =
                // 1250.
                BigDecimal amt = result.advance.add(result.pending).add(result.latePayment);
                amountField.setText(NumberFormat.getInstance().format(amt.doubleValue()));
                updateSummary(amt);

                // Re-adding after setText keeps the programmatic fill from posting a
                // recalculation. Because of the removal above, the watcher is registered at most
                // once even across repeated loads.
                amountField.addTextChangedListener(amountWatcher);
            }
        };
    }

    /**
     * Updates the mode label, then lets updateFormVisibility decide which bank fields show and
     * whether accounts are fetched.
     */
    private void setPaymentMode(PaymentMode mode) {
        payment.paymentMode = mode;
        switch (mode) {
            case Cash:
                paymentModeText.setText(R.string.payment_mode_cash);
                break;
            case Cheque:
                paymentModeText.setText(R.string.payment_mode_cheque);
                break;
            case BankTransfer:
                paymentModeText.setText(R.string.payment_mode_bank_transfer);
                break;
            case Ledger:
                paymentModeText.setText(R.string.payment_mode_ledger);
                break;
        }

        updateFormVisibility();
    }

    private void updateFormVisibility() {
        // Each call clears the no-bank error and flag. Cheque and BankTransfer refetch the society
        // accounts every time, even when the mode is re-applied unchanged.
        noBankInfoError.setVisibility(View.GONE);
        noBankAccounts = false;
        switch (payment.paymentMode) {
            case Cheque:
                formContainer.setVisibility(View.VISIBLE);
                accountContainer.setVisibility(View.VISIBLE);
                bankContainer.setVisibility(View.VISIBLE);
                transactionContainer.setVisibility(View.GONE);
                chequeContainer.setVisibility(View.VISIBLE);
                loadSocietyBanks(true);
                break;
            case BankTransfer:
                formContainer.setVisibility(View.VISIBLE);
                accountContainer.setVisibility(View.VISIBLE);
                bankContainer.setVisibility(View.VISIBLE);
                transactionContainer.setVisibility(View.VISIBLE);
                chequeContainer.setVisibility(View.GONE);
                loadSocietyBanks(true);
                break;
            case Cash:
            case Ledger:
                formContainer.setVisibility(View.GONE);
                transactionContainer.setVisibility(View.GONE);
                chequeContainer.setVisibility(View.GONE);
                bankContainer.setVisibility(View.GONE);
                accountContainer.setVisibility(View.GONE);
                loadSocietyBanks(false);
                break;
        }
    }

    private void loadSocietyBanks(boolean loadData) {
        // While loading, the form stays hidden behind the spinner, and onSuccess shows it again
        // only if accounts exist. With loadData false, only the bank label and value are hidden.
        if (loadData) {
            formContainer.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);

            Call<List<SocietyBankAccount>> call = initState()
                    .retrofit.create(AccountingApi.class)
                    .listBankAccounts(societyId);
            new ApiCallback<List<SocietyBankAccount>>(call, initState(), null) {
                @Override
                public void onError(int code, String message) {
                    // On error only the spinner is hidden, and the bank form stays hidden.
                    loadingBar.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(List<SocietyBankAccount> result) {
                    // The response can arrive after the fragment has left its activity; the views
                    // are not touched then.
                    if (getActivity() == null)
                        return;

                    societyBankAccounts = result;
                    if (!result.isEmpty()) {
                        // Keeps the previously chosen account if it is still in the list,
                        // otherwise falls back to the first. For ids [4, 9, 12], a societyBankId
                        // of 9 gives index 1, and 0 gives index 0 (id 4).
                        int pickedIndex = 0;
                        int i = 0;
                        for (SocietyBankAccount bankAccount : result) {
                            if (bankAccount.id == payment.societyBankId) {
                                pickedIndex = i;
                                break;
                            } else {
                                i++;
                            }
                        }
                        formContainer.setVisibility(View.VISIBLE);
                        societyBankText.setVisibility(View.VISIBLE);
                        societyBankLabel.setVisibility(View.VISIBLE);
                        SocietyBankAccount bankAccount = result.get(pickedIndex);
                        // Written back so that after a successful load the payment holds an id
                        // present in the list.
                        payment.societyBankId = bankAccount.id;
                        societyBankText.setText(DialogUtils.bankAccountLabel(bankAccount));
                    } else {
                        societyBankText.setVisibility(View.GONE);
                        societyBankLabel.setVisibility(View.GONE);
                        noBankInfoError.setVisibility(View.VISIBLE);
                        noBankAccounts = true;
                    }
                    loadingBar.setVisibility(View.GONE);
                }
            };
        } else {
            societyBankText.setVisibility(View.GONE);
            societyBankLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Picks a default payer from the apartment's members; a failed request leaves the payer unset.
     */
    private void loadPaidByMember() {
        Call<List<ApartmentMemberDetail>> call = initState()
                .retrofit.create(ApartmentService.class)
                .getApartmentMembers(apartmentId);
        new ApiCallback<List<ApartmentMemberDetail>>(call, initState(), null) {
            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onSuccess(List<ApartmentMemberDetail> result) {
                if (getActivity() == null)
                    return;

                // A single member is chosen regardless of member type.
                if (result.size() == 1) {
                    paidByText.setText(result.get(0).userInfo.name);
                    payment.paidBy = result.get(0).userInfo.id;
                    payment.paidByName = result.get(0).userInfo.name.trim();
                    paidByLabel.setTextColor(highlightColor);
                } else {
                    // Prefer an owner, and a primary owner or tenant over a co-member
                    ApartmentMemberDetail pickedMember = null;
                    for (ApartmentMemberDetail detail : result) {
                        // The first member is always taken. Later ones replace it only through the
                        // break paths: an Owner replaces any non-Owner, or an Owner with a
                        // non-zero subType when its own subType is 0. A Tenant with subType 0
                        // replaces only a Tenant with a non-zero subType. For [Tenant/1, Owner/2,
                        // Owner/0, Tenant/0] the picks go Tenant/1, Owner/2, Owner/0, and the
                        // final result is Owner/0.
                        if (pickedMember != null) {
                            switch (detail.memberInfo.memberType) {
                                case Owner: {
                                    if (pickedMember.memberInfo.memberType == ApartmentMemberType.Owner
                                            && (pickedMember.memberInfo.subType == 0
                                            || detail.memberInfo.subType != 0)) {
                                        continue;
                                    }
                                }
                                break;
                                case Tenant: {
                                    if (pickedMember.memberInfo.memberType == ApartmentMemberType.Tenant
                                            && pickedMember.memberInfo.subType != 0
                                            && detail.memberInfo.subType == 0) {
                                        break;
                                    }
                                    continue;
                                }
                                default:
                                    continue;
                            }
                        }
                        pickedMember = detail;
                    }

                    // An empty member list also ends up here with nothing picked, so the payer
                    // stays unset.
                    if (pickedMember != null) {
                        paidByText.setText(pickedMember.userInfo.name);
                        payment.paidBy = pickedMember.userInfo.id;
                        payment.paidByName = pickedMember.userInfo.name.trim();
                        paidByLabel.setTextColor(highlightColor);
                    }
                }
            }
        };
    }

    /**
     * Runs from createView after onCreate has set paidOn, so the date label always shows. The
     * cheque and transaction fields both receive referenceNo.
     */
    private void restorePreferences() {
        if (payment.paidOn != null)
            updatePaidOnText();

        bankNameField.setText(payment.bankName);
        accountNoField.setText(payment.accountNo);
        chequeNoField.setText(payment.referenceNo);
        transactionNoField.setText(payment.referenceNo);

        SharedPreferences prefs = PreferenceStore.getPreferences(getActivity());
        // The key is per apartment, for example "fltPaymentMode_42". Ledger is never restored, and
        // onSaveClicked never writes it. A saved Cheque or BankTransfer also refills the saved
        // bank name and account number.
        String mode = prefs.getString("fltPaymentMode_" + apartmentId, "");
        if (mode != null
                && !mode.isEmpty()
                && !mode.equalsIgnoreCase(PaymentMode.Ledger.name())) {
            PaymentMode nMode = PaymentMode.valueOf(mode);
            setPaymentMode(nMode);
            if (nMode == PaymentMode.BankTransfer || nMode == PaymentMode.Cheque) {
                String bankName = prefs.getString("fltPaymentBankName_" + apartmentId, "");
                String accountNo = prefs.getString("fltPaymentAccountNo_" + apartmentId, "");
                bankNameField.setText(bankName);
                accountNoField.setText(accountNo);
            }
        } else {
            // With no saved mode, the default Cash layout from onCreate is applied.
            updateFormVisibility();
        }
    }

    /**
     * Binds the views, seeds a zero payable amount, starts the bill-settings load that chains into
     * loadPayableAmount, registers the click handlers, and then picks the default payer and
     * restores saved preferences.
     */
    private View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_accept_payment, null, false);

        amountField = view.findViewById(android.R.id.text1);
        summaryText = view.findViewById(R.id.label1);
        paidOnText = view.findViewById(R.id.paidOn);
        paidByLabel = view.findViewById(R.id.label6);
        paidByText = view.findViewById(R.id.paidBy);
        bankNameField = view.findViewById(R.id.bankName);
        accountNoField = view.findViewById(R.id.accountNo);
        chequeNoField = view.findViewById(R.id.chequeNo);
        transactionNoField = view.findViewById(R.id.transactionNo);
        societyBankText = view.findViewById(R.id.societyBank);
        loadingBar = view.findViewById(R.id.progressBar);
        accountContainer = view.findViewById(R.id.account_container);
        bankContainer = view.findViewById(R.id.bank_container);
        chequeContainer = view.findViewById(R.id.cheque_container);
        transactionContainer = view.findViewById(R.id.transaction_container);
        societyBankLabel = view.findViewById(R.id.label8);
        formContainer = view.findViewById(R.id.form1);
        noBankInfoError = view.findViewById(R.id.noBankInfoError);
        billText = view.findViewById(android.R.id.text2);
        discountText = view.findViewById(R.id.discount);
        paymentModeText = view.findViewById(R.id.paymentMode);

        errorView = new ErrorHandler(view);

        // Zero seeds keep updateSummary and recalculateAdvance away from null fields until the
        // server's amount arrives.
        payableAmount = new PayableAmount();
        payableAmount.totalPending = BigDecimal.ZERO;
        payableAmount.pending = BigDecimal.ZERO;
        payableAmount.pendingNoDisc = BigDecimal.ZERO;
        payableAmount.latePayment = BigDecimal.ZERO;
        payableAmount.latePaymentNoDisc = BigDecimal.ZERO;
        payableAmount.advance = BigDecimal.ZERO;
        payableAmount.advanceNoDisc = BigDecimal.ZERO;
        payableAmount.advancePerInstance = BigDecimal.ZERO;

        // Load bill settings
        SocietyApi societyApi = initState().retrofit.create(SocietyApi.class);
        Call<BillSettings> call = societyApi.getBillSettings(societyId, societyId);
        new ApiCallback<BillSettings>(call, initState(), null) {
            @Override
            public void onError(int code, String message) {
                errorView.showError(message);
            }

            @Override
            public void onSuccess(BillSettings result) {
                // The payable amount is requested only after bill settings arrive, so the amount
                // prefill waits for both responses.
                billSettings = result;
                loadPayableAmount();
            }
        };

        billText.setText(getString(R.string.any_bill));

        billText.setOnClickListener(this);
        paidOnText.setOnClickListener(this);
        paidByText.setOnClickListener(this);
        discountText.setOnClickListener(this);
        paymentModeText.setOnClickListener(this);
        societyBankText.setOnClickListener(this);
        view.findViewById(R.id.flat).setOnClickListener(this);
        view.findViewById(R.id.bills).setOnClickListener(this);

        loadPaidByMember();
        restorePreferences();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initializing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setPositiveButton("Accept Payment", (dialog, which) -> ignoreClick(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));

        View view = createView(getActivity().getLayoutInflater());
        // Called by hand because this view goes into the AlertDialog instead of coming back from
        // onCreateView.
        onViewCreated(view, null);

        builder.setView(view);

        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }

        AlertDialog dialog = builder.create();
        // The positive button exists only once the dialog is shown, so its real listener is
        // attached in the show callback.
        dialog.setOnShowListener((dialogInterface) -> this.bindSaveButton(dialogInterface));
        // The no-argument Handler uses the calling thread's looper, which is the UI thread here.
        new Handler().postDelayed(() -> this.clearInitializing(), 500);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the arguments written by newInstance and rejects a host activity that lacks the
        // listener, before any view is built.
        Bundle args = getArguments();
        if (getActivity() instanceof ManualPaymentListener) {
            listener = (ManualPaymentListener) getActivity();
        } else {
            throw new RuntimeException(getActivity().toString()
                    + " must implement ManualPaymentDialogListener");
        }

        apartmentId = args.getLong("apartmentId");
        societyId = args.getLong("societyId");
        title = args.getString("title");
        requestTag = args.getString("requestTag");
        payment = new PaymentDetails2();
        payment.paymentMode = PaymentMode.Cash;
        payment.paidOn = new Date();
        payment.discount = BigDecimal.ZERO;

        highlightColor = ContextCompat.getColor(getContext(), android.R.color.tertiary_text_light);
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int messageType) {
        // Only message type 39 triggers a reload of the payable amount, and only while an activity
        // is attached; all other types are ignored.
        if (messageType == 39 && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                loadPayableAmount();
            });
        }
    }

    private void clearInitializing() {
        initializing = false;
    }

    private void bindSaveButton(DialogInterface dialog) {
        // The cast holds because onCreateDialog returns an AlertDialog.
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener((view) -> onSaveClicked(dialog, view));
    }

    private void onSaveClicked(DialogInterface dialog, View view) {
        if (validateInput()) {
            // Ledger payments are not remembered. For other modes the bank name and account are
            // saved as they stand, which can be null for Cash, and restorePreferences reads them
            // back only for Cheque and BankTransfer.
            if (payment.paymentMode != PaymentMode.Ledger) {
                SharedPreferences.Editor editor = PreferenceStore.getPreferences(getActivity()).edit();
                editor.putString("fltPaymentMode_" + apartmentId,
                        payment.paymentMode.toString());
                editor.putString("fltPaymentBankName_" + apartmentId, payment.bankName);
                editor.putString("fltPaymentAccountNo_" + apartmentId, payment.accountNo);
                editor.apply();
            }

            if (listener != null) {
                // Any status other than 3 is set to 1, and a status of 3 is kept.
                if (payment.paymentStatus != 3)
                    payment.paymentStatus = 1;
                payment.advanceTargetId = advanceTargetId;
                payment.advanceTargetType = advanceTargetType;
                // paidTill comes from the most recently loaded payable amount, not the seed.
                payment.paidTill = payableAmount.paidTill;
                listener.onPaymentSubmitted(requestTag, payment);
            }
            dialog.dismiss();
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateSummary(BigDecimal amt) {
        boolean hasAdvance = payableAmount.advance.compareTo(BigDecimal.ZERO) > 0;
        boolean hasLatePayment = payableAmount.latePaymentNoDisc.compareTo(BigDecimal.ZERO) > 0;
        boolean hasDiscount = payment.discount.compareTo(BigDecimal.ZERO) > 0;
        // The advance value here reflects the latest recalculateAdvance when one has run, so
        // typing more than is due makes this branch show the computed advance.
        if (hasAdvance || hasLatePayment) {
            summaryText.setVisibility(View.VISIBLE);
            // Previous: 100, Late Payment: 100, Advance: 100, Discount: 100
            StringBuilder sb = new StringBuilder();
            if (payableAmount.pendingNoDisc.compareTo(BigDecimal.ZERO) > 0) {
                sb.append("Previous:\u00A0");
                sb.append(NumberFormat.getInstance().format(payableAmount.pendingNoDisc.doubleValue()));
            }
            if (hasLatePayment) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append("Late Payment:\u00A0");
                sb.append(NumberFormat.getInstance().format(payableAmount.latePaymentNoDisc.doubleValue()));
            }
            if (hasAdvance) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append("Advance:\u00A0");
                sb.append(NumberFormat.getInstance().format(payableAmount.advance.doubleValue()));
            }
            if (payment.discount.compareTo(BigDecimal.ZERO) > 0) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append("Discount:\u00A0");
                sb.append(NumberFormat.getInstance().format(payment.discount.doubleValue()));
            }
            summaryText.setText(sb.toString());
        } else if (amt.compareTo(payableAmount.totalPending) < 0) {
            summaryText.setVisibility(View.VISIBLE);
            if (hasDiscount) {
                BigDecimal actualPaid = amt.add(payment.discount);
                if (actualPaid.compareTo(payableAmount.totalPending) == 0) {
                    summaryText.setText("Paying: " +
                            NumberFormat.getInstance().format(amt.doubleValue()) +
                            ", Discount: " +
                            NumberFormat.getInstance().format(payment.discount.doubleValue()));
                } else {
                    BigDecimal remaining = payableAmount.totalPending
                            .subtract(amt.add(payment.discount));
                    summaryText.setText("Actual:\u00A0" +
                            NumberFormat.getInstance().format(payableAmount.totalPending.doubleValue()) +
                            ", Paying:\u00A0" +
                            NumberFormat.getInstance().format(amt.doubleValue()) +
                            ", Discount:\u00A0" +
                            NumberFormat.getInstance().format(payment.discount.doubleValue()) +
                            ", Remaining:\u00A0" +
                            NumberFormat.getInstance().format(remaining.doubleValue()));
                }
            } else {
                BigDecimal remaining = payableAmount.totalPending
                        .subtract(amt);
                summaryText.setText("Pending: " +
                        NumberFormat.getInstance().format(payableAmount.totalPending.doubleValue()) +
                        " - " +
                        NumberFormat.getInstance().format(amt.doubleValue()) +
                        " = " +
                        NumberFormat.getInstance().format(remaining.doubleValue()));
            }
        } else {
            summaryText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the typed amount, with blank text counted as zero, and sets the advance to whatever
     * exceeds pending plus late payment. With pending 1000 and late 50, an amount of 1200 gives an
     * advance of 150, while 900 gives 0 and a partial-payment summary.
     */
    private void recalculateAdvance() {
        String text = amountField.getText().toString();
        BigDecimal amount = BigDecimal.ZERO;
        if (!text.trim().isEmpty()) {
            amount = DialogUtils.parseAmount(text);
        }

        BigDecimal payableNow = payableAmount.pending.add(payableAmount.latePayment);
        if (amount.compareTo(payableNow) > 0) {
            payableAmount.advance = amount.subtract(payableNow);
        } else {
            payableAmount.advance = BigDecimal.ZERO;
        }

        updateSummary(amount);
    }

    private void onPaidOnChanged(Date paidOn) {
        payment.paidOn = paidOn;
        updatePaidOnText();
    }

    private void updatePaidOnText() {
        // Formats paidOn with the default locale's date style, without the time.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        paidOnText.setText(dateFormat.format(payment.paidOn));
    }

    /**
     * The picker asks for ledgers through loadLedgers, and the fetched list is passed to it with
     * update and then success. Choosing a ledger stores its id in societyBankId and sets paidBy to
     * 0, since no member is involved.
     */
    private void openLedgerPicker() {
        LedgerPickerDialog ledgerPickerDialog = LedgerPickerDialog.newInstance();
        ledgerPickerDialog.setPickerListener(new LedgerPickerDialog.LedgerPickerListener() {
            @Override
            public void loadLedgers(TaskCallback<List<Ledger>> taskCallback) {
                Call<List<Ledger>> call = initState()
                        .retrofit.create(AccountingApi.class)
                        .listLedgers(societyId);
                new ApiCallback<List<Ledger>>(call, initState(), null) {
                    @Override
                    public void onError(int code, String message) {
                        errorView.showError(message);
                    }

                    @Override
                    public void onSuccess(List<Ledger> result) {
                        taskCallback.update(result);
                        taskCallback.success(result);
                    }
                };
            }

            @Override
            public void onLedgerSelected(Ledger item) {
                // The ledger name is used as it is, untrimmed, unlike member names.
                payment.paidByName = item.name;
                payment.paidBy = 0;
                paidByText.setText(item.name);
                payment.societyBankId = item.id;
                paidByLabel.setTextColor(highlightColor);
            }
        });
        ledgerPickerDialog.show(getActivity().getSupportFragmentManager(), "ledgerPicker");
    }

    /**
     * Checks run in order: bank accounts, amount, ledger, payer, then reference number. Each check
     * stops at the first failure, but fields already copied into the payment stay written.
     */
    private boolean validateInput() {
        // Returns without a message, because noBankInfoError is already shown for this case.
        if (noBankAccounts) {
            return false;
        }

        String text = amountField.getText().toString();
        if (text.isEmpty()) {
            amountField.setError(getString(R.string.error_field_required));
            return false;
        }
        payment.amount = DialogUtils.parseAmount(text);
        // Parsed amounts of zero or less are rejected, such as "0" or "0.00".
        if (payment.amount.compareTo(BigDecimal.ZERO) <= 0) {
            amountField.setError(getString(R.string.error_field_required));
            return false;
        }

        // A Ledger payment with no ledger chosen reopens the ledger picker instead of showing an
        // error.
        if (payment.paymentMode == PaymentMode.Ledger
                && (payment.societyBankId <= 0)) {
            openLedgerPicker();
            return false;
        }

        if (payment.paidByName == null
                || payment.paidByName.isEmpty()) {
            errorView.showError("Please provide paid by name");
            return false;
        }

        // Bank name and account are copied without being required; only the reference number for
        // the current mode must be non-empty, and it comes from the transaction field or the
        // cheque field.
        if (payment.paymentMode == PaymentMode.BankTransfer
                || payment.paymentMode == PaymentMode.Cheque) {
            payment.bankName = bankNameField.getText().toString();
            payment.accountNo = accountNoField.getText().toString();
            try {
                if (payment.paymentMode == PaymentMode.BankTransfer) {
                    payment.referenceNo = transactionNoField.getText().toString();
                    InputValidator.requireNotEmpty(payment.referenceNo, transactionNoField, getString(R.string.error_field_required));
                } else {
                    payment.referenceNo = chequeNoField.getText().toString();
                    InputValidator.requireNotEmpty(payment.referenceNo, chequeNoField, getString(R.string.error_field_required));
                }
            } catch (AppException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Debounces amount edits: each change cancels any pending recalculation and reschedules it 500
     * ms later. Typing "1250" quickly therefore triggers a single recalculation 500 ms after the
     * last digit.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            handler.removeCallbacks(recalcRunnable);
            handler.postDelayed(recalcRunnable, 500);
        }
    };
}
