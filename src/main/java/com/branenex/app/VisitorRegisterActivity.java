/*
 * Shows a society's visitor register as a list and narrows it in three ways: a local text search,
 * a server search, or a server-side filter built from date range, flat or block, type, name,
 * mobile and exit status. onCreate wires the views and then requests gate settings. Their success
 * calls loadApartments, which then runs either applyFilters or loadVisitors, and visitor loads
 * return early until the apartment map is set. filterQuery is the shared state that switches loads
 * and exports between the paged list and the filter endpoint. Broadcasts and notifications patch
 * single visitors in the adapter on the UI thread.
 */
package com.branenex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Apartment;
import com.branenex.model.Notification;
import com.branenex.model.NotificationType;
import com.branenex.model.ShallowReference;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPermissions;
import com.branenex.model.Visitor;
import com.branenex.model.VisitorSettings;

import app.callback.TaskCallback;

import app.api.DateUtils2;
import app.api.ApiCallback;
import app.api.VisitorService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VisitorRegisterActivity extends BaseActivity {

    /**
     * Takes the visitor from the intent extras and hands it to the adapter on the UI thread,
     * because the adapter backs the ListView.
     */
    @Override
    protected void onBroadcastReceived(Intent intent, int status) {
        // 20: new visitor, 21: visitor updated
        if (status == 20) {
            // A new visitor is inserted only when no search text is active, so a narrowed search
            // result is not mixed with unrelated entries.
            String query = searchQuery;
            if (query == null || query.isEmpty()) {
                final Visitor visitor = (Visitor)intent.getSerializableExtra("visitor");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addVisitor(visitor, inMode, apartments);
                    }
                });
            }
        } else if (status == 21) {
            final Visitor visitor = (Visitor)intent.getSerializableExtra("visitor");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateVisitor(visitor, inMode, apartments);
                }
            });
        }
    }

    /**
     * Reads the launch extras, binds the views and listeners, and ends by requesting gate
     * settings; the visitor list itself loads only after settings and apartments arrive.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visitor_register);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        errorHandler = new ErrorHandler(this);

        Intent intent = getIntent();
		// A missing societyId extra gives 0 and a missing type gives -1; type 1 is treated as
		// staff further down.
		societyId = intent.getLongExtra("societyId", 0);
		String mode = intent.getStringExtra("mode");
		visitorType = intent.getIntExtra("type", -1);
		String title = intent.getStringExtra("title");
		applyFilterText = (TextView)findViewById(R.id.applyFilter);
		clearFilterButton = findViewById(R.id.clearFilter);
		expandButton = (ImageView)findViewById(R.id.expandButton);
		filterBox = findViewById(R.id.filterBox);
		filterConditions = findViewById(R.id.filterConditions);
		dateText = (TextView)findViewById(R.id.date);
		nameText = (TextView)findViewById(R.id.name);
		mobileText = (TextView)findViewById(R.id.mobileNo);
		typeText = (TextView)findViewById(R.id.typeText);
		exitText = (TextView)findViewById(R.id.exitText);
		flatText = (TextView)findViewById(R.id.flat);
		blockText = (TextView)findViewById(R.id.selectBlock);
		applyButton = (Button)findViewById(android.R.id.button1);
		searchServerText = (TextView)findViewById(R.id.searchServer);

		// Only the exact string "IN" enables inMode; any other mode, or none, leaves it false, and
		// inMode is passed to every list request and adapter update.
		if (mode != null) {
			if (mode.equals("IN"))
				inMode = true;
		}

		if (title != null)
			setTitle(title);

		// Only the built query string is restored; the individual filter fields and their labels
		// start again from their defaults.
		if(savedInstanceState != null) {
			filterQuery = savedInstanceState.getString(FILTER);
		}

		// A positive flatId preselects that flat. pendingFlatPreselect makes loadApartments call
		// applyFilters instead of loadVisitors, so the first load is already filtered by this
		// flat.
		long flatId = intent.getLongExtra("flatId", 0);
		if (flatId > 0) {
			this.flatId = flatId;
			String flatNo = intent.getStringExtra("flatNo");
			flatText.setText(flatNo);
			pendingFlatPreselect = true;
		}

		ImageButton add = (FloatingActionButton)findViewById(R.id.fabAdd);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(VisitorRegisterActivity.this, VisitorActivity.class);
				intent.putExtra("societyId", societyId);
				startActivity(intent);
			}
		});

		SearchView searchView = (SearchView)findViewById(R.id.searchView);
		// Masking with 0xFFFFFF drops the alpha byte of the accent colour before it is turned into
		// the "#" hex string passed to the HTML guidance text.
		String color = "#" + Integer.toHexString((ContextCompat.getColor(this, R.color.colorAccent)) & 0xFFFFFF);
		searchServerText.setText(DialogUtils.fromHtml(getString(R.string.local_result_guidance, color)));
		searchServerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchOnServer();
			}
		});
		searchView.setIconifiedByDefault(false);
		searchView.setSubmitButtonEnabled(false);
		// Both submit and every text change store the query and rerun searchVisitors, so the list
		// narrows as the user types.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchQuery = query;
				searchVisitors();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				searchQuery = newText;
				searchVisitors();
				return true;
			}
		});

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadVisitors();
			}
		});
		// The spinner shows at once and is cleared only by the callbacks of a list load or search.
		swipeRefresh.setRefreshing(true);

		TextView emptyView = (TextView) findViewById(android.R.id.empty);
		this.emptyView = emptyView;
		// A staff listing (type 1) gets its own empty text and hides the filter box; the
		// permission block below also leaves it hidden for this type.
		if (visitorType == 1) {
			emptyView.setText(R.string.no_staff);
			filterBox.setVisibility(View.GONE);
		}

		adapter = new VisitorListAdapter2(this, societyId);
		ListView visitorList = (ListView) findViewById(R.id.visitorList);
		this.visitorList = visitorList;
		// The footer is added as not selectable, so taps on it do not reach the item click
		// listener.
		View footer = getLayoutInflater().inflate(R.layout.empty_footer, visitorList, false);
		visitorList.addFooterView(footer, null, false);
		visitorList.setAdapter(adapter);
		visitorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows whose ListItem carries no visitor do nothing; other rows open that visitor
				// by id.
				VisitorListAdapter2.ListItem listItem = (VisitorListAdapter2.ListItem)adapter.getItem(position);
				if (listItem.visitor != null) {
					Intent intent = new Intent(VisitorRegisterActivity.this, VisitorActivity.class);
					intent.putExtra("societyId", societyId);

					intent.putExtra("visitorId", listItem.visitor.id);
					startActivity(intent);
				}
			}
		});

		// Only non-gatekeepers who can manage visitors get the filter box, date range, pickers and
		// the listeners below; everyone else sees just the list and the search.
		this.permissions = SessionHelper.getPermissions(this, societyId).permissions;
		if (permissions.memberType != SocietyMemberType.GateKeeper && permissions.canManageVisitors()) {
			// The menu may not exist yet here; onCreateOptionsMenu repeats the visibility check
			// when it runs.
			if (optionsMenu != null) {
				MenuItem action_download = optionsMenu.findItem(R.id.action_download);
				action_download.setVisible(true);
			}

			if (visitorType != 1)
				filterBox.setVisibility(View.VISIBLE);

			if (endDate == null)
				endDate = new Date();

			// The default range is the 30 days ending at endDate, which is now unless already set.
			if (startDate == null) {
				startDate = DateUtils2.subtractDays(endDate, 30);
			}

			DateFormat dateFormat = SimpleDateFormat.getDateInstance();
			dateText.setText("From " + dateFormat.format(startDate) + " To " + dateFormat.format(endDate));

			View.OnClickListener listener = view -> toggleFilters(view);
			applyFilterText.setOnClickListener(listener);
			expandButton.setOnClickListener(listener);

			applyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyFilters();
				}
			});
			// Clearing resets every filter field and label to "any" and reloads the unfiltered
			// list; the date range is kept. exitStatus becomes the string "any" rather than null,
			// so a later applyFilters sends exitStatus=any.
			clearFilterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearFilterButton.setVisibility(View.GONE);
					filterQuery = null;
					applyFilterText.setText("Apply Filters");
					nameText.setText(R.string.any);
					visitorName = null;
					mobileNo = null;
					mobileText.setText(R.string.any);
					typeFilter = -1;
					typeText.setText(R.string.any);
					exitText.setText(R.string.any);
					exitStatus = "any";
					flatText.setText(R.string.any);
					VisitorRegisterActivity.this.flatId = 0;
					blockText.setText(R.string.any);
					blockId = 0;
					loadVisitors();
				}
			});

			dateText.setOnClickListener((view) -> pickDateRange(view));

			nameText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogUtils.showTextInputDialog(VisitorRegisterActivity.this,
							"Visitor Name", "Enter Visitor Name",
							InputType.TYPE_CLASS_TEXT, new DialogUtils.TextInputListener() {
						@Override
						public void onTextEntered(String name) {
							// Empty input removes the name filter and shows "any" again.
							if (name.isEmpty()) {
								nameText.setText(R.string.any);
								visitorName = null;
							} else {
								nameText.setText(name);
								visitorName = name;
							}
						}

						@Override
						public void onTextCancelled() {
						}
					});
				}
			});

			mobileText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The dialog is prefilled with the last dial code and number; an empty number
					// clears the mobile filter, but the dial code is still stored.
					DialogUtils.showMobileChangeDialog(VisitorRegisterActivity.this,
							dialCode, mobileNo, new DialogUtils.MobileNumberListener() {
								@Override
								public void onMobileNumber(int dialCode, String mobileNo) {
									VisitorRegisterActivity.this.dialCode = dialCode;
									if (mobileNo == null || mobileNo.isEmpty()) {
										VisitorRegisterActivity.this.mobileNo = null;
										mobileText.setText(R.string.any);
									} else {
										VisitorRegisterActivity.this.mobileNo = mobileNo;
										mobileText.setText("+" + dialCode + " " + mobileNo);
									}
								}
							});
				}
			});

			typeText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(VisitorRegisterActivity.this,
							R.style.AlertDialogTheme);
					final String[] items = {"Any", "Visitor", "Staff", "Delivery", "Courier", "Water Tanker", "School Bus",
							"Society Member"};
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							typeText.setText(items[which]);
							// Each choice maps to typeFilter as its index minus one: "Any" (0)
							// gives -1, meaning no type restriction, and "Staff" (2) gives 1.
							switch (which) {
								case 0:
									typeFilter = -1;
									break;
								case 1:
									typeFilter = 0;
									break;
								case 2:
									typeFilter = 1;
									break;
								case 3:
									typeFilter = 2;
									break;
								case 4:
									typeFilter = 3;
									break;
								case 5:
									typeFilter = 4;
									break;
								case 6:
									typeFilter = 5;
									break;
								case 7:
									typeFilter = 6;
									break;
							}
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});

			exitText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(VisitorRegisterActivity.this,
							R.style.AlertDialogTheme);
					final String[] items = {"Any", "IN", "OUT"};
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitText.setText(items[which]);
							// The chosen label is lower-cased into exitStatus, so "IN" becomes
							// "in" and "Any" becomes "any".
							exitStatus = items[which].toLowerCase();
						}
					});
					builder.show();
				}
			});

			flatText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Picking a flat only stores it; the filter takes effect in applyFilters,
					// where flatId wins over blockId.
					final ApartmentPickerFragment fragment = ApartmentPickerFragment.newInstance(societyId, 0L, true, false);
					fragment.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
						@Override
						public void onError(String message) {
							errorHandler.showError(message);
						}

						@Override
						public void onApartmentSelected(Apartment apartment) {
							flatText.setText(apartment.shortName);
							VisitorRegisterActivity.this.flatId = apartment.id;
						}
					});
					fragment.show(getSupportFragmentManager(), "apartmentPicker");
				}
			});

			blockText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Users whose permissions have isParent set cannot change the block filter;
					// the tap is ignored.
					if (permissions.isParent) {
						return;
					}
					final BlockPickerDialog blockPicker = BlockPickerDialog.newInstance(societyId, false, false);
					blockPicker.setListener(new BlockPickerDialog.BlockPickerListener() {
						@Override
						public void onCancelled() {

						}

						@Override
						public void onError(String message) {
							errorHandler.showError(message);
						}

						@Override
						public void onBlockSelected(SocietyBuilding selectedBlock, String name) {
							// A null block from the picker means no block restriction, stored as
							// blockId 0.
							if (selectedBlock == null) {
								blockText.setText(R.string.any);
								blockId = 0;
							} else {
								blockText.setText(name);
								blockId = selectedBlock.id;
							}
						}
					});
					blockPicker.show(getSupportFragmentManager(), "blockPicker");
				}
			});
		}

		// Settings come first because the list load callbacks read settings.enableOtp; success
		// goes on to loadApartments and so to the first list load.
		retrofit2.Call<VisitorSettings> call = initState().retrofit
				.create(VisitorService.class).getGateSettings(societyId);

		new ApiCallback<VisitorSettings>(call, initState(), this) {
			@Override
			public void onError(int statusCode, String error) {
                errorHandler.showError(error);
			}

			@Override
			public void onSuccess(VisitorSettings t) {
				settings = t;
				loadApartments();
			}

		};

	}

	/**
	 * Keeps the menu so onCreate can update it. Here only the member type is checked before
	 * showing the download action.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_visitor_register, menu);
		optionsMenu = menu;
        if (permissions != null && permissions.memberType != SocietyMemberType.GateKeeper) {
			MenuItem action_download = menu.findItem(R.id.action_download);
			action_download.setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Export needs WRITE_EXTERNAL_STORAGE. Without it, request 8 is made and
		// awaitingStoragePermission records that the export should resume in
		// onRequestPermissionsResult.
		if (item.getItemId() == R.id.action_download) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				awaitingStoragePermission = true;
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						8);
			} else {
				exportReport();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The export starts only when request 8 grants its first permission while an export is
        // pending; clearing the flag keeps a repeated result from exporting twice.
        if (requestCode == 8) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && awaitingStoragePermission) {
                awaitingStoragePermission = false;
                exportReport();
            }
        }
    }

    /**
     * If the filter panel is open, its conditions are applied first so the report matches them. An
     * active filterQuery is used as is. Otherwise the user picks a date range, which also becomes
     * the activity's range, and the query carries only startDate and endDate in epoch
     * milliseconds.
     */
    private void exportReport() {

		if (filtersExpanded)
			applyFilters();

		String query = filterQuery;
		if (query == null) {
			DialogUtils.showClearableDateRangeDialog(VisitorRegisterActivity.this,
					startDate, endDate, false, new DialogUtils.DateRangeListener() {
						@Override
						public void onRangeChosen(Date startDate, Date endDate) {
							VisitorRegisterActivity.this.startDate = startDate;
							VisitorRegisterActivity.this.endDate = endDate;
							String query = "startDate=" + startDate.getTime() + "&endDate=" + endDate.getTime();
							selectReportType(query);
						}

						@Override
						public void onRangeCleared() {
						}
					});
		} else {
			selectReportType(query);
		}
	}

	private void selectReportType(String query) {
		// The chosen report type and file extension are passed with the query to downloadReport.
		DialogUtils.showReportTypeDialog(VisitorRegisterActivity.this,
				"Select Type", null, false,
				(reportType, extension, buttonId) -> downloadReport(query, reportType, extension, buttonId));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a non-null query is saved, so an unfiltered screen restores with filterQuery still
		// null.
		if (filterQuery != null)
			outState.putString(FILTER, filterQuery);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads the society's long-keyed apartment map, which the adapter needs to render visitors;
	 * loadVisitors and searchVisitors return early while it is null. On success it applies the
	 * preselected flat filter or loads the first page. On failure the error is shown and no list
	 * request is made.
	 */
	private void loadApartments() {

		showCurrentProgress();
		getSocietyDataLoader().getApartmentTable().loadApartmentMap(initState(), societyId, false,
				new TaskCallback<LongSparseArray<Apartment>>() {

			@Override
			protected void onWarn(int statusCode, String error) {
				dismiss();
				errorHandler.showError(error);
			}

			@Override
			protected void onSuccess(LongSparseArray<Apartment> apartments) {
				VisitorRegisterActivity.this.apartments = apartments;
				if (pendingFlatPreselect) {
					pendingFlatPreselect = false;
					applyFilters();
				} else {
					loadVisitors();
				}
				dismiss();
			}
		});

	}

	private static final String FILTER = "filter";

	/**
	 * The file name takes the current epoch milliseconds plus the extension. For example, query
	 * "startDate=1&endDate=2" with report type T requests
	 * "/rest/societies/<id>/visitor/filter/report?startDate=1&endDate=2&reportType=T".
	 */
	private void downloadReport(String query, String reportType, String extension, boolean buttonId) {
		String filename = "Visitors_Report_" + new Date().getTime() + extension;
		String url = "/rest/societies/" + societyId + "/visitor/filter/report?" + query
				+ "&reportType=" + reportType;

		DialogUtils.downloadFile(this, initState(), errorHandler, url, filename, "Visitor report");
	}

	private long societyId;
	private int visitorType;
	/**
	 * Null until loadApartments succeeds; it is the readiness gate for loading and searching.
	 */
	private LongSparseArray<Apartment> apartments;
	/**
	 * Set by the gate settings call and read for enableOtp whenever the adapter gets a new list.
	 */
	private VisitorSettings settings;
	private TextView emptyView;
	private VisitorListAdapter2 adapter;
	private ListView visitorList;
	private SocietyPermissions permissions;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Current SearchView text; null or empty means no local search.
	 */
	private String searchQuery;
	private Menu optionsMenu;
	private TextView applyFilterText;
	private View clearFilterButton;
	private ImageView expandButton;
	private View filterBox;
	private View filterConditions;
	private TextView dateText;
	private TextView nameText;
	private TextView mobileText;
	private TextView typeText;
	private TextView exitText;
	private TextView flatText;
	private TextView blockText;
	private TextView searchServerText;
	private Button applyButton;
	/**
	 * Null until a range is picked or applyFilters defaults it to 30 days before endDate.
	 */
	private Date startDate;
	private Date endDate = new Date();
	private String visitorName;
	private String mobileNo;
	private int dialCode;
	/**
	 * -1 means no type restriction; 0 to 6 follow the order of the type dialog after "Any".
	 */
	private int typeFilter = -1;
	/**
	 * Null means the parameter is not sent; otherwise it is "any", "in" or "out".
	 */
	private String exitStatus;
	/**
	 * flatId and blockId of 0 mean no restriction, and a set flat takes precedence over a block.
	 */
	private long flatId;
	private long blockId;
	/**
	 * Null selects the paged, unfiltered list; otherwise it is the URL query string sent to the
	 * filter endpoint and used for reports.
	 */
	private String filterQuery;
	private boolean filtersExpanded;
	private boolean inMode;
	private boolean pendingFlatPreselect;
	/**
	 * True while a list request is in flight; loadNextPage checks and sets it under lock so only
	 * one page request starts at a time.
	 */
	private transient boolean loading;
	private boolean awaitingStoragePermission;
	private ErrorHandler errorHandler;
    /**
     * Guards only the check-and-set of loading in loadNextPage.
     */
    private final Object lock = new Object();

	/**
	 * Flips the conditions panel. On collapse, the label shows whether a filter query is active;
	 * neither direction changes filterQuery.
	 */
	private void toggleFilters(View v) {
		if (filtersExpanded) {
			filterConditions.setVisibility(View.GONE);
			expandButton.setImageResource(R.drawable.arrow_down);
			if (filterQuery == null)
				applyFilterText.setText("Apply Filters");
			else
				applyFilterText.setText("Filters Applied");

		} else {
			filterConditions.setVisibility(View.VISIBLE);
			expandButton.setImageResource(R.drawable.arrow_up);
			applyFilterText.setText("Filter Conditions");
		}
		filtersExpanded = !filtersExpanded;
	}

	/**
	 * Only updates the dates and their label; nothing reloads until filters are applied, and
	 * clearing the range changes nothing.
	 */
	private void pickDateRange(View view) {
		DialogUtils.showClearableDateRangeDialog(VisitorRegisterActivity.this,
				startDate, endDate, false, new DialogUtils.DateRangeListener() {
					@Override
					public void onRangeChosen(Date startDate, Date endDate) {
						VisitorRegisterActivity.this.startDate = startDate;
						VisitorRegisterActivity.this.endDate = endDate;
						DateFormat dateFormat = SimpleDateFormat.getDateInstance();
						dateText.setText("From " + dateFormat.format(VisitorRegisterActivity.this.startDate) +
								" To " + dateFormat.format(VisitorRegisterActivity.this.endDate) );
					}

					@Override
					public void onRangeCleared() {
					}
				});
	}

	/**
	 * Fetches the one visitor named by the reference and updates it in place; if the adapter
	 * returns false for the update, the whole list is reloaded.
	 */
	private void refreshVisitor(ShallowReference shallowRef) {
		retrofit2.Call<Visitor> call = initState()
				.retrofit.create(VisitorService.class)
				.getVisitor(shallowRef.id, societyId);

		new ApiCallback<Visitor>(call, initState(), this) {
			@Override
			public void onSuccess(Visitor visitor) {
                if (!adapter.updateVisitor(visitor, inMode, apartments))
                    loadVisitors();
			}
		};
	}

	/**
	 * Without a filter it requests the first page for the current mode and type, passing 0L and 0
	 * where next pages pass the last visitor id and 20. It then replaces the adapter contents and
	 * decides on paging. With a filter it fetches the filter URL and removes the scroll loader, so
	 * filtered results are not paged.
	 */
	private void loadVisitors() {
		if (apartments == null) {
			return;
		}

		loading = true;
		swipeRefresh.setRefreshing(true);
		if (filterQuery == null) {
			retrofit2.Call<List<Visitor>> call = initState()
					.retrofit.create(VisitorService.class)
					.getSocietyVisitors(societyId, 0L, 0, inMode, visitorType);

			new ApiCallback<List<Visitor>>(call, initState(), null) {
				@Override
				public void onError(int statusCode, String error) {
					swipeRefresh.setRefreshing(false);
					errorHandler.showError(error);
					loading = false;
				}

				@Override
				public void onSuccess(List<Visitor> visitors) {
					adapter.setVisitors(visitors, apartments, settings.enableOtp);
					// The empty view is attached only once a result arrives, so its text cannot
					// show during the first load.
					visitorList.setEmptyView(emptyView);
					adapter.notifyDataSetChanged();
					swipeRefresh.setRefreshing(false);
					attachScrollLoader(visitors);
					loading = false;
				}
			};
		} else {

			visitorList.setOnScrollListener(null);
			String url = "rest/societies/" + societyId + "/visitor/filter?" + this.filterQuery;
			retrofit2.Call<List<Visitor>> call = initState()
					.retrofit.create(VisitorService.class)
					.getVisitorsByUrl(url);

			new ApiCallback<List<Visitor>>(call, initState(), null) {
				@Override
				public void onError(int statusCode, String error) {
					errorHandler.showError(error);
					swipeRefresh.setRefreshing(false);
					loading = false;
				}

				@Override
				public void onSuccess(List<Visitor> visitors) {
					adapter.setVisitors(visitors, apartments, settings.enableOtp);
					visitorList.setEmptyView(emptyView);
					adapter.notifyDataSetChanged();
					swipeRefresh.setRefreshing(false);
					loading = false;
				}
			};
		}
	}

	/**
	 * Searches the server for searchQuery within visitorType. An empty result leaves the list and
	 * the guidance link as they are; otherwise the results replace the list and the link is
	 * hidden.
	 */
	private void searchOnServer() {
		swipeRefresh.setRefreshing(true);
		retrofit2.Call<List<Visitor>> call = initState()
				.retrofit.create(VisitorService.class)
				.searchVisitors(societyId, visitorType, searchQuery);
		new ApiCallback<List<Visitor>>(call, initState(), this) {
			@Override
			public void onError(int statusCode, String error) {
				swipeRefresh.setRefreshing(false);
				errorHandler.showError(error);
			}

			@Override
			public void onSuccess(List<Visitor> visitors) {
				if (!visitors.isEmpty()) {
					searchServerText.setVisibility(View.GONE);
					adapter.setVisitors(visitors, apartments, settings.enableOtp);
					adapter.notifyDataSetChanged();
				}
				swipeRefresh.setRefreshing(false);
			}
		};
	}

	/**
	 * Pages by using the id of the last visitor shown as the cursor and asking for 20 more. If the
	 * last row has no visitor and there are more than two rows, the row before it is tried: with 5
	 * rows, row index 3. If no visitor is found, the scroll listener is removed and paging stops.
	 */
	private void loadNextPage() {
		synchronized (lock) {
			if (loading)
				return;
			loading = true;
		}
		swipeRefresh.setRefreshing(true);
		VisitorListAdapter2.ListItem lastItem =
				(VisitorListAdapter2.ListItem) adapter.getItem(adapter.getCount() - 1);
		Visitor lastVisitor = lastItem.visitor;
		if (lastVisitor == null && adapter.getCount() > 2) {
			lastItem =
					(VisitorListAdapter2.ListItem) adapter.getItem(adapter.getCount() - 2);
			lastVisitor = lastItem.visitor;
		}

		if (lastVisitor == null) {
			visitorList.setOnScrollListener(null);
			return;
		}
		retrofit2.Call<List<Visitor>> call = initState()
				.retrofit.create(VisitorService.class)
				.getSocietyVisitors(societyId, lastVisitor.id, 20, inMode, visitorType);

		new ApiCallback<List<Visitor>>(call, initState(), null) {
			@Override
			public void onError(int statusCode, String error) {
				swipeRefresh.setRefreshing(false);
				errorHandler.showError(error);
				loading = false;
			}

			@Override
			public void onSuccess(List<Visitor> response) {
				// New rows are appended rather than replacing the list, and the response size
				// again decides whether to keep paging.
				adapter.addVisitors(response, inMode, apartments);
				swipeRefresh.setRefreshing(false);
				attachScrollLoader(response);
				loading = false;
			}
		};

	}

	/**
	 * A page shorter than 20 means the end was reached, so no listener is kept. A full page
	 * installs a listener that fires when the last row is visible, for example when the first
	 * visible row is 10 and 8 rows are visible out of 18.
	 */
	private void attachScrollLoader(List<Visitor> visitors) {
		if (visitors.size() < 20)
			visitorList.setOnScrollListener(null);
		else
			visitorList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// A layout with no visible rows would otherwise give 0 + 0 >= 0 and start a
					// load on an empty list.
					if (visibleItemCount == 0)
						return;
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						// The listener removes itself before loading, so scroll events during the
						// request do not start more loads.
						visitorList.setOnScrollListener(null);
						loadNextPage();
					}
				}
			});
	}

	/**
	 * Non-empty text filters the adapter locally and turns off paging. Without an active filter,
	 * local hits show the server-search link, and no hits go straight to the server. Empty text
	 * reloads from the server, dropping the local filtering.
	 */
	private void searchVisitors() {
		if (apartments == null)
			return;

		searchServerText.setVisibility(View.GONE);
		String query = searchQuery;
		if (query != null && !query.isEmpty()) {
			visitorList.setOnScrollListener(null);
			adapter.filter(searchQuery, apartments);
			if (filterQuery == null) {
				if (adapter.getCount() > 0)
					searchServerText.setVisibility(View.VISIBLE);
				else
					searchOnServer();
			}
		} else {
			loadVisitors();
		}

	}

	/**
	 * Builds filterQuery as URL parameters from the current fields, then reloads and collapses the
	 * panel. For example, startDate 1000, endDate 2000, flatId 7 and type Staff give
	 * "startDate=1000&endDate=2000&flatId=7&type=1".
	 */
	private void applyFilters() {
		if (startDate == null)
			startDate = DateUtils2.subtractDays(endDate, 30);
		filterQuery = "startDate=" + startDate.getTime() +
				"&endDate=" + endDate.getTime();
		if (flatId > 0)
			filterQuery += "&flatId=" + flatId;
		else if (blockId > 0)
			filterQuery += "&blockId=" + blockId;
		if (typeFilter >= 0)
			filterQuery += "&type=" + typeFilter;
		if (visitorName != null && !visitorName.isEmpty())
			filterQuery += "&name=" + visitorName;
		// The mobile number is sent only with a positive dial code, as two separate parameters.
		if (dialCode > 0 && mobileNo != null && !mobileNo.isEmpty())
			filterQuery += "&dialCode=" + dialCode + "&mobile=" + mobileNo;
		if (exitStatus != null && !exitStatus.isEmpty())
			filterQuery += "&exitStatus=" + exitStatus;

		// The query is stored before loading, so even if loadVisitors returns early because
		// apartments are missing, the next load uses it.
		loadVisitors();
		applyFilterText.setText("Filters Applied");
		filterConditions.setVisibility(View.GONE);
		expandButton.setImageResource(R.drawable.arrow_down);
		filtersExpanded = false;
		clearFilterButton.setVisibility(View.VISIBLE);
	}

	/**
	 * A VisitorUpdated notification carries a ShallowReference as its result, and the refresh is
	 * posted to the UI thread; false is returned for every notification.
	 */
	@Override
	public boolean onNotification(Notification notification, Object result) {
		if (notification.notificationType == NotificationType.VisitorUpdated) {
			ShallowReference shallowRef = (ShallowReference)result;
			getActivity().runOnUiThread(() -> {
				refreshVisitor(shallowRef);
			});
		}

		return false;
	}
}
