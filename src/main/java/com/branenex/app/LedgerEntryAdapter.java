/*
 * Renders journal entries as rows of one ledger's statement. Each row shows the date, a
 * particulars line naming the other ledger, and the amount in the debit or the credit column,
 * depending on which side of the entry the viewed ledger is on. setData supplies the entries and
 * the ledger lookup used to resolve counterpart names, so it has to run before rows that reference
 * another ledger are drawn. Rows alternate between two grey backgrounds by position.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.branenex.model.JournalEntry;
import com.branenex.model.Ledger;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class LedgerEntryAdapter extends BaseItemAdapter<JournalEntry> {
    /**
     * Maps a ledger id to its Ledger, and getView reads counterpart names from it. Every positive
     * ledgerDebit or ledgerCredit on a shown entry needs a matching key here.
     */
    private LongSparseArray<Ledger> ledgerMap;
    /**
     * Formatter for the default locale, shared by both amount columns.
     */
    private final NumberFormat amountFormat = NumberFormat.getInstance();
    private final SimpleDateFormat dateFormat;
    private final long currentLedgerId;
    private final int oddRowColor;
    private final int evenRowColor;

    private static class ViewHolder {
        final TextView dateView;
        final TextView particularsView;
        final TextView debitView;
        final TextView creditView;

        ViewHolder(View row) {
            dateView = (TextView) row.findViewById(R.id.transactionDate);
            particularsView = (TextView) row.findViewById(R.id.particulars);
            debitView = (TextView) row.findViewById(R.id.debit);
            creditView = (TextView) row.findViewById(R.id.credit);
        }
    }

    LedgerEntryAdapter(long ledgerId, Activity activity) {
        super(activity);
        currentLedgerId = ledgerId;
        // Day and short month, such as 05 Mar, with English month names whatever the device locale
        // is.
        dateFormat = new SimpleDateFormat("dd MMM", Locale.US);
        oddRowColor = Color.parseColor("#cccccc");
        evenRowColor = Color.parseColor("#dddddd");
    }

    void setData(List<JournalEntry> entries, LongSparseArray<Ledger> ledgers) {
        items = entries;
        ledgerMap = ledgers;
    }

    void addEntries(List<JournalEntry> entries) {
        itemList.addAll(entries);
        refreshList(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JournalEntry entry = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.ledger_entry_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The first row (position 0) gets evenRowColor, the next gets oddRowColor, and so on. The
        // colour is set on every bind because a recycled view still carries the previous row's
        // background.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(evenRowColor);
        } else {
            convertView.setBackgroundColor(oddRowColor);
        }

        Date td = entry.transactionDate;
        // A null date is written as blank so a recycled row does not keep an old date.
        if (td != null) {
            holder.dateView.setText(dateFormat.format(td));
        } else {
            holder.dateView.setText("");
        }
        // If the viewed ledger is the credited side, the amount goes in the credit column and the
        // counterpart is ledgerDebit ("By ..."). Every other entry is shown as a debit with
        // counterpart ledgerCredit ("To ..."), even when its debit side is not this ledger either.
        if (entry.ledgerCredit == currentLedgerId) {
            // Amount got credited
            if (entry.ledgerDebit <= 0) {
                holder.particularsView.setText(entry.narration);
                holder.particularsView.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                // The typeface is set in both branches so a recycled row that was bold is reset.
                holder.particularsView.setTypeface(Typeface.DEFAULT);
                if (entry.narration != null && !entry.narration.isEmpty()) {
                    // For example, ledgerDebit 7 named Cash with narration "rent" shows "By Cash"
                    // and then "(rent)" on a second line.
                    holder.particularsView.setText("By " + ledgerMap.get(entry.ledgerDebit).name + "\n(" + entry.narration + ")");
                } else {
                    holder.particularsView.setText("By " + ledgerMap.get(entry.ledgerDebit).name);
                }
            }
            // The unused column is cleared explicitly because the view may be recycled.
            holder.debitView.setText("");
            holder.creditView.setText(amountFormat.format(entry.amount.doubleValue()));

        } else {
            // Amount got debited
            if (entry.ledgerCredit <= 0) {
                holder.particularsView.setText(entry.narration);
                holder.particularsView.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                holder.particularsView.setTypeface(Typeface.DEFAULT);
                if (entry.narration != null && !entry.narration.isEmpty()) {
                    holder.particularsView.setText("To " + ledgerMap.get(entry.ledgerCredit).name + "\n(" + entry.narration + ")");
                } else {
                    holder.particularsView.setText("To " + ledgerMap.get(entry.ledgerCredit).name);
                }
            }
            // The debit amount is formatted the same way; the credit column is blanked for
            // recycled rows.
            holder.debitView.setText(amountFormat.format(entry.amount.doubleValue()));
            holder.creditView.setText("");
        }
        return convertView;
    }


}
