/*
 * Lists member gate entries. Each row shows the name, flat, member type label, a photo thumbnail
 * fetched from the API base URL, and an IN or OUT marker with times. An entry with an in time is
 * marked IN and shows its out time too when one exists. An entry without an in time is marked OUT
 * and shows only its out time. Times use the US locale and a 12-hour clock.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.branenex.model.ApartmentMemberType;
import com.branenex.model.MemberGateEntry;

import app.api.ApiSession;
import app.api.DateUtils2;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Adapts information of members who have entered society via a gate or exited out of
 * society.
 */
public class MemberGateAdapter extends BaseItemAdapter<MemberGateEntry> {

    /**
     * timeFormat gives the hour, minute and AM/PM only. dateTimeFormat adds the day, short month
     * name and two-digit year, and is used wherever the date is not already clear from the other
     * time.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("hh:mm a, dd MMM yy", Locale.US);

    /**
     * Loaded once in the constructor and reused for every row of the matching status.
     */
    private final Drawable inBackground;
    private final Drawable outBackground;

    MemberGateAdapter(Activity activity) {
        super(activity);

        inBackground = ContextCompat.getDrawable(activity, R.drawable.member_in_bg);
        outBackground = ContextCompat.getDrawable(activity, R.drawable.member_out_bg);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberGateEntry memberGateEntry = getItem(position);
        MemberGateViewHolder memberGateViewHolder;

        // A row is inflated only when none can be recycled; recycled rows reuse the cached holder
        // from the tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.member_gate_entry_item, parent, false);
            memberGateViewHolder = new MemberGateViewHolder(convertView);
            convertView.setTag(memberGateViewHolder);
        } else {
            memberGateViewHolder = (MemberGateViewHolder)convertView.getTag();
        }

        // prepare view
        memberGateViewHolder.nameText.setText(memberGateEntry.name);
        memberGateViewHolder.flatText.setText(memberGateEntry.flatsNo);
        // Without a member type the text is cleared, so a recycled row does not keep the previous
        // member's label.
        if (memberGateEntry.memberType == null) {
            memberGateViewHolder.typeText.setText("");
        } else {
            memberGateViewHolder.typeText.setText(DialogUtils.memberTypeLabel(activity, memberGateEntry.memberType, memberGateEntry.subType));
        }

        // The LongCacheKey of the etag makes the image cache load the photo again once the user's etag
        // changes.
        String thumbnailUrl = ApiSession.getInstance().getBaseUrl() + "/rest/users/" + memberGateEntry.userId + "/photo/thumbnail";
        RequestManagers.forActivity(activity).load(thumbnailUrl).signature(new LongCacheKey(memberGateEntry.etag)).into(memberGateViewHolder.photoView);

        // Three cases: an in time only, both in and out times, or an out time only. Any in time
        // sets the IN marker.
        if (memberGateEntry.inTime != null) {
            memberGateViewHolder.inTimeText.setVisibility(View.VISIBLE);
            memberGateViewHolder.statusText.setText(R.string.in_marker);
            memberGateViewHolder.statusText.setBackground(inBackground);

            if (memberGateEntry.outTime != null) {
                memberGateViewHolder.outTimeText.setVisibility(View.VISIBLE);
                memberGateViewHolder.outTimeText.setText(dateTimeFormat.format(memberGateEntry.outTime));

                // When both times fall on the same day, the in time shows only the clock time,
                // because the out time column already shows that date. When they span days, both
                // show the full date.
                if (DateUtils2.isSameDay(memberGateEntry.inTime, memberGateEntry.outTime)) {
                    memberGateViewHolder.inTimeText.setText(timeFormat.format(memberGateEntry.inTime));
                } else {
                    memberGateViewHolder.inTimeText.setText(dateTimeFormat.format(memberGateEntry.inTime));
                }
            } else {
                // INVISIBLE rather than GONE keeps the out time's space in the layout, so rows
                // line up whether or not they have an out time.
                memberGateViewHolder.outTimeText.setVisibility(View.INVISIBLE);

                memberGateViewHolder.inTimeText.setText(dateTimeFormat.format(memberGateEntry.inTime));
            }
        } else {
            // With no in time, outTime is formatted without a check, so entries that reach this
            // branch must carry an out time.
            memberGateViewHolder.statusText.setText(R.string.out_marker);
            memberGateViewHolder.statusText.setBackground(outBackground);

            memberGateViewHolder.inTimeText.setVisibility(View.INVISIBLE);

            memberGateViewHolder.outTimeText.setVisibility(View.VISIBLE);
            memberGateViewHolder.outTimeText.setText(dateTimeFormat.format(memberGateEntry.outTime));
        }

        return convertView;
    }

    /**
     * Caches view references for performance optimization.
     */
    private static class MemberGateViewHolder {
        final ImageView photoView;
        final TextView nameText;
        final TextView typeText;
        final TextView flatText;
        final TextView statusText;
        final TextView inTimeText;
        final TextView outTimeText;

        /**
         * Looks up the views once per row. The layout mixes standard android ids for icon, text1
         * and text2 with ids specific to this app.
         */
        MemberGateViewHolder(View memberGateEntry) {
            photoView = memberGateEntry.findViewById(android.R.id.icon);
            nameText = memberGateEntry.findViewById(android.R.id.text1);
            typeText = memberGateEntry.findViewById(R.id.typeText);
            flatText = memberGateEntry.findViewById(android.R.id.text2);
            statusText = memberGateEntry.findViewById(R.id.status);
            inTimeText = memberGateEntry.findViewById(R.id.inTime);
            outTimeText = memberGateEntry.findViewById(R.id.outTime);
        }
    }
}
