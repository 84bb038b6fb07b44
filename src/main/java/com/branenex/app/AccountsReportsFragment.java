/*
 * Shows a menu of accounting reports in four collapsible sections: income, expense, general ledger
 * and GST. Each row passes its tap to the host activity through the AccountsReportListener it must
 * implement. onCreateView restores each section's expanded flag from shared preferences, under a
 * key built from the society id and the logged-in user id, builds the fixed rows, and then
 * requests the society's bill settings. onPause writes the flags back under the same keys. The GST
 * header and its two rows appear only when the bill settings enable GST, and a broadcast action
 * reloads those settings.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branenex.model.BillSettings;

import app.api.ApiCallback;
import app.api.SocietyApi;
import preference.PreferenceStore;
import retrofit2.Call;

public class AccountsReportsFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the society id and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "societyId";

    /**
     * Read from the arguments in onCreate, before onCreateView runs; it is used for the bill
     * settings request and in every preference key for section state.
     */
    private long societyId;
    /**
     * Host activity cast in onAttach; each row's click handler calls one method on it.
     */
    private AccountsReportListener listener;

    /**
     * Kept as a field because loadBillSettings shows or hides this header after the view is built.
     */
    private View gstLabel;
    private LinearLayout incomeActions;
    private ImageView expandIncomeButton;
    /**
     * The four expanded flags track whether each section's rows are visible. onCreateView
     * overwrites these initial values from preferences, whose defaults match them: income open,
     * the other three closed.
     */
    private boolean incomeExpanded = true;
    private LinearLayout expenseActions;
    private ImageView expandExpenseButton;
    private boolean expenseExpanded = false;
    private LinearLayout generalLedgerActions;
    private ImageView expandGeneralLedgerButton;
    private boolean generalLedgerExpanded = false;
    private LinearLayout gstActions;
    private ImageView expandGstButton;
    private boolean gstExpanded = false;

    public AccountsReportsFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the society id in the arguments bundle rather than a field, so the id is still there
     * when the framework recreates the fragment through the empty constructor.
     */
    public static AccountsReportsFragment newInstance(long societyId) {
        AccountsReportsFragment fragment = new AccountsReportsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM1, societyId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This handler and the ones below each pass one row tap to the listener method for the same
     * report; the View parameter only lets them be used as View.OnClickListener method references.
     */
    private void onPendingBillsClick(View view) {
        listener.openPendingBills();
    }

    private void onReceivablesClick(View view) {
        listener.openReceivables();
    }

    private void onDefaultersClick(View view) {
        listener.openDefaulters();
    }

    private void onInvoicesRaisedClick(View view) {
        listener.openInvoicesRaised();
    }

    private void onFlatIncomeClick(View view) {
        listener.openFlatIncome();
    }

    private void onAdvancesClick(View view) {
        listener.openAdvancesReport();
    }

    private void onHeadwiseIncomeClick(View view) {
        listener.openHeadwiseIncome();
    }

    private void onPayoutClick(View view) {
        listener.openPayoutReport();
    }

    private void onPurchasesClick(View view) {
        listener.openPurchases();
    }

    private void onHeadwiseExpensesClick(View view) {
        listener.openHeadwiseExpenses();
    }

    private void onReceiptPaymentClick(View view) {
        listener.openReceiptPayment();
    }

    private void onCashBankClick(View view) {
        listener.openCashBankFlow();
    }

    private void onIncomeExpenditureClick(View view) {
        listener.openIncomeExpenditure();
    }

    private void onBalanceSheetClick(View view) {
        listener.openBalanceSheet();
    }

    private void onTrialBalanceClick(View view) {
        listener.openTrialBalance();
    }

    private void onAllLedgersClick(View view) {
        listener.openAllLedgers();
    }

    /**
     * Inflates one report row without attaching it, fills its icon, title and description, sets
     * the click handler, then appends the row to parent. Because rows are appended, the order of
     * calls decides the order on screen.
     */
    private void addActionItem(LinearLayout parent, LayoutInflater inflater, int actionImageId, String actionTitle, String actionDescription, View.OnClickListener onClickListener) {
        View actionItemView = inflater.inflate(R.layout.account_report_list_item, parent, false);
        actionItemView.setOnClickListener(onClickListener);
        ((ImageView)actionItemView.findViewById(R.id.actionImage)).setImageResource(actionImageId);
        ((TextView)actionItemView.findViewById(R.id.actionTitle)).setText(actionTitle);
        ((TextView)actionItemView.findViewById(R.id.actionDescription)).setText(actionDescription);
        parent.addView(actionItemView);
    }

    private void loadBillSettings() {
        // Builds the API interface from the shared client holder's Retrofit instance on each load,
        // then asks for the bill settings of this society.
        SocietyApi api = getClientHolder().retrofit.create(SocietyApi.class);
        Call<BillSettings> call = api.getBillSettings(societyId, societyId);
        // The onSuccess override below receives the parsed BillSettings and updates the GST
        // section on screen.
        new ApiCallback<BillSettings>(call, getClientHolder(), null) {
            @Override
            public void onSuccess(BillSettings data) {
                // Each success clears the GST rows before adding them, so a repeated load (see
                // onBroadcastReceived) keeps a single pair.
                if (data.enableGst) {
                    gstLabel.setVisibility(View.VISIBLE);
                    expandGstButton.setVisibility(View.VISIBLE);
                    // Row visibility follows the stored gstExpanded flag, so a section the user
                    // collapsed stays collapsed after a reload; onCreateView already set the arrow
                    // image to match.
                    gstActions.setVisibility(gstExpanded ? View.VISIBLE : View.GONE);
                    LayoutInflater inflater = getLayoutInflater();
                    gstActions.removeAllViews();
                    addActionItem(gstActions, inflater, R.drawable.input_tax_credit, "Input Tax Credit", "Generate report of Input Tax Credit received from purchases", view -> {
                        listener.openGstInputCredit();
                    });
                    addActionItem(gstActions, inflater, R.drawable.output_tax_credit, "Output GST", "Get report of GST payable amount generated form society generated Invoices like Maintenance bill", view -> {
                        listener.openGstOutputCredit();
                    });
                } else {
                    // With GST off, the header, arrow and rows are all hidden, but gstExpanded
                    // keeps its value and onPause still saves it.
                    gstLabel.setVisibility(View.GONE);
                    expandGstButton.setVisibility(View.GONE);
                    gstActions.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Each toggle sets visibility and the arrow from the current flag, then inverts the flag. For
     * example, income starts true, so the first tap hides its rows, shows arrow_down and leaves
     * the flag false. The label and the arrow share this handler, so tapping either one toggles
     * the section.
     */
    private void toggleIncomeSection(View view) {
        if (incomeExpanded) {
            incomeActions.setVisibility(View.GONE);
            expandIncomeButton.setImageResource(R.drawable.arrow_down);
        } else {
            incomeActions.setVisibility(View.VISIBLE);
            expandIncomeButton.setImageResource(R.drawable.arrow_up);
        }
        incomeExpanded = !incomeExpanded;
    }

    /**
     * Same show or hide and arrow swap as the income toggle, applied to the expense rows.
     */
    private void toggleExpenseSection(View view) {
        if (expenseExpanded) {
            expenseActions.setVisibility(View.GONE);
            expandExpenseButton.setImageResource(R.drawable.arrow_down);
        } else {
            expenseActions.setVisibility(View.VISIBLE);
            expandExpenseButton.setImageResource(R.drawable.arrow_up);
        }
        expenseExpanded = !expenseExpanded;
    }

    /**
     * Same pattern for the general ledger rows.
     */
    private void toggleGeneralLedgerSection(View view) {
        if (generalLedgerExpanded) {
            generalLedgerActions.setVisibility(View.GONE);
            expandGeneralLedgerButton.setImageResource(R.drawable.arrow_down);
        } else {
            generalLedgerActions.setVisibility(View.VISIBLE);
            expandGeneralLedgerButton.setImageResource(R.drawable.arrow_up);
        }
        generalLedgerExpanded = !generalLedgerExpanded;
    }

    /**
     * Same pattern for the GST rows; loadBillSettings reads gstExpanded to decide how the rows
     * show after a reload.
     */
    private void toggleGstSection(View view) {
        if (gstExpanded) {
            gstActions.setVisibility(View.GONE);
            expandGstButton.setImageResource(R.drawable.arrow_down);
        } else {
            gstActions.setVisibility(View.VISIBLE);
            expandGstButton.setImageResource(R.drawable.arrow_up);
        }
        gstExpanded = !gstExpanded;
    }

    @Override
    public void onPause() {
        // Saves all four flags under keys built from a fixed name, the society id and the user id,
        // so each user keeps a separate layout for each society; onCreateView reads these same
        // keys.
        long loggedInUserId = SessionHelper.loadUser(getContext()).id;
        SharedPreferences.Editor editor = PreferenceStore.getPreferences(getActivity()).edit();

        editor.putBoolean(DialogUtils.buildCompositeKey("reportIncomeExpended",societyId, loggedInUserId), incomeExpanded);
        editor.putBoolean(DialogUtils.buildCompositeKey("reportExpenseExpended", societyId, loggedInUserId), expenseExpanded);
        editor.putBoolean(DialogUtils.buildCompositeKey("reportGeneralLedgerExpended", societyId, loggedInUserId), generalLedgerExpanded);
        editor.putBoolean(DialogUtils.buildCompositeKey("reportGstExpended", societyId, loggedInUserId), gstExpanded);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // pausing does not wait on storage.
        editor.apply();
        super.onPause();
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int action) {
        // Only this action number starts a reload. The reload is posted with runOnUiThread, so the
        // request and its view updates begin on the main thread.
        if (action == 49) {
            getActivity().runOnUiThread(this::loadBillSettings);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement AccountsReportListener fails here, when the fragment is
        // attached, rather than on the first row tap.
        if (context instanceof AccountsReportListener) {
            listener = (AccountsReportListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments bundle that newInstance sets; societyId must be known before
        // onCreateView builds preference keys.
        societyId = getArguments().getLong(ARG_PARAM1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accounts_reports, container, false);

        // Saved state is read before the views are looked up, so each section opens as the user
        // last left it for this society.
        long loggedInUserId = SessionHelper.loadUser(getContext()).id;
        SharedPreferences sp = PreferenceStore.getPreferences(getActivity());

        incomeExpanded = sp.getBoolean(DialogUtils.buildCompositeKey("reportIncomeExpended", societyId, loggedInUserId), true);
        expenseExpanded = sp.getBoolean(DialogUtils.buildCompositeKey("reportExpenseExpended", societyId, loggedInUserId), false);
        generalLedgerExpanded = sp.getBoolean(DialogUtils.buildCompositeKey("reportGeneralLedgerExpended", societyId, loggedInUserId), false);
        gstExpanded = sp.getBoolean(DialogUtils.buildCompositeKey("reportGstExpended", societyId, loggedInUserId), false);

        View incomeLabel = view.findViewById(R.id.incomeLabel);
        this.expandIncomeButton = view.findViewById(R.id.expandIncomeButton);
        this.incomeActions = view.findViewById(R.id.incomeActions);

        // Sets visibility and arrow from the restored flag: arrow_up means expanded and arrow_down
        // means collapsed, the same mapping the toggle methods use.
        if (incomeExpanded) {
            incomeActions.setVisibility(View.VISIBLE);
            expandIncomeButton.setImageResource(R.drawable.arrow_up);
        } else {
            incomeActions.setVisibility(View.GONE);
            expandIncomeButton.setImageResource(R.drawable.arrow_down);
        }

        View.OnClickListener incomeVisibilityToggle = this::toggleIncomeSection;
        incomeLabel.setOnClickListener(incomeVisibilityToggle);
        expandIncomeButton.setOnClickListener(incomeVisibilityToggle);

        View expenseLabel = view.findViewById(R.id.expenseLabel);
        this.expandExpenseButton = view.findViewById(R.id.expenseButton);
        this.expenseActions = view.findViewById(R.id.expenseActions);

        if (expenseExpanded) {
            expenseActions.setVisibility(View.VISIBLE);
            expandExpenseButton.setImageResource(R.drawable.arrow_up);
        } else {
            expenseActions.setVisibility(View.GONE);
            expandExpenseButton.setImageResource(R.drawable.arrow_down);
        }

        View.OnClickListener expenseVisibilityToggle = this::toggleExpenseSection;
        expenseLabel.setOnClickListener(expenseVisibilityToggle);
        expandExpenseButton.setOnClickListener(expenseVisibilityToggle);

        View generalLedgerLabel = view.findViewById(R.id.generalLedgerLabel);
        this.expandGeneralLedgerButton = view.findViewById(R.id.expandGeneralLedgerButton);
        this.generalLedgerActions = view.findViewById(R.id.generalLedgerActions);

        if (generalLedgerExpanded) {
            generalLedgerActions.setVisibility(View.VISIBLE);
            expandGeneralLedgerButton.setImageResource(R.drawable.arrow_up);
        } else {
            generalLedgerActions.setVisibility(View.GONE);
            expandGeneralLedgerButton.setImageResource(R.drawable.arrow_down);
        }

        View.OnClickListener generalLedgerVisibilityToggle = this::toggleGeneralLedgerSection;
        generalLedgerLabel.setOnClickListener(generalLedgerVisibilityToggle);
        expandGeneralLedgerButton.setOnClickListener(generalLedgerVisibilityToggle);

        // These GST views are stored in fields because loadBillSettings changes them once the
        // response arrives.
        gstLabel = view.findViewById(R.id.gstLabel);
        this.expandGstButton = view.findViewById(R.id.expandGstButton);
        this.gstActions = view.findViewById(R.id.gstActions);

        // The state set here may change when the bill settings arrive, for example when GST is
        // disabled and the whole section is hidden.
        if (gstExpanded) {
            gstActions.setVisibility(View.VISIBLE);
            expandGstButton.setImageResource(R.drawable.arrow_up);
        } else {
            gstActions.setVisibility(View.GONE);
            expandGstButton.setImageResource(R.drawable.arrow_down);
        }

        View.OnClickListener gstVisibilityToggle = this::toggleGstSection;
        gstLabel.setOnClickListener(gstVisibilityToggle);
        expandGstButton.setOnClickListener(gstVisibilityToggle);

        // Fixed rows: eight for income, two for expense and six for the general ledger. The two
        // GST rows are added later, in loadBillSettings, and only when GST is enabled.
        addActionItem(incomeActions, inflater, R.drawable.pending_payments, getString(R.string.acc_pending_bill_title), getString(R.string.acc_pending_bill_desc), this::onPendingBillsClick);
        addActionItem(incomeActions, inflater, R.drawable.member_receivable, getString(R.string.acc_receivable_title), getString(R.string.acc_receivable_desc), this::onReceivablesClick);
        addActionItem(incomeActions, inflater, R.drawable.payment_defaulters, getString(R.string.defaulters), getString(R.string.acc_defaulters_desc), this::onDefaultersClick);
        addActionItem(incomeActions, inflater, R.drawable.invoice_raised, getString(R.string.invoices_raised), getString(R.string.invoices_raised_desc), this::onInvoicesRaisedClick);
        addActionItem(incomeActions, inflater, R.drawable.invoice_paid, getString(R.string.flat_income_title), getString(R.string.flat_income_desc), this::onFlatIncomeClick);
        addActionItem(incomeActions, inflater, R.drawable.advances_paid, getString(R.string.advances_status), getString(R.string.advances_status_desc), this::onAdvancesClick);
        addActionItem(incomeActions, inflater, R.drawable.monthly_income, getString(R.string.headwise_income), getString(R.string.headwise_income_desc), this::onHeadwiseIncomeClick);
        addActionItem(incomeActions, inflater, R.drawable.payout, getString(R.string.payout_report), getString(R.string.payout_report_desc), this::onPayoutClick);

        addActionItem(expenseActions, inflater, R.drawable.purchases, getString(R.string.purchases), getString(R.string.purchases_desc), this::onPurchasesClick);
        addActionItem(expenseActions, inflater, R.drawable.monthly_expense, getString(R.string.headwise_expenses), getString(R.string.headwise_expenses_desc), this::onHeadwiseExpensesClick);

        addActionItem(generalLedgerActions, inflater, R.drawable.receipt_payment, getString(R.string.receipt_and_payment), getString(R.string.receipt_and_payment_desc), this::onReceiptPaymentClick);
        addActionItem(generalLedgerActions, inflater, R.drawable.cash_bank_flow, getString(R.string.cash_bank_title), getString(R.string.cash_bank_desc), this::onCashBankClick);
        addActionItem(generalLedgerActions, inflater, R.drawable.income_expenditure, getString(R.string.income_exp_title), getString(R.string.income_exp_desc), this::onIncomeExpenditureClick);
        addActionItem(generalLedgerActions, inflater, R.drawable.balance_sheet, getString(R.string.balance_sheet), getString(R.string.balance_sheet_desc), this::onBalanceSheetClick);
        addActionItem(generalLedgerActions, inflater, R.drawable.trial_balance, getString(R.string.trial_balance), getString(R.string.trial_balance_desc), this::onTrialBalanceClick);
        addActionItem(generalLedgerActions, inflater, R.drawable.all_ledgers, getString(R.string.all_ledgers), getString(R.string.all_ledgers_desc), this::onAllLedgersClick);

        // Started last, so that every GST view its response updates has already been looked up.
        loadBillSettings();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared when the fragment leaves its host; onAttach sets it again.
        listener = null;
    }

    /**
     * Implemented by the host activity, with one method for each report row, including the two GST
     * rows.
     */
    public interface AccountsReportListener {
        void openPendingBills();
        void openReceivables();
        void openDefaulters();
        void openInvoicesRaised();
        void openFlatIncome();
        void openAdvancesReport();
        void openHeadwiseIncome();
        void openHeadwiseExpenses();
        void openAllLedgers();
        void openGstInputCredit();
        void openGstOutputCredit();
        void openPayoutReport();
        void openPurchases();
        void openReceiptPayment();
        void openCashBankFlow();
        void openIncomeExpenditure();
        void openBalanceSheet();
        void openTrialBalance();
    }
}
