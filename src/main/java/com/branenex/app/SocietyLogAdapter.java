/*
 * Binds each society change-log entry to a list row. A row shows who made the change and when,
 * relative to now, and the message with any recovery details. It also shows an icon chosen from
 * the entry's reference type or category, an action badge, and a recover button. The adapter is
 * the recover button's click listener and hands the tagged log to the OnRecoverListener given at
 * construction.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.SocietyLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class SocietyLogAdapter extends BaseItemAdapter<SocietyLog> implements View.OnClickListener {
  /**
   * Receives the log whose recover button was tapped.
   */
  interface OnRecoverListener {
    void onRecover(SocietyLog log);
  }

  /**
   * Default-style date format, used only for the recovered-on date.
   */
  private final DateFormat dateFormat;
  private final OnRecoverListener listener;

  /**
   * Caches the row's views; the title, icon and button ids come from android.R, so the row layout
   * must use those framework ids.
   */
  private static class LogViewHolder {
    final TextView dateText, changedByText, messageText;
    final ImageView iconImage, recoverIcon;
    final Button recoverButton;

    LogViewHolder(View view) {
      changedByText = (TextView) view.findViewById(R.id.changedBy);
      dateText = (TextView) view.findViewById(R.id.date);
      messageText = (TextView) view.findViewById(android.R.id.title);
      iconImage = (ImageView) view.findViewById(android.R.id.icon);
      recoverIcon = (ImageView) view.findViewById(android.R.id.icon1);
      recoverButton = (Button) view.findViewById(android.R.id.button1);
    }
  }

  SocietyLogAdapter(Activity context, OnRecoverListener listener) {
    super(context);
    this.dateFormat = SimpleDateFormat.getDateInstance();
    this.listener = listener;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    SocietyLog log = getItem(position);

    LogViewHolder viewHolder;
    if (convertView == null) {
      convertView = activity.getLayoutInflater().inflate(R.layout.society_log_item
        , parent, false);
      viewHolder = new LogViewHolder(convertView);
      // Bound once per inflated row; onClick finds the log through the button's tag instead.
      viewHolder.recoverButton.setOnClickListener(this);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (LogViewHolder) convertView.getTag();
    }

    viewHolder.changedByText.setText(log.changedByName);
    // Recovered entries append who recovered them and the recovery date in the default date style.
    if (log.recovered) {
      viewHolder.messageText.setText(log.message + "\nRecovered By: " + log.recoveredByName +
        "\nRecovered On: " + dateFormat.format(log.recoveredOn));
    } else {
      viewHolder.messageText.setText(log.message);
    }
    // Relative to the current time with a one-day minimum resolution, so entries from within the
    // last day are not shown in hours or minutes.
    viewHolder.dateText.setText(DateUtils.getRelativeTimeSpanString
      (log.changedOn.getTime(), new Date().getTime(), DateUtils.DAY_IN_MILLIS));

    // icon by reference type, falling back to the log category
    int iconId = R.drawable.info_icon;
    switch (log.referenceType) {
      case 2:
        iconId = R.drawable.invoice_raised;
        break;
      case 3:
        iconId = R.drawable.advances_paid;
        break;
      case 4:
        iconId = R.drawable.to_flat;
        break;
      case 5:
        iconId = R.drawable.to_owners;
        break;
      case 14:
        iconId = R.drawable.receipt;
        break;
      case 12:
        iconId = R.drawable.visitor_in;
        break;
      case 8:
        iconId = R.drawable.schedule_run;
        break;
      case 17:
        iconId = R.drawable.documents_white;
        break;
      case 16:
        iconId = R.drawable.facilities;
        break;
      case 15:
        iconId = R.drawable.poll_notification;
        break;
      case 7:
        iconId = R.drawable.nbm_repair_white;
        break;
      case 9:
        iconId = R.drawable.excel_import;
        break;
      case 13:
        iconId = R.drawable.import_data;
        break;
      case 11:
        iconId = R.drawable.staff_white;
        break;
      // Reference types without a case fall back to the category, and a category also without a
      // case keeps the info icon.
      default:
        switch (log.category) {
          case 2:
            iconId = R.drawable.trial_balance;
            break;
          case 3:
            iconId = R.drawable.to_flat;
            break;
          case 9:
            iconId = R.drawable.documents_white;
            break;
          case 5:
            iconId = R.drawable.nbm_repair_white;
            break;
          case 6:
            iconId = R.drawable.visitor_in;
            break;
          case 7:
            iconId = R.drawable.chat_white;
            break;
          case 8:
            iconId = R.drawable.facilities;
            break;
          case 4:
            iconId = R.drawable.to_owners;
            break;
        }
        break;
    }
    viewHolder.iconImage.setImageResource(iconId);

    // The recovered badge takes precedence; only unrecovered entries get a badge by action, and
    // actions without a case hide it.
    if (log.recovered) {
      viewHolder.recoverIcon.setVisibility(View.VISIBLE);
      viewHolder.recoverIcon.setImageResource(R.drawable.nbm_history_white);
      viewHolder.recoverIcon.setBackgroundResource(R.drawable.nbm_rounded_corner_blue_small);
    } else {
      switch (log.action) {
        case 2:
          viewHolder.recoverIcon.setVisibility(View.VISIBLE);
          viewHolder.recoverIcon.setImageResource(R.drawable.add);
          viewHolder.recoverIcon.setBackgroundResource(R.drawable.nbm_rounded_corner_green_small);
          break;
        case 3:
          viewHolder.recoverIcon.setVisibility(View.VISIBLE);
          viewHolder.recoverIcon.setImageResource(R.drawable.nbm_pencil_white);
          viewHolder.recoverIcon.setBackgroundResource(R.drawable.nbm_rounded_corner_yellow_small);
          break;
        case 4:
          viewHolder.recoverIcon.setVisibility(View.VISIBLE);
          viewHolder.recoverIcon.setImageResource(R.drawable.nbm_delete_white);
          viewHolder.recoverIcon.setBackgroundResource(R.drawable.nbm_rounded_corner_red_small);
          break;
        case 5:
          viewHolder.recoverIcon.setVisibility(View.VISIBLE);
          viewHolder.recoverIcon.setImageResource(R.drawable.right);
          viewHolder.recoverIcon.setBackgroundResource(R.drawable.nbm_rounded_corner_green_small);
          break;
        case 6:
          viewHolder.recoverIcon.setVisibility(View.VISIBLE);
          viewHolder.recoverIcon.setImageResource(R.drawable.nbm_error);
          // Unlike the other badges, this one replaces the rounded background with a transparent
          // color.
          viewHolder.recoverIcon.setBackgroundColor(Color.TRANSPARENT);
          break;
        default:
          viewHolder.recoverIcon.setVisibility(View.GONE);
          break;
      }
    }
    // The tag is set only when recovery is allowed; a recycled row may keep an older tag, but a
    // button set to GONE cannot be tapped.
    if (log.canRecover) {
      viewHolder.recoverButton.setVisibility(View.VISIBLE);
      viewHolder.recoverButton.setTag(log);
    } else {
      viewHolder.recoverButton.setVisibility(View.GONE);
    }
    return convertView;
  }

  @Override
  public void onClick(View v) {
    // A missing tag is ignored, so a button never bound to a log does nothing.
    SocietyLog log = (SocietyLog) v.getTag();
    if (log != null) {
      listener.onRecover(log);
    }
  }
}
