/*
 * Lists sent society SMS requests with their recipients, relative send time, message, sender, SMS
 * count and any error. Each request is wrapped in an SmsItem that builds its recipient summary
 * once when it is created, so getView only copies prepared text into the cached row views.
 * Requests arrive through addRequests, which appends and refreshes, or setRequests, which replaces
 * the list.
 */
package com.branenex.app;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.SmsRecipient;
import com.branenex.model.SocietySmsRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class SocietySmsAdapter extends BaseItemAdapter<SocietySmsAdapter.SmsItem> {
	SocietySmsAdapter(Activity activity) {
		super(activity);
	}

	void addRequests(final List<SocietySmsRequest> requestList) {
		for(SocietySmsRequest request:requestList) {
			itemList.add(new SmsItem(request));
		}
		refreshList(false);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		SmsItem item = getItem(position);
		SmsViewHolder holder;

		if(convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.society_sms_list_item, parent, false);
			holder = new SmsViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (SmsViewHolder)convertView.getTag();
		}

		// recipientsText was built when the SmsItem was created, so binding a row does no string
		// building for recipients.
		holder.sentToView.setText("To: " + item.recipientsText);
		// relative time, resolved to whole minutes
		CharSequence text = DateUtils.getRelativeTimeSpanString(item.request.addedOn.getTime(), new Date().getTime(), 60000L);
		holder.sentAtView.setText(text);
		holder.messageView.setText(item.request.message);
		holder.sentByView.setText("Sent By: " + item.request.addedByName);
		holder.smsUsageView.setText("SMS Count: " + item.request.smsCount);
		// Both branches set visibility so a recycled row that showed an error does not keep
		// showing it.
		if(item.request.failed) {
			holder.errorView.setVisibility(View.VISIBLE);
			holder.errorView.setText("Error: " + item.request.error);
		} else {
			holder.errorView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Builds a fresh list of wrappers and assigns it; unlike addRequests, it makes no refreshList
	 * call.
	 */
	void setRequests(final List<SocietySmsRequest> requestList) {
		this.items = new ArrayList<SmsItem>();
		for(SocietySmsRequest request:requestList) {
			items.add(new SmsItem(request));
		}
	}

	private static class SmsViewHolder {
		final TextView sentToView;
		final TextView sentAtView;
		final TextView sentByView;
		final TextView messageView;
		final TextView smsUsageView;
		final TextView errorView;

		SmsViewHolder(View view) {
			sentToView = (TextView)view.findViewById(R.id.sentTo);
			sentAtView = (TextView)view.findViewById(R.id.sentAt);
			sentByView = (TextView)view.findViewById(R.id.sentBy);
			messageView = (TextView)view.findViewById(R.id.message);
			smsUsageView = (TextView)view.findViewById(R.id.smsUsage);
			errorView = (TextView)view.findViewById(R.id.errorMessage);
		}
	}

	/**
	 * Pairs a request with its one-line recipient summary; for example, an unnamed single number M
	 * followed by a block named A gives "M, Block A".
	 */
	static class SmsItem {
		SocietySmsRequest request;
		String recipientsText;

		SmsItem(final SocietySmsRequest request) {
			this.request = request;
			this.recipientsText = "";
			// The first flag makes the ", " separator go before every recipient except the first.
			boolean first = true;
			for(SmsRecipient recipient:request.recipients) {
				if(!first) {
					this.recipientsText += ", ";
				}
				// targetType selects a single number or a group of recipients
				switch(recipient.targetType) {
					case 0:
						// A single-number recipient falls back to its mobile when the name is null
						// or empty.
						if(recipient.name == null || recipient.name.isEmpty()) {
							recipientsText += recipient.mobile;
						} else {
							recipientsText += recipient.name;
						}
						break;
					case 2:
						recipientsText += "Society Admins";
						break;
					case 3:
						recipientsText += "Society Managers & Admin";
						break;
					case 4:
						recipientsText += "All Flat Owners";
						break;
					case 5:
						// For flat and block targets, name holds the flat or block label, shown
						// after a prefix word.
						recipientsText += "Flat " + recipient.name;
						break;
					case 6:
						recipientsText += "Block " + recipient.name;
						break;
					case 1:
						recipientsText += "All Society Members";
						break;
				}
				// Set after the switch, so a targetType matching no case adds no text itself but
				// still causes a separator before the next recipient.
				first = false;
			}
		}
	}
}
