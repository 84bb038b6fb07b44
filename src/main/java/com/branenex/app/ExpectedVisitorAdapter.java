/*
 * Turns expected-visitor records into list rows: a Glide-loaded image, a title and purpose, a
 * contact line and a visiting-time line. Both image base URLs are built once in the constructor
 * from the API session, and rows reuse views through a ViewHolder kept in each view's tag.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.branenex.model.ExpectedVisitor;

import app.api.ApiSession;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

class ExpectedVisitorAdapter extends BaseItemAdapter<ExpectedVisitor> {

	/**
	 * Each ends in a path or query fragment, so getView only appends values; imageUrl already
	 * carries societyId.
	 */
	private final String imageUrl, expectedUrl;
	private final DateFormat dateFormat, dateTimeFormat;

	ExpectedVisitorAdapter(Activity activity, long societyId) {
		super(activity);
		expectedUrl = ApiSession.initialize(this.activity, ApiConfig.getBaseUrl())
				.getBaseUrl()
				+"/rest/visitor/expected/";
		imageUrl = ApiSession.initialize(this.activity, ApiConfig.getBaseUrl())
				.getBaseUrl()
				+"/rest/visitor/type/image?societyId="+societyId
				+"&visitorType=";
		// Locale.US keeps month and AM/PM text the same whatever the device language.
		dateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
		dateTimeFormat = new SimpleDateFormat("dd MMM yy, h:mm a", Locale.US);
	}

	/**
	 * Swaps the list reference and does not notify the list itself.
	 */
	void setItems(List<ExpectedVisitor> items) {
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExpectedVisitor entry = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.expected_visitor_item,
					parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String url;
		// With a photo, visitor 42 loads expectedUrl plus "42/image"; without one, the type image
		// is chosen by the visitor's type and vendorType.
		if (entry.visitorPhoto > 0) {
			url = expectedUrl + entry.id + "/image";
		} else {
			url = imageUrl + entry.type + "&vendorType=" +
					entry.vendorType;
		}
		Glide.with(activity)
				.load(url)
				.into(holder.icon);
		// With no name, the purpose becomes the title and the purpose line is blanked.
		if (!entry.name.isEmpty()) {
			holder.title.setText(entry.name);
			holder.purpose.setText("Purpose: " + entry.purpose);
		} else {
			holder.title.setText(entry.purpose);
			holder.purpose.setText("");
		}
		// Email is the fallback when there is no mobile number.
		if (entry.mobile == null || entry.mobile.isEmpty())
			holder.description.setText(entry.email);
		else
			holder.description.setText(PhoneNumbers.formatWithDialCode(entry.dialCode,
					entry.mobile));
		// A permanent visitor shows no date; otherwise withTime picks the date-and-time format
		// over the date-only one.
		if (entry.permanent) {
			holder.visitingOn.setText("Frequent Visitor");
		} else if (entry.withTime) {
			holder.visitingOn.setText("Visiting On: " + dateTimeFormat.format(entry
					.visitingTime));
		} else {
			holder.visitingOn.setText("Visiting On: " + dateFormat.format(entry.visitingTime));
		}
		return convertView;
	}

	private static class ViewHolder {
		final ImageView icon;
		final TextView title, description, purpose, visitingOn;

		ViewHolder(View view) {
			icon = view.findViewById(android.R.id.icon);
			title = view.findViewById(android.R.id.title);
			description = view.findViewById(R.id.description);
			purpose = view.findViewById(R.id.purpose);
			visitingOn = view.findViewById(R.id.visitingOn);
		}
	}
}
