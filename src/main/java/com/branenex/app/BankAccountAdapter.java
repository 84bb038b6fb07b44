/*
 * Lists a society's bank accounts in a ListView-style adapter. Each row shows the account number,
 * an optional bank name, a tappable KYC-pending marker, payment-channel icons and a balance line.
 * setAccounts must run first: it wraps each account in a BankAccountItem whose balance is empty.
 * updateBalances later fills the balance text from a map keyed by ledger id and asks the base
 * adapter to refresh. getView binds each row through a cached view holder, and the
 * KycClickListener given at construction receives taps on the marker.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.branenex.model.LedgerBalance;
import com.branenex.model.SocietyBankAccount;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

class BankAccountAdapter extends BaseItemAdapter<BankAccountAdapter.BankAccountItem> {
    /**
     * May be null; the KYC-pending marker is then shown but gets no click handler.
     */
    private KycClickListener listener;

    /**
     * Pairs an account with its preformatted balance line, so getView only copies text and never
     * formats numbers while scrolling.
     */
    static class BankAccountItem {
        SocietyBankAccount account;
        String balanceText;
    }

    interface KycClickListener {
        void onKycPendingClick(SocietyBankAccount account);
    }

    BankAccountAdapter(Activity context, KycClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BankAccountItem item = getItem(position);
        BankAccountViewHolder holder;
        // A new row is inflated only when there is no recycled view; the holder stored in its tag
        // avoids repeated findViewById calls on reuse.
        if (convertView == null) {
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.society_bank_account_list_item, parent, false);
            holder = new BankAccountViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BankAccountViewHolder) convertView.getTag();
        }
        holder.accountNumberView.setText("A/C: " + item.account.accountNumber);
        if (item.account.bankName == null || item.account.bankName.isEmpty()) {
            holder.bankNameView.setVisibility(View.GONE);
        } else {
            holder.bankNameView.setVisibility(View.VISIBLE);
            holder.bankNameView.setText("Bank: " + item.account.bankName);
        }
        if (item.account.kycDone) {
            holder.kycPendingView.setVisibility(View.GONE);
        } else {
            holder.kycPendingView.setVisibility(View.VISIBLE);
            // The handler is set again on every bind, so a recycled row always reports the account
            // it currently shows.
            if (listener != null) {
                holder.kycPendingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onKycPendingClick(item.account);
                    }
                });
            }
        }

        if (item.account.forPaytm) {
            holder.paytmIcon.setVisibility(View.VISIBLE);
        } else {
            holder.paytmIcon.setVisibility(View.GONE);
        }
        if (item.account.forMobikwik) {
            holder.mobikwikIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mobikwikIcon.setVisibility(View.GONE);
        }
        if (item.account.forUPI) {
            holder.upiIcon.setVisibility(View.VISIBLE);
        } else {
            holder.upiIcon.setVisibility(View.GONE);
        }
        holder.balanceView.setText(item.balanceText);
        return convertView;
    }

    /**
     * Replaces the list with new wrappers whose balance starts as an empty string, so rows show no
     * balance until updateBalances runs; no refresh is requested here.
     */
    void setAccounts(List<SocietyBankAccount> accounts) {
        this.items = new ArrayList<>();
        for (SocietyBankAccount account : accounts) {
            BankAccountItem item = new BankAccountItem();
            item.account = account;
            item.balanceText = "";
            this.items.add(item);
        }
    }

    /**
     * The balance is debit minus credit, rounded half-up to two places and formatted with the
     * default locale's NumberFormat. Example: debit 1500.005 and credit 500 give 1000.005, rounded
     * to 1000.01 and shown as "Balance: 1,000.01" in a US locale. Because NumberFormat drops
     * trailing zeros, 250.50 shows as "250.5". An account with no entry in the map gets the fixed
     * text "Balance: 0.00".
     */
    void updateBalances(LongSparseArray<LedgerBalance> balances) {
        for (BankAccountItem item : itemList) {
            LedgerBalance balance = balances.get(item.account.ledgerId);
            if (balance != null) {
                NumberFormat amountFormat = NumberFormat.getInstance();
                BigDecimal balanceValue
                        = balance.debit.subtract(balance.credit).setScale(2, BigDecimal.ROUND_HALF_UP);
                item.balanceText = "Balance: " + amountFormat.format(balanceValue.doubleValue());
            } else {
                item.balanceText = "Balance: 0.00";
            }
        }
        refreshList(false);
    }

    /**
     * Views are looked up once per inflated row. The three payment-channel icons use the platform
     * ids icon, icon1 and icon2, so the layout must define those ids.
     */
    private static class BankAccountViewHolder {
        final TextView accountNumberView;
        final TextView bankNameView;
        final TextView balanceView;
        final View kycPendingView;
        final View paytmIcon;
        final View mobikwikIcon;
        final View upiIcon;

        BankAccountViewHolder(View view) {
            accountNumberView = view.findViewById(R.id.accountNumber);
            bankNameView = view.findViewById(R.id.bankName);
            balanceView = view.findViewById(R.id.balance);
            kycPendingView = view.findViewById(R.id.kycPending);
            paytmIcon = view.findViewById(android.R.id.icon);
            mobikwikIcon = view.findViewById(android.R.id.icon1);
            upiIcon = view.findViewById(android.R.id.icon2);
        }
    }
}
