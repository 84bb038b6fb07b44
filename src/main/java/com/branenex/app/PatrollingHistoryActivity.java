/*
 * Shows a society's patrol records in a list, loaded twenty at a time through
 * PatrollingApi.listPatrols. onCreate wires up the list, pull-to-refresh and item taps, then calls
 * loadFirstPage. When a full page of twenty arrives, loadFirstPage installs a scroll listener that
 * calls loadNextPage near the bottom of the list. loadNextPage passes the last shown record's id
 * as a cursor and adds the results; it removes the scroll listener after a short page or an error.
 * The shared loading flag makes either loader return at once while a request is in flight, and a
 * broadcast with request code 69 reruns the first-page load.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ApiCallback;
import app.api.PatrollingApi;

import com.branenex.model.Patrolling;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;

public class PatrollingHistoryActivity extends BaseActivity
{
    private PatrollingListAdapter adapter;
    private ListView listView;
    private View emptyView;
    private ErrorHandler errorDisplay;
    /**
     * Set before each request and cleared in both callbacks of both loaders; while it is true,
     * refreshes, broadcasts and scroll events start no new request.
     */
    private final AtomicBoolean loading = new AtomicBoolean();
    /**
     * Taken from the launching intent's "societyId" extra, defaulting to 0, and sent both to every
     * list request and to PatrollingActivity.
     */
    private long societyId;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onBroadcastReceived(Intent intent, int requestCode)
    {
        if(requestCode == 69)
        {
            // Posted to the UI thread because the reload touches views; loadFirstPage still
            // returns at once if a request is already running.
            getActivity().runOnUiThread(this::loadFirstPage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrolling_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        Intent i = getIntent();
        societyId = i.getLongExtra("societyId", 0);

        emptyView = findViewById(android.R.id.empty);
        listView = findViewById(android.R.id.list);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        errorDisplay = new ErrorHandler(this);

        adapter = new PatrollingListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                Intent intent = new Intent(PatrollingHistoryActivity.this.getActivity(),
                        PatrollingActivity.class);
                intent.putExtra("societyId", societyId);
                // The tapped row is cast to Patrolling, and its id tells PatrollingActivity which
                // record to open.
                intent.putExtra("patrollingId", ((Patrolling) adapter.getItem(position)).id);
                PatrollingHistoryActivity.this.startActivity(intent);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }
        });

        // Initial load; the swipe listener above reuses the same method for manual refreshes.
        loadFirstPage();
    }

    private void loadFirstPage()
    {
        if(loading.get())
            return;

        // The flag is claimed and the spinner shown before the request, so a second swipe or
        // broadcast is ignored until a callback clears them.
        loading.set(true);
        swipeRefreshLayout.setRefreshing(true);
        // The cursor argument is 0 here, while loadNextPage passes the last shown record's id; 20
        // is the page size that the success handler compares against.
        Call<List<Patrolling>> call = initState().retrofit
                .create(PatrollingApi.class)
                .listPatrols(
                        societyId,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        20);
        new ApiCallback<List<Patrolling>>(call, initState(), null) {
            @Override
            public void onError(int code, String message)
            {
                // On failure the shown rows stay as they were; only the flag and spinner are
                // reset, so the user can retry by swiping.
                errorDisplay.showError(message);

                loading.set(false);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(List<Patrolling> updates)
            {
                adapter.setSourceItems(updates);
                adapter.notifyDataSetChanged();
                // The empty view is attached only after the first response, so it cannot appear
                // while the initial load is still running.
                listView.setEmptyView(emptyView);

                // A full page of 20 means more rows may exist, so paging is enabled; a shorter
                // first page installs no listener.
                if(updates.size() >= 20)
                {
                    PatrollingHistoryActivity.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView absListView, int i)
                                {
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                                {
                                    if(visibleItemCount == 0)
                                        return;

                                    // Fires once the last visible row is within four of the end,
                                    // e.g. rows 0 to 15 visible out of 20 gives 16, which reaches
                                    // 20 - 4.
                                    if((firstVisibleItem + visibleItemCount) >= (totalItemCount - 4))
                                        loadNextPage();
                                }
                            });
                        }
                    });
                }

                loading.set(false);
                swipeRefreshLayout.setRefreshing(false);
            }
        };
    }

    private void loadNextPage()
    {
        // With no rows there is no last id to page from.
        if(adapter.isEmpty())
            return;

        if(loading.get())
            return;

        loading.set(true);
        // The id of the last adapter row is the cursor for the next page.
        Patrolling lastUpdate = (Patrolling) adapter.getItem(adapter.getCount() - 1);
        Call<List<Patrolling>> call = initState().retrofit
                .create(PatrollingApi.class)
                .listPatrols(
                        societyId,
                        0,
                        0,
                        0,
                        0,
                        0,
                        lastUpdate.id,
                        20);
        new ApiCallback<List<Patrolling>>(call, initState(), null) {
            @Override
            public void onError(int code, String message)
            {
                // Dropping the listener stops automatic requests after a failure; a later full
                // first page installs a new one.
                listView.setOnScrollListener(null);

                errorDisplay.showError(message);

                loading.set(false);
            }

            @Override
            public void onSuccess(List<Patrolling> updates)
            {
                // Fewer than 20 rows means the end was reached, so scrolling no longer triggers
                // loads.
                if(updates.size() < 20)
                    listView.setOnScrollListener(null);

                // Results go to addAllItems, whereas the first page goes to setSourceItems.
                adapter.addAllItems(updates);
                loading.set(false);
            }
        };
    }
}
