/*
 * Renders DataCall entries as rows showing the other party of each call with photo, a direction
 * marker, the answered duration and a relative time. A tap on a row's call button becomes a
 * CallActionListener request to call that party back. Binding and click handling decide direction
 * the same way, by comparing callerId with PermissionCache.currentUserId. Rows are recycled
 * through a view holder kept as the view's tag, and each row's DataCall is kept as the call
 * button's tag for onClick to read.
 */
package com.branenex.app;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.DataCall;

import app.api.ApiSession;
import app.api.PermissionCache;

import java.util.Date;

class CallLogAdapter extends BaseItemAdapter<DataCall> implements View.OnClickListener {
    private final CallActionListener listener;

    CallLogAdapter(Activity activity, CallActionListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallLogViewHolder holder;
        DataCall item = getItem(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.call_log_item, parent, false);
            holder = new CallLogViewHolder(convertView);
            convertView.setTag(holder);
            // The click listener is attached only when a row is first inflated and only if a
            // listener exists. Recycled rows keep it.
            if (listener != null)
                holder.callButton.setOnClickListener(this);
        } else {
            holder = (CallLogViewHolder) convertView.getTag();
        }
        // The tag is refreshed on every bind, so a recycled row's button refers to the item now
        // shown.
        holder.callButton.setTag(item);

        // A call counts as outgoing when its caller id equals
        // PermissionCache.currentUserId. The receiver is then the party shown, and
        // otherwise the caller is.
        if (PermissionCache.currentUserId == item.callerId) {
            holder.directionIcon.setImageResource(R.drawable.outgoing_marker);
            holder.nameText.setText(item.receiverName);
            holder.detailsText.setText(item.receiverDetails);
            // The thumbnail URL is built from the session base URL and the other party's user id.
            String url = ApiSession.getInstance().getBaseUrl() + "/rest/users/" + item.receiverId + "/photo/thumbnail";
            RequestManagers.forActivity(activity).load(url).into(holder.photo);
        } else {
            holder.directionIcon.setImageResource(R.drawable.incoming_marker);
            holder.nameText.setText(item.callerName);
            holder.detailsText.setText(item.callerDetails);
            String url = ApiSession.getInstance().getBaseUrl() + "/rest/users/" + item.callerId + "/photo/thumbnail";
            RequestManagers.forActivity(activity).load(url).into(holder.photo);
        }
        if (item.answeredOn == null) {
            holder.durationText.setText("Not Answered");
        } else {
            // duration is in milliseconds. 125000 gives 125 s, so 2 min and 5 s, shown as "2 min 5
            // sec". 45000 drops the minutes part and shows "45 sec".
            int secs = (int) (item.duration / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            String timeStr = (mins > 0 ? mins + " min " : "") + secs + " sec";
            holder.durationText.setText(timeStr);
        }
        // The time is shown relative to now, with a minimum resolution of 1000 ms, and includes
        // abbreviated date and time.
        CharSequence time = DateUtils.getRelativeTimeSpanString(item.calledOn.getTime(), new Date().getTime(), 1000, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        holder.timeText.setText(time);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Only the call button, id button1, triggers a request.
        if (view.getId() == android.R.id.button1) {
            DataCall item = (DataCall) view.getTag();
            // For an outgoing call the receiver is called back in the receiver's society.
            // Otherwise the caller is called, using the call's societyId.
            if (PermissionCache.currentUserId == item.callerId)
                listener.onCallRequested(item.receiverSocietyId, item.receiverId, item.receiverFlatId, item.receiverName, item.receiverDetails);
            else
                listener.onCallRequested(item.societyId, item.callerId, item.callerFlatId, item.callerName, item.callerDetails);
        }
    }

    interface CallActionListener {
        void onCallRequested(long societyId, long userId, long flatId, String name, String details);
    }

    private static class CallLogViewHolder {
        final TextView nameText;
        final ImageView photo;
        final TextView detailsText;
        final TextView durationText;
        final TextView timeText;
        final ImageView directionIcon;
        final TextView callButton;

        CallLogViewHolder(View view) {
            this.nameText = (TextView) view.findViewById(android.R.id.text1);
            this.photo = (ImageView) view.findViewById(android.R.id.icon);
            this.detailsText = (TextView) view.findViewById(android.R.id.text2);
            this.durationText = (TextView) view.findViewById(android.R.id.button2);
            this.timeText = (TextView) view.findViewById(android.R.id.button3);
            this.directionIcon = (ImageView) view.findViewById(android.R.id.icon1);
            this.callButton = (TextView) view.findViewById(android.R.id.button1);
        }
    }
}
