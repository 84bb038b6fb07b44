/*
 * Shows a searchable list of ledgers in a dialog and hands the tapped ledger back. The ledgers
 * come from the LedgerPickerListener through a TaskCallback and go into LedgerAdapter, which
 * filters them by name as the user types. The listener must be set with setPickerListener before
 * the view is created; without it no ledgers are requested and selections are not reported.
 */
package com.branenex.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.branenex.model.Ledger;

import app.callback.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public class LedgerPickerDialog extends DialogFragment {

    /**
     * Both the source of the ledgers and the receiver of the selection; it may be null.
     */
    private LedgerPickerListener pickerListener;
    private ProgressBar progressBar;

    public static LedgerPickerDialog newInstance() {
        return new LedgerPickerDialog();
    }

    public void setPickerListener(LedgerPickerListener pickerListener) {
        this.pickerListener = pickerListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ledger_picker, container, false);

        final LedgerAdapter adapter = new LedgerAdapter(getActivity());

        ListView ledgerList = (ListView) view.findViewById(R.id.ledgerList);
        EditText filterText = (EditText) view.findViewById(R.id.filterText);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        ledgerList.setAdapter(adapter);

        ledgerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap dismisses the dialog whether or not a listener is set.
                if(pickerListener != null) {
                    Ledger ledger = adapter.getItem(position);
                    pickerListener.onLedgerSelected(ledger);
                }
                dismiss();
            }
        });

        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters on every edit; text typed before the ledgers arrive is kept, and
                // setLedgers applies it.
                adapter.setFilter(s.toString());
            }
        });

        // getDialog is null when the fragment is shown embedded rather than as a dialog, and then
        // no title feature is requested.
        if(getDialog() != null) {
            getDialog().requestWindowFeature(STYLE_NO_TITLE);
        }

        if(pickerListener != null) {
            // Success fills the adapter; a warning only hides the progress bar and leaves the list
            // as it was.
            pickerListener.loadLedgers(new TaskCallback<List<Ledger>>() {
                @Override
                protected void onSuccess(List<Ledger> result) {
                    adapter.setLedgers(result);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                protected void onWarn(int status, String message) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        return view;
    }

    /**
     * Contract for the host: supply the ledgers through the callback and receive the chosen one.
     */
    interface LedgerPickerListener {
        void loadLedgers(TaskCallback<List<Ledger>> callback);
        void onLedgerSelected(Ledger ledger);
    }

    /**
     * ledgers holds the full list; applyFilter rebuilds the inherited items list from it.
     */
    private static class LedgerAdapter extends BaseItemAdapter<Ledger> {

        /**
         * Raw filter text; it is trimmed and lowercased only when applied.
         */
        private String filterText = "";
        private List<Ledger> ledgers = new ArrayList<>();

        LedgerAdapter(Activity ctx) {
            super(ctx);
        }

        private void applyFilter() {
            // With no ledgers the visible items are left untouched, so an empty result does not
            // clear rows shown earlier.
            if(ledgers == null || ledgers.isEmpty()) return;
            items = new ArrayList<>();
            // Matches the trimmed, lowercased text as a substring of the lowercased ledger name,
            // and blank text keeps every ledger. Example: " cash " matches "Petty Cash". Ledger
            // names must be non-null while a filter is active.
            String text = filterText.trim().toLowerCase();
            boolean applyFilter = !text.isEmpty();
            for(Ledger ledger : ledgers) {
                if(applyFilter) {
                    if (ledger.name.toLowerCase().contains(text))
                        items.add(ledger);
                } else {
                    items.add(ledger);
                }
            }
            notifyDataSetChanged();
        }

        void setLedgers(List<Ledger> ledgers) {
            this.ledgers = ledgers;
            applyFilter();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LedgerItemViewHolder holder;
            Ledger data = getItem(position);
            if(convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                holder = new LedgerItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LedgerItemViewHolder) convertView.getTag();
            }
            holder.labelView.setText(data.name);
            return convertView;
        }

        /**
         * Stores the text and refilters right away.
         */
        public void setFilter(String filter) {
            this.filterText = filter;
            applyFilter();
        }
    }

    /**
     * Holds the single text view of a simple_list_item_1 row.
     */
    public static class LedgerItemViewHolder {

        final TextView labelView;

        public LedgerItemViewHolder(View rowView) {
            labelView = (TextView) rowView.findViewById(android.R.id.text1);
        }
    }
}
