/*
 * Turns journal entries into list items and shows them as rows. While items are built, each
 * entry's credit and debit ledger ids are resolved to names through a LongSparseArray. getView
 * recycles rows through a tagged ViewHolder, alternates row backgrounds, and shows the date, the
 * debit and credit names, the optional narration and the amount.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.branenex.model.JournalEntry;
import com.branenex.model.Ledger;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter class for showing list of journal entries
 */
class JournalAdapter extends BaseItemAdapter<JournalAdapter.JournalEntryItem>
{
    /**
     * Stored as the row view's tag, so the findViewById lookups run only once per inflated row.
     */
    private static class ViewHolder
    {
        final TextView creditAmountView;
        final TextView creditView;
        final TextView debitAmountView;
        final TextView debitView;
        final TextView dateView;

        ViewHolder(View view) {
            this.dateView = view.findViewById(R.id.transactionDate);
            this.debitView = view.findViewById(R.id.debitDetails);
            this.creditView = view.findViewById(R.id.creditDetails);
            this.debitAmountView = view.findViewById(R.id.debit);
            this.creditAmountView = view.findViewById(R.id.credit);
        }
    }

    static class JournalEntryItem
    {
        public JournalEntry entry;
        String debitName;
        String creditName;
    }

    /**
     * Uses the device's default locale, so digit grouping follows the device settings.
     */
    private final NumberFormat amountFormat = NumberFormat.getInstance();
    /**
     * Fixed to Locale.US, so month abbreviations stay English on any device, for example "05 Mar".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM", Locale.US);
    private final int oddRowColor = Color.parseColor("#cccccc");
    private final int evenRowColor = Color.parseColor("#dddddd");

    JournalAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Appends to itemList and then calls refreshList(false). An id missing from the ledger map
     * shows as "<Undefined>" rather than failing.
     */
    void addEntries(List<JournalEntry> entries, LongSparseArray<Ledger> ledgers) {
        for(JournalEntry entry : entries) {
            JournalEntryItem item = new JournalEntryItem();
            item.entry = entry;
            Ledger ledger = ledgers.get(entry.ledgerCredit);
            item.creditName = ledger != null ? ledger.name : "<Undefined>";
            ledger = ledgers.get(entry.ledgerDebit);
            item.debitName = ledger != null ? ledger.name : "<Undefined>";
            this.itemList.add(item);
        }
        refreshList(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JournalEntryItem item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.journal_entry_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Position 0 and other even rows get the #dddddd color, and odd rows get #cccccc. The
        // color is set every time because recycled rows keep their old background.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(this.evenRowColor);
        } else {
            convertView.setBackgroundColor(this.oddRowColor);
        }
        holder.dateView.setText(dateFormat.format(item.entry.transactionDate));
        holder.debitView.setText("By " + item.debitName);
        // An entry carries a single amount, so the same formatted value appears in both the debit
        // and credit columns.
        holder.debitAmountView.setText(amountFormat.format(item.entry.amount.doubleValue()));
        // With a narration, the credit text gains a second line, for example "To Cash" followed by
        // "(Rent)" on the next line. A null or empty narration adds nothing.
        if (item.entry.narration == null || item.entry.narration.isEmpty()) {
            holder.creditView.setText("To " + item.creditName);
        } else {
            holder.creditView.setText("To " + item.creditName + "\n(" + item.entry.narration + ")");
        }
        holder.creditAmountView.setText(amountFormat.format(item.entry.amount.doubleValue()));
        return convertView;
    }

    /**
     * Builds items the same way addEntries does, but assigns a new list to items instead of
     * appending to itemList, and calls no refresh itself.
     */
    void setEntries(List<JournalEntry> entries, LongSparseArray<Ledger> ledgers) {
        this.items = new ArrayList<>();
        for(JournalEntry entry : entries) {
            JournalEntryItem item = new JournalEntryItem();
            item.entry = entry;
            Ledger ledger = ledgers.get(entry.ledgerCredit);
            item.creditName = ledger != null ? ledger.name : "<Undefined>";
            ledger = ledgers.get(entry.ledgerDebit);
            item.debitName = ledger != null ? ledger.name : "<Undefined>";
            this.items.add(item);
        }
    }
}
