/*
 * Turns meetings into list rows of two kinds: meeting rows, and header rows that carry only
 * headerText. For upcoming lists, buildRows adds at most a "today" header and then one "upcoming"
 * header. For example, meetings today, today, tomorrow and next week give: Today, m1, m2,
 * Upcoming, m3, m4. If the first meeting is tomorrow, one Upcoming header leads the list.
 * setMeetings resets the header state and today's date before rebuilding; appendMeetings keeps
 * that state, so a header already shown is not repeated, and then refreshes.
 */
package com.branenex.app;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.branenex.model.SocietyMeeting;

import app.api.DateUtils2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class MeetingListAdapter extends BaseItemAdapter<MeetingListAdapter.MeetingRow> {
    private int pastColor;
    private int todayColor;
    private int upcomingColor;
    /**
     * Set only by setMeetings and reused by later appends, so sameDay is judged against the time
     * of the last full reload.
     */
    private Date today;
    private Date lastHeaderDate = null;
    private boolean past;
    /**
     * Once true, buildRows adds no more headers until setMeetings clears it.
     */
    private boolean upcomingShown;

    static class MeetingRow {
        String headerText;
        SocietyMeeting meeting;
        String timeText;
        boolean sameDay;
        String invitedLabel;
    }

    MeetingListAdapter(Activity activity, boolean past) {
        super(activity);
        this.past = past;
        // Only the colours for this adapter's mode are loaded; the others stay 0 and getView never
        // reads them.
        if (past) {
            pastColor = ContextCompat.getColor(activity, R.color.meetingListItemPast);
        } else {
            todayColor = ContextCompat.getColor(activity, R.color.meetingListItemToday);
            upcomingColor = ContextCompat.getColor(activity, R.color.meetingListItemUpcoming);
        }
    }

    private String headerTitle(boolean sameDay) {
        String headerText;
        if (sameDay) {
            headerText = activity.getString(R.string.today);
        } else {
            // Side effect: picking the Upcoming title stops all later header insertion.
            upcomingShown = true;
            headerText = activity.getString(R.string.upcoming);
        }
        return headerText;
    }

    private void buildRows(List<MeetingRow> into, List<SocietyMeeting> from) {
        // Puts AM/PM on a second line; 14:05 becomes "02:05\nPM".
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm'\n'a", Locale.US);

        for (SocietyMeeting meeting : from) {
            boolean sameDay = false;

            if (!past) {
                sameDay = DateUtils2.isSameDay(today, meeting.meetingOn);
                // A header is added for the first meeting, and again only on a day change before
                // an Upcoming header exists.
                if (lastHeaderDate == null || (!upcomingShown && !DateUtils2.isSameDay(lastHeaderDate, meeting.meetingOn))) {
                    MeetingRow row = new MeetingRow();
                    lastHeaderDate = meeting.meetingOn;
                    row.headerText = headerTitle(sameDay);
                    into.add(row);
                }
            }

            MeetingRow row = new MeetingRow();
            row.meeting = meeting;
            row.sameDay = sameDay;
            // Neither flag gives admin only; managers only; members only; both give all.
            if (!meeting.managerInvited && !meeting.memberInvited) {
                row.invitedLabel = activity.getString(R.string.meeting_admin_only);
            } else if (!meeting.memberInvited) {
                row.invitedLabel = activity.getString(R.string.meeting_managers);
            } else if (!meeting.managerInvited) {
                row.invitedLabel = activity.getString(R.string.meeting_admin_n_memebrs);
            } else {
                row.invitedLabel = activity.getString(R.string.meeting_all);
            }
            row.timeText = timeFormat.format(meeting.meetingOn);

            into.add(row);
        }
    }

    void appendMeetings(List<SocietyMeeting> meetings) {
        buildRows(itemList, meetings);
        refreshList(false);
    }

    private static class MeetingViewHolder {
        final View itemView;
        final TextView subjectView;
        final TextView relativeTimeView;
        final TextView agendaView;
        final TextView invitedView;
        final TextView timeView;
        final ImageView attachmentIcon;

        MeetingViewHolder(View itemView) {
            this.itemView = itemView;

            subjectView = (TextView) itemView.findViewById(R.id.subject);
            relativeTimeView = (TextView) itemView.findViewById(R.id.meetingOn);
            agendaView = (TextView) itemView.findViewById(R.id.agenda);
            invitedView = (TextView) itemView.findViewById(R.id.invited);
            timeView = (TextView) itemView.findViewById(R.id.bigTime);
            attachmentIcon = (ImageView) itemView.findViewById(android.R.id.icon);
        }
    }

    private static class InfoViewHolder {
        final TextView messageView;

        InfoViewHolder(View itemView) {
            messageView = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a meeting row and type 1 a header row, so recycled views always match the
        // holder cast in getView.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked.
        return getItem(position).meeting != null;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).headerText == null ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MeetingRow m = getItem(position);
        Object viewHolder;
        if (convertView == null) {
            LayoutInflater li = activity.getLayoutInflater();
            // The layout follows the row kind; since types never mix, a recycled view's tag holds
            // the matching holder.
            if (m.meeting == null) {
                convertView = li.inflate(R.layout.info_msg_list_item, parent, false);
                viewHolder = new InfoViewHolder(convertView);
            } else {
                convertView = li.inflate(R.layout.society_meeting_list_item, parent, false);
                viewHolder = new MeetingViewHolder(convertView);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = convertView.getTag();
        }
        if (m.headerText != null) {
            InfoViewHolder holder = (InfoViewHolder) viewHolder;
            holder.messageView.setText(m.headerText);
        } else {
            MeetingViewHolder holder = (MeetingViewHolder) viewHolder;
            // Past lists use one colour; upcoming lists tell today's meetings apart from later
            // ones.
            if (past) {
                holder.itemView.setBackgroundColor(pastColor);
            } else if (m.sameDay) {
                holder.itemView.setBackgroundColor(todayColor);
            } else {
                holder.itemView.setBackgroundColor(upcomingColor);
            }
            holder.subjectView.setText(m.meeting.subject);
            holder.timeView.setText(m.timeText);
            // Measured against the current time when bound, at minute resolution, so it can drift
            // from today if the list was built earlier.
            CharSequence relTime = DateUtils.getRelativeTimeSpanString(m.meeting.meetingOn.getTime(), new Date().getTime(),
                    DateUtils.MINUTE_IN_MILLIS, 0);
            holder.relativeTimeView.setText(relTime);
            holder.agendaView.setText(DialogUtils.fromHtml(m.meeting.agenda));
            holder.invitedView.setText(m.invitedLabel);

            if (m.meeting.attachments != null && m.meeting.attachments.size() > 0) {
                holder.attachmentIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space so row layouts line up.
                holder.attachmentIcon.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    void setMeetings(List<SocietyMeeting> items) {
        this.items = new ArrayList<>();
        upcomingShown = false;
        lastHeaderDate = null;
        today = new Date();
        // The rows are built into a new list here, with no refresh call, unlike appendMeetings.
        buildRows(this.items, items);
    }
}
