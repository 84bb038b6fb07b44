/*
 * Fills a list row for each bill summary of a payment schedule, showing the apartment, a colored
 * status marker, status text and amount. It also routes taps on the row's mail, call and message
 * icons to the ApartmentActions listener. setItems replaces the list and the not-generated wording
 * together. getView reuses rows through a view holder kept in the row's tag, and each icon carries
 * its row's summary as a tag so one onClick can serve all rows.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class PaymentScheduleAdapter extends BaseItemAdapter<BillSummary> implements View.OnClickListener {
  private final ApartmentActions listener;
  /**
   * Passed unchanged to the member dialogs opened from the row icons.
   */
  private final boolean canManage;
  /**
   * Chooses the wording for apartments without a bill; getView reads it on every bind, so it takes
   * effect on the next redraw.
   */
  boolean showNotGenerated;

  PaymentScheduleAdapter(Activity context, boolean canManage, ApartmentActions listener) {
    super(context);
    this.listener = listener;
    this.canManage = canManage;
  }

  /**
   * No change notification is sent here.
   */
  void setItems(boolean showNotGenerated, List<BillSummary> summaryList) {
    this.items = summaryList;
    this.showNotGenerated = showNotGenerated;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    BillSummary summary = getItem(position);
    PaymentViewHolder viewHolder;
    // Listeners are bound once per inflated row; this adapter handles all three icons and tells
    // them apart by view id.
    if (convertView == null) {
      convertView = activity.getLayoutInflater()
        .inflate(R.layout.society_payment_schedule_status_list_item, parent, false);
      viewHolder = new PaymentViewHolder(convertView);
      viewHolder.sendMailButton.setOnClickListener(this);
      viewHolder.callContactButton.setOnClickListener(this);
      viewHolder.sendMessageButton.setOnClickListener(this);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (PaymentViewHolder) convertView.getTag();
    }

    viewHolder.flatNumber.setText(summary.apartment.shortName);
    // A null bill means no payment request exists for the apartment; the amount is blanked so a
    // recycled row shows none.
    if (summary.bill == null) {
      viewHolder.statusMarker.setBackgroundColor(Color.DKGRAY);
      viewHolder.amountText.setText("");
      if (showNotGenerated) {
        viewHolder.statusText.setText("Payment request Not Generated");
        viewHolder.paidOnText.setVisibility(View.GONE);
      } else {
        viewHolder.paidOnText.setVisibility(View.VISIBLE);
        viewHolder.statusText.setText(R.string.payment_request_not_found);
        viewHolder.paidOnText.setText("Excluded by schedule item conditions" +
          " or this apartment added after schedule is created");
      }
    } else {
      // The title is set but hidden by default; of the statuses handled, only 4, 3 and 2 make it
      // visible.
      viewHolder.paidOnText.setVisibility(View.GONE);
      viewHolder.paidOnText.setText(summary.title);
      viewHolder.amountText.setText(summary.amountText);
      switch (summary.bill.status) {
        // E.g. status 4 fills the rejection string with the bill's verification comment.
        case 4:
          viewHolder.statusMarker.setBackgroundColor(Color.RED);
          viewHolder.statusText.setText
            (activity.getString(R.string.payment_verification_rejected, summary.bill.verificationComment));
          viewHolder.paidOnText.setVisibility(View.VISIBLE);
          break;
        case 0:
          viewHolder.statusMarker.setBackgroundColor(Color.YELLOW);
          viewHolder.statusText.setText(R.string.pending_payment);
          break;
        case 3:
          viewHolder.statusMarker.setBackgroundColor(Color.GREEN);
          viewHolder.statusText.setText(R.string.payment_successful);
          viewHolder.paidOnText.setVisibility(View.VISIBLE);
          break;
        case 2:
          viewHolder.statusMarker.setBackgroundColor(Color.YELLOW);
          viewHolder.statusText.setText(R.string.pending_payment_verification);
          viewHolder.paidOnText.setVisibility(View.VISIBLE);
          break;
        case 6:
          viewHolder.statusMarker.setBackgroundColor(Color.DKGRAY);
          viewHolder.statusText.setText(R.string.payment_cancelled);
          break;
      }
    }
    // Tags are reset on every bind, so a recycled row's icons point at the current summary, not
    // the one the row showed before.
    viewHolder.sendMailButton.setTag(summary);
    viewHolder.callContactButton.setTag(summary);
    viewHolder.sendMessageButton.setTag(summary);
    return convertView;
  }

  /**
   * Holds the row's views so the findViewById lookups run once per inflated row.
   */
  private static class PaymentViewHolder {
    final TextView flatNumber, statusText, paidOnText, amountText;
    final ImageView sendMailButton, callContactButton, sendMessageButton;
    final View statusMarker;

    PaymentViewHolder(View convertView) {
      statusMarker = convertView.findViewById(R.id.statusMarker);
      flatNumber = (TextView) convertView.findViewById(R.id.flatNo);
      statusText = (TextView) convertView.findViewById(R.id.paymentStatus);
      paidOnText = (TextView) convertView.findViewById(R.id.paidOn);
      amountText = (TextView) convertView.findViewById(R.id.amount);
      sendMailButton = (ImageView) convertView.findViewById(R.id.sendMail);
      callContactButton = (ImageView) convertView.findViewById(R.id.callContact);
      sendMessageButton = (ImageView) convertView.findViewById(R.id.sendMessage);
    }
  }

  /**
   * A null tag means the icon was never bound, and the tap is ignored. Mail opens the flat members
   * dialog, call opens the apartment member list with the apartment's society id, and message
   * opens its chat group.
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    BillSummary summary = (BillSummary) v.getTag();
    if (summary == null) {
      return;
    }
    if (id == R.id.sendMail) {
      listener.showFlatMembersDialog(summary.apartment, canManage);
    } else if (id == R.id.callContact) {
      listener.showApartmentMembers(summary.apartment, canManage, summary.apartment.societyId);
    } else if (id == R.id.sendMessage) {
      listener.openChatGroup(summary.apartment);
    }
  }
}
