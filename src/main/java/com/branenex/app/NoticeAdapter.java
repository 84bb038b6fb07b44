/*
 * Lists society notices in one of two modes. In manage mode a row shows how many members read a
 * published notice; otherwise it shows when the current user read it. The adapter keeps its own
 * list. addNotices and setNotices change that list without notifying, so callers refresh the view
 * themselves, whereas markRead notifies when it finds the notice. getView sets the subject, with a
 * draft prefix for unpublished notices. It also sets the time, text colours and icons from the
 * read and published flags, and the recipient label from targetType.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.SocietyNotice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class NoticeAdapter extends BaseAdapter {
  private final Activity activity;
  private final List<SocietyNotice> notices;
  private final boolean manageMode;

  NoticeAdapter(Activity activity, boolean manageMode) {
    this.activity = activity;
    notices = new ArrayList<>();
    this.manageMode = manageMode;
  }

  /**
   * Appends to the current list without checking for duplicates.
   */
  void addNotices(List<SocietyNotice> notices) {
    this.notices.addAll(notices);
  }

  @Override
  public SocietyNotice getItem(int position) {
    return notices.get(position);
  }

  @Override
  public long getItemId(int i) {
    // The id is the position, so it changes whenever notices are added or replaced.
    return i;
  }

  /**
   * Stops at the first notice with a matching id and records the current time as readOn locally;
   * an unknown id changes nothing and triggers no refresh.
   */
  void markRead(long noticeId) {
    boolean modified = false;
    for (SocietyNotice notice : notices) {
      if (notice.id == noticeId) {
        notice.read = true;
        notice.readOn = new Date();
        modified = true;
        break;
      }
    }
    if (modified) {
      notifyDataSetChanged();
    }
  }

  void setNotices(List<SocietyNotice> notices) {
    // Copies the references into the adapter's own list, so later changes to the caller's list do
    // not reach it.
    this.notices.clear();
    this.notices.addAll(notices);
  }

  @Override
  public int getCount() {
    return notices.size();
  }

  @Override
  public View getView(int i, View convertView, ViewGroup parent) {
    SocietyNotice notice = getItem(i);
    NoticeViewHolder holder;
    if (convertView == null) {
      convertView = activity.getLayoutInflater().inflate(R.layout.society_notice_list_item, parent, false);
      holder = new NoticeViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (NoticeViewHolder) convertView.getTag();
    }

    long now = new Date().getTime();
    // formatSameDayTime shows only the time when the notice changed today, and only the date
    // otherwise.
    CharSequence timeDisplay = DateUtils.formatSameDayTime(notice.modifiedDate.getTime(), now,
        SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
    String readMessage;

    holder.messageView.setText(DialogUtils.fromHtml(notice.message));
    holder.subjectView.setText(notice.published ? notice.subject : ("[DRAFT] " + notice.subject));
    holder.timeView.setText(timeDisplay);
    if (manageMode) {
      // In manage mode the text is blank for drafts and for notices nobody has read yet.
      readMessage = notice.published && notice.readCount > 0 ? ("Read By " + notice.readCount + " Member(s)") : "";
    } else {
      // When read is true, readOn must be non-null, since its time is formatted here.
      readMessage = notice.read ? ("Read: " + DateUtils.formatSameDayTime(notice.readOn.getTime(), now,
          SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).toString()) : "";
    }

    // Read and published notices are dark grey with the read icon, read drafts are grey with no
    // icon, and unread notices are black with the unread icon whether published or not.
    if (notice.read) {
      if (notice.published) {
        holder.subjectView.setTextColor(Color.DKGRAY);
        holder.timeView.setTextColor(Color.DKGRAY);
        holder.viewedIcon.setVisibility(View.VISIBLE);
        holder.viewedIcon.setImageResource(R.drawable.read_message);
      } else {
        holder.subjectView.setTextColor(Color.GRAY);
        holder.timeView.setTextColor(Color.GRAY);
        holder.viewedIcon.setVisibility(View.GONE);
      }
    } else {
      holder.subjectView.setTextColor(Color.BLACK);
      holder.timeView.setTextColor(Color.BLACK);
      holder.viewedIcon.setVisibility(View.VISIBLE);
      holder.viewedIcon.setImageResource(R.drawable.unread_message);
    }

    if (notice.hasAttachment) {
      holder.attachmentView.setVisibility(View.VISIBLE);
    } else {
      holder.attachmentView.setVisibility(View.GONE);
    }
    if (notice.important) {
      holder.importantView.setVisibility(View.VISIBLE);
    } else {
      holder.importantView.setVisibility(View.GONE);
    }
    holder.readMessageView.setText(readMessage);
    // Codes 1 and 5 append targetName to the label; the other listed codes use fixed text.
    switch (notice.targetType) {
      case 0:
        holder.targetTypeIcon.setImageResource(R.drawable.all_members);
        holder.targetNameView.setText("To: All Members");
        break;
      case 1:
        holder.targetTypeIcon.setImageResource(R.drawable.select_flat);
        holder.targetNameView.setText("To: Flat " + notice.targetName);
        break;
      case 2:
        holder.targetTypeIcon.setImageResource(R.drawable.all_flat_owner);
        holder.targetNameView.setText("To: Flat Owners");
        break;
      case 5:
        holder.targetTypeIcon.setImageResource(R.drawable.select_society_block);
        holder.targetNameView.setText("To: Block " + notice.targetName);
        break;
      case 4:
        holder.targetTypeIcon.setImageResource(R.drawable.admin_and_managers);
        holder.targetNameView.setText("To: Management Only");
        break;
      case 6:
        holder.targetTypeIcon.setImageResource(R.drawable.tenants);
        holder.targetNameView.setText("To: All Tenants");
        break;
    }
    return convertView;
  }

  /**
   * Caches the row's child views once per inflated view.
   */
  private static class NoticeViewHolder {
    final TextView subjectView;
    final TextView messageView;
    final TextView targetNameView;
    final TextView timeView;
    final View attachmentView;
    final ImageView viewedIcon;
    final ImageView targetTypeIcon;
    final View importantView;
    final TextView readMessageView;

    NoticeViewHolder(View v) {
      subjectView = v.findViewById(R.id.subject);
      messageView = v.findViewById(R.id.message);
      targetNameView = v.findViewById(R.id.targetName);
      timeView = v.findViewById(R.id.notice_time);
      attachmentView = v.findViewById(R.id.attachment);
      viewedIcon = v.findViewById(R.id.viewed);
      targetTypeIcon = v.findViewById(R.id.targetType);
      importantView = v.findViewById(R.id.important);
      readMessageView = v.findViewById(R.id.readMessage);
    }
  }


}
