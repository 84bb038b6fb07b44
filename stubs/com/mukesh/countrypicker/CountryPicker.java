// Stand-in for the country picker library, which no registry serves: countries of the JDK's locales with libphonenumber's calling codes.
package com.mukesh.countrypicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Offers the countries of {@link Locale#getISOCountries()} that have a calling code in
 * libphonenumber, in a searchable dialog, and looks countries up by ISO code or by the SIM.
 */
public class CountryPicker {

    private final Context context;
    private final OnCountryPickerListener listener;
    private final List<Country> countries = new ArrayList<>();

    private CountryPicker(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String packageName = context.getPackageName();
        for (String code : Locale.getISOCountries()) {
            int callingCode = phoneNumberUtil.getCountryCodeForRegion(code);
            if (callingCode == 0) {
                continue;
            }
            String name = new Locale("", code).getDisplayCountry();
            int flag = context.getResources().getIdentifier(
                    "flag_" + code.toLowerCase(Locale.ROOT), "drawable", packageName);
            countries.add(new Country(code, name, "+" + callingCode, flag));
        }
        Collator collator = Collator.getInstance();
        Collections.sort(countries, (a, b) -> collator.compare(a.toString(), b.toString()));
    }

    /** Shows the countries in a dialog with a search field; a tap reports the country and closes it. */
    public void showDialog(Activity activity) {
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<>(countries));
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(android.R.string.search_go);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            Country country = adapter.getItem(position);
            dialog.dismiss();
            if (listener != null) {
                listener.onSelectCountry(country);
            }
        });
        dialog.show();
    }

    /** The country of the SIM card, or null when there is no SIM country or it is not offered. */
    public Country getCountryFromSIM() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        String simCountry = telephonyManager.getSimCountryIso();
        if (simCountry == null || simCountry.isEmpty()) {
            return null;
        }
        return getCountryByISO(simCountry);
    }

    /** The country with the given ISO 3166 code (any case), or null when it is not offered. */
    public Country getCountryByISO(String countryIsoCode) {
        for (Country country : countries) {
            if (country.getCode().equalsIgnoreCase(countryIsoCode)) {
                return country;
            }
        }
        return null;
    }

    public static class Builder {

        private Context context;
        private OnCountryPickerListener listener;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        public CountryPicker build() {
            return new CountryPicker(this);
        }
    }
}
