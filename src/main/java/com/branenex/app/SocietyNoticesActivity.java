/*
 * Lists a society's notices in pages of 15, filtered by search text and an optional date range,
 * with pull-to-refresh, a mark-all-read action, and links to open or add a notice. loadNotices
 * fetches the first page and replaces the adapter contents. When a full page arrives, it installs
 * a scroll listener that calls loadMoreNotices near the bottom. loadMoreNotices appends the page
 * after the last loaded notice's modified time and removes the listener once a short page or an
 * error arrives. A loading flag stops requests from overlapping: a reload asked for mid-load is
 * noted and then replayed by finishLoading. Local broadcasts with code 14 reload the list, and
 * code 15 marks one notice read.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ApiCallback;
import app.api.NoticeApi;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.PermissionDetails;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyNotice;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SocietyNoticesActivity extends BaseActivity implements View.OnClickListener {

    private ListView noticesList;
    private EditText searchField;
    private TextView dateLabel;
    private TextView messageView;

    private ErrorHandler errorHandler;
    private NoticeAdapter adapter = null;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Epoch milliseconds of the chosen date range; both are 0 when no date filter is set.
     */
    private long fromDate, toDate;
    private Button resetButton;
    private View emptyView;
    private long societyId;

    /**
     * Updated on every keystroke, but only sent by the next load.
     */
    private String searchQuery = "";
    /**
     * True while a first-page or next-page request is in flight; both loaders check it before
     * starting.
     */
    private transient boolean loading;
    /**
     * reloadPending records a reload requested during a load. freshPending becomes true if any
     * such request wanted to skip the cache.
     */
    private boolean reloadPending, freshPending;
    /**
     * The search watcher is attached once, after the first successful load, and never again.
     */
    private boolean searchListenerAdded;

    private final Object lock = new Object();
    private Handler handler;
    /**
     * Debounce target; it reloads the first page using whatever searchQuery holds when it runs.
     */
    private Runnable searchRunnable;

    /**
     * Cached first-page reload, used by the search debounce.
     */
    private void reloadNotices() {
        loadNotices(false);
    }

    /**
     * An empty list has no last notice to page from, so it returns at once. The check-and-set of
     * loading inside the lock lets only one page request start while onScroll keeps firing.
     */
    private void loadMoreNotices() {
        if (adapter.isEmpty()) {
            return;
        }
        synchronized (lock) {
            if (loading) {
                return;
            }
            loading = true;
        }
        // The next page starts after the last loaded notice
        SocietyNotice notice = adapter.getItem(adapter.getCount() - 1);
        retrofit2.Call call = initState().retrofit.create(NoticeApi.class).getNotices(societyId, searchQuery, fromDate, toDate,
                                        notice.modifiedDate.getTime(), 15);
        new ApiCallback<List<SocietyNotice>>(call, initState(), null) {
            @Override
            public void onSuccess(final List<SocietyNotice> output) {
                // Fewer than 15 means nothing follows, so paging stops. For example, 9 returned
                // after 30 loaded leaves 39 notices and no more page loads.
                if (output.size() < 15) {
                    noticesList.setOnScrollListener(null);
                }
                adapter.addNotices(output);
                adapter.notifyDataSetChanged();
                finishLoading();
            }

            @Override
            public void onError(int code, String message) {
                // Paging is also turned off on error, so a failing request is not retried on every
                // scroll event; a later full first page installs it again.
                noticesList.setOnScrollListener(null);
                errorHandler.showError(message);
                finishLoading();
            }
        };
    }

    /**
     * Clears the flag and replays at most one deferred reload, fresh if any deferred call asked
     * for it. For example, a pull-to-refresh made during paging runs as a no-cache load once the
     * page arrives.
     */
    private void finishLoading() {
        loading = false;
        if (reloadPending) {
            reloadPending = false;
            loadNotices(freshPending);
        }
    }

    /**
     * Marks all of the society's notices read on the server, then reloads the first page with the
     * cache allowed.
     */
    private void markAllRead() {
        retrofit2.Call call = initState().retrofit.create(NoticeApi.class).markAllNoticesRead(societyId, true);
        new ApiCallback<ResourceState>(call, initState(), this) {
            @Override
            public void onSuccess(final ResourceState noticeState) {
                loadNotices(false);
            }

        };
    }

    /**
     * Loads the first page (offset 0, 15 items); fresh=true skips the cache for pull-to-refresh. A
     * call made while a load is running is run once that load ends, fresh if any such call was.
     */
    private void loadNotices(boolean fresh) {
        if (loading) {
            reloadPending = true;
            freshPending |= fresh;
            return;
        }
        // The spinner stays on until a callback turns it off. freshPending is reset because this
        // call consumes any deferred fresh request.
        swipeRefresh.setRefreshing(true);
        loading = true;
        freshPending = false;
        NoticeApi noticeApi = initState().retrofit.create(NoticeApi.class);

        retrofit2.Call<List<SocietyNotice>> call;

        if (fresh) {
            call = noticeApi.getNoticesNoCache(societyId, searchQuery, fromDate, toDate, 0, 15);
        } else {
            call = noticeApi.getNotices(societyId, searchQuery, fromDate, toDate, 0, 15);
        }

        new ApiCallback<List<SocietyNotice>>(call, initState(), null) {
            @Override
            public void onSuccess(final List<SocietyNotice> notices) {
                // The first page replaces the adapter's contents rather than appending, so
                // changing the filter discards every earlier page.
                adapter.setNotices(notices);
                adapter.notifyDataSetChanged();
                // The empty view is attached only once a response has arrived, so the empty
                // message cannot show during the first request.
                noticesList.setEmptyView(emptyView);
                if (!searchListenerAdded) {
                    searchListenerAdded = true;
                    searchField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Debounce the search until typing pauses
                            searchQuery = s.toString();
                            // Each keystroke cancels the pending search and restarts the 800 ms
                            // wait, so typing "rent" quickly sends a single reload 800 ms after
                            // the last letter.
                            handler.removeCallbacks(searchRunnable);
                            handler.postDelayed(searchRunnable, 800);
                        }
                    });
                }


                // Only a full page of 15 can have more behind it, so only then is the paging
                // listener installed.
                if (notices.size() >= 15) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noticesList.setOnScrollListener(new AbsListView.OnScrollListener() {

                                @Override
                                public void onScrollStateChanged(final AbsListView view, final int scrollState) {

                                }

                                @Override
                                public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                                    // Skips scroll callbacks made while no rows are visible.
                                    if (visibleItemCount == 0) return;

                                    int lastVisibleItem = firstVisibleItem + visibleItemCount;
                                    // Example: with 30 rows, first visible 20 and 6 visible, 26
                                    // equals 30 - 4 and the next page loads. The check is
                                    // at-or-past, so a fling that skips that exact value still
                                    // starts a load.
                                    if (lastVisibleItem >= totalItemCount - 4) {
                                        loadMoreNotices();
                                    }
                                }
                            });
                        }
                    });

                }

                swipeRefresh.setRefreshing(false);
                // finishLoading may start a deferred reload right away, which turns the spinner
                // back on just after the line above turned it off.
                finishLoading();
            }

            @Override
            public void onError(int code, String message) {
                swipeRefresh.setRefreshing(false);
                // Errors release the loading flag too; otherwise every later load would only be
                // deferred and would never run.
                finishLoading();
                errorHandler.showError(message);
            }
        };
    }

    @Override
    protected void onBroadcastReceived(Intent intent, final int code) {
        if (code == 14) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadNotices(false);
                }
            });
        } else if (code == 15) {
            final long noticeId = intent.getLongExtra("noticeId", 0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.markRead(noticeId);
                }
            });
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.date:
                // With no range set, the dialog opens on today for both ends.
                Date from = fromDate > 0 ? new Date(fromDate) : new Date();
                Date to = toDate > 0 ? new Date(toDate) : new Date();
                DialogUtils.showClearableDateRangeDialog(this, from, to, true, new DialogUtils.DateRangeListener() {
                    @Override
                    public void onRangeChosen(Date from, Date to) {
                        // A null start is handled like reset: the filter goes back to any date and
                        // the reset button hides. In every case the first page then reloads with
                        // the new range.
                        if (from != null) {
                            fromDate = from.getTime();
                            toDate = to.getTime();
                            DateFormat dateFormat;
                            dateFormat = SimpleDateFormat.getDateInstance();

                            // A range whose start and end are equal shows one date instead of a
                            // span.
                            if (fromDate == toDate) {
                                dateLabel.setText(dateFormat.format(from));
                            } else {
                                dateLabel.setText(dateFormat.format(from) + " to " + dateFormat.format(toDate));
                            }
                            resetButton.setVisibility(View.VISIBLE);
                        } else {
                            fromDate = 0;
                            toDate = 0;
                            dateLabel.setText(R.string.any);
                            resetButton.setVisibility(View.GONE);
                        }

                        loadNotices(false);
                    }

                    @Override
                    public void onRangeCleared() {
                    }
                });
                break;
            // Clears the range exactly like a null choice in the dialog, then reloads the first
            // page.
            case R.id.reset:
                fromDate = 0;
                toDate = 0;
                dateLabel.setText(R.string.any);
                loadNotices(false);
                resetButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_notices);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadNotices(true);
                    }
                }
        );


        messageView = (TextView) findViewById(R.id.society_notice_message);
        emptyView = findViewById(android.R.id.empty);
        dateLabel = (TextView) findViewById(R.id.date);
        searchField = (EditText) findViewById(R.id.search);
        resetButton = (Button) findViewById(R.id.reset);
        resetButton.setOnClickListener(this);

        noticesList = (ListView) findViewById(R.id.noticesList);
        // The footer is added as not selectable, so taps on it do not reach the item click
        // listener.
        View footerView = getLayoutInflater().inflate(R.layout.empty_footer, noticesList, false);

        noticesList.addFooterView(footerView, null, false);
        errorHandler = new ErrorHandler(this);

        // A missing extra gives society id 0, and that value is used in every request and
        // permission lookup.
        societyId = getIntent().getLongExtra("societyId", 0);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAdd);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SocietyNoticesActivity.this, SocietyNoticeActivity.class);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            }
        });

        PermissionDetails permissions = SessionHelper.getPermissions(this, societyId);
        // canManage is handed to the adapter for its rows. canManageNotices alone decides whether
        // the add button shows and which empty message is used.
        adapter = new NoticeAdapter(this, permissions.permissions.canManage());
        noticesList.setAdapter(adapter);
        noticesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Intent intent = new Intent(SocietyNoticesActivity.this, SocietyNoticeActivity.class);
                SocietyNotice notice = adapter.getItem(position);
                intent.putExtra("societyId", societyId);
                intent.putExtra("noticeId", notice.id);
                startActivity(intent);
            }
        });

        if (permissions.permissions.canManageNotices()) {
            fab.show();
            messageView.setText(R.string.society_notice_message_text);
        } else {
            messageView.setText(R.string.no_notice_message_resident);
        }

        dateLabel.setOnClickListener(this);
        // Created on the main thread here, so the debounced search runs on that thread.
        handler = new Handler();
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                reloadNotices();
            }
        };
        // The first load is allowed to come from the cache.
        loadNotices(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_society_notices, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending search stops a debounced reload from running after the activity is
        // destroyed.
        handler.removeCallbacks(searchRunnable);
        handler = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_mark_all_read) {
            markAllRead();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
