/*
 * Shows a society's patrolling in two tabs: a paged, filterable list of patrol records and a list
 * of patrol schedules. The activity hosts both fragments in a ViewPager kept in step with a
 * TabLayout, and serves them as ServiceProvider and DeepLinkHandler. On each reload the records
 * fragment pushes its filters into the activity through openDeepLink, and the activity's report
 * export later reads those same fields to build its download path. Creating a schedule sends a
 * local broadcast with code 69, and both fragments answer it by reloading. The report menu item is
 * shown only while the records tab is selected.
 */
package com.branenex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.branenex.model.GateKeeper;
import com.branenex.model.Patrolling;
import com.branenex.model.PatrollingConfig;
import com.branenex.model.PatrollingPoint;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.PatrollingApi;
import app.api.VisitorService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import retrofit2.Call;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Both fragments cast the hosting activity to the interface they need, so this class must keep
 * implementing ServiceProvider and DeepLinkHandler for them to attach.
 */
public class ManagePatrollingActivity extends BaseActivity implements ServiceProvider, DeepLinkHandler {

    /**
     * Lists the society's patrol schedules and creates new ones. A tap on a row opens it in
     * EditPatrollingActivity.
     */
    public static class PatrollingConfigFragment extends BaseFragment implements View.OnClickListener {
        
        /**
         * The hosting activity, cast in onCreateView; its getClient result is passed to the create
         * request's callback.
         */
        private ServiceProvider host;
        private long societyId;
        private ListView listView;
        private PatrollingConfigAdapter adapter;
        private View emptyView;
        private ErrorHandler errorHandler;
        
        /**
         * Keeps societyId in the arguments bundle rather than a constructor, because the framework
         * rebuilds fragments from their arguments.
         */
        public static PatrollingConfigFragment newInstance(long societyId) {
            PatrollingConfigFragment fragment = new PatrollingConfigFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("societyId", societyId);
            fragment.setArguments(bundle);
            return fragment;
        }
        
        /**
         * Code 69 is the code this file broadcasts after a schedule is created, so a new schedule
         * reloads this list.
         */
        @Override protected void onBroadcastReceived(Intent intent, int code) {
            if (code == 69) {
                getActivity().runOnUiThread(() -> loadConfigs());
            }
        }
        
        @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_patrolling_config, container, false);
            Bundle bundle = getArguments();
            // With no argument the id falls back to 0.
            societyId = bundle.getLong("societyId", 0);
            host = (ServiceProvider)getActivity();
            
            emptyView = view.findViewById(android.R.id.empty);
            listView = view.findViewById(android.R.id.list);
            // Request errors are reported against the list view.
            errorHandler = new ErrorHandler(listView);
            
            adapter = new PatrollingConfigAdapter(getActivity());
            listView.setAdapter(adapter);
    
            view.findViewById(R.id.fabAdd).setOnClickListener(this);
            
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row's own societyId and id are passed, so the editor opens that exact
                    // schedule.
                    PatrollingConfig config = adapter.getItem(position);
                    Intent intent = new Intent(getActivity(), EditPatrollingActivity.class);
                    intent.putExtra("societyId", config.societyId);
                    intent.putExtra("configId", config.id);
                    startActivity(intent);
                }
                
            });
            
            loadConfigs();
            
            return view;
        }
    
        @Override public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.fabAdd) {
                DialogUtils.showTextInputDialog(
                        requireContext(),
                        "New Patrolling Schedule",
                        "Please enter name of new patrolling schedule.",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, new DialogUtils.TextInputListener() {
                    
                    @Override public void onTextCancelled() {
        
                    }
        
                    @Override public void onTextEntered(String newName) {
                        // An empty name creates nothing and sends no request.
                        if (!newName.isEmpty()) {
                            PatrollingConfig config = new PatrollingConfig();
                            // startMinute counts minutes from the start of the day, as the 24 × 60
                            // cap below implies, so 240 is the default start before adjustment.
                            config.repeatDays = 1;
                            config.startMinute = 240;
                            config.name = newName;
                            config.societyId = societyId;
                            // Move the start an hour past any later existing schedule; keep the previous value to fall back to
                            int previousMinute = config.startMinute;
                            // The running start is compared only with each item in list order.
                            // Example with items 300 and 480: 240 becomes 360 (previous 240), then
                            // 540 (previous 360). An item smaller than the running start leaves it
                            // unchanged but still records it as previous.
                            for (int i=0; i<adapter.getCount(); i++) {
                                int m = adapter.getItem(i).startMinute;
                                int current = config.startMinute;
                                if (m != current) {
                                    if (m > current) {
                                        config.startMinute = m + (60);
                                    }
                                    previousMinute = current;
                                }
                            }
                            // Past 1440 the start falls back to the value held before the last
                            // change. Example with items 600 and 1400: 660, then 1460, so it falls
                            // back to 660. A start of exactly 1440 is kept.
                            if (config.startMinute > (60 * 24)) {
                                config.startMinute = previousMinute;
                            }
                            // Every new schedule starts with two named placeholder points, which
                            // can then be edited in EditPatrollingActivity.
                            config.points = new ArrayList<>();
                            config.points.add(new PatrollingPoint());
                            config.points.add(new PatrollingPoint());
                            config.points.get(0).name = "Point 1";
                            config.points.get(1).name = "Point 2";
                            
                            // The new schedule is sent to the server; nothing is added to the
                            // local list here.
                            Call<PatrollingConfig> call = getClientHolder().retrofit.create(PatrollingApi.class).createConfig(societyId, config);
                    
                            new ApiCallback<PatrollingConfig>(call, getClientHolder(), host.getClient()) {
                        
                                @Override public void onSuccess(PatrollingConfig patrollingConfig) {
                                    // The broadcast reaches every listener for code 69, including
                                    // this fragment, which refetches its list instead of inserting
                                    // the result itself.
                                    Intent intent = new Intent("action");
                                    intent.putExtra("code", 69);
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            
                                    // The server's returned id is used, since the locally built
                                    // config has none.
                                    Intent intent2 = new Intent(getActivity(), EditPatrollingActivity.class);
                                    intent2.putExtra("societyId", societyId);
                                    intent2.putExtra("configId", patrollingConfig.id);
                                    startActivity(intent2);
                                }
                        
                                @Override public void onError(int code, String message) {
                                    errorHandler.showError(message);
                                }
                        
                            };
                        }
                    }
                });
            }
        }
    
        /**
         * Replaces the whole adapter contents with the server list each time; there is no paging
         * here.
         */
        private void loadConfigs() {
            
            Call<List<PatrollingConfig>> call = getClientHolder().retrofit.create(PatrollingApi.class).listConfigs(societyId);
    
            new ApiCallback<List<PatrollingConfig>>(call, getClientHolder(), null) {
        
                @Override public void onSuccess(List<PatrollingConfig> patrollingConfigs) {
                    adapter.setSourceItems(patrollingConfigs);
                    adapter.notifyDataSetChanged();
                    // The empty view is attached only after a response, so the empty message is
                    // not shown while the first request is still running.
                    listView.setEmptyView(emptyView);
                }
        
                @Override public void onError(int code, String message) {
                    errorHandler.showError(message);
                }
        
            };
    
        }
        
    }
    
    /**
     * Shows patrol records for the society, filtered by schedule, date range, gatekeeper and
     * state. Each filter change reloads page one, and scrolling near the end appends further pages
     * of 20.
     */
    public static class PatrollingFragment extends BaseFragment implements View.OnClickListener {
        
        private DeepLinkHandler host;
        private long societyId;
        private ListView listView;
        private TextView configLabel;
        private TextView dateLabel;
        private TextView stateLabel;
        private TextView gatekeeperLabel;
        private PatrollingListAdapter adapter;
        private View emptyView;
        private ErrorHandler errorHandler;
        /**
         * A zero value means no filter on that field: the "Any" choices and a cleared date range
         * all reset to 0.
         */
        private long configFilterId, fromTime, toTime, gatekeeperId;
        /**
         * Position in the state dialog (0 Any, 1 Completed, 2 Violations, 3 Pending), sent to the
         * server unchanged.
         */
        private int stateIndex;
        /**
         * Set while a first-page or next-page request is in flight, so only one list request runs
         * at a time.
         */
        private final AtomicBoolean loading = new AtomicBoolean();
        /**
         * Records that a reload was asked for during a running request; finishLoading runs it once
         * that request ends.
         */
        private boolean reloadPending;
        
        public static PatrollingFragment newInstance(long societyId) {
            PatrollingFragment fragment = new PatrollingFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("societyId", societyId);
            fragment.setArguments(bundle);
            return fragment;
        }
        
        @Override protected void onBroadcastReceived(Intent intent, int code) {
            if (code == 69) {
                // Code 69 follows a schedule creation in the other tab; the records list reloads
                // with its current filters.
                getActivity().runOnUiThread(() -> loadPatrollings());
            }
        }
        
        @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_patrollings, container, false);
            Bundle bundle = getArguments();
            societyId = bundle.getLong("societyId", 0);
            host = (DeepLinkHandler)getActivity();
            
            emptyView = view.findViewById(android.R.id.empty);
            listView = view.findViewById(android.R.id.list);
            // The label ids map to filters as follows: label6 schedule, label2 date range, label4
            // state, label8 gatekeeper.
            configLabel = view.findViewById(R.id.label6);
            dateLabel = view.findViewById(R.id.label2);
            stateLabel = view.findViewById(R.id.label4);
            gatekeeperLabel = view.findViewById(R.id.label8);
            errorHandler = new ErrorHandler(listView);
            
            adapter = new PatrollingListAdapter(getActivity());
            listView.setAdapter(adapter);
    
            view.findViewById(R.id.fabAdd).setOnClickListener(this);
            configLabel.setOnClickListener(this);
            dateLabel.setOnClickListener(this);
            stateLabel.setOnClickListener(this);
            gatekeeperLabel.setOnClickListener(this);
            
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), PatrollingActivity.class);
                    intent.putExtra("societyId", societyId);
                    // Passing patrollingId opens an existing record; the add button below opens
                    // PatrollingActivity without it.
                    intent.putExtra("patrollingId", adapter.getItem(position).id);
                    startActivity(intent);
                }
                
            });
            
            loadPatrollings();
            
            return view;
        }
    
        @Override public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.fabAdd) {
                Intent intent = new Intent(getActivity(), PatrollingActivity.class);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            }
            else if (id == R.id.label6) {
                // The schedule list is fetched fresh on each tap, so the choices match the server
                // at that moment.
                Call<List<PatrollingConfig>> call = getClientHolder().retrofit.create(PatrollingApi.class).listConfigs(societyId);
    
                new ApiCallback<List<PatrollingConfig>>(call, getClientHolder(), host.getClient()) {
        
                    @Override public void onSuccess(List<PatrollingConfig> patrollingConfigs) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
                        // The array is one longer than the list, with "Any" at index 0. Example:
                        // schedules A and B give [Any, A, B], and choosing 2 reads get(1), which
                        // is B.
                        CharSequence[] elements = new CharSequence[patrollingConfigs.size() + 1];
                        elements[0] = getText(R.string.any).toString();
                        int index = 1;
                        for (PatrollingConfig config : patrollingConfigs) {
                            elements[index++] = config.name;
                        }
                        builder.setTitle("Select Area");
                        builder.setItems(elements, new DialogInterface.OnClickListener() {
                
                            @Override public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    configLabel.setText(getText(R.string.any));
                                    configFilterId = 0;
                                }
                                else {
                                    PatrollingConfig pc = patrollingConfigs.get(which - 1);
                                    configLabel.setText(pc.name);
                                    configFilterId = pc.id;
                                }
                                loadPatrollings();
                            }
                
                        });
                        builder.show();
                    }
        
                    @Override public void onError(int code, String message) {
                        errorHandler.showError(message);
                    }
        
                };
            }
            else if (id == R.id.label2) {
                // Choosing a range stores its bounds as epoch milliseconds from Date.getTime. A
                // null start means the range was cleared, and both bounds go back to 0.
                DialogUtils.showClearableDateRangeDialog(getActivity(), null, null, true, new DialogUtils.DateRangeListener() {
        
                    @Override public void onRangeChosen(Date from, Date to) {
                        if (from != null) {
                            fromTime = from.getTime();
                            toTime = to.getTime();
                            DateFormat format = SimpleDateFormat.getDateInstance();
                            dateLabel.setText("From " + format.format(from) + " To " + format.format(to));
                        }
                        else {
                            fromTime = 0;
                            toTime = 0;
                            dateLabel.setText(R.string.any);
                        }
                        loadPatrollings();
                    }
        
                    @Override public void onRangeCleared() {
                    
                    }
        
                });
            }
            else if (id == R.id.label8) {
                Call<List<GateKeeper>> call = getClientHolder().retrofit.create(VisitorService.class).getGatekeepers(societyId);
    
                // Same pattern as the schedule picker: index 0 is "Any" and later positions map to
                // gateKeepers.get(which - 1).
                new ApiCallback<List<GateKeeper>>(call, getClientHolder(), host.getClient()) {
        
                    @Override public void onSuccess(List<GateKeeper> gateKeepers) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
                        CharSequence[] elements = new CharSequence[gateKeepers.size() + 1];
                        elements[0] = getText(R.string.any).toString();
                        int index = 1;
                        for (GateKeeper gk : gateKeepers) {
                            elements[index++] = gk.name;
                        }
                        builder.setTitle("Select Gatekeeper");
                        builder.setItems(elements, new DialogInterface.OnClickListener() {
                
                            @Override public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    gatekeeperLabel.setText(R.string.any);
                                    gatekeeperId = 0;
                                }
                                else {
                                    GateKeeper gk = gateKeepers.get(which - 1);
                                    gatekeeperLabel.setText(gk.name);
                                    // The filter holds the gatekeeper's userId, which is the value
                                    // sent as the patrolled-by filter.
                                    gatekeeperId = gk.userId;
                                }
                                loadPatrollings();
                            }
                
                        });
                        builder.show();
                    }
        
                    @Override public void onError(int code, String message) {
                        errorHandler.showError(message);
                    }
        
                };
            }
            else if (id == R.id.label4) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
                // Positions here become stateIndex directly, so the order of these labels must
                // match the state numbering the server expects.
                CharSequence[] elements = {"Any", "Completed", "Violations", "Pending"};
                builder.setTitle("Select State");
                builder.setItems(elements, new DialogInterface.OnClickListener() {
        
                    @Override public void onClick(DialogInterface dialog, int which) {
                        stateIndex = which;
                        stateLabel.setText(elements[which]);
                        loadPatrollings();
                    }
        
                });
                builder.show();
            }
        }
    
        /**
         * Reloads the first page, up to 20 records, with the current filters. The filters are
         * pushed to the activity first so a later export matches this list. If a load is already
         * running, the reload is run again once that load finishes.
         */
        private void loadPatrollings() {
            if (loading.get()) {
                reloadPending = true;
                return;
            }
            loading.set(true);
            
            host.openDeepLink(configFilterId, fromTime, toTime, gatekeeperId, stateIndex);
            
            // The cursor argument 0 asks for the first page; 20 is the page size that the paging
            // checks below rely on.
            Call<List<Patrolling>> call = getClientHolder().retrofit.create(PatrollingApi.class).listPatrols(societyId, configFilterId, fromTime, toTime, gatekeeperId, stateIndex, 0, 20);
    
            new ApiCallback<List<Patrolling>>(call, getClientHolder(), null) {
        
                @Override public void onSuccess(List<Patrolling> patrollings) {
                    adapter.setSourceItems(patrollings);
                    adapter.notifyDataSetChanged();
                    listView.setEmptyView(emptyView);
                    // A full page means more records may exist, so a scroll listener is attached
                    // to fetch the next page. A shorter page leaves paging off.
                    if (patrollings.size() >= 20) {
                        getActivity().runOnUiThread(new Runnable() {
                
                            @Override public void run() {
                                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        
                                    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                            
                                    }
                        
                                    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        // With no rows visible there is no position to measure
                                        // against the end of the list.
                                        if (visibleItemCount == 0) {
                                            return;
                                        }
                                        // Fetch the next page shortly before the end of the list is reached
                                        int last = firstVisibleItem + visibleItemCount;
                                        // Any position at or past four rows before the end fetches;
                                        // the loading flag keeps this to one request at a time.
                                        if (last >= totalItemCount - 4) {
                                            loadNextPage();
                                        }
                            
                                    }
                        
                                });
                            }
                
                        });
                    }
                    // Cleared only after the adapter is updated, so a deferred reload cannot be
                    // overwritten by this older result.
                    finishLoading();
                }
        
                @Override public void onError(int code, String message) {
                    errorHandler.showError(message);
                    finishLoading();
                }
        
            };
        }
    
        /**
         * Called at the end of every list request, success or error. A reload asked for during the
         * request runs now with the latest filters.
         */
        private void finishLoading() {
            loading.set(false);
            if (reloadPending) {
                reloadPending = false;
                loadPatrollings();
            }
        }
    
        /**
         * Fetches the next 20 records using the id of the last loaded record as the cursor.
         * Example: if the last row has id 812, the request sends 812 with the same filters as page
         * one. It does nothing on an empty list or while another request runs.
         */
        private void loadNextPage() {
            if (adapter.isEmpty()) {
                return;
            }
            if (loading.get()) {
                return;
            }
            loading.set(true);
            Patrolling patrolling = adapter.getItem(adapter.getCount() - 1);
            Call<List<Patrolling>> call = getClientHolder().retrofit.create(PatrollingApi.class).listPatrols(societyId, configFilterId, fromTime, toTime, gatekeeperId, stateIndex, patrolling.id, 20);
            new ApiCallback<List<Patrolling>>(call, getClientHolder(), null) {
    
                @Override public void onSuccess(List<Patrolling> patrollings) {
                    // A page shorter than 20 is the last one, so the listener is removed and
                    // scrolling stops fetching.
                    if (patrollings.size() < 20) {
                        listView.setOnScrollListener(null);
                    }
                    // New rows are appended after the existing ones rather than replacing them.
                    adapter.addAllItems(patrollings);
                    finishLoading();
                }
    
                @Override public void onError(int code, String message) {
                    // On error, paging stops until the next full reload; the message goes to the
                    // activity's error handler returned by getRepository.
                    listView.setOnScrollListener(null);
                    host.getRepository().showError(message);
                    finishLoading();
                }
    
            };
        }
        
    }
    
    /**
     * Read from the launching intent and passed into both fragments by the pager adapter.
     */
    private long societyId;
    /**
     * Kept so the page listener can toggle the report item. It is only set once the menu has been
     * created.
     */
    private Menu menu;
    private ErrorHandler errorHandler;
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_patrolling);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without the extra the society id is 0.
        societyId = getIntent().getLongExtra("societyId", 0);
        
        errorHandler = new ErrorHandler(this);
        
        PatrollingPagerAdapter pagerAdapter = new PatrollingPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Two listeners keep the tabs and the pager in step: page swipes move the tab, and this
        // one's counterpart below turns tab taps into page changes.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
            }
    
            @Override public void onPageSelected(int position) {
                // The report exports patrol records, so it is offered only on page 0, the records
                // tab.
                menu.findItem(R.id.action_report).setVisible(position == 0);
            }
    
            @Override public void onPageScrollStateChanged(int state) {
        
            }
    
        });
        // Completes the two-way link between tabs and pager started above.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_patrolling, menu);
        this.menu = menu;
        return true;
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_report) {
            // The export runs only after the storage permission is confirmed, either right away or
            // in onRequestPermissionsResult.
            requestExportPermission();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds the report path from the filters last pushed by openDeepLink. Example: society 5 with
     * no filters gives
     * "/rest/societies/5/patrolling/report/?configId=0&startDay=0&endDay=0&patrolledBy=0&state=0",
     * saved as patrolling_records.xlsx.
     */
    private void exportReport() {
        String serverPath = "/rest/societies/" + societyId + "/patrolling/report/?configId=" + configId + "&startDay=" + startDay + "&endDay=" + endDay + "&patrolledBy=" + patrolledBy + "&state=" + state;
        DialogUtils.downloadFile(this, initState(), errorHandler, serverPath, "patrolling_records.xlsx", "Patrolling report");
    }
    
    private void requestExportPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 8 links this request to the result handled in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        }
        else {
            exportReport();
        }
    }
    
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, since exactly one permission is requested. A
        // denial or an empty result exports nothing.
        if (requestCode == 8 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            exportReport();
        }
    }
    
    /**
     * Returns the activity itself as the client that fragments pass to their request callbacks.
     */
    @Override public BillDataProvider getClient() {
        return this;
    }
    
    /**
     * Fragments report paging errors through this activity-level handler.
     */
    @Override public ErrorHandler getRepository() {
        return errorHandler;
    }
    
    /**
     * Receives the records fragment's current filters before each first-page load, so the exported
     * report uses the filters of the list on screen.
     */
    @Override public void openDeepLink(long configId, long from, long to, long gateKeeperId, int state) {
        this.configId = configId;
        startDay = from;
        endDay = to;
        patrolledBy = gateKeeperId;
        this.state = state;
    }
    
    /**
     * Filter values for the export; they hold Java's default 0 until the records fragment first
     * loads.
     */
    private long configId, startDay, endDay, patrolledBy;
    private int state;
    
    /**
     * A non-static inner class, so it can read the activity's societyId when building pages.
     */
    public class PatrollingPagerAdapter extends FragmentPagerAdapter {
        
        public PatrollingPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override public int getCount() {
            // Two fixed pages: records first, then schedules. The report menu toggle depends on
            // this order.
            return 2;
        }
        
        /**
         * Position 0 builds the records fragment; any other position builds the schedule fragment.
         */
        @Override public Fragment getItem(int position) {
            if (position == 0) {
                return ManagePatrollingActivity.PatrollingFragment.newInstance(societyId);
            }
            return PatrollingConfigFragment.newInstance(societyId);
        }
        
    }
    
}
