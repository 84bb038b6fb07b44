/*
 * Shows a society's polls in two tabs, all polls and the user's own, where each tab is a fragment
 * that loads polls in pages of up to 15 and asks for the next page when the list is scrolled to
 * its end. The activity reads the society id from its intent and closes at once when no stored
 * user is found. The add button, or an "addPoll" action in the intent, opens the poll wizard
 * directly for managers; for anyone else it opens only after the server's society settings allow
 * polls. Each fragment gets its tab flag, society id and user id through arguments, which it reads
 * in onCreateView before onActivityCreated attaches the adapter and starts the first load. One
 * loading flag per fragment keeps a first-page request and a next-page request from running
 * together.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.branenex.model.SocietyPermissions;
import com.branenex.model.SocietyPoll;
import com.branenex.model.SocietySettings;
import com.branenex.model.User;

import app.api.ApiCallback;
import app.api.SocietyApi;
import app.api.SocietyPollService;

import retrofit2.Call;

import java.util.List;

public class ViewSocietyPollsActivity extends BaseActivity {
    private long societyId;
    private long userId;
    private ErrorHandler errorPresenter;

    /**
     * Stays null until the first add attempt, which fills it from the session and keeps it for
     * later taps.
     */
    private SocietyPermissions permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_polls);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // Defaults to 0 when the intent carries no society id.
        societyId = intent.getLongExtra("societyId", 0);

        User user = SessionHelper.loadUser(this);
        // Without a stored user, the return stops setup before the pager, tabs and button are
        // wired.
        if (user == null) {
            finish();
            return;
        }

        userId = user.id;

        SocietyPollsPagerAdapter mSectionsPagerAdapter = new SocietyPollsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // Errors from the add flow are shown against the pager view.
        errorPresenter = new ErrorHandler(mViewPager);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAdd);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPoll();
            }
        });

        // An "addPoll" action runs the add flow right after setup, exactly as a button tap would;
        // errorPresenter is already assigned, so the error path can report.
        String action = intent.getStringExtra("action");
        if (action != null && action.equals("addPoll")) {
            addPoll();
        }
    }

    private void addPoll() {
        if (permissions == null) {
            permissions = SessionHelper.getPermissions(this, societyId).permissions;
        }

        checkAndStartWizard();
    }

    /**
     * Requires permissions to be loaded, which addPoll makes sure of. Non-managers wait for the
     * settings response, so the wizard opens asynchronously or an error is shown instead.
     */
    private void checkAndStartWizard() {
        if (permissions.canManage()) {
            Intent intent = new Intent(this, SocietyPollWizardActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else {
            // The society id is passed as both arguments of getSettings.
            Call<SocietySettings> settingsCall = initState().retrofit.create(SocietyApi.class).getSettings(societyId, societyId);
            new ApiCallback<SocietySettings>(settingsCall, initState(), this) {
                @Override
                public void onError(int responseCode, String errorMessage) {
                    errorPresenter.showError(errorMessage);
                }

                @Override
                public void onSuccess(SocietySettings settings) {
                    if (settings.allowPoll) {
                        Intent intent = new Intent(ViewSocietyPollsActivity.this, SocietyPollWizardActivity.class);
                        intent.putExtra("societyId", societyId);
                        startActivity(intent);
                    } else {
                        errorPresenter.showError("Adding poll is currently disabled by society management");
                    }
                }
            };
        }
    }

    /**
     * Two fixed pages: position 0 builds the all-polls fragment and position 1 the my-polls
     * fragment, because getItem passes position == 0 as the tab flag.
     */
    private class SocietyPollsPagerAdapter extends FragmentPagerAdapter {
        SocietyPollsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.all_polls);
                case 1:
                    return getString(R.string.my_polls);
            }
            // Any position other than 0 or 1 has no title; getCount keeps the pager to those two.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            return SocietyPollsFragment.newInstance(position == 0, societyId, userId);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    public static class SocietyPollsFragment extends BaseFragment {
        /**
         * Serves both as the page size sent to the server and as the size a list must reach before
         * scrolling may ask for more.
         */
        private static final int maxLimit = 15;

        public SocietyPollsFragment() {
        }

        private boolean allPolls;
        private long societyId;
        private long userId;
        private ListView listView;
        private View emptyView;
        private TextView titleView;
        private List<SocietyPoll> polls;
        private PollListAdapter adapter;
        private ErrorHandler errorPresenter;
        private boolean canManage;
        /**
         * Set before a request starts and cleared in every callback, so a first-page load or a
         * scroll that comes in meanwhile is ignored rather than queued.
         */
        private transient boolean loading;
        private final Object loadLock = new Object();

        /**
         * Values go into the argument bundle rather than fields, so onCreateView can read them
         * back, including after the framework recreates the fragment. The allIssues parameter is
         * stored under "allPolls".
         */
        public static SocietyPollsFragment newInstance(boolean allIssues, long societyId, long userId) {
            SocietyPollsFragment fragment = new SocietyPollsFragment();
            Bundle args = new Bundle();
            args.putBoolean("allPolls", allIssues);
            args.putLong("societyId", societyId);
            args.putLong("userId", userId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int notificationType) {
            // Notification type 56 triggers a reload of the poll list
            if (notificationType == 56) {
                loadFirstPage();
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // A tap opens the poll's detail screen with the society id and the tapped poll's id.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PollListAdapter.PollItem pollItem = (PollListAdapter.PollItem)adapter.getItem(position);
                    Intent intent = new Intent(getContext(), ViewSocietyPollActivity.class);;
                    intent.putExtra("societyId", societyId);
                    intent.putExtra("pollId", pollItem.poll.id);
                    startActivity(intent);
                }
            });
            adapter = new PollListAdapter(getActivity(), userId);
            listView.setAdapter(adapter);
            errorPresenter = new ErrorHandler(listView);
            // Read once here and passed to the adapter with every first page.
            canManage = SessionHelper.getPermissions(getContext(), societyId).permissions.canManage();
            loadFirstPage();
        }

        /**
         * Requests the first page with a zero position and replaces the list; returns early if any
         * load is running.
         */
        private void loadFirstPage() {
            if (loading) {
                return;
            }

            loading = true;
            SocietyPollService pollService = getClientHolder().retrofit.create(SocietyPollService.class);
            Call<List<SocietyPoll>> issuesCall = allPolls ?
                    pollService.listPolls(societyId, 0, 0, maxLimit) :
                    pollService.listMyPolls(societyId, 0, 0, maxLimit);
            new ApiCallback<List<SocietyPoll>>(issuesCall, getClientHolder(), null) {
                @Override
                public void onError(int responseCode, String errorMessage) {
                    loading = false;
                    errorPresenter.showError(errorMessage);
                }

                @Override
                public void onSuccess(List<SocietyPoll> result) {
                    // The empty view is attached only once a response has arrived, so the empty
                    // text does not show while the first page is still loading.
                    polls = result;
                    listView.setEmptyView(emptyView);
                    adapter.setPolls(polls, canManage);
                    loading = false;

                    // A fragment that is no longer attached has no activity, so the scroll
                    // listener is not installed.
                    if (getActivity() == null) {
                        return;
                    }

                    // A fresh scroll listener goes on after every first page, which brings paging
                    // back after an earlier end-of-list or error removed it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {

                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                    if (visibleItemCount == 0) {
                                        return;
                                    }

                                    // Fires when the last visible row reaches the end and the row
                                    // count is at least 15. The count includes the footer row, so
                                    // 15 polls give 16 rows; with 5 polls there are 6 rows, which
                                    // stays below the limit and never fires.
                                    if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount >= maxLimit) {
                                        loadMorePolls();
                                    }
                                }
                            });
                        }
                    });
                }
            };
        }

        private void loadMorePolls() {
            // An empty list has no last poll to take a position from.
            if (adapter.isEmpty()) {
                return;
            }

            // Checking and setting the flag under the lock lets only one of several scroll
            // callbacks start a request.
            synchronized (loadLock) {
                if (loading) {
                    return;
                }

                loading = true;
            }

            // The last loaded poll's creation time in milliseconds and its id are sent as the
            // starting position for the next page.
            PollListAdapter.PollItem lastPollItem = (PollListAdapter.PollItem)adapter.getItem(adapter.getCount() - 1);
            SocietyPoll lastPoll = lastPollItem.poll;
            SocietyPollService pollService = getClientHolder().retrofit.create(SocietyPollService.class);
            Call<List<SocietyPoll>> pollsCall = allPolls ?
                    pollService.listPolls(societyId, lastPoll.createdOn.getTime(), lastPoll.id, maxLimit) :
                    pollService.listMyPolls(societyId, lastPoll.createdOn.getTime(), lastPoll.id, maxLimit);
            new ApiCallback<List<SocietyPoll>>(pollsCall, getClientHolder(), null) {
                @Override
                public void onError(int responseCode, String errorMessage) {
                    loading = false;
                    // After a failure paging stops until the next first-page load installs a new
                    // listener.
                    listView.setOnScrollListener(null);
                    errorPresenter.showError(errorMessage);
                }

                @Override
                public void onSuccess(List<SocietyPoll> result) {
                    // A short page marks the end. For example, 7 results are appended and the
                    // listener is removed, so further scrolling sends no request.
                    if (result.isEmpty() || result.size() < maxLimit) {
                        listView.setOnScrollListener(null);
                    }

                    adapter.addPolls(result);
                    loading = false;
                }
            };
        }

        /**
         * Runs before onActivityCreated, so the ids and tab flag are set before the first load
         * uses them.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null) {
                allPolls = args.getBoolean("allPolls");
                societyId = args.getLong("societyId");
                userId = args.getLong("userId");
            }

            View rootView = inflater.inflate(R.layout.fragment_society_polls, container, false);
            listView = (ListView) rootView.findViewById(android.R.id.list);
            emptyView = rootView.findViewById(android.R.id.empty);
            titleView = (TextView) rootView.findViewById(android.R.id.text1);
            // Only the all-polls tab replaces the title text shown with the empty list.
            if (allPolls) {
                titleView.setText(getString(R.string.no_poll_info_all));
            }

            // The footer is not selectable and is added before onActivityCreated attaches the
            // adapter, which older ListView versions require.
            listView.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.empty_footer, listView, false), null, false);
            return rootView;
        }
    }
}
