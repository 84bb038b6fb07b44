/*
 * Renders late payment charge rules as two-line list rows. The first line states the charge and
 * how often it applies, and the second states how long after the due date collection starts. Fixed
 * amounts are prefixed with the currency abbreviation from the society settings given at
 * construction.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.LatePaymentConfig;
import com.branenex.model.SocietySettings;

import java.math.RoundingMode;

class PaymentRowAdapter extends BaseItemAdapter<LatePaymentConfig> {

    /**
     * Supplies currAbbrev for fixed-amount titles and is set once, in the constructor.
     */
    private SocietySettings settings;

    /**
     * Caches the two text views of a row so findViewById runs only when a row is first inflated,
     * not on each recycle.
     */
    private static class RowHolder {
        final TextView title;
        final TextView subtitle;

        RowHolder(View root) {
            title = root.findViewById(android.R.id.text1);
            subtitle = root.findViewById(android.R.id.text2);
        }
    }

    PaymentRowAdapter(Activity activity, SocietySettings settings) {
        super(activity);
        this.settings = settings;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LatePaymentConfig config = getItem(position);
        RowHolder holder;
        // A new row is inflated and tagged with its holder only when no recycled view is passed
        // in; otherwise the holder stored in the tag is reused.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2,
                    viewGroup, false);
            holder = new RowHolder(view);
            view.setTag(holder);
        } else {
            holder = (RowHolder) view.getTag();
        }
        // Fixed charges are rounded half-up to two decimals, so 12.345 shows as 12.35. Percentages
        // drop trailing zeros, so 5.50 shows as 5.5%.
        switch (config.rule) {
            case OnceFixed:
                holder.title.setText(settings.currAbbrev + " " + config.charges.setScale(2, RoundingMode.HALF_UP).
                        toPlainString() + " Once");
                break;
            case OncePercent:
                holder.title.setText(config.charges.stripTrailingZeros().toPlainString() +
                        "% of pending amount Once");
                break;
            case DailyFixed:
                holder.title.setText(settings.currAbbrev + " " + config.charges.setScale(2, RoundingMode.HALF_UP).
                        toPlainString() + " Daily");
                break;
            case DailyPercent:
                holder.title.setText(config.charges.stripTrailingZeros().toPlainString() +
                        "% of pending amount Daily");
                break;
            case MonthlyFixed:
                holder.title.setText(settings.currAbbrev + " " + config.charges.setScale(2, RoundingMode.HALF_UP).
                        toPlainString() + " Monthly");
                break;
            case MonthlyPercent:
                holder.title.setText(config.charges.stripTrailingZeros().toPlainString() +
                        "% of pending amount Monthly");
                break;
        }

        // The subtitle is built from the offsets, with each unit made plural above one. For
        // example, monthOffset 1 and dayOffset 3 give "Collect 1 month and 3 days after due date",
        // and dayOffset 2 alone gives "Collect 2 days after due date". Zero or negative offsets
        // give "Collect after due date".
        String txt = "";
        if (config.monthOffset > 0) {
            txt = "Collect " + config.monthOffset + " month" + (config.monthOffset > 1 ? "s" : "");
        }
        if (config.dayOffset > 0) {
            txt += (txt.isEmpty() ? ("Collect " + config.dayOffset) : (" and " + config.dayOffset)) +
                    " day" + (config.dayOffset > 1 ? "s" : "");
        }
        if (txt.isEmpty()) {
            txt = "Collect";
        }
        txt += " after due date";
        holder.subtitle.setText(txt);
        return view;
    }
}
