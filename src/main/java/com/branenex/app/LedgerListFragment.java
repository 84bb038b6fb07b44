/*
 * Lists a society's ledgers with a search filter, and with an add button for users allowed to
 * manage them. Loading runs in a chain. First the ledgers are fetched, sorted by name ignoring
 * case and given to the adapter. Then loadBalances fetches the financial-year config, and after it
 * the balances for that year. Only then does it snapshot all rows into allRows and apply the
 * current filter. Local broadcasts with codes 11 and 12 rerun only the balance step, while 10 and
 * 13 rerun the whole chain. Searching has no effect until the first balance load has filled
 * allRows.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.FinancialYearConfig;
import com.branenex.model.Ledger;
import com.branenex.model.LedgerBalance;

import app.api.AccountingApi;
import app.api.ApiCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LedgerListFragment extends BaseFragment {
    private long societyId;
    private LedgerAdapter adapter;
    private View progressBar;
    private OnLedgerInteractionListener listener;
    private FloatingActionButton addButton;
    /**
     * Kept in lower case. It is matched as a substring against each row's searchName.
     */
    private String filterQuery = "";
    /**
     * Unfiltered copy of the adapter rows, taken after each successful balance load. It stays null
     * until then, and applyFilter returns early while it is null.
     */
    private List<LedgerAdapter.LedgerRow> allRows;

    public static LedgerListFragment newInstance(long societyId) {
        LedgerListFragment fragment = new LedgerListFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        // Arguments go into the fragment's argument bundle so a recreated fragment can restore
        // societyId in onCreate.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // societyId has already been read from the arguments in onCreate. The add button is revealed
        // only for users who can manage ledgers.
        loadLedgers();
        if (SessionHelper.getPermissions(getContext(), societyId).permissions.canManageLedger()) {
            addButton.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive the error callbacks that the load
        // requests send through listener.
        if (context instanceof OnLedgerInteractionListener) {
            listener = (OnLedgerInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, societyId stays 0.
        if (getArguments() != null) {
            societyId = getArguments().getLong("societyId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_society_ledgers, container, false);
        ListView ledgerList = (ListView) view.findViewById(R.id.ledgerList);
        // The footer is added as non-selectable, with no data object, after the ledger rows.
        ledgerList.addFooterView(inflater.inflate(R.layout.empty_footer, ledgerList, false), null, false);
        progressBar = view.findViewById(R.id.progressBar);
        // Stays visible until the ledger list has loaded; loadLedgers' onSuccess hides it.
        progressBar.setVisibility(View.VISIBLE);
        SearchView searchView = (SearchView) view.findViewById(R.id.searchView);
        searchView.setSubmitButtonEnabled(false);
        addButton = (FloatingActionButton) view.findViewById(R.id.addLedger);
        // The add button opens SocietyLedgerActivity with only the society id. A long press opens
        // the same activity and also passes the pressed ledger and its id.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SocietyLedgerActivity.class);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            }
        });
        adapter = new LedgerAdapter(getActivity());
        ledgerList.setAdapter(adapter);
        ledgerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap opens that ledger's entries through openLedger.
                Ledger ledger = adapter.getItem(i).ledger;
                openLedger(ledger);
            }
        });
        ledgerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Ledger ledger = adapter.getItem(i).ledger;
                Intent intent = new Intent(getContext(), SocietyLedgerActivity.class);
                intent.putExtra("societyId", societyId);
                intent.putExtra("ledger", ledger);
                intent.putExtra("ledgerId", ledger.id);
                startActivity(intent);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Lower-cases each keystroke's full query and refilters at once. Returning false
                // leaves the default SearchView handling in place.
                LedgerListFragment.this.filterQuery = s.toLowerCase();
                applyFilter();
                return false;
            }
        });
        return view;
    }

    /**
     * Substring match on searchName. An empty query restores all rows. For example, rows with
     * searchName "cash" and "water bill" and the query "bill" leave only the second row.
     */
    private void applyFilter() {
        if (allRows == null) return;
        if (filterQuery.isEmpty()) {
            adapter.setRows(allRows);
        } else {
            List<LedgerAdapter.LedgerRow> filtered = new ArrayList<>();
            for (LedgerAdapter.LedgerRow row : allRows) {
                if (row.searchName.contains(filterQuery)) {
                    filtered.add(row);
                }
            }
            adapter.setRows(filtered);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    private void openLedger(Ledger ledger) {
        // A row without a ledger is ignored rather than opening an empty entries screen.
        if (ledger == null) {
            return;
        }
        Intent intent = new Intent(getContext(), ViewLedgerEntriesActivity.class);
        intent.putExtra("ledger", ledger);
        startActivity(intent);

    }

    private void loadLedgers() {
        // The ApiCallback is built around the call; its onSuccess or onError receives the outcome.
        // Errors go to the host through listener.showError.
        Call<List<Ledger>> call = getClientHolder().retrofit.create(AccountingApi.class)
                .listLedgers(societyId);
        new ApiCallback<List<Ledger>>(call, getClientHolder(), null) {
            @Override
            public void onError(int statusCode, String message) {
                LedgerListFragment.this.listener.showError(message);
            }

            @Override
            public void onSuccess(List<Ledger> result) {
                // Sorts the returned list in place by name, ignoring case, before the adapter sees
                // it.
                Collections.sort(result, new Comparator<Ledger>() {
                    @Override
                    public int compare(Ledger o1, Ledger o2) {
                        return o1.name.compareToIgnoreCase(o2.name);
                    }
                });
                LedgerListFragment.this.adapter.setLedgers(result);
                LedgerListFragment.this.adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                // Balances are fetched only after the ledgers are in the adapter, so
                // updateBalances applies to the list that was just set.
                loadBalances();
            }
        };
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int receiverCode) {
        // Two separate switches are used, so each code is checked against both groups. Codes 11
        // and 12 refresh only the balances. Codes 10 and 13 reload the ledgers, which then reloads
        // the balances too. Both are posted to the UI thread because they touch views and the
        // adapter.
        switch (receiverCode) {
            case 11:
            case 12:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadBalances();
                    }
                });
                break;
        }
        switch (receiverCode) {
            case 10:
            case 13:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadLedgers();
                    }
                });
                break;
        }
    }

    private void loadBalances() {
        // Code 23 goes out on the local "action" broadcast before any request. Code 24 is sent
        // only when the balances arrive, so a failed request is never followed by code 24.
        Intent progressIntent = new Intent("action");
        progressIntent.putExtra("code", 23);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(progressIntent);
        Call<FinancialYearConfig> call = getClientHolder()
                .retrofit.create(AccountingApi.class).getFinancialYearConfig(societyId, 0);
        new ApiCallback<FinancialYearConfig>(call, getClientHolder(), null) {
            @Override
            public void onError(int statusCode, String message) {
                LedgerListFragment.this.listener.showError(message);
            }

            @Override
            public void onSuccess(FinancialYearConfig financialYearConfig) {
                // A nested request, because the balances need the financialYear from the config
                // response.
                Call<List<LedgerBalance>> call = getClientHolder()
                        .retrofit.create(AccountingApi.class)
                        .getLedgerBalances(societyId, financialYearConfig.financialYear);
                new ApiCallback<List<LedgerBalance>>(call, getClientHolder(), null) {
                    @Override
                    public void onError(int statusCode, String message) {
                        LedgerListFragment.this.listener.showError(message);
                    }

                    @Override
                    public void onSuccess(List<LedgerBalance> result) {
                        adapter.updateBalances(result);
                        // Snapshots the rows after the balances are applied, so filtering works on
                        // rows that already carry their balances. applyFilter then puts the
                        // current query back over them.
                        allRows = new ArrayList<>(adapter.getItems());
                        applyFilter();
                        Intent intent = new Intent("action");
                        intent.putExtra("code", 24);
                        // The balances are wrapped in an ArrayList so the list can travel as a
                        // Serializable intent extra with code 24.
                        intent.putExtra("balances", new ArrayList<>(result));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                };
            }
        };
    }

    public interface OnLedgerInteractionListener {
        void showError(String errorMessage);
    }
}
