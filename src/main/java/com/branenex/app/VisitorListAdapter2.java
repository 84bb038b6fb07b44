package com.branenex.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.branenex.model.Apartment;
import com.branenex.model.Visitor;
import com.branenex.model.VisitorApprover;

import app.api.ApiSession;
import app.api.DateUtils2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Items form one flat list: a date header row, with a null visitor and its label in flatNames,
 * followed by that day's visitor rows.
 */
class VisitorListAdapter2 extends BaseItemAdapter <VisitorListAdapter2.ListItem> {
	private Date lastGroupDate = null;
	private Date groupDate = null;
	private Date today = new Date(), yesterday;
	/**
	 * These static SimpleDateFormat instances are shared, and SimpleDateFormat is not thread-safe,
	 * so they should be used only on the UI thread.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm, dd MMM yy", Locale.US);
	private final Drawable inBackground;
	private final Drawable outBackground;
	/**
	 * Row-type indexes must stay in the range 0 to getViewTypeCount minus 1: 0 for visitors, 1 for
	 * headers.
	 */
	private final int pendingTint, rejectTint;
	private final String photoUrlTemplate;
	private final long societyId;

	private boolean showContactStatus;
	private List<Visitor> allVisitors;

	private static class InfoViewHolder {
		final TextView message;

		InfoViewHolder(View v) {
			message = (TextView) v.findViewById(android.R.id.text1);
		}
	}

	private static class VisitorViewHolder {     // views for a visitor row
		final TextView nameText, flatText, mobileText, purposeText, inTimeText, outTimeText, statusText;
		final ImageView userPhoto, mobileVerifyIcon, approvalIcon;
		final View overStayBadge, staffTypeBadge, tileTint;

		VisitorViewHolder(View v) {
			nameText = (TextView) v.findViewById(R.id.name);
			flatText = (TextView) v.findViewById(R.id.flat);
			mobileText = (TextView) v.findViewById(R.id.mobileNo);
			purposeText = (TextView) v.findViewById(R.id.purpose);
			inTimeText = (TextView) v.findViewById(R.id.inTime);
			outTimeText = (TextView) v.findViewById(R.id.outTime);
			statusText = (TextView) v.findViewById(R.id.status);
			userPhoto = (ImageView) v.findViewById(R.id.userPic);
			staffTypeBadge = v.findViewById(R.id.staffType);
			mobileVerifyIcon = (ImageView) v.findViewById(R.id.mobileVerify);
			approvalIcon = (ImageView) v.findViewById(R.id.forApproval);
			tileTint = v.findViewById(R.id.tileTint);
			overStayBadge = v.findViewById(R.id.exclamation);
		}
	}

	static class ListItem {
		public Visitor visitor;
		/**
		 * For header rows this field holds the date label instead of flat names.
		 */
		String flatNames;            // flat names of the visitor, or the date label of a group row
		String contactNumber;
		boolean pendingApproval;
	}

	@Override
	public int getViewTypeCount() {
		return 2;    // different types of view
	}

	@Override
	public int getItemViewType(int position) {
		// A null visitor marks a header row, so the adapter inflates two separate layouts and
		// recycles each only as its own type.
		ListItem item = getItem(position);
		if (item.visitor == null) {
			return 1;    // group name row
		}
		else {
			return 0;  // regular visitor item row
		}
	}

	/**
	 * Construct a list of visitors
	 * @param activity - activity context of list
	 * @param societyId - current society id
	 */
	VisitorListAdapter2(Activity activity, long societyId) {
		super(activity);
		inBackground = ContextCompat.getDrawable(activity, R.drawable.visitor_in_bg);
		outBackground = ContextCompat.getDrawable(activity, R.drawable.visitor_out_bg);
		photoUrlTemplate = ApiSession.getInstance().getBaseUrl() + "/rest/visitor/{visitorId}/image/thumbnail?societyId=" + societyId;
		rejectTint = ContextCompat.getColor(activity, R.color.visitorRejectTint);
		pendingTint = ContextCompat.getColor(activity, R.color.visitorPendingTint);
		this.societyId = societyId;
	}

	private String formatDateLabel(Date entryDate) {
		// yesterday is set only in setVisitors. Until that runs it is null, so labels depend on
		// how DateUtils2 treats null.
		if (DateUtils2.isSameDay(today, entryDate)) {
			return activity.getString(R.string.today);
		}
		if (DateUtils2.isSameDay(yesterday, entryDate)) {
			return activity.getString(R.string.yesterday);      // 1 day earlier custom name
		}
		return dateFormat.format(entryDate);
	}

	private void bindFlatNames(Visitor visitor, LongSparseArray<Apartment> flats, ListItem item) {
		if (flats == null) {
			return;
		}
		int count = 0;
		// Only flats present in the map count. If none match, flatNames stays null and the row
		// shows an empty flat line.
		List<Long> flatIds = new ArrayList<Long>();
		for (Long id : visitor.flatIds) {        // search for visitor apartment in cache
			if (flats.get(id) != null) {
				flatIds.add(id);
				count++;
			}
		}
		if (count == 1) {
			item.flatNames = flats.get(flatIds.get(0)).shortName;
		}
		else if (count == 2) {
			item.flatNames = flats.get(flatIds.get(0)).shortName + ", " + flats.get(flatIds.get(1)).shortName;
		}
		else if (count > 0) {
			// Three or more matches show the first flat and a count; for example, 4 matches give
			// "A-101 (+3 more)".
			item.flatNames = flats.get(flatIds.get(0)).shortName + " (+" + (count-1) + " more)";
		}

		// Approval stays pending unless some approver has state 2. An empty approver list leaves
		// pendingApproval false; getView handles that case on its own.
		if (item.visitor.approvers.size() > 0) {
			for (VisitorApprover approver : item.visitor.approvers) {
				item.pendingApproval = true;
				if (approver.state == 2) {
					item.pendingApproval = false;
					break;
				}
			}
		}
	}

	/**
	 * Add visitor to the top of the list taking current apartment map as input and refresh the list.
	 * @param visitor - a visitor instance
	 * @param filter true to skip visitors who have already exited
	 * @param flats apartments used to look up the flat names of the visitor
	 */
	void addVisitor(Visitor visitor, boolean filter, LongSparseArray<Apartment> flats) {
		if (filter && visitor.exitTime != null) {
			return;    // visitor has already exited
		}
		ListItem group;
		// New visitors go to the top. A new header is inserted at index 0 only when the day
		// differs from the last group date added.
		if (!DateUtils2.isSameDay(lastGroupDate, visitor.entryTime)) {
			lastGroupDate = visitor.entryTime;
			group = new ListItem();
			group.visitor = null;
			group.flatNames = formatDateLabel(visitor.entryTime);
			itemList.add(0, group);

		}
		if (groupDate == null) {
			groupDate = visitor.entryTime;      // set group header date to that of first visitor
		}
		ListItem item = new ListItem();
		item.visitor = visitor;
		bindFlatNames(visitor, flats, item);
		item.contactNumber = PhoneNumbers.formatWithDialCode(visitor.dialCode, visitor.mobile);
		// Index 1 places the visitor right under the top header. This assumes a header is already
		// at position 0.
		itemList.add(1, item);    // add a sub item relevant to above group entry
		refreshList(false);
	}

	/**
	 * Add a batch of visitors as a list
	 * @param list - a list of visitors
	 * @param filter true to skip visitors who have already exited
	 * @param flats apartments used to look up the flat names of the visitors
	 */
	void addVisitors(List<Visitor> list, boolean filter, LongSparseArray<Apartment> flats) {
		for (Visitor visitor : list) {
			if (filter && visitor.exitTime != null) {
				continue;       // visitor has already exited
			}
			ListItem item;
			// lastGroupDate is seeded from the first visitor so that later single additions at the
			// top compare against the newest day.
			if (lastGroupDate == null) {
				lastGroupDate = visitor.entryTime;
			}
			// Consecutive visitors on the same day share a header, so the list is expected to be
			// sorted by entry time.
			if (!DateUtils2.isSameDay(groupDate, visitor.entryTime)) {
				groupDate = visitor.entryTime;
				item = new ListItem();
				item.visitor = null;
				item.flatNames = formatDateLabel(visitor.entryTime);
				itemList.add(item);
			}
			item = new ListItem();
			item.visitor = visitor;
			bindFlatNames(visitor, flats, item);
			item.contactNumber = PhoneNumbers.formatWithDialCode(visitor.dialCode, visitor.mobile);
			itemList.add(item);
		}
		refreshList(false);
	}

	/**
	 * Filter current list with a query text and use the flats for getting corresponding apartment name
	 * @param query - find visitors who match this query
	 * @param flats - apartments to get apartment name of the associated flatID of visitor
	 */
	void filter(String query, LongSparseArray<Apartment> flats) {
		// A snapshot of every visitor is taken on the first filter call. Later queries search that
		// snapshot rather than the list already filtered; a list loaded with setVisitors clears it.
		if (allVisitors == null) {
			allVisitors = new ArrayList<Visitor>();
			for (ListItem item : itemList) {
				if (item.visitor != null) {
					allVisitors.add(item.visitor);        // holds all visitor info for searching
				}
			}
		}
		List<Visitor> filteredList = new ArrayList<Visitor>();
		// The query is lowercased. Name, other info and vehicle number are lowercased before
		// matching; mobile is compared as stored.
		query = query.toLowerCase();

		for (Visitor visitor : allVisitors) {
			if (visitor.name.toLowerCase().contains(query)) {
				filteredList.add(visitor);
			}
			else if (visitor.mobile != null && visitor.mobile.contains(query)) {
				filteredList.add(visitor);
			}
			else if (visitor.otherInfo != null && visitor.otherInfo.toLowerCase().contains(query)) {
				filteredList.add(visitor);
			}
			else if (visitor.vehicleNumber != null && visitor.vehicleNumber.toLowerCase().contains(query)) {
				filteredList.add(visitor);
			}
		}
		// Rebuilding from the filtered list clears allVisitors, so the snapshot is kept across it.
		List<Visitor> snapshot = allVisitors;
		setVisitors(filteredList, flats, showContactStatus);
		allVisitors = snapshot;
		notifyDataSetChanged();
	}

	/**
	 * Set the contents of this list to the new list passed as argument. Call refresh list to refresh the UI display
	 * @param list - new contents of the list
	 * @param flats - apartments map used to obtain short name of the apartment
	 * @param filter true to show the contact verification status of visitors
	 */
	void setVisitors(List<Visitor> list, LongSparseArray<Apartment> flats, boolean filter) {
		this.showContactStatus = filter;
		// Group state is reset so that headers are rebuilt from scratch for the new list.
		allVisitors = null;
		lastGroupDate = null;
		groupDate = null;

		items = new ArrayList<>();
		// today and yesterday are refreshed here so that the Today and Yesterday labels stay
		// correct after midnight.
		today = new Date();
		yesterday = DateUtils2.subtractDays(today, 1);
		for (Visitor visitor : list) {
			ListItem item;
			if (lastGroupDate == null) {
				lastGroupDate = visitor.entryTime;
			}
			if (!DateUtils2.isSameDay(groupDate, visitor.entryTime)) {
				groupDate = visitor.entryTime;
				item = new ListItem();
				item.visitor = null;
				item.flatNames = formatDateLabel(visitor.entryTime);
				items.add(item);
			}
			item = new ListItem();
			item.visitor = visitor;
			bindFlatNames(visitor, flats, item);
			item.contactNumber = PhoneNumbers.formatWithDialCode(visitor.dialCode, visitor.mobile);
			items.add(item);
		}
	}

	/**
	 * Update the list for the same visitor details that have changed, may need to set visitors after this
	 * @param visitor - updated visitor info
	 * @param filter true to remove the visitor from the list once exited
	 * @param flats - apartments map used to obtain short name of the apartment
	 * @return true if update succeeded and false otherwise
	 */
	boolean updateVisitor(Visitor visitor, boolean filter, LongSparseArray<Apartment> flats) {
		boolean found = false;
		int itemIndex = 0;
		for (ListItem item : itemList) {
			Visitor old = item.visitor;
			// The match is on visitor id and ignores header rows. The loop leaves itemIndex at the
			// matching position.
			if (old != null && old.id == visitor.id) {
				found = true;
				break;
			}
			itemIndex++;
		}
		if (found) {
			if (filter && visitor.exitTime != null) {        // visitor who have checked out from list
				// Removing the visitor can leave its date header with no rows beneath it.
				itemList.remove(itemIndex);
			}
			else {
				ListItem item = new ListItem();
				item.visitor = visitor;
				bindFlatNames(visitor, flats, item);
				item.contactNumber = PhoneNumbers.formatWithDialCode(visitor.dialCode, visitor.mobile);
				itemList.set(itemIndex, item);
			}
			refreshList(false);
		}
		return found;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ListItem item = getItem(position);
		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			Object viewHolder;

			if (item.visitor == null) {
				row = inflater.inflate(R.layout.info_msg_list_item, parent, false);
				viewHolder = new InfoViewHolder(row);
			} else {
				row = inflater.inflate(R.layout.visitor_list_item, parent, false);
				viewHolder = new VisitorViewHolder(row);
				// The visibility is set only on inflation. showContactStatus changes do not reach
				// rows that have already been recycled.
				if (!showContactStatus) {
					((VisitorViewHolder)viewHolder).mobileVerifyIcon.setVisibility(View.INVISIBLE);
				}
			}
			row.setTag(viewHolder);
		}
		if (item.visitor != null) {
			VisitorViewHolder holder = (VisitorViewHolder) row.getTag();
			holder.nameText.setText(item.visitor.name);

			if (item.flatNames != null) {
				holder.flatText.setText(activity.getString(R.string.flat_colon_arg, item.flatNames));
			}
			else {
				holder.flatText.setText("");
			}
			holder.mobileText.setText(item.contactNumber);
			holder.purposeText.setText(activity.getString(R.string.purpose_colon, item.visitor.purpose));
			holder.inTimeText.setText(timeFormat.format(item.visitor.entryTime));
			if (item.visitor.exitTime != null) {
				holder.outTimeText.setVisibility(View.VISIBLE);		  // show the exit time
				// An exit on the same day shows only the time; an exit on a later day also shows
				// the date.
				if (DateUtils2.isSameDay(item.visitor.entryTime, item.visitor.exitTime)) {
					holder.outTimeText.setText(timeFormat.format(item.visitor.exitTime));
				}
				else {
					holder.outTimeText.setText(dateTimeFormat.format(item.visitor.exitTime));
				}
				holder.statusText.setText(R.string.out_marker);
				holder.statusText.setBackground(outBackground);
			}
			else {
				holder.statusText.setText(R.string.in_marker);
				holder.outTimeText.setVisibility(View.INVISIBLE);
				holder.statusText.setBackground(inBackground);
			}
			String url;
			if (item.visitor.visitorPhoto > 0) {    // check if visitor has set a photo
				url = photoUrlTemplate.replace("{visitorId}", String.valueOf(item.visitor.id));
			}
			else {     // get default image based on visitor type and vendor type
				url = ApiSession.getInstance().getBaseUrl() + "/rest/visitor/type/image?societyId=" +
						societyId + "&serviceType=" + item.visitor.type + "&vendorType=" + item.visitor.vendorType;
			}
			// The cache key is visitorPhoto, so a changed photo value forces a new image to load.
			RequestManagers.forActivity(activity).load(url).placeholder(R.drawable.profile_pic).signature(new LongCacheKey(item.visitor.visitorPhoto)).fitCenter().into(holder.userPhoto);
			if (item.visitor.type == 1) {
				holder.staffTypeBadge.setVisibility(View.VISIBLE);
			}
			else {
				holder.staffTypeBadge.setVisibility(View.INVISIBLE);
			}
			if (item.visitor.contactVerified) {
				holder.mobileVerifyIcon.setImageResource(R.drawable.phone_verified);
			} else {
				holder.mobileVerifyIcon.setImageResource(R.drawable.phone_unverified);
			}
			if (item.visitor.forApproval) {
				holder.approvalIcon.setVisibility(View.VISIBLE);
				// Non-empty approvers show either approved or rejected. An empty approver list
				// means no decision yet, so the row is tinted as pending.
				if (item.visitor.approvers.size() > 0) {
					if (item.pendingApproval) {
						holder.tileTint.setVisibility(View.GONE);
						holder.approvalIcon.setImageResource(R.drawable.visitor_member_approval);
					}
					else {
						holder.tileTint.setVisibility(View.VISIBLE);
						holder.approvalIcon.setImageResource(R.drawable.visitor_member_reject);
						holder.tileTint.setBackgroundColor(rejectTint);
					}
				}
				else {
					holder.tileTint.setVisibility(View.VISIBLE);
					holder.approvalIcon.setImageResource(R.drawable.visitor_approval_pending);
					holder.tileTint.setBackgroundColor(pendingTint);
				}
			}
			else {
				holder.tileTint.setVisibility(View.GONE);
				holder.approvalIcon.setVisibility(View.INVISIBLE);
			}
			if (item.visitor.overStay) {
				holder.overStayBadge.setVisibility(View.VISIBLE);
			}
			else {
				holder.overStayBadge.setVisibility(View.INVISIBLE);
			}
		}
		else {
			InfoViewHolder holder = (InfoViewHolder) row.getTag();
			holder.message.setText(item.flatNames);
		}

		return row;
	}
}
