/*
 * Shows a society's vehicles in a searchable list by joining three loads: society members, a
 * user-to-apartment-names map built from the apartment map plus apartment-member links, and the
 * vehicle list itself. Sticker and vehicle-type filters are sent to the server, so changing them
 * reloads vehicles, while the search text only narrows the rows already joined. applyFilters is
 * called from every load callback and does nothing until all three results are present. The
 * refreshing and reloadPending pair makes sure only one vehicle load runs at a time. Permissions
 * decide whether the add button appears, and the gatekeeper flag hides the report and history menu
 * entries.
 */
package com.branenex.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Apartment;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyVehicleDetail;
import com.branenex.model.VehicleType;

import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.VehicleService;
import app.api.ApartmentService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class SocietyVehiclesActivity extends BaseActivity implements View.OnClickListener {

	private SwipeRefreshLayout swipeRefresh;
	private FloatingActionButton fabAdd;
	/**
	 * refreshing is true from the start of loadVehicles until the vehicle request ends;
	 * reloadPending records that another load was asked for in that window.
	 */
	private boolean refreshing;
	private boolean reloadPending;
	/**
	 * allRows caches the joined rows until loadVehicles clears it; filteredRows is what the
	 * adapter shows, either allRows itself or a subset of it.
	 */
	private List<SocietyVehicleInfo> allRows, filteredRows;
	private TextView statusText, typeText;
	private ImageView expandButton;
	private View filterConditions;
	/**
	 * An empty string means no filter; both values go as-is into the getSocietyVehicles request.
	 */
	private String stickerStatusFilter = "", vehicleTypeFilter = "";
	private boolean filtersExpanded = false;
	/**
	 * Kept lower-cased so the matching in applyFilters ignores case.
	 */
	private String searchText = "";
	private long societyId;
	private ErrorHandler errorReporter;
	private SocietyVehicleAdapter adapter = null;
	private List<SocietyVehicleDetail> vehicles;
	/**
	 * Keyed by user id. This map and memberApartments are fetched only while null, so later
	 * reloads reuse them and refetch only vehicles.
	 */
	private LongSparseArray<SocietyMemberDetail> societyMembers;
	/**
	 * User id mapped to a comma-separated list of apartment short names.
	 */
	private LongSparseArray<String> memberApartments;
	/**
	 * Keyed by apartment id; used only while building memberApartments.
	 */
	private LongSparseArray<Apartment> apartments;
	/**
	 * Set when a download needs the storage permission first, so a later grant continues to the
	 * format dialog.
	 */
	private boolean storagePermissionPending;
	private boolean isGatekeeper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_society_vehicles);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ListView vehicleList = findViewById(R.id.vehicleList);
		vehicleList.setEmptyView(findViewById(android.R.id.empty));
		EditText searchView = findViewById(R.id.searchView);
		fabAdd = findViewById(R.id.fabAdd);

		statusText = findViewById(R.id.status);
		typeText = findViewById(R.id.typeText);
		expandButton = findViewById(R.id.expandButton);
		filterConditions = findViewById(R.id.filterConditions);

		expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the filter panel and swaps the arrow icon to match the new state.
				if (filtersExpanded) {
					filterConditions.setVisibility(View.GONE);
					expandButton.setImageResource(R.drawable.arrow_down);
				} else {
					filterConditions.setVisibility(View.VISIBLE);
					expandButton.setImageResource(R.drawable.arrow_up);
				}
				filtersExpanded = !filtersExpanded;
			}
		});

		statusText.setOnClickListener(this);
		typeText.setOnClickListener(this);
		// button1 resets both server-side filters and reloads.
		findViewById(R.id.button1).setOnClickListener(this);

		swipeRefresh = findViewById(R.id.swipeRefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadVehicles();
			}
		});

		errorReporter = new ErrorHandler(this);

		Intent intent = getIntent();
		societyId = intent.getLongExtra("societyId", 0);
		// A missing extra counts as gatekeeper, which hides the report and history menu items.
		isGatekeeper = intent.getBooleanExtra("gatekeeper", true);

		adapter = new SocietyVehicleAdapter(this);
		vehicleList.setAdapter(adapter);
		vehicleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map to adapter items, and the footer added below is not selectable, so
				// every clicked position here is a SocietyVehicleInfo row.
				SocietyVehicleInfo vehicle = (SocietyVehicleInfo) adapter.getItem(position);
				Intent intent = new Intent(SocietyVehiclesActivity.this, SocietyVehicleActivity.class);
				intent.putExtra("societyId", societyId);
				intent.putExtra("vehicleEntryId", vehicle.vehicleDetail.societyEntry.id);
				intent.putExtra("details", vehicle.vehicleDetail);
				intent.putExtra("member", vehicle.user);
				startActivity(intent);
			}
		});

		// The add button and an empty, non-selectable footer are added only for users who can
		// manage vehicles.
		if (SessionHelper.getPermissions(this, societyId).permissions.canManageVehicles()) {
			fabAdd.show();
			fabAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(SocietyVehiclesActivity.this, SocietyVehicleActivity.class);
					intent.putExtra("societyId", societyId);
					startActivity(intent);
				}
			});

			View footerView = getLayoutInflater().inflate(R.layout.empty_footer, vehicleList, false);
			vehicleList.addFooterView(footerView, null, false);
		}

		// The first load starts before the search watcher exists, so the initial search text is
		// the empty default.
		loadVehicles();

		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every text change re-filters the cached rows locally and makes no network call.
				searchText = s.toString().toLowerCase();
				applyFilters();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_society_vehicles, menu);
		if (isGatekeeper) {
			menu.findItem(R.id.action_download).setVisible(false);
			menu.findItem(R.id.action_history).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_download) {
			downloadReport();
			return true;
		}
		if (id == R.id.action_history) {
			Intent intent = new Intent(SocietyVehiclesActivity.this, ViewVehicleHistory.class);
			intent.putExtra("societyId", societyId);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 8 matches the request made in downloadReport. The dialog opens only if the first
		// result is granted and a download was pending; on denial the pending flag stays set.
		if (requestCode == 8 && (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			if (storagePermissionPending) {
				storagePermissionPending = false;
				showReportFormatDialog();
			}
		}
	}

	private void downloadReport() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			storagePermissionPending = true;
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
		} else {
			showReportFormatDialog();
		}
	}

	private void showReportFormatDialog() {
		DialogUtils.showReportTypeDialog(this, "Select Report Format", null, false,
				(type, extension, includeGatekeeper) -> generateReport(type, extension, includeGatekeeper));
	}

	private void generateReport(String type, String extension, boolean includeGatekeeper) {
		// For example, society 42 with extension ".pdf" gives the file "society_vehicles_42.pdf",
		// fetched from "/rest/societies/42/vehicles/report?type=" followed by the chosen type.
		String filename = "society_vehicles_" + societyId + extension;
		String url = "/rest/societies/" + societyId + "/vehicles/report?type=" + type;
		DialogUtils.downloadFile(this, initState(), errorReporter, url, filename, "Society Vehicles Report");
	}

	// Rebuilds the rows once vehicles, members and apartments are all loaded, then applies the search text
	private void applyFilters() {
		// Each load callback calls this, and it returns quietly until vehicles, members and
		// apartment names are all present. apartments needs no check because memberApartments is
		// built from it.
		if (vehicles != null && societyMembers != null && memberApartments != null) {
			// Rows are joined only after loadVehicles has cleared allRows; search changes reuse
			// the cached join.
			if (allRows == null)
				allRows = adapter.buildSocietyVehicles(vehicles, societyMembers, memberApartments);
			if (searchText != null && !searchText.isEmpty()) {
				filteredRows = new ArrayList<>();
				for (SocietyVehicleInfo row : allRows) {
					// A row matches if the search text occurs in its registration number, member
					// name, sticker number or description. Sticker and description are skipped
					// when null. For example, "ka" matches "KA01AB1234".
					if (row.vehicleDetail.vehicle.registrationNumber.toLowerCase().contains(searchText) ||
							row.user.name.toLowerCase().contains(searchText) ||
							(row.vehicleDetail.societyEntry.stickerNumber != null &&
									row.vehicleDetail.societyEntry.stickerNumber.toLowerCase().contains(searchText)) ||
							(row.description != null && row.description.toLowerCase().contains(searchText)))
						filteredRows.add(row);
				}
			} else
				filteredRows = allRows;
			refreshList();
		}
	}

	private void refreshList() {
		adapter.setItems(filteredRows);
		// The new items are set right away, and the change notice is posted to the UI thread
		// because this can run from network callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.status) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					com.branenex.app.R.style.AlertDialogTheme);
			builder.setTitle("Sticker Status");
			builder.setItems(R.array.vehicleStickerFilter,
					(dialog, which) -> onStickerStatusSelected(dialog, which));
			builder.show();
		} else if (v.getId() == R.id.typeText) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					com.branenex.app.R.style.AlertDialogTheme);
			builder.setTitle("Vehicle Type");
			builder.setItems(R.array.vehicleTypeFilter,
					(dialog, which) -> onVehicleTypeSelected(dialog, which));
			builder.show();
		} else if (v.getId() == R.id.button1) {
			stickerStatusFilter = "";
			statusText.setText(R.string.any);
			vehicleTypeFilter = "";
			typeText.setText(R.string.any);
			loadVehicles();
		}
	}

	@SuppressWarnings("unused")
	private void onStickerStatusSelected(DialogInterface dialog, int which) {
		// The array's entries are indexed as 1 for yes, 2 for no, and any other index, including
		// 0, for no filter.
		switch (which) {
			case 1:
				stickerStatusFilter = "yes";
				statusText.setText(R.string.nbm_yes);
				break;
			case 2:
				stickerStatusFilter = "no";
				statusText.setText(R.string.nbm_no);
				break;
			default:
				stickerStatusFilter = "";
				statusText.setText(R.string.any);
				break;
		}
		// The sticker filter is a server query value, so each pick starts a reload.
		loadVehicles();
	}

	@SuppressWarnings("unused")
	private void onVehicleTypeSelected(DialogInterface dialog, int which) {
		// Same index mapping as the sticker dialog: 1 is two-wheeler, 2 is four-wheeler, and
		// anything else clears the filter.
		switch (which) {
			case 1:
				vehicleTypeFilter = VehicleType.TwoWheeler.toString();
				typeText.setText(getString(R.string.vehicle_type_2wheeler));
				break;
			case 2:
				vehicleTypeFilter = VehicleType.FourWheeler.toString();
				typeText.setText(getString(R.string.vehicle_type_4wheeler));
				break;
			default:
				vehicleTypeFilter = "";
				typeText.setText(R.string.any);
				break;
		}
		loadVehicles();
	}

	private void loadVehicles() {
		// Only one load runs at a time, so a pull-to-refresh, filter change or broadcast that
		// arrives while a load is in flight is queued and runs once that load ends, with the
		// filter values current then.
		if (refreshing) {
			reloadPending = true;
			return;
		}
		swipeRefresh.setRefreshing(true);
		refreshing = true;
		// Clearing the cache forces applyFilters to rebuild the rows from the vehicles returned by
		// this load.
		allRows = null;

		// The member load does not touch the refreshing flag, so only the vehicle request below
		// decides when this load counts as finished.
		if (societyMembers == null) {
			getSocietyDataLoader().getMemberTable().loadMembers(initState(), societyId, new TaskCallback<List<SocietyMemberDetail>>() {
				@Override
				protected void onWarn(int errorCode, String errorText) {
					errorReporter.showError(errorText);
				}

				@Override
				protected void onUpdate(List<SocietyMemberDetail> items) {
					// Each update rebuilds the map from scratch, keyed by the member's user id.
					societyMembers = new LongSparseArray<>();
					for (SocietyMemberDetail info : items) {
						societyMembers.put(info.userInfo.id, info);
					}
					applyFilters();
				}
			});
		}
		// Apartment names take two steps: first the apartment map, then, in its success callback,
		// the apartment-member links that are resolved against it.
		if (memberApartments == null) {
			getSocietyDataLoader().getApartmentTable().loadApartmentMap(initState(), societyId, false,
					new TaskCallback<LongSparseArray<Apartment>>() {
						@Override
						protected void onWarn(int errorCode, String errorText) {
							errorReporter.showError(errorText);
						}

						@Override
						protected void onSuccess(LongSparseArray<Apartment> list) {
							apartments = list;
							Call<List<ApartmentMemberDetail>> call =
									initState().retrofit.create(ApartmentService.class).getSocietyApartmentMembers(societyId);
							new ApiCallback<List<ApartmentMemberDetail>>(call, initState(), null) {
								@Override
								public void onError(int errorCode, String errorText) {
									errorReporter.showError(errorText);
								}

								// Maps each user to a comma-separated list of their apartments' short names
								@Override
								public void onSuccess(List<ApartmentMemberDetail> items) {
									memberApartments = new LongSparseArray<>();
									for (ApartmentMemberDetail detail : items) {
										// For example, user 7 linked to A-101 and then to B-202
										// ends with "A-101, B-202". Links whose apartment id is
										// not in the map are skipped.
										String alloted = memberApartments.get(detail.memberInfo.userId);
										Apartment apt = apartments.get(detail.memberInfo.apartmentId);
										if (apt == null)
											continue;
										String aptName = apt.shortName;
										if (alloted == null) {
											memberApartments.put(detail.memberInfo.userId, aptName);
										} else {
											alloted += ", " + aptName;
											memberApartments.put(detail.memberInfo.userId, alloted);
										}
									}
									applyFilters();
								}
							};
						}
					});
		}

		// The vehicle request always runs and always uses the filter values current at this point.
		Call<List<SocietyVehicleDetail>> call = initState().retrofit.create(VehicleService.class)
				.getSocietyVehicles(societyId, stickerStatusFilter, vehicleTypeFilter);
		new ApiCallback<List<SocietyVehicleDetail>>(call, initState(), null) {
			@Override
			public void onError(int errorCode, String errorText) {
				errorReporter.showError(errorText);
				// The spinner stops on failure too, and finishLoading still clears the flag so a
				// queued load can run.
				swipeRefresh.setRefreshing(false);
				finishLoading();
			}

			@Override
			public void onSuccess(List<SocietyVehicleDetail> items) {
				vehicles = items;
				// If members or apartment names are still loading, nothing is shown yet; their
				// callbacks call applyFilters again once they arrive.
				applyFilters();
				swipeRefresh.setRefreshing(false);
				finishLoading();
			}
		};
	}

	/**
	 * Several requests made during one load collapse into a single reload, which reads the filter
	 * values current at that time.
	 */
	private void finishLoading() {
		refreshing = false;
		if (reloadPending) {
			reloadPending = false;
			loadVehicles();
		}
	}

	@Override
	protected void onBroadcastReceived(Intent intent, int broadcastId) {
		switch (broadcastId) {
			// Broadcast 58 triggers a reload. It is queued if a load is already running.
			case 58:
				loadVehicles();
				break;
			default:
				break;
		}
	}
}
