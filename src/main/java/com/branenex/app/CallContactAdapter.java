/*
 * Binds call-directory contacts to list rows with name, description and photo, and reports taps on
 * a row's call button to an OnContactClickListener. getView reuses rows through a ViewHolder kept
 * in the view tag. It also stores the currently bound contact in the call button's tag, which is
 * how onClick finds the contact to pass on.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.CallContact;

import app.api.ApiSession;

class CallContactAdapter extends BaseItemAdapter<CallContact> implements View.OnClickListener {
    /**
     * May be null; then no call button gets a click handler and taps do nothing.
     */
    private final OnContactClickListener listener;

    interface OnContactClickListener {
        void onContactClicked(CallContact contact);
    }

    private static class ViewHolder {
        final TextView nameView;
        final ImageView photoView;
        final TextView descriptionView;
        final TextView callButton;

        ViewHolder(View view) {
            nameView = (TextView) view.findViewById(android.R.id.text1);
            photoView = (ImageView) view.findViewById(android.R.id.icon);
            descriptionView = (TextView) view.findViewById(android.R.id.text2);
            callButton = (TextView) view.findViewById(android.R.id.button1);
        }
    }

    CallContactAdapter(Activity activity, OnContactClickListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CallContact obj = getItem(i);
        ViewHolder holder;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.call_directory_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);

            // call button click event
            if (listener != null) {
                // Attached once per inflated row; recycled rows keep this handler, while the
                // contact tag below is refreshed on every bind.
                holder.callButton.setOnClickListener(this);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.callButton.setTag(obj);
        holder.nameView.setText(obj.name);
        holder.descriptionView.setText(obj.description);

        // A positive userId loads that user's thumbnail from the API base URL, with photoTag
        // passed as the request signature; other contacts show the select_flat drawable.
        if (obj.userId > 0) {
            // photo from online
            String url = ApiSession.getInstance().getBaseUrl() + "/rest/users/"
                    + obj.userId + "/photo/thumbnail";
            RequestManagers.forActivity(activity)
                    .load(url)
                    .signature(new LongCacheKey(obj.photoTag))
                    .into(holder.photoView);
        } else {
            RequestManagers.forActivity(activity)
                    .load(R.drawable.select_flat)
                    .into(holder.photoView);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // The adapter is registered only on call buttons, and each one's tag holds the contact
        // bound to it last.
        if (v.getId() == android.R.id.button1) {
            CallContact obj = (CallContact) v.getTag();
            listener.onContactClicked(obj);
        }
    }
}
