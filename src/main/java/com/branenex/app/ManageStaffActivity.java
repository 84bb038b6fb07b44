/*
 * Shows a society's staff in a list that the server filters by seven criteria and the device
 * narrows further by typed search text. Each filter dialog, and the role prompt, sets one filter
 * field, updates its label and calls loadStaffList, which puts buildFilterQuery into the request
 * path. The response is kept in staffList, and filterStaffList derives the adapter contents from
 * it and searchQuery. The same filter query goes into the spreadsheet and attendance download
 * URLs, and pendingReportPermission records which of the two to resume after the storage
 * permission prompt.
 */
package com.branenex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.SocietyStaff;
import com.branenex.model.User;

import app.api.ApiCallback;
import app.api.DateUtils2;
import app.api.StaffApi;

import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class ManageStaffActivity extends BaseActivity implements
		StaffListAdapter.StaffActionListener, OnClickListener {

	private View emptyView;

	private StaffListAdapter adapter;

	private ListView listView;

	private TextView resultsText;

	private TextView noRecordsText;

	private TextView noRecordsHint;

	private TextView photoFilterView;

	private TextView idProofFilterView;

	private TextView approvalFilterView;

	private TextView fingerprintFilterView;

	private TextView visibilityFilterView;

	private TextView genderFilterView;

	private TextView roleFilterView;

	private ImageView expandButton;

	private View filterConditionsView;

	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Set while a staff request is in flight. loadStaffList returns at once when it is true, and
	 * both callbacks clear it, so at most one list request runs at a time.
	 */
	private boolean isLoading;

	private long societyId;

	/**
	 * Already lower-cased by the search box watcher. An empty value means every loaded staff
	 * member is shown.
	 */
	private String searchQuery = "";

	/**
	 * Whether the filter panel is open. The expand button swaps panel visibility and arrow icon
	 * first, then flips this flag.
	 */
	private boolean filtersExpanded = false;

	/**
	 * Current filter values.
	 */
	private String photoFilter = "any";

	private String idProofFilter = "any";

	private String approvalFilter = "any";

	private String fingerprintFilter = "any";

	/**
	 * Starts as "any", but the visibility dialog only sets "true" or "false" and the reset button
	 * sets "false", so once changed it cannot return to "any".
	 */
	private String mgmtOnlyFilter = "any";

	private String genderFilter = "any";

	/**
	 * Free text from the role prompt, sent exactly as typed. An empty value is sent as "role="
	 * with nothing after it and shows the Any label.
	 */
	private String roleFilter = "";

	/**
	 * Last list returned by the server, or null before the first successful load. filterStaffList
	 * reads it but never modifies it.
	 */
	private List<SocietyStaff> staffList;

	private ErrorHandler errorHandler;

	/**
	 * Handles the attendance report menu item. If storage permission is already granted, the date
	 * range dialog opens directly. Otherwise the method requests the permission and sets
	 * pendingReportPermission, so the result handler opens this dialog rather than starting the
	 * spreadsheet download.
	 */
	private void checkReportsPermission() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					8);
			pendingReportPermission = true;
		} else {
			showAttendanceReportDialog();
		}
	}

	/**
	 * Builds the query parameters string reflecting the current filter state.
	 */
	private String buildFilterQuery() {
		// Keys always come in the same order. With every default the result is
		// photo=any&idProof=any&approval=any&fingerprint=any&mgmtOnly=any&gender=any&role= and
		// each value is appended as held.
		return "photo=" + photoFilter
				+ "&idProof=" + idProofFilter
				+ "&approval=" + approvalFilter
				+ "&fingerprint=" + fingerprintFilter
				+ "&mgmtOnly=" + mgmtOnlyFilter
				+ "&gender=" + genderFilter
				+ "&role=" + roleFilter;
	}

	/**
	 * Checks write-storage permission, requesting it if necessary.
	 */
	private void checkDownloadPermission() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					8);
			// Clears the flag so that a granted result starts the spreadsheet download, even if an
			// earlier report request left the flag set.
			pendingReportPermission = false;
		} else {
			downloadStaffReport();
		}
	}

	/**
	 * Index 1 maps to "true", index 2 to "false", and 0 or any other index to "any". The id proof,
	 * approval and fingerprint handlers use the same mapping over the same staffStateFilter array.
	 * Each handler reloads from the server because these filters are applied there, not on the
	 * device.
	 */
	private void onPhotoFilterSelected(DialogInterface dialog, int which) {
		if (which == 1) {
			photoFilter = "true";
			photoFilterView.setText(R.string.nbm_yes);
		} else if (which == 2) {
			photoFilter = "false";
			photoFilterView.setText(R.string.nbm_no);
		} else {
			photoFilter = "any";
			photoFilterView.setText(R.string.any);
		}
		loadStaffList();
	}

	private void onIdProofFilterSelected(DialogInterface dialog, int which) {
		if (which == 1) {
			idProofFilter = "true";
			idProofFilterView.setText(R.string.nbm_yes);
		} else if (which == 2) {
			idProofFilter = "false";
			idProofFilterView.setText(R.string.nbm_no);
		} else {
			idProofFilter = "any";
			idProofFilterView.setText(R.string.any);
		}
		loadStaffList();
	}

	private void onApprovalFilterSelected(DialogInterface dialog, int which) {
		if (which == 1) {
			approvalFilter = "true";
			approvalFilterView.setText(R.string.nbm_yes);
		} else if (which == 2) {
			approvalFilter = "false";
			approvalFilterView.setText(R.string.nbm_no);
		} else {
			approvalFilter = "any";
			approvalFilterView.setText(R.string.any);
		}
		loadStaffList();
	}

	private void onFingerprintFilterSelected(DialogInterface dialog, int which) {
		if (which == 1) {
			fingerprintFilter = "true";
			fingerprintFilterView.setText(R.string.nbm_yes);
		} else if (which == 2) {
			fingerprintFilter = "false";
			fingerprintFilterView.setText(R.string.nbm_no);
		} else {
			fingerprintFilter = "any";
			fingerprintFilterView.setText(R.string.any);
		}
		loadStaffList();
	}

	/**
	 * Index 0 sets "true" and index 1 sets "false". Any other index leaves the filter and its
	 * label unchanged, but the list still reloads.
	 */
	private void onVisibilityFilterSelected(DialogInterface dialog, int which) {
		if (which == 0) {
			mgmtOnlyFilter = "true";
			visibilityFilterView.setText("Management Only");
		} else if (which == 1) {
			mgmtOnlyFilter = "false";
			visibilityFilterView.setText("All Society Members");
		}
		loadStaffList();
	}

	/**
	 * Index 1 gives "unspecified", 2 gives "male" and 3 gives "female". Index 0 or any other gives
	 * "any", so the order of staffGenderFilter has to follow this mapping.
	 */
	private void onGenderFilterSelected(DialogInterface dialog, int which) {
		if (which == 1) {
			genderFilter = "unspecified";
			genderFilterView.setText("Unspecified");
		} else if (which == 2) {
			genderFilter = "male";
			genderFilterView.setText("Male");
		} else if (which == 3) {
			genderFilter = "female";
			genderFilterView.setText("Female");
		} else {
			genderFilter = "any";
			genderFilterView.setText(R.string.any);
		}
		loadStaffList();
	}

	private void showAttendanceReportDialog() {
		// The picker opens on the whole current month: from the start of today's month to the end
		// of that same month.
		final Date startDate =
				DateUtils2.startOfMonth(new Date());
		Date toDate = DateUtils2.endOfMonth(startDate);

		DialogUtils.showClearableDateRangeDialog(this,
				startDate,
				toDate,
				false,
				new DialogUtils.DateRangeListener() {
					// Clearing the range starts no report.
					@Override
					public void onRangeCleared(){
					}

					@Override
					public void onRangeChosen(final Date startDate, final Date endDate) {
						// After a range is chosen, a second dialog picks the report type. Only
						// reportType reaches the URL; format and flag are not used.
						DialogUtils.showReportTypeDialog(
								ManageStaffActivity.this,
								"Select Report Format",
								null,
								false,
								(reportType, format, flag) -> {
									// The name depends only on the society; society 12 gives
									// all_attendance_12.zip whatever range or filters are chosen.
									String fileName = "all_attendance_" + societyId + ".zip";
									// Range ends are sent as epoch milliseconds from Date.getTime,
									// followed by the type and the full filter query, so the
									// export uses the same filters as the list.
									String url =
											"/rest/societies/" + societyId + "/staff/attendance"
													+ "?startDate=" + startDate.getTime()
													+ "&endDate=" + endDate.getTime()
													+ "&type=" + reportType
													+ "&" + buildFilterQuery();
									DialogUtils.downloadFile(ManageStaffActivity.this,
											initState(), errorHandler, url, fileName,
											"All Staff Attendance Reports");
								});
					}
				});
	}

	/**
	 * Downloads the staff report spreadsheet.
	 */
	private void downloadStaffReport() {
		// Only the filter query is included, not searchQuery, so the spreadsheet can hold rows
		// that the local search box hides.
		String url =
				"/rest/societies/" + societyId + "/staff/report"
						+ "?" + buildFilterQuery();
		DialogUtils.downloadFile(this, initState(), errorHandler,
				url, "all_staffs.xlsx", "All society Staffs");
	}

	/**
	 * Loads the society staff from the server and refreshes the list.
	 */
	private void loadStaffList() {
		// A call made while a request is running is dropped, not queued. A filter changed during a
		// load therefore reaches the server only on the next load.
		if (isLoading) {
			return;
		}
		isLoading = true;
		// The spinner shows for pull-to-refresh and filter changes alike, and both callbacks turn
		// it off.
		swipeRefresh.setRefreshing(true);

		StaffApi staffApi = initState().retrofit.create(
				StaffApi.class);

		// The whole path and query string are built here, so filter values reach the server only
		// through this string.
		Call<List<SocietyStaff>> call = staffApi.getStaffByUrl(
				"rest/societies/" + societyId + "/staff?" + buildFilterQuery());

		new ApiCallback<List<SocietyStaff>>(call, initState(),
				null) {
			@Override
			public void onError(int connectionStatusCode, String errorMessage) {
				// On failure, staffList and the adapter keep their previous contents. Only the
				// spinner and the loading flag are reset before the message is shown.
				swipeRefresh.setRefreshing(false);
				isLoading = false;
				errorHandler.showError(errorMessage);
			}

			@Override
			public void onSuccess(List<SocietyStaff> list) {
				// When records came back, the empty message is switched to no_record and the hint
				// is hidden.
				if (!list.isEmpty()) {
					noRecordsText.setText(R.string.no_record);
					noRecordsHint.setVisibility(View.GONE);
				}

				swipeRefresh.setRefreshing(false);
				isLoading = false;
				// The new list replaces the old one and is filtered again with the current search
				// text, so a query typed before the response arrived is applied to it.
				staffList = list;
				filterStaffList();
				// The empty view is attached only here. Before the first successful response, an
				// empty list therefore shows no empty message.
				listView.setEmptyView(emptyView);
			}
		};
	}

	/**
	 * Refreshes the displayed list based on the search query.
	 */
	private void filterStaffList() {
		// Before any successful load there is nothing to filter, so typing in the search box does
		// nothing.
		if (staffList == null) {
			return;
		}

		// The results line becomes visible once a non-empty list arrives and is never hidden here.
		// When nothing matches, its text is cleared instead.
		if(!staffList.isEmpty()){
			resultsText.setVisibility(View.VISIBLE);
		}

		java.util.List<SocietyStaff> filtered;
		// searchQuery is already lower-cased in afterTextChanged. Names, roles, other contacts
		// and empId are lower-cased here before matching. Name is dereferenced
		// without a null check.
		if (searchQuery.isEmpty()) {
			// With no query, the adapter receives the server list itself rather than a copy.
			filtered = staffList;
		} else {
			filtered = new java.util.ArrayList<>();
			for (SocietyStaff staff : staffList) {
				// Matching is a substring test on lower-cased fields, so the query "ele" keeps
				// someone whose role is "Electrician" even if the name does not contain it.
				if (staff.name.toLowerCase().contains(searchQuery)
						|| (staff.role != null
						&& staff.role.toLowerCase().contains(searchQuery))
						|| (staff.otherContact != null
						&& staff.otherContact.toLowerCase().contains(searchQuery))
						|| (staff.empId != null
						&& staff.empId.toLowerCase().contains(searchQuery))) {
					filtered.add(staff);
				}
			}
		}

		if (filtered.isEmpty()) {
			resultsText.setText("");
		} else {
			// For example, three matches give "Showing 3 results".
			resultsText.setText("Showing " + filtered.size() + " results");
		}
		adapter.updateStaff(filtered);
	}

	/**
	 * Reloads the list when the staff update action (27) arrives.
	 */
	@Override
	protected  void onBroadcastReceived(Intent intent, int action) {
		// The reload is posted to the UI thread because loadStaffList updates views.
		if (action == 27) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadStaffList();
				}
			});
		}
	}

	/**
	 * Requests to call a user are ignored on this screen.
	 */
	@Override
	public void onCallUserRequested(User user) {
	}

	@Override
	public void onStaffImageClick(SocietyStaff staff) {
		// Tapping a staff photo opens the attendance screen with the society id, staff id and
		// name.
		Intent intent = new Intent(this, StaffAttendanceActivity.class);
        intent.putExtra("societyId", societyId);
		intent.putExtra("staffId", staff.id);
		intent.putExtra("name", staff.name);
		startActivity(intent);
	}

	@Override
	public void onCallRequested(String no) {
		try {
			// ACTION_DIAL opens the dialer with the number filled in but places no call. If no
			// dialer app exists, a toast is shown instead.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + no));
			startActivity(callIntent);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(getActivity(), getString(R.string.no_call_app), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onEmailRequested(String to) {
		// A mailto URI with ACTION_SENDTO limits the chooser to apps that handle email.
		Uri uri = Uri.parse("mailto:" + to);
		Intent email = new Intent(Intent.ACTION_SENDTO, uri);
		try {
			startActivity(Intent.createChooser(email, "Send Mail"));
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each filter label is also its own click target, and the view id decides which dialog
		// opens.
		if (id == R.id.photo) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this, R.style.AlertDialogTheme);
			builder.setTitle("With Photo");
			builder.setItems(R.array.staffStateFilter,
					(dialog, which) -> onPhotoFilterSelected(dialog, which));
			builder.show();
		} else if (id == R.id.id) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this, R.style.AlertDialogTheme);
			builder.setTitle("With Id Proof");
			builder.setItems(R.array.staffStateFilter,
					(dialog, which) -> onIdProofFilterSelected(dialog, which));
			builder.show();
		} else if (id == R.id.approval) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this, R.style.AlertDialogTheme);
			builder.setTitle("Has Approval");
			builder.setItems(R.array.staffStateFilter,
					(dialog, which) -> onApprovalFilterSelected(dialog, which));
			builder.show();
		} else if (id == R.id.finger) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this, R.style.AlertDialogTheme);
			builder.setTitle("Fingerprint Registered");
			builder.setItems(R.array.staffStateFilter,
					(dialog, which) -> onFingerprintFilterSelected(dialog, which));
			builder.show();
		} else if (id == R.id.mgmt) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this, R.style.AlertDialogTheme);
			builder.setTitle("Staff Visibility");
			builder.setItems(R.array.staffVisibilityFilter,
					(dialog, which) -> onVisibilityFilterSelected(dialog, which));
			builder.show();
		} else if (id == R.id.gender) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this, R.style.AlertDialogTheme);
			builder.setTitle(R.string.gender);
			builder.setItems(R.array.staffGenderFilter,
					(dialog, which) -> onGenderFilterSelected(dialog, which));
			builder.show();
		} else if (id == R.id.role) {
			// The role prompt reloads only when text is entered. Cancelling keeps the current role
			// and does not reload.
			DialogUtils.showTextInputDialog(
					ManageStaffActivity.this,
					"Enter Role",
					"Role to search",
					InputType.TYPE_CLASS_TEXT,
					new DialogUtils.TextInputListener() {
						@Override
						public void onTextEntered(String text) {
							roleFilter = text;
							if (text.isEmpty()) {
								roleFilterView.setText(R.string.any);
							} else {
								roleFilterView.setText(text);
							}
							loadStaffList();
						}

						@Override
						public void onTextCancelled() {
						}
					}
			);
		} else if (id == R.id.button1) {
			// Reset sets visibility to "false" rather than the initial "any". It reloads once
			// after all fields are set, not once per field.
			photoFilter = "any";
			photoFilterView.setText(R.string.any);
			idProofFilter = "any";
			idProofFilterView.setText(R.string.any);
			approvalFilter = "any";
			approvalFilterView.setText(R.string.any);
			fingerprintFilter = "any";
			fingerprintFilterView.setText(R.string.any);
			mgmtOnlyFilter = "false";
			visibilityFilterView.setText("All Society Members");
			genderFilter = "any";
			genderFilterView.setText(R.string.any);
			roleFilter = "";
			roleFilterView.setText(R.string.any);
			loadStaffList();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_staff);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Defaults to 0 when the extra is missing. This id goes into every request and download
		// URL.
		societyId = getIntent().getLongExtra("societyId", 0);
		adapter = new StaffListAdapter(this, societyId, this);

		listView = (ListView) findViewById(R.id.staffs);
		// The footer is added before setAdapter and marked non-selectable, so taps on it never
		// reach the item click listener.
		View footer = getLayoutInflater().inflate(R.layout.empty_footer, listView, false);
		listView.addFooterView(footer, null, false);

		listView.setAdapter(adapter);

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		emptyView = findViewById(android.R.id.empty);
		resultsText = (TextView) findViewById(android.R.id.text1);
		noRecordsText = (TextView) findViewById(R.id.text2);
		noRecordsHint = (TextView) findViewById(R.id.text3);
		photoFilterView = (TextView) findViewById(R.id.photo);
		idProofFilterView = (TextView) findViewById(R.id.id);
		approvalFilterView = (TextView) findViewById(R.id.approval);
		fingerprintFilterView = (TextView) findViewById(R.id.finger);
		visibilityFilterView = (TextView) findViewById(R.id.mgmt);
		genderFilterView = (TextView) findViewById(R.id.gender);
		roleFilterView = (TextView) findViewById(R.id.role);
		expandButton = (ImageView) findViewById(R.id.expandButton);
		filterConditionsView = findViewById(R.id.filterConditions);
		EditText searchView = (EditText) findViewById(R.id.searchView);

		expandButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(filtersExpanded) {
					filterConditionsView.setVisibility(View.GONE);
					expandButton.setImageResource(R.drawable.arrow_down);
				} else {
					filterConditionsView.setVisibility(View.VISIBLE);
					expandButton.setImageResource(R.drawable.arrow_up);

				}
				filtersExpanded = !filtersExpanded;
			}
		});

		photoFilterView.setOnClickListener(this);
		idProofFilterView.setOnClickListener(this);
		approvalFilterView.setOnClickListener(this);
		fingerprintFilterView.setOnClickListener(this);
		visibilityFilterView.setOnClickListener(this);
		genderFilterView.setOnClickListener(this);
		roleFilterView.setOnClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);

		// Created before loadStaffList runs at the end of onCreate, because its error callback
		// calls this handler.
		errorHandler = new ErrorHandler(this);

		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is lower-cased once here so filterStaffList can compare it with
				// lower-cased fields. Each keystroke filters locally and sends no request.
				searchQuery = s.toString().toLowerCase();
				filterStaffList();
			}
		});

		// Pull-to-refresh reuses loadStaffList, so a pull during a running load is dropped by the
		// isLoading guard.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadStaffList();
			}
		});

		FloatingActionButton fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
		fabAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens StaffActivity with only the society id, without a staffId as sent on an
				// item tap.
				Intent intent = new Intent(ManageStaffActivity.this, StaffActivity.class);
				intent.putExtra("societyId", societyId);
				startActivity(intent);
			}
		});

		listView.setOnItemClickListener((parent, view, position, id) -> {
			// The position maps straight to the adapter because the list has no header views.
			SocietyStaff staff = (SocietyStaff) adapter.getItem(position);
			Intent intent = new Intent(ManageStaffActivity.this, StaffActivity.class);
			intent.putExtra("societyId", societyId);
			intent.putExtra("staffId", staff.id);
			startActivity(intent);
		});

		loadStaffList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_manage_staffs, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_download) {
			checkDownloadPermission();
			return true;
		} else if (id == R.id.action_reports) {
			checkReportsPermission();
			return true;
		} else if (id == R.id.action_subscribe) {
			Intent intent = new Intent(this, WorkLocationsActivity.class);
			intent.putExtra("societyId", societyId);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * True when the outstanding storage request came from the attendance report item, false when
	 * it came from the spreadsheet download.
	 */
	private boolean pendingReportPermission;

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,
				permissions,
				grantResults);
		// Both permission paths use this request code, so the flag decides which action resumes. A
		// denied or empty result does nothing and leaves the flag as it was.
		if (requestCode == 8) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (pendingReportPermission) {
					pendingReportPermission = false;
					showAttendanceReportDialog();
				} else {
					downloadStaffReport();
				}
			}
		}
	}
}
