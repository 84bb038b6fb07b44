/*
 * Shows a society's meetings in two tabs, planned and completed, each backed by a
 * MeetingListFragment created with its past flag. Each fragment loads 10 meetings and attaches a
 * scroll listener that fetches 10 more when the list is scrolled to the end, until a shorter page
 * arrives. Managers also see a report menu item. It asks for storage permission if needed, then
 * for a date range, and downloads a PDF of the meetings in that range. The report item's
 * visibility depends on both the permission check in onCreate and the later creation of the menu,
 * so either step may apply it.
 */
package com.branenex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.branenex.model.SocietyMeeting;

import app.api.ApiCallback;
import app.api.DateUtils2;
import app.api.SocietyApi;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

public class SocietyMeetingsActivity extends BaseActivity {
    private long societyId;
    /**
     * Set only in onCreate; it decides whether the report menu item is visible.
     */
    private boolean reportAllowed;
    private ErrorHandler statusView;
    /**
     * Stays null until onCreateOptionsMenu runs, which may come after onCreate.
     */
    private Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_meetings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        MeetingTabsAdapter adapter = new MeetingTabsAdapter(getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Errors and download status are shown against the pager view.
        statusView = new ErrorHandler(viewPager);

        if (SessionHelper.getPermissions(this, societyId).permissions.canManage()) reportAllowed = true;
        // Does nothing here if the menu is not built yet; onCreateOptionsMenu applies the flag
        // again later.
        updateReportVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_society_meetings, menu);
        optionsMenu = menu;
        updateReportVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_report) {
            // Without storage permission the export is deferred. The request uses code 8, which
            // onRequestPermissionsResult matches before exporting.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                return true;
            }
            exportReport();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or cancelled request has no grant results or a non-granted first result, and
        // then nothing happens.
        if (requestCode == 8)
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                exportReport();
    }

    private void exportReport() {
        // Clears any earlier snackbar before the range dialog opens.
        statusView.dismissSnackbar();
        // The dialog opens on the fiscal year that contains today; only a chosen range triggers a
        // download, and clearing it does nothing.
        DialogUtils.showClearableDateRangeDialog(this, DateUtils2.fiscalYearStartOf(new Date()),
                DateUtils2.endOfFiscalYear(new Date()),
                false, new DialogUtils.DateRangeListener() {
                    @Override
                    public void onRangeChosen(Date startDate, Date endDate) {
                        // Locale.ENGLISH keeps the digits ASCII; society 42 gives
                        // "meetings_42.pdf".
                        String name = String.format(Locale.ENGLISH, "meetings_%d.pdf", societyId);
                        // Both range ends are sent as epoch milliseconds from Date.getTime.
                        String path = String.format(Locale.ENGLISH, "/rest/societies/%d/meetings/report?" +
                                "startDayTime=%d&endDayTime=%d", societyId, startDate.getTime(), endDate.getTime());
                        DialogUtils.downloadFile(SocietyMeetingsActivity.this, initState(),
                                statusView, path, name, "Society Meetings Report");
                    }

                    @Override
                    public void onRangeCleared() {

                    }
                });
    }

    private void updateReportVisibility() {
        // Needed because onCreate can call this before the menu exists.
        if (optionsMenu == null) return;
        MenuItem menuItem = optionsMenu.findItem(R.id.action_report);
        menuItem.setVisible(reportAllowed);
    }

    /**
     * One tab's meeting list. Android calls onCreate to read the society id and the past flag from
     * the arguments, then onCreateView to build the list and empty view, and then
     * onActivityCreated. That step needs both earlier results to build the adapter and start the
     * first load. A broadcast with code 32 reloads the first page.
     */
    public static class MeetingListFragment extends BaseFragment {
        private long societyId;
        private MeetingListAdapter meetingsAdapter;
        private ListView listView;
        private View emptyView;
        private ErrorHandler errorHandler;
        private FloatingActionButton addButton;
        /**
         * Chooses the completed list rather than the planned one; it is sent to listMeetings and
         * the adapter and changes the empty-state layout.
         */
        private boolean past;
        /**
         * Guards next-page requests only; loadMeetings neither checks nor sets it.
         */
        private transient boolean loading;
        private final Object lock = new Object();

        /**
         * Fetches the first 10 meetings, with 0L as the second argument, replaces the adapter
         * contents and installs the paging scroll listener.
         */
        private void loadMeetings() {
            Call<List<SocietyMeeting>> call = getClientHolder().retrofit.
                    create(SocietyApi.class).listMeetings(societyId, 0L, 10, past);
            new ApiCallback<List<SocietyMeeting>>(call, getClientHolder(), null) {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    errorHandler.showError(errorMessage);
                }

                @Override
                public void onSuccess(List<SocietyMeeting> meetings) {
                    meetingsAdapter.setMeetings(meetings);
                    meetingsAdapter.notifyDataSetChanged();
                    listView.setEmptyView(emptyView);
                    // The fragment may have been detached by the time the reply arrives; then no
                    // listener is installed.
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem,
                                                     int visibleItemCount, int totalItemCount) {
                                    if (visibleItemCount == 0) return;
                                    int visibleRows = visibleItemCount;
                                    // Fires only at the very end of the list. Example: with 11
                                    // rows, seeing rows 5 to 10 gives 5 + 6 = 11, which reaches
                                    // the total.
                                    if (firstVisibleItem + visibleRows >= totalItemCount) {
                                        // Lists with fewer than 10 rows never page.
                                        if (totalItemCount >= 10) {
                                            loadMoreMeetings();
                                        }
                                    }
                                }
                            });

                        }
                    });
                }
            };
        }

        /**
         * Appends the next 10 meetings after the last row, passing that meeting's id as the second
         * listMeetings argument.
         */
        private void loadMoreMeetings() {
            if (meetingsAdapter.isEmpty())
                return;
            // Checking and setting loading together under the lock stops repeated scroll callbacks
            // from starting duplicate requests.
            synchronized (lock) {
                if (loading)
                    return;
                loading = true;
            }
            Call<List<SocietyMeeting>> call = getClientHolder().retrofit.create(SocietyApi.class).listMeetings(societyId,
                    meetingsAdapter.getItem(meetingsAdapter.getCount() - 1).meeting.id, 10, past);
            new ApiCallback<List<SocietyMeeting>>(call, getClientHolder(), null) {

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Unlike the logs screen, a failure stops paging until the list is loaded
                    // again.
                    listView.setOnScrollListener(null);
                    errorHandler.showError(errorMessage);
                    loading = false;
                }

                @Override
                public void onSuccess(List<SocietyMeeting> meetings) {
                    // A page shorter than 10 is taken as the end, so the listener is removed.
                    if (meetings.size() < 10)
                        listView.setOnScrollListener(null);
                    meetingsAdapter.appendMeetings(meetings);
                    loading = false;
                }
            };
        }

        /**
         * The society id and past flag go into the arguments, so onCreate can read them back when
         * Android recreates the fragment.
         */
        public static MeetingListFragment newInstance(long societyId, boolean past) {
            MeetingListFragment fragment = new MeetingListFragment();
            Bundle args = new Bundle();
            args.putBoolean("past", past);
            args.putLong("societyId", societyId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int what) {
            switch (what) {
                case 32:
                    // The fragment may be detached when the broadcast arrives; then the reload is
                    // skipped.
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadMeetings();
                        }
                    });
                    break;
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            meetingsAdapter = new MeetingListAdapter(getActivity(), past);
            listView.setAdapter(meetingsAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), SocietyMeetingActivity.class);
                    MeetingListAdapter.MeetingRow row = meetingsAdapter.getItem(position);
                    // Uses the society id stored on the meeting rather than the fragment's own.
                    intent.putExtra("societyId", row.meeting.societyId);
                    intent.putExtra("meetingId", row.meeting.id);
                    startActivity(intent);
                }
            });

            loadMeetings();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            societyId = getArguments().getLong("societyId");
            past = getArguments().getBoolean("past");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_society_meetings, container, false);
            listView = (ListView) rootView.findViewById(android.R.id.list);
            View view = inflater.inflate(R.layout.empty_footer, listView, false);
            // The footer is added with isSelectable false, so it cannot be tapped.
            listView.addFooterView(view, null, false);
            emptyView = rootView.findViewById(android.R.id.empty);
            errorHandler = new ErrorHandler(listView);

            addButton = (FloatingActionButton) rootView.findViewById(R.id.addMeeting);

            // The completed tab shows a different empty state and never sets up the add button.
            if (past) {
                rootView.findViewById(R.id.emptyTitle).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.emptyDetails).setVisibility(View.GONE);
                rootView.findViewById(R.id.nothingHere).setVisibility(View.VISIBLE);
                ImageView imageView = rootView.findViewById(R.id.meetingImage);
                imageView.setImageResource(R.drawable.no_past_meeting);
            } else {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(requireContext(), SocietyMeetingActivity.class);
                        intent.putExtra("societyId", societyId);
                        startActivity(intent);
                    }
                });
                // The add button is shown only for members who can manage the society.
                if (SessionHelper.getPermissions(requireContext(), societyId).permissions.canManage()) {
                    addButton.show();
                }
            }

            return rootView;
        }
    }

    /**
     * Non-static so each page it creates uses the activity's societyId.
     */
    public class MeetingTabsAdapter extends FragmentPagerAdapter {
        public MeetingTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is planned meetings (past false); every other position builds the
            // completed list.
            if (position == 0)
                return MeetingListFragment.newInstance(societyId, false);
            else
                return MeetingListFragment.newInstance(societyId, true);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.meetings_planned);
                case 1:
                    return getString(R.string.meeting_completed);
            }
            // Only positions 0 and 1 exist, since getCount is 2; any other position gets no title.
            return null;
        }
    }
}
