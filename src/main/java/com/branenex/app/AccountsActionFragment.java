/*
 * Shows a fixed list of accounting shortcuts, each of which opens the purchases, expense-order or
 * journal-entry screen with extras that preset ledgers, categories and narrations. The host
 * activity is stored as the listener in onAttach, and the society's permissions are loaded in
 * onActivityCreated. Both callbacks call addActions, which builds the rows only after the
 * permissions are present. Every row except "all expenses" checks canManageExpenses when clicked
 * and reports a refusal through the listener. The TDS row first fetches the society's bill
 * settings from the server and opens the journal entry only if TDS is enabled.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branenex.model.BillSettings;
import com.branenex.model.LedgerType;
import com.branenex.model.SocietyPermissions;
import com.branenex.model.WellKnownLedgerGroupIds;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.SocietyApi;

import retrofit2.Call;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AccountsActionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AccountsActionFragment extends BaseFragment {
    /**
     * Contract the host activity must implement. showError displays refusals and server errors,
     * and getProgressDialog supplies the BillDataProvider handed to the TDS settings request.
     */
    public interface AccountsActionListener {
        void showError(String error);
        BillDataProvider getProgressDialog();
    }

    /**
     * Set in onAttach and cleared in onDetach; the click handlers call it without a null check, so
     * they rely on the fragment being attached.
     */
    private AccountsActionListener listener;
    /**
     * Read from the arguments in onCreate and sent as the "societyId" extra to every screen opened
     * here, and as both arguments of getBillSettings.
     */
    private long societyId;
    /**
     * Null until onActivityCreated loads it; addActions returns early while it is null, so a click
     * handler that reads it only exists once it is set.
     */
    private SocietyPermissions permissions;
    /**
     * Found in onCreateView and used by addActionItem as both the inflation parent and the
     * container the rows are added to.
     */
    private LinearLayout actionContainer;
    /**
     * Guards against adding the action list twice, because addActions is called from both onAttach
     * and onActivityCreated.
     */
    private boolean actionsAdded;

    /**
     * Inflates one row with attachToRoot false, binds its icon, title, description and click
     * handler, and then appends it, so rows appear in the order addActions calls this method.
     */
    private void addActionItem(LayoutInflater inflater, int icon, String title, String description, View.OnClickListener listener) {
        View actionItem = inflater.inflate(R.layout.account_action_list_item, actionContainer, false);
        actionItem.setOnClickListener(listener);
        ImageView imageView = (ImageView) actionItem.findViewById(R.id.actionImage);
        imageView.setImageResource(icon);
        TextView tvTitle = (TextView) actionItem.findViewById(R.id.actionTitle);
        tvTitle.setText(title);
        TextView tvDescription = (TextView) actionItem.findViewById(R.id.actionDescription);
        tvDescription.setText(description);
        actionContainer.addView(actionItem);
    }

    /**
     * The list is built only once permissions are loaded and isAdded() holds, whichever of the two
     * callers gets there last. onCreateView resets actionsAdded so that a new view gets its rows
     * again.
     */
    private void addActions() {
        if (actionsAdded || permissions == null || !isAdded()) {
            return;
        }

        actionsAdded = true;
        // The rows below are added in a fixed order, and each one captures societyId and
        // permissions through its anonymous click handler.
        LayoutInflater inflater = getLayoutInflater();
        // The only row without a permission check: the flag is passed on as "canManageExpenses"
        // for PurchasesActivity to use.
        addActionItem(inflater, R.drawable.purchases, getString(R.string.all_expenses_title), getString(R.string.all_expenses_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PurchasesActivity.class);
                i.putExtra("societyId", societyId);
                i.putExtra("canManageExpenses", permissions.canManageExpenses());
                startActivity(i);
            }
        });
        addActionItem(inflater, R.drawable.add_po, getString(R.string.new_expense_title), getString(R.string.new_expense_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is checked at click time rather than when the list is built, so every
                // row is always shown and a refused click only shows an error.
                if (permissions.canManageExpenses()) {
                    Intent i = new Intent(getActivity(), ExpenseOrderActivity.class);
                    i.putExtra("societyId", societyId);
                    // This is the only expense shortcut that sets hidePayment; the other
                    // ExpenseOrderActivity rows preset a debit ledger and a narration instead.
                    i.putExtra("hidePayment", true);
                    startActivity(i);
                } else {
                    listener.showError("You don't have permissions to manage expenses");
                }
            }
        });
        addActionItem(inflater, R.drawable.water_tanker, getString(R.string.water_tanker_title), getString(R.string.water_tanker_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissions.canManageExpenses()) {
                    Intent i = new Intent(getActivity(), ExpenseOrderActivity.class);
                    i.putExtra("societyId", societyId);
                    i.putExtra("debitDefault", LedgerType.WaterTanker.toString());
                    i.putExtra("narration", "Paid water tanker bill");
                    startActivity(i);
                } else {
                    listener.showError("You don't have permissions to manage expenses");
                }
            }
        });
        addActionItem(inflater, R.drawable.electricity_payment, getString(R.string.elect_title), getString(R.string.elect_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissions.canManageExpenses()) {
                    Intent i = new Intent(getActivity(), ExpenseOrderActivity.class);
                    i.putExtra("societyId", societyId);
                    i.putExtra("debitDefault", LedgerType.CommonElectricity.toString());
                    i.putExtra("narration", "Paid society electricity bill");
                    startActivity(i);
                } else {
                    listener.showError("You don't have permissions to manage expenses");
                }
            }
        });
        addActionItem(inflater, R.drawable.staff_salaries, getString(R.string.staff_salary_title), getString(R.string.staff_salary_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissions.canManageExpenses()) {
                    // Salary preset: credit the cash account, debit salary expenses, preselect the
                    // SalaryExpenses category and pass a "type" extra of 1.
                    Intent i = new Intent(getActivity(), ExpenseOrderActivity.class);
                    i.putExtra("societyId", societyId);
                    i.putExtra("preSelectCategory", "SalaryExpenses");
                    i.putExtra("creditDefault", LedgerType.CashAccount.toString());
                    i.putExtra("debitDefault", LedgerType.SalaryExpenses.toString());
                    i.putExtra("narration", "Salary");
                    i.putExtra("type", 1);
                    startActivity(i);
                } else {
                    listener.showError("You don't have permissions to manage expenses");
                }
            }
        });
        addActionItem(inflater, R.drawable.repair, getString(R.string.repair_title), getString(R.string.repair_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissions.canManageExpenses()) {
                    Intent i = new Intent(getActivity(), ExpenseOrderActivity.class);
                    i.putExtra("societyId", societyId);
                    i.putExtra("debitDefault", LedgerType.RepairExpenses.toString());
                    startActivity(i);
                } else {
                    listener.showError("You don't have permissions to manage expenses");
                }
            }
        });
        addActionItem(inflater, R.drawable.cash_to_bank, getString(R.string.cash_deposit_title), getString(R.string.cash_deposit_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissions.canManageExpenses()) {
                    // Cash deposit: the credit side is fixed to the cash account, and the debit
                    // side is chosen from the bank accounts ledger group with debitLinked set.
                    Intent i = new Intent(getActivity(), JournalEntryActivity.class);
                    i.putExtra("societyId", societyId);
                    i.putExtra("preSelectCategory", "BankDeposit");
                    i.putExtra("creditDefault", LedgerType.CashAccount.toString());
                    i.putExtra("debitGroup", WellKnownLedgerGroupIds.BankAccounts);
                    i.putExtra("debitLinked", true);
                    i.putExtra("creditFixed", true);
                    startActivity(i);
                } else {
                    listener.showError("You don't have permissions to manage accounts");
                }
            }
        });
        addActionItem(inflater, R.drawable.bank_to_cash, getString(R.string.cash_withdraw_title), getString(R.string.cash_withdraw_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissions.canManageExpenses()) {
                    // Withdrawal mirrors the deposit row: the debit side is fixed to cash, and the
                    // credit side comes from the bank accounts group with creditLinked set.
                    Intent i = new Intent(getActivity(), JournalEntryActivity.class);
                    i.putExtra("societyId", societyId);
                    i.putExtra("preSelectCategory", "BankWithdraw");
                    i.putExtra("debitDefault", LedgerType.CashAccount.toString());
                    i.putExtra("creditGroup", WellKnownLedgerGroupIds.BankAccounts);
                    i.putExtra("creditLinked", true);
                    i.putExtra("debitFixed", true);
                    startActivity(i);
                } else {
                    listener.showError("You don't have permissions to manage expenses");
                }
            }
        });
        addActionItem(inflater, R.drawable.bank_interest, getString(R.string.interest_title), getString(R.string.interest_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissions.canManageExpenses()) {
                    // Interest presets the credit ledger by name through creditDefaultName rather
                    // than by LedgerType, and the debit side comes from the bank accounts group.
                    Intent i = new Intent(getActivity(), JournalEntryActivity.class);
                    i.putExtra("societyId", societyId);
                    i.putExtra("preSelectCategory", "BankInterest");
                    i.putExtra("creditDefaultName", "Interest Received");
                    i.putExtra("debitGroup", WellKnownLedgerGroupIds.BankAccounts);
                    i.putExtra("debitLinked", true);
                    i.putExtra("narration", "Bank Interest Received");
                    startActivity(i);
                } else {
                    listener.showError("You don't have permissions to manage accounts");
                }
            }
        });
        addActionItem(inflater, R.drawable.tds_paid, getString(R.string.paid_tds), getString(R.string.paid_tds_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissions.canManageExpenses()) {
                    // A new Retrofit service and call are built on each click. The ApiCallback
                    // below receives the call, the client holder and the host's progress provider,
                    // and is not stored; its onSuccess and onError handle the response.
                    SocietyApi deskApi = getClientHolder ().retrofit.create(SocietyApi.class);
                    Call<BillSettings> call = deskApi.getBillSettings(societyId, societyId);
                    new ApiCallback<BillSettings> (call, getClientHolder(), listener.getProgressDialog()) {
                        @Override
                        public void onSuccess(BillSettings result) {
                            // The TDS journal entry opens only when the fetched settings have
                            // enableTds set; otherwise the user is told how to enable it.
                            if (result.enableTds) {
                                // The fragment is named explicitly because this code runs inside
                                // the anonymous ApiCallback subclass.
                                Intent i = new Intent(AccountsActionFragment.this.getActivity(), JournalEntryActivity.class);
                                i.putExtra("societyId", societyId);
                                i.putExtra("preSelectCategory", "TDSPaid");
                                i.putExtra("creditDefault", LedgerType.CashAccount.toString());
                                i.putExtra("debitDefaultName", "TDS on Contractor 194C");
                                // The debit ledger is preset by name and picked from the duties
                                // and taxes group, while the credit side defaults to the cash
                                // account.
                                i.putExtra("debitGroup", WellKnownLedgerGroupIds.DutiesAndTaxes);
                                i.putExtra("narration", "TDS Paid");
                                AccountsActionFragment.this.startActivity(i);
                            } else {
                                listener.showError("TDS is not enabled. You can enable it by providing a valid TAN number in Accounts Settings.");
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            // Request failures show the callback's message text unchanged.
                            listener.showError(errMsg);

                        }
                    };
                } else {
                    listener.showError("You don't have permissions to manage accounts");
                }
            }
        });
        addActionItem(inflater, R.drawable.miscellaneous_received, getString(R.string.misc_received_title), getString(R.string.misc_received_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissions.canManageExpenses()) {
                    // Miscellaneous income: credit the Miscellaneous ledger and debit the cash
                    // account, with no narration preset.
                    Intent i = new Intent(getActivity(), JournalEntryActivity.class);
                    i.putExtra("societyId", societyId);
                    i.putExtra("preSelectCategory", "MiscellaneousIncome");
                    i.putExtra("creditDefault", LedgerType.Miscellaneous.toString());
                    i.putExtra("debitDefault", LedgerType.CashAccount.toString());
                    startActivity(i);
                } else {
                    listener.showError("You don't have permissions to manage accounts");
                }
            }
        });
    }

    public AccountsActionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AccountsActionFragment.
     */
    public static AccountsActionFragment newInstance(long societyId) {
        // societyId goes into the arguments bundle, which is where onCreate reads it back.
        AccountsActionFragment fragment = new AccountsActionFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate has already set societyId by this point; the permissions are looked up for that
        // society and then given to addActions.
        permissions = SessionHelper.getPermissions(getContext(), societyId).permissions;
        // Second call to addActions, made once the permissions are known and the view has been
        // created.
        addActions();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement AccountsActionListener fails here with a
        // RuntimeException.
        if (context instanceof AccountsActionListener) {
            listener = (AccountsActionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        // First call to addActions; it builds nothing while permissions is still null, which is
        // the case before the first onActivityCreated.
        addActions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Assumes the arguments exist, which holds when the fragment is made through newInstance;
        // a missing key yields 0.
        societyId = args.getLong("societyId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_accounts_action, container, false);

        // Rows are added to this container, so it must be set before addActions can build
        // anything.
        actionContainer = (LinearLayout) v.findViewById(R.id.mainView);
        actionsAdded = false;

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
