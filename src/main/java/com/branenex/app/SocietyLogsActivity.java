/*
 * Shows a society's activity log as a paged list, filtered by a category and an action chosen from
 * two dialogs. loadLogs fetches the first 30 entries and replaces the list. A scroll listener then
 * calls loadMoreLogs to append further pages of 30 until a short page arrives. Both paths share
 * the loading flag, and finishLoading clears it and replays one reload that was deferred while a
 * request was in flight. Tapping an entry can open a related screen, and the adapter's recover
 * action sends a recovery request handled by RecoveryCallback.
 */
package com.branenex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.branenex.model.ResourceState;
import com.branenex.model.SocietyLog;

import app.api.ApiCallback;
import app.api.SocietyApi;

import java.util.List;

import retrofit2.Call;

public class SocietyLogsActivity extends BaseActivity implements View.OnClickListener,
        SocietyLogAdapter.OnRecoverListener {
    /**
     * Read from the societyId extra, 0 if it is missing; it has package access so the recovery
     * callbacks can read it.
     */
    long societyId;
    private SocietyLogAdapter logsAdapter;
    /**
     * Positions picked in the category and action dialogs, sent unchanged as listLogs filters; 0
     * is the first dialog entry, the "all" string.
     */
    private int categoryIndex, typeIndex;
    /**
     * True while a first-page or next-page request is outstanding. It blocks paging and turns a
     * new loadLogs call into a deferred reload.
     */
    private boolean loading;
    /**
     * Records that loadLogs was called while busy, so finishLoading fetches once more with the
     * current filters.
     */
    private boolean reloadPending;
    private ListView listView;
    private View emptyView;
    private TextView categoryLabel, typeLabel;
    /**
     * Package access lets RecoveryCallback, BillDetailCallback and ScheduleCallback report errors
     * on this screen.
     */
    ErrorHandler errorHandler;
    private final Object lock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_logs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(android.R.id.empty);

        errorHandler = new ErrorHandler(this);

        logsAdapter = new SocietyLogAdapter(this, this);

        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);

        categoryLabel = findViewById(R.id.label2);
        typeLabel = findViewById(R.id.label4);

        findViewById(R.id.label1).setOnClickListener(this);
        categoryLabel.setOnClickListener(this);
        findViewById(R.id.label3).setOnClickListener(this);
        typeLabel.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SocietyLog log = logsAdapter.getItem(position);
                // Only categories 5 and 6 open a screen, and only for the reference types checked
                // below; taps on other entries do nothing.
                switch (log.category) {
                    case 6: {
                        // A visitor entry needs a positive referenceId, because that id is passed
                        // as the visitor to open.
                        if (log.referenceType == 12 && log.referenceId > 0) {
                            Intent intent = new Intent(SocietyLogsActivity.this, VisitorActivity.class);
                            intent.putExtra("visitorId", log.referenceId);
                            intent.putExtra("societyId", societyId);
                            startActivity(intent);
                        }
                        break;
                    }
                    case 5: {
                        if (log.referenceType == 12) {
                            Intent intent = new Intent(SocietyLogsActivity.this, VisitorSettingsActivity.class);
                            intent.putExtra("societyId", societyId);
                            startActivity(intent);
                        }
                        if (log.referenceType == 2) {
                            Intent intent = new Intent(SocietyLogsActivity.this, BillSettingsActivity.class);
                            intent.putExtra("societyId", societyId);
                            startActivity(intent);
                        }
                        break;
                    }
                }
            }
        });

        loadLogs();
    }

    /**
     * Fetches the first 30 entries with the current filters, passing 0L where later pages pass the
     * last entry's id, and replaces the adapter contents with the reply.
     */
    final void loadLogs() {
        // A filter change made while a request is still running reloads the list once that
        // request ends.
        if (loading) {
            reloadPending = true;
            return;
        }
        loading = true;
        // Removes the old scroll listener so the list being replaced cannot request a next page
        // for it.
        listView.setOnScrollListener(null);
        Call<List<SocietyLog>> call = initState().retrofit.create(SocietyApi.class).listLogs
                (societyId, 0L, 30, typeIndex, categoryIndex);
        new ApiCallback<List<SocietyLog>>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String message) {
                finishLoading();
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(List<SocietyLog> logs) {
                // The empty view is attached only once data arrives, so an empty list shows it
                // just after a completed fetch.
                listView.setEmptyView(emptyView);
                listView.setAdapter(logsAdapter);
                logsAdapter.setSourceItems(logs);
                logsAdapter.notifyDataSetChanged();
                // Paging is enabled only when a full page of 30 came back; a reply of 29 entries
                // leaves the listener off.
                if (logs.size() >= 30)
                    runOnUiThread(() -> observeScroll());
                finishLoading();
            }

            private void observeScroll() {
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        if (visibleItemCount == 0) return;
                        // Fetch the next page a few rows before the end of the list
                        if (firstVisibleItem + visibleItemCount >= totalItemCount - 4) {
                            // Example: with 30 rows, seeing rows 20 to 25 gives 20 + 6 = 26, which
                            // reaches 30 - 4, so the next page is requested.
                            loadMoreLogs();
                        }
                    }
                });
            }
        };
    }

    /**
     * Example: picking a category while the first page is loading sets reloadPending. That page is
     * still shown, and then this method fetches again with the new filter.
     */
    private void finishLoading() {
        loading = false;
        if (reloadPending) {
            reloadPending = false;
            loadLogs();
        }
    }

    private void onCategorySelected(String[] categories, DialogInterface dialog, int which) {
        // which indexes the same array the dialog listed, so the label text and the filter value
        // always match.
        categoryIndex = which;
        categoryLabel.setText(categories[which]);
        loadLogs();
        dialog.dismiss();
    }

    private void onTypeSelected(String[] types, DialogInterface dialog, int which) {
        typeIndex = which;
        typeLabel.setText(types[which]);
        loadLogs();
        dialog.dismiss();
    }

    /**
     * Requests the 30 entries after the last one shown, passing its id as the second listLogs
     * argument, and appends the reply.
     */
    private void loadMoreLogs() {
        if (logsAdapter.isEmpty())
            return;
        // The loading flag is checked and set in one locked step, so two scroll callbacks cannot
        // both start a request.
        synchronized (lock) {
            if (loading)
                return;
            loading = true;
        }

        SocietyLog log = logsAdapter.getItem(logsAdapter.getCount() - 1);
        Call<List<SocietyLog>> call = initState().retrofit.create(SocietyApi.class).listLogs
                (societyId, log.id, 30, typeIndex, categoryIndex);
        new ApiCallback<List<SocietyLog>>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                // The scroll listener stays in place, so further scrolling requests this page
                // again.
                finishLoading();
                errorHandler.showError(errorMessage);
            }

            @Override
            public void onSuccess(List<SocietyLog> logs) {
                // A page shorter than 30 marks the end of the log, so scrolling stops fetching.
                if (logs.size() < 30)
                    listView.setOnScrollListener(null);
                logsAdapter.addAllItems(logs);
                finishLoading();
            }
        };
    }

    @Override
    public void onRecover(SocietyLog log) {
        // Uses the log's own society id rather than the one this screen was opened with.
        Call<ResourceState> call = initState().retrofit.create(SocietyApi.class).
                recoverLog(log.societyId, log.id);
        new RecoveryCallback(this, call, initState(), this, log);
    }

    @Override
    public void onClick(View v) {
        // The caption label and the value label of each filter open the same dialog.
        switch (v.getId()) {
            case R.id.label1:
            case R.id.label2:
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                String[] categories = new String[]{getString(R.string.all), "Other", "Accounts", "Apartment",
                        "Directory", "Settings", "Visitor", "Communication", "Facility", "Documents"
                };
                builder.setTitle("Category");
                builder.setItems(categories, (dialog, which) -> onCategorySelected(categories, dialog, which));
                builder.show();
                break;
            case R.id.label3:
            case R.id.label4:
                builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                String[] types = new String[]{getString(R.string.all), "Other", "Add", "Modify", "Delete"};
                builder.setTitle("Action");
                builder.setItems(types, (dialog, which) -> onTypeSelected(types, dialog, which));
                builder.show();
                break;
        }
    }
}
