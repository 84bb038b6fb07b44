/*
 * Adapts three kinds of entries into picker rows: the generic "Any Bill" choice, a bill schedule,
 * or a payment import configuration. Each row shows an icon, a name, a detail line and a check
 * mark that is visible only for selected entries. The detail line is hidden for the whole adapter
 * when it is created with isBill false.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.SocietyBillSchedule;
import com.branenex.model.SocietyPaymentImportConfig;

public class PaymentSchedulePickerAdapter extends BaseItemAdapter<PaymentSchedulePickerAdapter.ScheduleItem> {

    /**
     * kind tells which field holds data: 0 has neither, 1 uses schedule and 2 uses importConfig,
     * as set by each constructor.
     */
    static class ScheduleItem {
        int kind;
        SocietyBillSchedule schedule;
        SocietyPaymentImportConfig importConfig;
        boolean selected;

        ScheduleItem(boolean selected) {
            this.kind = 0;
            this.selected = selected;
        }

        ScheduleItem(SocietyBillSchedule schedule, boolean selected) {
            this.schedule = schedule;
            this.selected = selected;
            this.kind = 1;
        }

        ScheduleItem(SocietyPaymentImportConfig importConfig, boolean selected) {
            this.importConfig = importConfig;
            this.selected = selected;
            this.kind = 2;
        }
    }

    /**
     * Fixed by the constructor as the inverse of isBill; when true, every row hides its detail
     * line.
     */
    private boolean hideDetails;

    PaymentSchedulePickerAdapter(Activity activity, boolean isBill) {
        super(activity);
        hideDetails = !isBill;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScheduleItem item = getItem(position);
        ScheduleViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.payment_schedule_picker_item,
                    parent, false);
            holder = new ScheduleViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ScheduleViewHolder) convertView.getTag();
        }

        // Any kind other than 0 or 1 goes to the last branch, which reads importConfig, so only
        // kind 2 items may reach it.
        if (item.kind == 0) {
            holder.iconView.setImageResource(R.drawable.any_payment);
            holder.nameView.setText("Any Bill");
            holder.detailView.setText("Advance payment can be used for any type of payment request.");
        } else if (item.kind == 1) {
            holder.iconView.setImageResource(R.drawable.schedule_run);
            holder.nameView.setText(item.schedule.name);
            // A null or empty detail text is replaced by a sentence naming the schedule.
            if (item.schedule.details == null || item.schedule.details.isEmpty()) {
                holder.detailView.setText("Advance payment will be used only for paying bills generated for '" + item.schedule.name +
                        "'");
            } else {
                holder.detailView.setText(item.schedule.details);
            }
        } else {
            holder.iconView.setImageResource(R.drawable.excel_import);
            holder.nameView.setText(item.importConfig.name);
            if (item.importConfig.details == null || item.importConfig.details.isEmpty()) {
                holder.detailView.setText("Advance payment will be used only for paying bills generated for '" + item.importConfig.name +
                        "'");
            } else {
                holder.detailView.setText(item.importConfig.details);
            }
        }

        if (item.selected) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so rows with and without it
            // keep the same layout.
            holder.checkView.setVisibility(View.INVISIBLE);
        }
        // Set on every bind in both directions, so a reused row always matches this adapter's
        // setting.
        if (hideDetails) {
            holder.detailView.setVisibility(View.GONE);
        } else {
            holder.detailView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private static class ScheduleViewHolder {
        final ImageView iconView;
        final View checkView;
        final TextView nameView;
        final TextView detailView;

        ScheduleViewHolder(View view) {
            // The row layout must provide the platform ids icon1, icon2, text1 and text2.
            iconView = (ImageView) view.findViewById(android.R.id.icon1);
            checkView = view.findViewById(android.R.id.icon2);
            nameView = (TextView) view.findViewById(android.R.id.text1);
            detailView = (TextView) view.findViewById(android.R.id.text2);
        }
    }
}
