/*
 * Shows ledgers in a list with debit and credit text. setLedgers builds one row per ledger with
 * zero balances. updateBalances later fills in formatted amounts by matching ledger ids, then
 * refreshes the list. Each row also keeps a lowercased copy of the ledger name in searchName.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.branenex.model.Ledger;
import com.branenex.model.LedgerBalance;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

class LedgerAdapter extends BaseItemAdapter<LedgerAdapter.LedgerRow> {
  private final NumberFormat numberFormat = NumberFormat.getInstance();

  LedgerAdapter(Activity activity) {
    super(activity);
  }

  /**
   * Holds preformatted display text so getView does no formatting.
   */
  static class LedgerRow {
    public Ledger ledger;
    String searchName;
    String debitText;
    String creditText;
  }

  List<LedgerRow> getItems() {
    return itemList;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row view reuses the holder stored in its tag, which avoids repeated findViewById
    // calls.
    LedgerRow data = getItem(position);
    LedgerViewHolder holder;
    View view;
    if (convertView == null) {
      view = activity.getLayoutInflater().inflate(R.layout.society_ledger_list_item, parent, false);
      holder = new LedgerViewHolder(view);
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (LedgerViewHolder) view.getTag();
    }

    holder.nameView.setText(data.ledger.name);
    holder.debitView.setText(data.debitText);
    holder.creditView.setText(data.creditText);
    return view;
  }

  /**
   * Unlike setRows, this does not notify the list; each ledger's name must be non-null for
   * toLowerCase.
   */
  void setLedgers(List<Ledger> ledgers) {
    items = new ArrayList<>();
    for (Ledger ledger : ledgers) {
      LedgerRow row = new LedgerRow();
      row.ledger = ledger;
      row.debitText = "Dr. 0.00";
      row.creditText = "Cr. 0.00";
      row.searchName = ledger.name.toLowerCase();
      items.add(row);
    }
  }

  void setRows(List<LedgerRow> rows) {
    items = rows;
    notifyDataSetChanged();
  }

  void updateBalances(List<LedgerBalance> ledgerBalances) {
    // Keyed by ledger id; if an id appears twice, the later balance wins.
    LongSparseArray<LedgerBalance> balances = new LongSparseArray<>();
    for (LedgerBalance ledgerBalance : ledgerBalances) {
      balances.put(ledgerBalance.ledgerId, ledgerBalance);
    }
    for (LedgerRow row : itemList) {
      LedgerBalance balance = balances.get(row.ledger.id);
      // Rows with no matching balance keep their previous text, which is the "0.00" default after
      // setLedgers.
      if (balance != null) {
        // Uses the default locale's grouping and up to three fraction digits, so a debit of 1234.5
        // shows as "Dr. 1,234.5" in an English locale.
        row.debitText = "Dr. " + numberFormat.format(balance.debit.doubleValue());
        row.creditText = "Cr. " + numberFormat.format(balance.credit.doubleValue());
      }
    }
    refreshList(false);
  }

  private static class LedgerViewHolder {
    final TextView nameView;
    final TextView debitView;
    final TextView creditView;

    LedgerViewHolder(View view) {
      nameView = view.findViewById(R.id.ledgerName);
      debitView = view.findViewById(R.id.debit);
      creditView = view.findViewById(R.id.credit);
    }
  }
}
