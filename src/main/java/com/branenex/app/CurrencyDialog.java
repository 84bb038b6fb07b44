/*
 * Lets the user pick a currency from a list of those Currency.getAvailableCurrencies reports,
 * sorted by code, or type the fields by hand. The listener supplies the starting values and
 * receives the trimmed result. onCreateView builds the list and fills the fields from the current
 * settings; tapping a list entry overwrites four fields, and Save checks the code before calling
 * the listener and closing.
 */
package com.branenex.app;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.branenex.model.SocietySettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * DialogFragment for the society currency: a list of the known currencies fills in the code,
 * symbol, abbreviation and name, which stay editable together with the name of the subunit. Save
 * hands all five to the listener.
 */
public class CurrencyDialog extends DialogFragment {

    /**
     * Caller supplies the current settings and receives the chosen currency.
     */
    public interface SaveListener {
        /**
         * Arguments arrive trimmed; only ccId is checked to be non-empty, so the others may be
         * empty strings.
         */
        void onSave(String ccId, String symbol, String abbrev, String desc, String subunit);

        /**
         * Read once in onCreateView to fill the fields; null leaves them empty.
         */
        SocietySettings getSettings();
    }

    private SaveListener saveListener;
    /**
     * Kept in the same order as the list labels, so a clicked position maps straight to its
     * Currency.
     */
    private List<Currency> currencies;
    private EditText codeField;
    private EditText symbolField;
    private EditText abbrevField;
    private EditText nameField;
    private EditText subunitField;

    /**
     * Creates the dialog; the caller shows it. As with TimeZonePicker the listener lives in a
     * field, so an instance the system recreates has none and Save only closes it.
     */
    public static CurrencyDialog show(SaveListener listener) {
        CurrencyDialog dialog = new CurrencyDialog();
        dialog.saveListener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_currency_picker, container, false);
        ListView listView = view.findViewById(android.R.id.list);
        codeField = view.findViewById(R.id.currencyCode);
        symbolField = view.findViewById(R.id.currencySymbol);
        abbrevField = view.findViewById(R.id.currencyAbbrev);
        nameField = view.findViewById(R.id.currencyName);
        subunitField = view.findViewById(R.id.currencySubunit);
        Button saveButton = view.findViewById(android.R.id.button1);
        Button cancelButton = view.findViewById(android.R.id.button2);

        // Sorted by code, e.g. EUR before USD, so labels and currencies share one order.
        currencies = new ArrayList<>(Currency.getAvailableCurrencies());
        Collections.sort(currencies, (a, b) -> a.getCurrencyCode().compareTo(b.getCurrencyCode()));
        List<String> labels = new ArrayList<>();
        for (Currency currency : currencies) {
            // The label shows the code and the display name in the default locale.
            labels.add(currency.getCurrencyCode() + " - " + currency.getDisplayName());
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(this::onCurrencyClick);

        // The settings fill the fields after the list is built, and they stay until the user taps
        // a currency.
        SocietySettings settings = saveListener != null ? saveListener.getSettings() : null;
        if (settings != null) {
            codeField.setText(settings.currency);
            symbolField.setText(settings.currSymbol);
            abbrevField.setText(settings.currAbbrev);
            nameField.setText(settings.currLong);
            subunitField.setText(settings.currDecimal);
        }
        saveButton.setOnClickListener(this::onSaveClick);
        cancelButton.setOnClickListener(v -> dismiss());
        return view;
    }

    private void onCurrencyClick(AdapterView<?> parent, View view, int position, long id) {
        Currency currency = currencies.get(position);
        codeField.setText(currency.getCurrencyCode());
        // Symbol for the default locale, which Currency gives as the code itself where it knows no
        // local symbol.
        symbolField.setText(currency.getSymbol(Locale.getDefault()));
        // The abbreviation starts as the code; the subunit field keeps whatever it held.
        abbrevField.setText(currency.getCurrencyCode());
        nameField.setText(currency.getDisplayName());
    }

    private void onSaveClick(View view) {
        String code = codeField.getText().toString().trim();
        // An empty or blank code marks the field and keeps the dialog open.
        if (code.isEmpty()) {
            codeField.setError(getString(R.string.error_field_required));
            return;
        }
        if (saveListener != null) {
            saveListener.onSave(code, symbolField.getText().toString().trim(),
                    abbrevField.getText().toString().trim(), nameField.getText().toString().trim(),
                    subunitField.getText().toString().trim());
        }
        // Closes after a valid Save even when no listener is set.
        dismiss();
    }
}
