/*
 * Binds PendingFlatBillSummary rows showing the flat's short name and total due. The adjustment
 * and bill amount lines appear only when advances are present and nonzero. Three buttons on each
 * row call ApartmentActions for that row's flat. setItems replaces the list and refreshes the
 * view.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.PendingFlatBillSummary;

import java.math.BigDecimal;
import java.util.List;

class PendingBillAdapter extends BaseItemAdapter<PendingFlatBillSummary> {
    private final ApartmentActions listener;
    private final boolean adminMode;

    PendingBillAdapter(Activity activity, boolean adminMode, ApartmentActions listener) {
        super(activity);
        this.listener = listener;
        this.adminMode = adminMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        PendingFlatBillSummary item = getItem(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.society_pending_bill_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleText.setText(item.apartment.shortName);
        // toPlainString avoids exponent notation, so 1E+3 is shown as "1000".
        holder.totalDueText.setText("Total Due: " + item.payable.toPlainString());
        // compareTo ignores scale, so "0.00" counts as zero and hides the lines, whereas equals
        // would not. A null value also hides them.
        if (item.advances != null && item.advances.compareTo(BigDecimal.ZERO) != 0) {
            holder.adjustmentText.setVisibility(View.VISIBLE);
            holder.billAmountText.setVisibility(View.VISIBLE);
            holder.adjustmentText.setText("Adjustments: " + item.advances.toPlainString());
            holder.billAmountText.setText("Bill Amount: " + item.total.toPlainString());
        } else {
            // INVISIBLE rather than GONE keeps every row the same height.
            holder.adjustmentText.setVisibility(View.INVISIBLE);
            holder.billAmountText.setVisibility(View.INVISIBLE);
        }
        // Listeners are set again on every bind, capturing the current item, so a recycled row
        // acts on the flat it now shows.
        holder.sendMailButton.setOnClickListener(v -> listener.showFlatMembersDialog(item.apartment, adminMode));
        holder.callContactButton.setOnClickListener(v -> listener.showApartmentMembers(item.apartment, adminMode, item.apartment.societyId));
        holder.sendMessageButton.setOnClickListener(v -> listener.openChatGroup(item.apartment));
        return convertView;
    }

    void setItems(List<PendingFlatBillSummary> items) {
        // The given list becomes the adapter's backing list as is.
        this.items = items;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        final TextView titleText;
        final TextView totalDueText;
        final TextView adjustmentText;
        final TextView billAmountText;
        final ImageView sendMailButton;
        final ImageView callContactButton;
        final ImageView sendMessageButton;

        ViewHolder(View view) {
            titleText = (TextView) view.findViewById(R.id.title);
            totalDueText = (TextView) view.findViewById(R.id.totalDue);
            adjustmentText = (TextView) view.findViewById(R.id.adjustment);
            billAmountText = (TextView) view.findViewById(R.id.billAmount);
            sendMailButton = (ImageView) view.findViewById(R.id.sendMail);
            callContactButton = (ImageView) view.findViewById(R.id.callContact);
            sendMessageButton = (ImageView) view.findViewById(R.id.sendMessage);
        }
    }
}
