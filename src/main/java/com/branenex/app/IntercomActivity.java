/*
 * Shows an intercom screen with two tabs in a ViewPager: a directory of callable contacts and a
 * paged call log, both scoped to the society and flat from the launching intent. The directory
 * downloads its contacts once and filters them locally as the user types. It also shows and
 * updates the current user's incoming-intercom setting, except for gatekeepers. The log fetches
 * pages of 30 from the server. Typing a search re-queries it after an 800 ms pause, and further
 * pages are requested by the last entry's id as the list scrolls near its end. Both fragments
 * reach the activity through ServiceProvider for error display and the API client, and both start
 * CallerActivity with the same set of extras.
 */
package com.branenex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.branenex.model.CallContact;
import com.branenex.model.DataCall;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyMemberType;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.PermissionCache;
import app.api.StaffApi;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class IntercomActivity extends BaseActivity implements ServiceProvider {

    /**
     * Lists the society's contacts, where an entry is either a single person or a group whose
     * members are chosen from a dialog.
     */
    public static class CallDirectoryFragment extends BaseFragment implements CallContactAdapter.OnContactClickListener {

        private CallContactAdapter adapter;
        private ServiceProvider listener;
        private List<CallContact> contacts;
        private long societyId, flatId;
        private ListView listView;
        private View emptyView;
        private TextView searchInput;
        private TextView titleView;
        /**
         * Starts empty so the first filter pass shows every contact; the text watcher stores it in
         * lower case.
         */
        private String searchQuery = "";
        private SwitchCompat intercomSwitch;
        private SocietyMemberDetail memberDetail;

        /**
         * Does nothing until contacts have loaded. An empty query passes the loaded list itself to
         * the adapter. Otherwise an entry is kept when its name or description contains the query,
         * ignoring case because both sides are lowercased. For example, the query "b" keeps a
         * contact named "Block B", since "block b" contains "b".
         */
        private void applyFilter() {
            if(contacts == null) {
                return;
            }
            List<CallContact> filteredContacts = contacts;
            if(searchQuery != null && !searchQuery.isEmpty()) {
                filteredContacts = new ArrayList<>();
                for(CallContact contact : contacts) {
                    if((contact.name != null && contact.name.toLowerCase().contains(searchQuery))
                            || (contact.description != null && contact.description.toLowerCase().contains(searchQuery))) {
                        filteredContacts.add(contact);
                    }
                    else if(contact.members != null) {
                        // A group matches when any of its members matches
                        for(CallContact mc : contact.members) {
                            if((mc.name != null  && mc.name.toLowerCase().contains(searchQuery))
                                    || (mc.description != null && mc.description.toLowerCase().contains(searchQuery))) {
                                filteredContacts.add(contact);
                                break;
                            }
                        }
                    }
                }
            }
            // The adapter gets either the loaded list or a new filtered list, so filtering never
            // changes contacts.
            this.adapter.setSourceItems(filteredContacts);
            this.adapter.notifyDataSetChanged();
        }

        /**
         * Ids travel in the arguments Bundle so they are available again when the fragment is
         * recreated.
         */
        public static CallDirectoryFragment newInstance(long societyId, long flatId) {
            CallDirectoryFragment fragment = new CallDirectoryFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            args.putLong("flatId", flatId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The watcher is attached before the contacts arrive; until then applyFilter returns
            // early, and only the query is kept.
            this.searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    searchQuery = s.toString().toLowerCase();
                    applyFilter();
                }
            });

            // The host activity must implement ServiceProvider, or this cast throws.
            this.listener = (ServiceProvider) getActivity();
            this.adapter = new CallContactAdapter(getActivity(), this);
            this.listView.setAdapter(adapter);
            Call<List<CallContact>> call = this.getClientHolder().retrofit.create(IntercomApi.class).getContacts(this.societyId);
            new ApiCallback<List<CallContact>>(call, this.getClientHolder(), this.listener.getClient()) {

                @Override
                public void onError(int code, String message) {
                    // 500052: intercom is disabled for the society
                    if(code == 500052) {
                        // Shows the empty view with a disabled-intercom title and hides the
                        // switch, since there is no setting to change.
                        listView.setEmptyView(emptyView);
                        titleView.setText(R.string.intercom_disabled);
                        intercomSwitch.setVisibility(View.GONE);
                    }
                    else {
                        listener.getRepository().showError(message);
                    }
                }

                @Override
                public void onSuccess(List<CallContact> data) {
                    // Filtering right after storing the list applies any text typed while the
                    // request was in flight.
                    contacts = data;
                    applyFilter();
                    listView.setEmptyView(emptyView);
                    // Search input is enabled only after the contacts have loaded.
                    searchInput.setEnabled(true);
                }
            };

            // Gatekeepers never see the switch; every other member type fetches the current user's
            // own member record to fill it in.
            if(SessionHelper.getPermissions(getContext(), this.societyId).permissions.memberType == SocietyMemberType.GateKeeper) {
                intercomSwitch.setVisibility(View.GONE);
            }
            else {
                Call<SocietyMemberDetail> call2 = this.getClientHolder().retrofit.create(StaffApi.class).getMember(this.societyId, PermissionCache.currentUserId);
                new ApiCallback<SocietyMemberDetail>(call2, this.getClientHolder(), null) {
                    @Override
                    public void onError(int code, String message) {
                        listener.getRepository().showError(message);
                    }

                    @Override
                    public void onSuccess(SocietyMemberDetail data) {
                        intercomSwitch.setEnabled(true);
                        // The switch shows the inverse of noIntercomIn, so "on" means incoming
                        // intercom calls are allowed.
                        intercomSwitch.setChecked(!data.memberInfo.noIntercomIn);
                        memberDetail = data;
                        // The listener is attached later so that setting the initial state sends no update
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                intercomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        // The flag is changed on the cached record, and the whole
                                        // record is sent back, so each toggle sends one full
                                        // update.
                                        memberDetail.memberInfo.noIntercomIn = !isChecked;

                                        Call<SocietyMemberDetail> call3 = getClientHolder().retrofit.create(StaffApi.class).updateMember(memberDetail.memberInfo.societyId, memberDetail.memberInfo.userId, memberDetail);
                                        new ApiCallback<SocietyMemberDetail>(call3, getClientHolder(), listener.getClient()) {
                                            @Override
                                            public void onError(int code, String message) {
                                                listener.getRepository().showError(message);
                                            }

                                            // Nothing is needed on success because the local
                                            // record already holds the new value.
                                            @Override
                                            public void onSuccess(SocietyMemberDetail resource) {

                                            }
                                        };
                                    }
                                });
                            }
                        }, 500);
                    }
                };
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_call_directory, container, false);
            // Missing arguments default to 0.
            this.societyId = getArguments().getLong("societyId", 0);
            this.flatId = getArguments().getLong("flatId", 0);
            this.emptyView = view.findViewById(android.R.id.empty);
            this.listView = (ListView) view.findViewById(android.R.id.list);
            this.searchInput = (TextView) view.findViewById(R.id.search);
            this.titleView = (TextView) view.findViewById(android.R.id.text1);
            // The switch is found by the platform's checkbox id, not an app id.
            this.intercomSwitch = (SwitchCompat) view.findViewById(android.R.id.checkbox);
            return view;
        }

        @Override
        public void onContactClicked(final CallContact clicked) {
            // An entry with a null or empty members list is called directly; a group opens a
            // chooser listing its members.
            if(clicked.members == null || clicked.members.isEmpty()) {
                Intent intent = new Intent(getContext(), CallerActivity.class);
                intent.putExtra("societyId", this.societyId);
                intent.putExtra("flatId", this.flatId);
                intent.putExtra("receiverId", clicked.userId);
                intent.putExtra("receiverSocietyId", clicked.societyId);
                intent.putExtra("receiverFlatId", clicked.flatId);
                intent.putExtra("receiverName", clicked.name);
                intent.putExtra("receiverDetails", clicked.description);
                startActivity(intent);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                // Passing a null listener leaves taps in the dialog to the builder's click
                // listener below, not to onContactClicked.
                BaseItemAdapter<CallContact> adapter1 = new CallContactAdapter(getActivity(), null);
                adapter1.setSourceItems(clicked.members);
                adapter1.notifyDataSetChanged();
                builder.setAdapter(adapter1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the members list, which is the same list given to the
                        // dialog adapter, so positions match.
                        CallContact selected = clicked.members.get(which);
                        Intent intent = new Intent(getContext(), CallerActivity.class);
                        intent.putExtra("societyId", societyId);
                        intent.putExtra("flatId", flatId);
                        intent.putExtra("receiverId", selected.userId);
                        intent.putExtra("receiverSocietyId", selected.societyId);
                        intent.putExtra("receiverFlatId", selected.flatId);
                        intent.putExtra("receiverName", selected.name);
                        intent.putExtra("receiverDetails", selected.description);
                        startActivity(intent);
                    }
                }).show();
            }
        }
    }

    /**
     * Shows the call history one 30-entry page at a time, with a server-side search and loading of
     * further pages as the list scrolls.
     */
    public static class CallLogFragment extends BaseFragment implements CallLogAdapter.CallActionListener {

        /**
         * Guards the check-and-set of loading so only one page request is started at a time.
         */
        private final Object loadLock = new Object();
        private boolean loading;
        private CallLogAdapter adapter;
        private ServiceProvider listener;
        private long societyId, flatId;
        private ListView listView;
        private View emptyView;
        private TextView searchInput;
        /**
         * Starts null and is sent to the server as it stands; the text watcher stores it in lower
         * case.
         */
        private String searchQuery;
        private Handler searchHandler;
        private Runnable searchRunnable;

        /**
         * If a load is already running, the search runnable is rescheduled 800 ms later, so the
         * newest query is retried instead of dropped. Otherwise the scroll listener is removed
         * first, so no next-page request can mix with the new first page.
         */
        private void loadFirstPage() {
            synchronized (loadLock) {
                if(loading) {
                    if(searchHandler != null) {
                        searchHandler.removeCallbacks(searchRunnable);
                        searchHandler.postDelayed(searchRunnable, 800);
                    }
                    return;
                }
                loading = true;
            }
            listView.setOnScrollListener(null);
            // A starting id of 0 and a page size of 30 request the newest page.
            Call<List<DataCall>> call = getClientHolder().retrofit.create(IntercomApi.class).getCallLog(this.societyId, searchQuery, 0, 30);
            new ApiCallback<List<DataCall>>(call, getClientHolder(), this.listener.getClient()) {
                @Override
                public void onError(int code, String message) {
                    listener.getRepository().showError(message);
                    // Clearing the flag on error lets a later search or broadcast load again.
                    loading = false;
                }

                @Override
                public void onSuccess(List<DataCall> data) {
                    // The first page replaces whatever the list showed before, including results
                    // of an earlier search.
                    adapter.setSourceItems(data);
                    adapter.notifyDataSetChanged();
                    listView.setEmptyView(emptyView);
                    searchInput.setEnabled(true);
                    // A full page means more entries may follow
                    if(data.size() >= 30) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        if(visibleItemCount == 0) return;
                                        int lastVisible = firstVisibleItem + visibleItemCount;
                                        // The next page is requested once the last visible row is
                                        // four or fewer from the end. With 30 items this happens
                                        // when lastVisible is 26 or more. The loading flag keeps
                                        // repeated callbacks from sending duplicate requests.
                                        if(lastVisible >= (totalItemCount - 3) - 1) {
                                            loadNextPage();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    // The flag is cleared on both paths, whether or not a scroll listener was
                    // attached.
                    loading = false;
                }
            };
        }

        /**
         * Needs a non-empty list because the last entry's id is the cursor for the next page. A
         * page shorter than 30 means the end has been reached, so the scroll listener is removed.
         * An error removes it as well, which stops further scrolling from repeating a failing
         * request.
         */
        private void loadNextPage() {
            if(this.adapter.isEmpty()) {
                return;
            }
            synchronized (loadLock) {
                if(loading) {
                    return;
                }
                loading = true;
            }
            // The adapter's last item is cast to DataCall; its id marks where the next page
            // starts.
            DataCall lastCall = (DataCall) this.adapter.getItem(this.adapter.getCount() - 1);
            Call<List<DataCall>> call = this.getClientHolder().retrofit.create(IntercomApi.class).getCallLog(this.societyId, searchQuery, lastCall.id, 30);
            new ApiCallback<List<DataCall>>(call, this.getClientHolder(), this.listener.getClient()) {
                @Override
                public void onError(int code, String message) {
                    listView.setOnScrollListener(null);
                    loading = false;
                    listener.getRepository().showError(message);
                }

                @Override
                public void onSuccess(List<DataCall> data) {
                    if(data.size() < 30) {
                        listView.setOnScrollListener(null);
                    }
                    // New entries are appended after the existing ones rather than replacing them.
                    adapter.addAllItems(data);
                    loading = false;
                }
            };
        }

        public static CallLogFragment newInstance(long societyId, long flatId) {
            CallLogFragment fragment = new CallLogFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            args.putLong("flatId", flatId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int requestCode) {
            // Only request code 89 triggers a reload; it is run on the UI thread because
            // loadFirstPage touches the list view.
            if(requestCode == 89) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadFirstPage();
                    }
                });
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            this.listener = (ServiceProvider) getActivity();
            this.adapter = new CallLogAdapter(getActivity(), this);
            this.listView.setAdapter(adapter);
            // The first page is requested before the search watcher is attached, so the initial
            // load uses a null query.
            loadFirstPage();
            this.searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each keystroke resets the 800 ms timer, so a burst of typing such as "ab"
                    // sends a single request once the user pauses.
                    searchQuery = s.toString().toLowerCase();
                    searchHandler.removeCallbacks(searchRunnable);
                    searchHandler.postDelayed(searchRunnable, 800);
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_call_log, container, false);
            this.societyId = getArguments().getLong("societyId", 0);
            this.flatId = getArguments().getLong("flatId", 0);
            this.emptyView = view.findViewById(android.R.id.empty);
            this.listView = (ListView) view.findViewById(android.R.id.list);
            this.searchInput = (TextView) view.findViewById(R.id.search);
            // The handler and runnable are created with the view and released in onDestroy, which stops a
            // delayed search from running after teardown.
            searchHandler = new Handler();
            searchRunnable = new Runnable() {
                @Override
                public void run() {
                    loadFirstPage();
                }
            };
            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Setting the handler to null also makes loadFirstPage skip its rescheduling branch
            // after teardown.
            if(searchHandler != null) {
                searchHandler.removeCallbacks(this.searchRunnable);
                this.searchHandler = null;
            }
        }

        @Override
        public void onCallRequested(long receiverSocietyId, long receiverId, long receiverFlatId, String receiverName, String receiverDetails) {
            // Passes the same extras that the directory passes when it starts a call.
            Intent intent = new Intent(this.getContext(), CallerActivity.class);
            intent.putExtra("societyId", this.societyId);
            intent.putExtra("flatId", this.flatId);
            intent.putExtra("receiverId", receiverId);
            intent.putExtra("receiverSocietyId", receiverSocietyId);
            intent.putExtra("receiverFlatId", receiverFlatId);
            intent.putExtra("receiverName", receiverName);
            intent.putExtra("receiverDetails", receiverDetails);
            startActivity(intent);
        }
    }

    @Override
    public ErrorHandler getRepository() {
        return errorReporter;
    }

    /**
     * Supplies the two tab fragments, both bound to the activity's society and flat ids.
     */
    public class IntercomPagerAdapter extends FragmentPagerAdapter {
        public IntercomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the directory; every other position is the log. getCount() reports exactly
            // two tabs.
            if(position == 0) {
                // FragmentPagerAdapter calls getItem only when it has no fragment for that
                // position yet, so each tab is built at most once per manager.
                return CallDirectoryFragment.newInstance(IntercomActivity.this.societyId, IntercomActivity.this.flatId);
            }
            return CallLogFragment.newInstance(IntercomActivity.this.societyId, IntercomActivity.this.flatId);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Read from the launching intent in onCreate, defaulting to 0, and given to both tab
     * fragments.
     */
    private long societyId;
    private long flatId;
    private ErrorHandler errorReporter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercom);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        this.societyId = intent.getLongExtra("societyId", 0);
        this.flatId = intent.getLongExtra("flatId", 0);
        boolean showLog = intent.getBooleanExtra("showLog", false);
        this.errorReporter = new ErrorHandler(this);
        IntercomPagerAdapter adapter = new IntercomPagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Each listener handles one direction, so swiping moves the tab indicator and tapping a
        // tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        if(showLog) {
            // Position 1 is the call log, so callers set showLog to open on that tab.
            mViewPager.setCurrentItem(1);
        }
    }

    @Override
    public BillDataProvider getClient() {
        // The activity itself serves as the BillDataProvider the fragments pass to ApiCallback.
        return this;
    }
}
