/*
 * Shows a society's member gate register as a paged list, along with a summary of members inside
 * and outside, an optional date filter and spreadsheet downloads. onCreate wires the views, starts
 * the summary request and calls loadMembers for the first page. When the user scrolls near the
 * end, loadNextPage fetches further pages keyed on the last loaded entry's id. Both loaders stamp
 * each request with loadGeneration and drop replies whose stamp is stale, and the loading flag
 * keeps page requests from overlapping. Choosing or clearing a date range in onClick stores
 * dateStart and dateEnd and reloads from the first page. Downloads first ask for storage write
 * permission and resume in onRequestPermissionsResult.
 */
package com.branenex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.branenex.model.MemberGateEntry;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPermissions;

import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.VisitorService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class MemberRegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the launching intent and 0 when absent, in which case updateMenuVisibility shows
     * no download items.
     */
    private long societyId;

    private TextView summaryText;
    private ListView listView;
    private View emptyView;
    private MemberGateAdapter memberAdapter;
    private ErrorHandler listMessageHelper;

    private Menu optionsMenu;
    /**
     * Set when a page request starts and cleared only by a reply whose generation is still
     * current; loadNextPage checks and sets it under loadLock.
     */
    private transient boolean loading;
    private final Object loadLock = new Object();
    /**
     * Incremented by every loadMembers call; each reply compares the value it captured with this
     * field and is ignored if they differ.
     */
    private int loadGeneration;
    
    /**
     * Epoch milliseconds of the chosen range. A dateStart of 0 means no filter, and both values
     * are sent to the server as they are, zeros included.
     */
    private long dateStart = 0; 
    private long dateEnd = 0;
    private TextView dateRangeText;
    private View clearDateView;
    
    /**
     * These flags remember which download asked for storage permission so the grant callback can
     * run it. Both may be set if both were requested before the reply.
     */
    private boolean pendingDownload;
    private boolean pendingReport;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_register);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        
        societyId = getIntent().getLongExtra("societyId", 0);
        
        // Initialize ListView
        listView = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(android.R.id.empty);
        summaryText = (TextView) findViewById(android.R.id.text1);
        dateRangeText = (TextView) findViewById(android.R.id.text2);
        clearDateView = findViewById(android.R.id.icon);
        
        memberAdapter = new MemberGateAdapter(this);
        listView.setAdapter(memberAdapter);
        listMessageHelper = new ErrorHandler(listView);

        // Check permissions for item clicks and date filter
        SocietyPermissions permissions = SessionHelper.getPermissions(this, societyId).permissions;
        // Only managers can open a member's detail and see the date range control.
        if (permissions.canManage()) {
            listView.setOnItemClickListener((parent, view, position, id) -> openMemberDetail(parent, view, position, id));
            dateRangeText.setVisibility(View.VISIBLE);
        }

        // Load Summary
        final Call<ResourceState> summaryCall = initState().retrofit.create(VisitorService.class)
                .getVisitorMemberCounts(societyId);
        new ApiCallback<ResourceState>(summaryCall, initState(), this) {
            @Override
            public void onSuccess(final ResourceState state) {
                summaryText.setText("Members Inside Society: " + state.tokens.get("inside") + "    Outside Society: " + state.tokens.get("outside"));
            }
        };

        dateRangeText.setText("Date Range: <None>");
        dateRangeText.setOnClickListener(this);
        clearDateView.setOnClickListener(this);

        // This is called here and again from onCreateOptionsMenu because the menu may not exist
        // yet at this point; the null check in updateMenuVisibility covers either order.
        updateMenuVisibility();
        loadMembers();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_member_register, menu);
        optionsMenu = menu;
        updateMenuVisibility();
        return true;
    }

    /**
     * Only makes items visible and never hides them. Gate keepers get neither item, other member
     * types get the download item, and those who can view the directory also get the report item.
     */
    private void updateMenuVisibility() {
        if (optionsMenu != null && societyId > 0) {
            SocietyPermissions permissions = SessionHelper.getPermissions(this, societyId).permissions;
            // Download for everyone but gate keepers, report also needs directory access
            if (permissions.memberType != SocietyMemberType.GateKeeper) {
                 optionsMenu.findItem(R.id.action_download).setVisible(true);
                 if (permissions.canViewDirectory()) {
                     optionsMenu.findItem(R.id.action_report).setVisible(true);
                 }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_download) {
            downloadRegisterWithPermission();
            return true;
        } else if (id == R.id.action_report) {
            downloadStatusWithPermission();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void downloadRegisterWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingDownload = true;
            // Request code 8 is shared with the report download; the pending flag tells
            // onRequestPermissionsResult which one to run.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 8);
            return;
        }

        downloadMemberRegisterReport();
    }

    private void downloadStatusWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingReport = true;
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 8);
            return;
        }

        downloadMemberStatusReport();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8) {
            // A refused or cancelled request, including an empty grantResults, runs neither
            // download and leaves the pending flags as they are.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingDownload) {
                    pendingDownload = false;
                    downloadMemberRegisterReport();
                }
                if (pendingReport) {
                    pendingReport = false;
                    downloadMemberStatusReport();
                }
            }
        }
    }

    private void downloadMemberStatusReport() {
        final String endpoint = "/rest/societies/" + societyId + "/visitor/member/status/report";
        // The status report takes no date range.
        DialogUtils.downloadFile(this, initState(), listMessageHelper, endpoint, "member_status_report.xlsx", "Member status report");
    }

    private void downloadMemberRegisterReport() {
        Date startDate;
        Date endDate;
        // With no filter the dialog opens on today for both ends; with a filter it opens on the
        // current range.
        if (dateStart > 0) {
            startDate = new Date(dateStart);
            endDate = new Date(dateEnd);
        } else {
            startDate = new Date();
            endDate = startDate;
        }
        
        DialogUtils.showClearableDateRangeDialog(this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(final Date start, final Date end) {
                // The chosen range is sent as epoch milliseconds and does not change dateStart or
                // dateEnd, so the list filter stays as it was.
                String endpoint = "/rest/societies/" + societyId + "/visitor/member/report" +
                        "?startDate=" + start.getTime() + "&endDate=" + end.getTime();
                DialogUtils.downloadFile(MemberRegisterActivity.this, initState(), listMessageHelper, endpoint, "member_entry_report.xlsx", "Member register report");
            }

            @Override
            public void onRangeCleared() {
            }
        });
    }

    /**
     * Fetches the member through the data loader first and opens the detail screen only on
     * success; the fetched detail is not passed on, only the two ids.
     */
    private void openMemberDetail(final AdapterView parent, final View view, final int position, final long id) {
        final MemberGateEntry entry = memberAdapter.getItem(position);
        getSocietyDataLoader().getMemberTable()
                .getMember(this, societyId, entry.userId, new TaskCallback<SocietyMemberDetail>() {
                    @Override
                    protected void onSuccess(final SocietyMemberDetail data) {
                        final Intent intent = new Intent(MemberRegisterActivity.this, ViewSocietyMemberActivity.class);
                        intent.putExtra("userId", entry.userId);
                        intent.putExtra("societyId", societyId);
                        startActivity(intent);
                    }
                });
    }

    private void loadMembers() {
        // A second call while a load is in flight starts a new request. Replies to older requests
        // are ignored, so a date change made during a load is applied at once.
        final int generation = ++loadGeneration;
        loading = true;
        // Requests the first page with cursor 0 and page size 30, filtered by the current date
        // range.
        final Call<List<MemberGateEntry>> registerCall = initState().retrofit.create(
                VisitorService.class).getMemberRegister(societyId, 0, 30, dateStart, dateEnd);

        new ApiCallback<List<MemberGateEntry>>(registerCall, initState(), this) {

            @Override
            public void onSuccess(final List<MemberGateEntry> entries) {
                if (generation != loadGeneration) return;
                // The empty view is attached only after a successful reply, so no empty message
                // shows while the first load runs.
                listView.setEmptyView(emptyView);

                memberAdapter.setSourceItems(entries);
                memberAdapter.notifyDataSetChanged();
                // A full page of 30 means more rows may exist, so the scroll listener is attached.
                // A reply of 12 rows means the end was reached, and no paging is set up.
                if (entries.size() >= 30) {
                    runOnUiThread(() -> attachScrollListener());
                }
                loading = false;
            }

            @Override
            public void onError(final int code, final String message) {
                if (generation != loadGeneration) return;
                loading = false;
                listMessageHelper.showError(message);
            }

            private void attachScrollListener() {
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                    }

                    @Override
                    public void onScroll(
                            final AbsListView view,
                            final int firstVisibleItem,
                            final int visibleItemCount,
                            final int totalItemCount) {
                        if (visibleItemCount == 0) {
                            return;
                        }
                        // Fires once the visible window reaches four rows before the last
                        // loaded row. With 30 rows loaded and 8 visible, that means
                        // firstVisibleItem is 18 or more, since 18 + 8 = 26 = 30 - 4. A fast
                        // fling past that position still triggers a load.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount - 4) {
                            loadNextPage();
                        }
                    }
                });
            }
        };
    }

    private void loadNextPage() {
        if (memberAdapter.isEmpty()) return;
        // The scroll listener and the first-page load share the loading flag, so no next page is
        // requested while another request runs.
        synchronized (loadLock) {
            if (loading) return;
            loading = true;
        }
        // Captured without incrementing, so a loadMembers call made while this page loads makes
        // its reply stale.
        final int generation = loadGeneration;

        // The last loaded entry's id is the cursor for the next 30 rows.
        final MemberGateEntry lastItem =
                memberAdapter.getItem(memberAdapter.getCount() - 1);
        final Call<List<MemberGateEntry>> nextEntryCall =
                initState().retrofit.create(VisitorService.class)
                        .getMemberRegister(societyId, lastItem.id, 30, dateStart, dateEnd);

        new ApiCallback<List<MemberGateEntry>>(nextEntryCall, initState(), this) {
            @Override
            public void onSuccess(final List<MemberGateEntry> visitorEntries) {
                if (generation != loadGeneration) return;
                // A short page means no more rows remain, so paging stops by removing the
                // listener; a later full first page attaches it again.
                if (visitorEntries.size() < 30) {
                    listView.setOnScrollListener(null);
                }
                // Appended to the rows already shown, unlike the first-page load, which replaces
                // them.
                memberAdapter.addAllItems(visitorEntries);
                loading = false;
            }

            @Override
            public void onError(final int code, final String message) {
                if (generation != loadGeneration) return;
                loading = false;
                listMessageHelper.showError(message);
            }
        };
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // text2 is the date range label and icon is the clear button.
        if (id == android.R.id.text2) {
            Date startDate;
            Date endDate;
            if (dateStart > 0) {
                startDate = new Date(dateStart);
                endDate = new Date(dateEnd);
            } else {
                startDate = new Date();
                endDate = startDate;
            }
            DialogUtils.showClearableDateRangeDialog(this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
                @Override
                public void onRangeChosen(final Date start, final Date end) {
                    // Storing the range before loadMembers makes the new request, and every later
                    // page, use it.
                    dateStart = start.getTime();
                    dateEnd = end.getTime();
                    clearDateView.setVisibility(View.VISIBLE);
                    DateFormat df = SimpleDateFormat.getDateInstance();
                    dateRangeText.setText("Date Range: " + df.format(start) + " to " + df.format(end));
                    loadMembers();
                }

                @Override
                public void onRangeCleared() {
                }
            });
        } else if (id == android.R.id.icon) {
            // Zeros restore the unfiltered register.
            dateStart = 0;
            dateEnd = 0;
            clearDateView.setVisibility(View.INVISIBLE);
            dateRangeText.setText("Date Range: <None>");
            loadMembers();
        }
    }
}
