/*
 * Lists a society's bank accounts in a dialog and reports the tapped one. onCreateView inflates
 * the list, starts the listBankAccounts request and fills the adapter when it succeeds. A failure
 * is written into the empty-text view instead. The listener comes from setSelectListener rather
 * than the arguments, so a tap with no listener simply closes the dialog.
 */
package com.branenex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.branenex.model.SocietyBankAccount;

import app.api.AccountingApi;
import app.api.ApiCallback;

import java.util.List;

import retrofit2.Call;

public class BankAccountPicker extends DialogHostFragment {
    public interface BankAccountSelectListener {
        void onBankAccountSelected(SocietyBankAccount account);
    }
    private BankAccountAdapter accountAdapter;
    private BankAccountSelectListener selectListener;
    /**
     * Read from the arguments in onCreate; 0 when none were supplied.
     */
    private long societyId;
    private ListView accountList;
    private View progressView;
    private TextView emptyText;

    public static BankAccountPicker newInstance(long societyId) {
        BankAccountPicker list = new BankAccountPicker();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        list.setArguments(args);
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            societyId = args.getLong("societyId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bank_picker, container, false);
        accountList = view.findViewById(android.R.id.list);
        progressView = view.findViewById(android.R.id.progress);
        emptyText = view.findViewById(android.R.id.empty);
        // The adapter starts with no accounts and is filled in onSuccess.
        accountAdapter = new BankAccountAdapter(getActivity(), null);
        accountList.setAdapter(accountAdapter);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (selectListener != null)
                    selectListener.onBankAccountSelected(((BankAccountAdapter.BankAccountItem) accountAdapter.getItem(i)).account);
                dismiss();
            }
        });
        Call<List<SocietyBankAccount>> call = initState().retrofit
                .create(AccountingApi.class)
                .listBankAccounts(societyId);
        new ApiCallback<List<SocietyBankAccount>>(call, initState(), null) {
            @Override
            public void onError(int code, String message) {
                progressView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                // The empty-text view doubles as the error display. It is made visible directly
                // because no empty view is attached to the list yet.
                emptyText.setText("ERROR: " + message);
            }

            @Override
            public void onSuccess(List<SocietyBankAccount> accounts) {
                progressView.setVisibility(View.GONE);
                // Attaching the empty view only here means it appears only when a successful load
                // returns no accounts.
                accountList.setEmptyView(emptyText);
                accountAdapter.setAccounts(accounts);
                accountAdapter.notifyDataSetChanged();
            }
        };
        // Removes the dialog's title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRetainInstance(false);
        return view;
    }

    public void setSelectListener(BankAccountSelectListener selectListener) {
        this.selectListener = selectListener;
    }
}
