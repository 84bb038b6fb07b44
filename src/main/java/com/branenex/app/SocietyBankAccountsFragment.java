/*
 * Lists a society's bank accounts with their ledger balances and opens a dialog to add or edit an
 * account. Once the activity exists, loadBankAccounts fetches the accounts. loadLedgerBalances
 * then fetches the financial year config, followed by that year's balances, which
 * showLedgerBalances hands to the adapter keyed by ledger id. Broadcasts can reload the accounts,
 * pause balance reloads or push balances directly, and the shared skipReload flag decides whether
 * a fetched account list also refetches balances. The host activity must implement
 * BankAccountListener, which receives errors, progress and deletions.
 */
package com.branenex.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.collection.LongSparseArray;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.FinancialYearConfig;
import com.branenex.model.LedgerBalance;
import com.branenex.model.SocietyBankAccount;

import app.api.AccountingApi;
import app.api.ApiCallback;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class SocietyBankAccountsFragment extends BaseFragment implements BankAccountAdapter.KycClickListener {

    /**
     * Read from the arguments in onCreate; it is 0 when none were given.
     */
    private long societyId;
    /**
     * Set in onCreateView and nulled in onDestroyView; showLedgerBalances uses the null to tell
     * that the view is gone.
     */
    private ListView listView;

    private BankAccountAdapter bankAccountAdapter;

    private FloatingActionButton addAccountButton;

    /**
     * The fragment's listener, which is set to be the host activity.
     */
    private BankAccountListener listener;
    /**
     * Set by broadcast event type 23 to stop loadLedgerBalances; cleared by event 24 and whenever
     * balances are shown.
     */
    private boolean skipReload;

    public SocietyBankAccountsFragment() {
        // Required empty public constructor
    }

    private void sendKycEmail(SocietyBankAccount account) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Uri uri = Uri.parse("mailto:support@helpdesk.example");
        String subject = "KYC Documents for Bank A/c: " + account.accountNumber;
        String nestedName = getDbHelper().getSocietyTable().getSocietyName(account.societyId);
        // The society name goes in front, so a society named Oak with account 1234 gives the
        // subject "[Oak] KYC Documents for Bank A/c: 1234".
        subject = "[" + nestedName + "] " + subject;
        // The body begins with two blank lines above the marker, so the user's own text goes
        // before the account details.
        String body = "\n\n" +
                "---Put you comment(if any) above this line---" + "\nBank Account Id: " + account.id
                + "\nAccount Holder Name: " + account.accountHolder
                + "\nAccount Number: " + account.accountNumber
                + "\nIFSC: " + account.ifscCode;
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        try {
            startActivity(Intent.createChooser(i, "Submit KYC Documents"));
        } catch (ActivityNotFoundException ex) {
            // Shown when no installed app can handle the mail intent, instead of letting the
            // exception escape.
            Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The society id goes into the arguments bundle rather than a field, so it survives the
     * fragment being recreated. onCreate reads it back.
     */
    public static SocietyBankAccountsFragment newInstance(long societyId) {
        SocietyBankAccountsFragment fragment = new SocietyBankAccountsFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadBankAccounts() {
        // The service comes from the client holder's loading dialog; any error body goes to the
        // host's showError.
        AccountingApi accountingService = getClientHolder().loadingDialog.createService(AccountingApi.class);
        Call<List<SocietyBankAccount>> accountsCall = accountingService.listBankAccounts(societyId);
        new ApiCallback<List<SocietyBankAccount>>(accountsCall, getClientHolder(), null) {
            @Override
            public void onError(int statusCode, String body) {
                listener.showError(body);
            }

            @Override
            public void onSuccess(List<SocietyBankAccount> accounts) {
                // The response can arrive after the view is destroyed; in that case nothing is
                // updated and balances are not fetched.
                if (null == getView()) {
                    return;
                }
                bankAccountAdapter.setAccounts(accounts);
                bankAccountAdapter.notifyDataSetChanged();
                // The empty view is attached only after the first response, so the empty message
                // does not appear while the list is still loading.
                listView.setEmptyView(getView().findViewById(android.R.id.empty));
                // Chained here so each successful account load also refreshes the balances, unless
                // skipReload is set.
                loadLedgerBalances();
            }
        };
    }

    private void loadLedgerBalances() {
        if (this.skipReload) {
            return;
        }
        AccountingApi accountingService = getClientHolder().loadingDialog.createService(AccountingApi.class);
        // Two calls run in sequence: the config supplies the financial year, and the balances are
        // then requested for that year. A failure at either step goes to showError and leaves the
        // current balances as they are.
        Call<FinancialYearConfig> configCall = accountingService.getFinancialYearConfig(societyId, 0);
        new ApiCallback<FinancialYearConfig>(configCall, getClientHolder(), null) {
            @Override
            public void onError(int statusCode, String body) {
                listener.showError(body);
            }

            @Override
            public void onSuccess(FinancialYearConfig config) {
                AccountingApi accountingService = getClientHolder().loadingDialog.createService(AccountingApi.class);
                Call<List<LedgerBalance>> balancesCall = accountingService.getLedgerBalances(societyId, config.financialYear);
                new ApiCallback<List<LedgerBalance>>(balancesCall, getClientHolder(), null) {
                    @Override
                    public void onError(int statusCode, String body) {
                        listener.showError(body);
                    }

                    @Override
                    public void onSuccess(List<LedgerBalance> ledgerBalances) {
                        showLedgerBalances(ledgerBalances);
                    }
                };
            }
        };
    }

    /**
     * Ignored once the view is destroyed or the fragment is no longer in a usable state (the isDetached
     * check). Balances are keyed by ledgerId for the adapter.
     */
    private void showLedgerBalances(List<LedgerBalance> ledgerBalances) {
        if (isDetached() || listView == null) {
            return;
        }
        this.skipReload = false; // allow further reloads
        LongSparseArray<LedgerBalance> balancesMap = new LongSparseArray<>();
        for (LedgerBalance balance : ledgerBalances) {
            balancesMap.put(balance.ledgerId, balance);
        }
        bankAccountAdapter.updateBalances(balancesMap);
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int eventType) {
        // Event 10 reloads the whole list; the load is posted to the UI thread because it ends by
        // updating views.
        if (eventType == 10) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadBankAccounts();
                }
            });
        } else if (eventType == 23) {
            // Later account loads skip their balance fetch until event 24 or a shown balance list
            // clears the flag.
            skipReload = true;
        } else if (eventType == 24) {
            // Event 24 carries the balances in its intent as a serialized ArrayList under
            // "balances", so they are shown without another network call.
            final ArrayList<LedgerBalance> balances = (ArrayList<LedgerBalance>) intent.getSerializableExtra("balances");
            skipReload = false; // data changed, reset
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLedgerBalances(balances);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The add button stays as the layout defines it unless the stored permissions for this
        // society allow managing ledgers.
        boolean canManageLedger = SessionHelper.getPermissions(this.requireContext(), this.societyId).permissions.canManageLedger();
        if (canManageLedger) {
            addAccountButton.show();
        }
        loadBankAccounts();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BankAccountListener) {
            listener = (BankAccountListener) context;
        } else {
            // Attaching to a host that lacks BankAccountListener fails at once instead of at the
            // first callback.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.societyId = getArguments().getLong("societyId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_society_bank_accounts, container, false);
        listView = fragmentView.findViewById(R.id.accountList);
        addAccountButton = fragmentView.findViewById(R.id.addAccount);
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No account is passed when adding; the flag tells the dialog whether the list
                // currently holds no accounts.
                BankAccountDialogFragment dialog = BankAccountDialogFragment.newInstance(null, societyId, bankAccountAdapter.isEmpty());
                dialog.setCallback(new BankAccountDialogFragment.BankAccountCallback() {
                    @Override
                    public void hideProgress() {
                        listener.dismiss();
                    }

                    @Override
                    public void showProgress(String message) {
                        listener.showProgress(message);
                    }

                    // In the add flow, these two callbacks do nothing.
                    @Override
                    public void submitKyc(SocietyBankAccount account) {

                    }

                    @Override
                    public void deleteAccount(long accountId) {

                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), "addBankAccount");
            }
        });
        bankAccountAdapter = new BankAccountAdapter(getActivity(), this);
        listView.setAdapter(bankAccountAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // The tapped row's account is passed for editing; its callbacks route KYC
                // submission to onKycPendingClick and deletion to the host.
                BankAccountDialogFragment dialog = BankAccountDialogFragment.newInstance(((BankAccountAdapter.BankAccountItem) bankAccountAdapter.getItem(pos)).account, societyId, false);
                dialog.setCallback(new BankAccountDialogFragment.BankAccountCallback() {
                    @Override
                    public void hideProgress() {
                        listener.dismiss();
                    }

                    @Override
                    public void showProgress(String message) {
                        listener.showProgress(message);
                    }

                    @Override
                    public void submitKyc(SocietyBankAccount account) {
                        onKycPendingClick(account);
                    }

                    @Override
                    public void deleteAccount(long accountId) {
                        listener.onBankAccountDeleted(accountId);
                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), "updateBankAccount");
            }
        });
        return fragmentView;
    }

    @Override
    public void onKycPendingClick(SocietyBankAccount account) {
        // The message dialog explains the KYC step and is given sendKycEmail for this account as
        // its action.
        DialogUtils.showMessageDialog(
                this.requireContext(),
                "Submit KYC Documents",
                getString(R.string.submit_society_bank_kyc),
                true,
                () -> sendKycEmail(account)
        );
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base call, so a late response reaching showLedgerBalances sees null
        // and stops.
        this.listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the detached activity; callbacks that
        // arrive after this find it null.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface BankAccountListener {
        void onBankAccountDeleted(long accountId);

        void showError(String message);

        void dismiss();

        void showProgress(String message);
    }
}
