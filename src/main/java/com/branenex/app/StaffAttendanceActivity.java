/*
 * Loads one staff member's attendance for a date range from StaffApi, shows totals and a list of
 * groups, and opens a detail pane over the list when a group is tapped. The tapped group is kept
 * in selectedGroup, and the nested fragment reads it back through getAttendanceGroup while
 * building its view, so selectedGroup must be set before that fragment is created. Closing by the
 * pane's close button or by back goes through refresh, which removes the fragment and hides the
 * frame after the removal commits. The fragment passes its lifecycle events on to its MapView.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.MapView;
import com.branenex.model.AttendanceDetailed;
import com.branenex.model.AttendanceGroup;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.DateUtils2;
import app.api.StaffApi;

import retrofit2.Call;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one staff member's attendance for a chosen date range, with a detail pane laid over the
 * list for a selected group. It is also the AttendanceGroupSource that the pane reads its group from and
 * asks to close.
 */
public class StaffAttendanceActivity extends BaseActivity implements View.OnClickListener, AttendanceGroupSource {
	
	/**
	 * Detail pane for one group: it shows the entry and exit times, the number of border
	 * violations, and the group's entries in a list that the arrow expands and collapses.
	 */
	public static class AttendanceDetailsFragment extends BaseFragment implements View.OnClickListener {
		
		private ImageView expandArrow;
		private ListView violationList;
		private EntryListAdapter detailsAdapter;
		private TextView entryExitText;
		private AttendanceGroupSource host;
		/**
		 * Starts false, and each tap on the arrow flips it together with the arrow image and the
		 * list's visibility.
		 */
		private boolean expanded;
		private MapView mapView;
		
		/**
		 * Closing is left to the host, which removes this fragment and hides its frame.
		 */
		private void onCloseClicked(View view) {
			host.refresh();
		}
		
		/**
		 * Use this factory method to create a new instance of
		 * this fragment using the provided parameters.
		 */
		public static AttendanceDetailsFragment newInstance(long societyId, long staffId) {
			// The ids go into the argument bundle so that they are still there when the system
			// recreates the fragment.
			AttendanceDetailsFragment frag = new AttendanceDetailsFragment();
			Bundle args = new Bundle();
			args.putLong("societyId", societyId);
			args.putLong("staffId", staffId);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public void onStop() {
			this.mapView.onStop();
			super.onStop();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			long societyId = getArguments().getLong("societyId");
			long staffId = getArguments().getLong("staffId");
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_attendance_details, container, false);
			// The cast throws if the activity is not an AttendanceGroupSource; when getActivity is
			// null the bare layout is returned with no listeners and no data.
			this.host = (AttendanceGroupSource)getActivity();
			if (this.host == null) {
				return view;
			}
			view.findViewById(R.id.close).setOnClickListener(b -> onCloseClicked(b));
			// The group is taken from the host at view creation, so the host must have set a
			// non-null group before this fragment is added.
			AttendanceGroup group = host.getAttendanceGroup();
			this.entryExitText = view.findViewById(android.R.id.text1);
			this.expandArrow = view.findViewById(R.id.image1);
			this.violationList = view.findViewById(android.R.id.list);
			this.mapView = view.findViewById(R.id.image2);
			// MapView needs onCreate with the saved state before the onStart, onResume, onPause,
			// onStop and onSaveInstanceState calls forwarded below.
			this.mapView.onCreate(savedInstanceState);
			detailsAdapter = new EntryListAdapter(getActivity());
			violationList.setAdapter(detailsAdapter);
			detailsAdapter.setSourceItems(group.entries);
			detailsAdapter.notifyDataSetChanged(); 
			expandArrow.setOnClickListener(this);
			TextView violationLabel = view.findViewById(android.R.id.text2);
			// The count appears only when the list of violations is non-null and not empty;
			// otherwise the label is removed from the layout.
			if (group.violations != null && group.violations.size() > 0) {
				violationLabel.setText(getString(R.string.n_border_violations, group.violations.size()));
			} else {
				violationLabel.setVisibility(View.GONE);
			}
			mapView.setVisibility(View.GONE);
			// If the entry and exit are on the same day, just show the time of day.
			DateFormat timeFormat = SimpleDateFormat.getTimeInstance();
			// The exit is added only when exitTime is non-null; on the entry's day it is shown as
			// a time only, as "Entry: <time>, Exit: <time>", and on a later day with its date, as
			// "Entry: <time>, Exit: <date and time>".
			StringBuilder rangeText = new StringBuilder("Entry: ");
			rangeText.append(timeFormat.format(group.entryTime));
			if (group.exitTime != null) {
				if (DateUtils2.isSameDay(group.entryTime, group.exitTime)) {
					rangeText.append(", Exit: ");
					rangeText.append(timeFormat.format(group.exitTime));
				} else {
					DateFormat dayTimeFormat = SimpleDateFormat.getDateTimeInstance();
					rangeText.append(", Exit: ");
					rangeText.append(dayTimeFormat.format(group.exitTime));
				}
			}
			this.entryExitText.setText(rangeText.toString());
			return view;
		}
		
		@Override
		public void onClick(View v) {
			// Only the arrow is registered with this listener, so other views never reach here.
			if (v.getId() == R.id.image1) {
				expanded = !expanded;
				if (expanded) {
					expandArrow.setImageResource(R.drawable.arrow_up);
					violationList.setVisibility(View.VISIBLE);
				} else {
					expandArrow.setImageResource(R.drawable.arrow_down);
					violationList.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public void onPause() {
			// Each lifecycle override hands the event to the MapView before calling super.
			this.mapView.onPause();
			super.onPause();
		}
		
		@Override
		public void onResume() {
			this.mapView.onResume();
			super.onResume();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			this.mapView.onSaveInstanceState(outState);
			super.onSaveInstanceState(outState);
		}
		
		@Override
		public void onStart() {
			this.mapView.onStart();
			super.onStart();
		}
	}
	
	/**
	 * The bounds of the range shown; they are sent to the server as milliseconds since the epoch
	 * and replaced when a new range is chosen.
	 */
	private Date fromDate;
	private Date toDate;
	private long societyId;
	private long staffId;
	private ListView attendanceList;
	private FrameLayout detailsHost;
	private ErrorHandler errorHandler;
	private TextView dateRangeText;
	private TextView summaryText;
	private TextView violationLabel;
	private AttendanceListAdapter attendanceAdapter;
	/**
	 * Set on every list tap, even when the pane does not open, and read by the pane through
	 * getAttendanceGroup.
	 */
	private AttendanceGroup selectedGroup;
	/**
	 * Non-null only while a pane is attached; back and refresh use it to decide whether to close
	 * the pane.
	 */
	private BaseFragment detailsFragment;
	
	private void loadAttendance() {
		Call<AttendanceDetailed> req = initState().loadingDialog.createService(StaffApi.class).getStaffAttendance(staffId, fromDate.getTime(), toDate.getTime());
		// The callback runs the call, and its result replaces the summary, the violation label and
		// the list.
		new ApiCallback<AttendanceDetailed>(req, initState(), this) {
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				errorHandler.showError(errorMessage);
			}
			
			@Override
			public void onSuccess(AttendanceDetailed response) {
				// For example, a response with 3 violations shows the label with that count, while
				// 0 hides it.
				if (response.violations > 0) {
					violationLabel.setText(getString(R.string.n_border_violations, response.violations));
					violationLabel.setVisibility(View.VISIBLE);
				} else {
					violationLabel.setVisibility(View.GONE);
				}
				summaryText.setText("Present: " + response.present + "\nAbsent: " + response.absent);
				// The whole list is replaced by the groups in the response.
				attendanceAdapter.setSourceItems(response.attendance);
				attendanceAdapter.notifyDataSetChanged();
			}
		};
	}
	
	private void hideDetails() {
		detailsHost.setVisibility(View.GONE);
	}
	
	/**
	 * The Runnable is handed to the activity's runOnUiThread, which runs it at once when already
	 * on the main thread.
	 */
	private void hideDetailsOnUiThread() {
		getActivity().runOnUiThread(() -> hideDetails());
	}
	
	/**
	 * The frame stays visible for 300 ms after the removal commits and is hidden only then.
	 */
	private void scheduleHideDetails() {
		new Handler(getMainLooper())
		.postDelayed(() -> hideDetailsOnUiThread(), 300);
	}
	
	private void openDetails(AdapterView<?> parent, View view, int position, long id) {
		selectedGroup = attendanceAdapter.getItem(position);
		// Only groups with state 1 open the pane; taps on any other group change selectedGroup and
		// do nothing else.
		if (selectedGroup.state == 1) {
			detailsHost.setVisibility(View.VISIBLE);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// A new fragment replaces whatever is in the frame, and detailsFragment records it so
			// that back and close can remove it.
			transaction.replace(R.id.fragmentHost, detailsFragment = AttendanceDetailsFragment.newInstance(societyId, staffId)).commitAllowingStateLoss();
		}
	}
	
	@Override
	public AttendanceGroup getAttendanceGroup() {
		return selectedGroup;
	}
	
	@Override
	public void refresh() {
		// Does nothing when no pane is open.
		if (detailsFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			// The frame is hidden only after the removal has been committed, through the delayed
			// hide.
			transaction.runOnCommit(() -> scheduleHideDetails());
			transaction.remove(detailsFragment).commit();
			// Cleared right away, so a second back press goes to the default handling instead of
			// closing again.
			detailsFragment = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		if (detailsFragment != null) {
			refresh();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case android.R.id.text1:
				// Clearing the range does nothing, so the previous range and list stay; choosing a
				// range replaces both bounds, updates the label and reloads.
				DialogUtils.showClearableDateRangeDialog(this, fromDate, toDate, false, new DialogUtils.DateRangeListener() {
					
					@Override
					public void onRangeCleared() {
						
					}
					
					@Override
					public void onRangeChosen(Date from, Date to) {
						fromDate = from;
						toDate = to;
						DateFormat formatter = DateFormat.getDateInstance();
						dateRangeText.setText(formatter.format(fromDate) + " to " + formatter.format(toDate));
						loadAttendance();
					}
				});
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_staff_attendance);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Intent launchIntent = getIntent();
		// A missing extra gives 0 for either id.
		this.societyId = launchIntent.getLongExtra("societyId", 0);
		this.staffId = launchIntent.getLongExtra("staffId", 0);
		String title = launchIntent.getStringExtra("name");
		if (title != null && !title.isEmpty()) {
			setTitle(title);
		}
		ImageView imageView = findViewById(android.R.id.icon);
		this.dateRangeText = findViewById(android.R.id.text1);
		this.summaryText = findViewById(android.R.id.text2);
		this.violationLabel = findViewById(R.id.label1);
		this.attendanceList = findViewById(android.R.id.list);
		this.detailsHost = findViewById(R.id.fragmentHost);
		// A detail pane restored from saved state has no selected group, so it is dropped.
		if (savedInstanceState != null) {
			// Removed with commitNow so that the stale pane is gone before the list and its
			// handlers are set up.
			Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragmentHost);
			if (restored != null) {
				getSupportFragmentManager().beginTransaction().remove(restored).commitNow();
			}
		}
		this.attendanceList.setAdapter(attendanceAdapter = new AttendanceListAdapter(this));
		this.errorHandler = new ErrorHandler(this);
		// Display the current date range
		this.toDate = new Date();
		// The initial range is the 30 days up to the current time in toDate.
		this.fromDate = DateUtils2.subtractDays(toDate, 30);
		DateFormat formatter = DateFormat.getDateInstance();
		dateRangeText.setText(formatter.format(fromDate) + " to " + formatter.format(toDate));
		dateRangeText.setOnClickListener(this);
		// The thumbnail URL is the session's base URL followed by the staff member's image path,
		// and it is loaded with a center crop into the icon view.
		String url = ApiSession.initialize(getApplicationContext(), com.branenex.app.ApiConfig.getBaseUrl()).getBaseUrl() + "/rest/staff/" + staffId + "/image/thumbnail";
		RequestManagers.forFragmentActivity(this).load(url).centerCrop().into(imageView);
		// Load the current attendance details
		loadAttendance();
		// Taps are handled only after the first load has been started.
		attendanceList.setOnItemClickListener((p, v, pos, id) -> openDetails(p, v, pos, id));
	}
}
