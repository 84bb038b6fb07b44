/*
 * Two-tab screen for one society: a paged list of visitors recorded for the user and a list of
 * expected, invited visitors, plus the invite flow that creates expected visitors. The first tab
 * chains gate settings, then the apartment map, then the first page of 20 visitors. When the end
 * of the list scrolls into view, it fetches the next page using the last item's id and entry time
 * as a cursor. The second tab loads expected visitors and fetches settings to decide whether its
 * add button may invite. Inviting runs through ConfirmListener.onConfirm on the activity, which
 * offers a single contact, several contacts or manual entry; these end in ExpectedVisitorActivity,
 * or in BulkVisitorInviteActivity for several contacts.
 */
package com.branenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.branenex.model.Apartment;
import com.branenex.model.ExpectedVisitor;
import com.branenex.model.Visitor;
import com.branenex.model.VisitorSettings;
import com.wafflecopter.multicontactpicker.ContactResult;
import com.wafflecopter.multicontactpicker.MultiContactPicker;

import app.api.ApiCallback;
import app.api.ContactReader;
import app.api.VisitorService;
import app.callback.TaskCallback;

import java.util.List;

import retrofit2.Call;

public class MyVisitorsActivity extends BaseActivity implements ConfirmListener
{
    /**
     * Shows the user's visitors with pull-to-refresh and endless scrolling. Broadcast codes 20 and
     * 21 add or update single rows without a reload.
     */
    public static class MyVisitorsFragment extends BaseFragment
    {
        private long societyId;
        private SwipeRefreshLayout refreshLayout;
        private ListView visitorList;
        private View emptyView;
        private VisitorListAdapter2 visitorAdapter;
        private ErrorHandler errorHelper;
        /**
         * Stays null until loadApartments succeeds. loadVisitors treats null as the signal to run
         * the settings and apartment steps first.
         */
        private LongSparseArray<Apartment> apartments;

        /**
         * Guards only the check-and-set in loadMoreVisitors, so a scroll event and a running load
         * cannot both start a page request; the callbacks clear the flag directly.
         */
        private final Object loadingLock = new Object();
        private boolean loading;
        /**
         * loadVisitors reads settings.enableOtp, so settings must be non-null before the first
         * page arrives. The settings, then apartments, then visitors chain ensures that.
         */
        private VisitorSettings settings;

        /**
         * Fetches the page after the last adapter row, passing that row's visitor id and entry
         * time as the cursor with a page size of 20, and appends the result to the list.
         */
        private void loadMoreVisitors()
        {
            synchronized (loadingLock)
            {
                if (loading)
                    return;

                loading = true;
            }

            refreshLayout.setRefreshing(true);

            // The footer is added to the ListView, not to the adapter, so getCount() - 1 indexes
            // the adapter's last row.
            VisitorListAdapter2.ListItem listItem = (VisitorListAdapter2.ListItem) visitorAdapter.getItem(visitorAdapter.getCount() - 1);

            Visitor visitor = listItem.visitor;

            // The arguments are society, 0, last id, last entry time in milliseconds, and 20; the
            // first load passes 0 for both cursor values instead.
            Call<List<Visitor>> call = getClientHolder().retrofit.create(VisitorService.class).getUserVisitors(societyId, 0, visitor.id, visitor.entryTime.getTime(), 20);

            new ApiCallback<List<Visitor>>(call, getClientHolder(), null)
            {
                @Override
                public void onSuccess(List<Visitor> result)
                {
                    visitorAdapter.addVisitors(result, false, apartments);
                    refreshLayout.setRefreshing(false);
                    // Re-arms endless scrolling only when this page was full.
                    updateScrollListener(result);
                    loading = false;
                }

                @Override
                public void onError(int code, String message)
                {
                    refreshLayout.setRefreshing(false);
                    errorHelper.showError(message);
                    loading = false;
                }
            };
        }

        /**
         * A page shorter than 20 means there is no more data, so the listener is removed; a full
         * page installs a listener that fires one more load. For example, 20 results arm it and 7
         * results remove it. A final page of exactly 20 therefore costs one extra request, which
         * returns fewer rows and disarms it.
         */
        private void updateScrollListener(List<Visitor> result)
        {
            if (result.size() < 20)
            {
                visitorList.setOnScrollListener(null);
            }
            else
            {
                // Load the next page once the end of the list is reached
                visitorList.setOnScrollListener(new AbsListView.OnScrollListener()
                {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState)
                    {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                    {
                        // Skips callbacks that arrive while the list shows no rows, so no page is
                        // requested before anything is displayed.
                        if (visibleItemCount == 0)
                            return;

                        // True once the last item, counted in totalItemCount along with the
                        // footer, is on screen; for example, first item 10 plus 11 visible is >=
                        // 21 total.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount)
                        {
                            // The listener is removed before loading so that scroll events during
                            // the request cannot start another one. A full page re-installs it
                            // through updateScrollListener.
                            visitorList.setOnScrollListener(null);
                            loadMoreVisitors();
                        }
                    }
                });
            }
        }

        /**
         * Passes societyId through the fragment arguments, so the FragmentManager can recreate the
         * fragment with the same society.
         */
        public static MyVisitorsFragment newInstance(long societyId)
        {
            MyVisitorsFragment fragment = new MyVisitorsFragment();

            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Second step of the chain: on success it stores the apartment map and continues to
         * loadVisitors. On a warning it stops the spinner, shows the message and loads no
         * visitors.
         */
        private void loadApartments()
        {
            getDbHelper().getApartmentTable().loadApartmentMap(getClientHolder(), societyId, false, new TaskCallback<LongSparseArray<Apartment>>()
            {
                @Override
                protected void onSuccess(LongSparseArray<Apartment> result)
                {
                    apartments = result;
                    loadVisitors();
                }

                @Override
                protected void onWarn(int code, String message)
                {
                    refreshLayout.setRefreshing(false);
                    errorHelper.showError(message);
                }
            });
        }

        /**
         * First step of the chain. Any failure stops the chain and shows the message, and a later
         * swipe refresh restarts it through loadVisitors.
         */
        private void reloadSettings()
        {
            Call<VisitorSettings> settingsCall = getClientHolder().retrofit.create(VisitorService.class).getGateSettings(societyId);

            new ApiCallback<VisitorSettings>(settingsCall, getClientHolder(), null)
            {
                @Override
                public void onSuccess(VisitorSettings result)
                {
                    settings = result;
                    loadApartments();
                }

                @Override
                public void onError(int code, String message)
                {
                    refreshLayout.setRefreshing(false);
                    errorHelper.showError(message);
                }
            };
        }

        /**
         * Entry point for both the first load and swipe refresh. Without apartments it runs
         * whichever earlier steps are missing, which call back here, and returns. Otherwise it
         * requests the first page with zero cursors and replaces the whole list.
         */
        private void loadVisitors()
        {
            if (apartments == null)
            {
                if (settings != null)
                    loadApartments();
                else
                    reloadSettings();
                return;
            }

            // Set so that loadMoreVisitors cannot start while this full reload is running.
            loading = true;

            Call<List<Visitor>> call = getClientHolder().retrofit.create(VisitorService.class).getUserVisitors(societyId, 0, 0, 0, 20);

            new ApiCallback<List<Visitor>>(call, getClientHolder(), null)
            {
                @Override
                public void onSuccess(List<Visitor> result)
                {
                    // setVisitors replaces the content, so a refresh discards any pages appended
                    // earlier.
                    visitorAdapter.setVisitors(result, apartments, settings.enableOtp);
                    // The empty view is attached only after data arrives, so the empty message
                    // never shows while the first load is still running.
                    visitorList.setEmptyView(emptyView);
                    visitorAdapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    updateScrollListener(result);
                    loading = false;
                }

                @Override
                public void onError(int code, String message)
                {
                    refreshLayout.setRefreshing(false);
                    errorHelper.showError(message);
                    loading = false;
                }
            };
        }

        @Override
        protected void onBroadcastReceived(final Intent intent, int requestCode)
        {
            // Code 20 adds a new visitor and 21 updates an existing one, both taken from a
            // serialized "visitor" extra. Each change is posted to the UI thread because it
            // changes the list adapter.
            if (requestCode == 20)
            {
                final Visitor visitor = (Visitor) intent.getSerializableExtra("visitor");

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        visitorAdapter.addVisitor(visitor, false, apartments);
                    }
                });
            }
            else if (requestCode == 21)
            {
                final Visitor visitor = (Visitor) intent.getSerializableExtra("visitor");

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        visitorAdapter.updateVisitor(visitor, false, apartments);
                    }
                });
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // The adapter is built here because it needs the view fields that onCreateView has
            // already assigned.
            visitorAdapter = new VisitorListAdapter2(getActivity(), societyId);
            // The footer is added before setAdapter. It carries no data (null) and is not
            // selectable (false), so clicks on it never reach the item listener.
            visitorList.addFooterView(getLayoutInflater().inflate(R.layout.empty_footer, visitorList, false), null, false);

            visitorList.setAdapter(visitorAdapter);
            visitorList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    VisitorListAdapter2.ListItem listItem = (VisitorListAdapter2.ListItem) visitorAdapter.getItem(position);

                    // Rows without a visitor are ignored; visitor rows open the detail screen with
                    // the society and visitor id.
                    if (listItem.visitor != null)
                    {
                        Intent intent = new Intent(getActivity(), ViewVisitorActivity.class);
                        intent.putExtra("societyId", societyId);
                        intent.putExtra("visitorId", listItem.visitor.id);

                        startActivity(intent);
                    }
                }
            });

            // Starts the settings, apartments and visitors chain once the adapter exists.
            reloadSettings();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_my_visitors, container, false);

            Bundle args = getArguments();
            // Falls back to 0 when the argument is absent.
            societyId = args.getLong("societyId", 0);

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    loadVisitors();
                }
            });

            // The spinner is shown immediately; every end point of the load chain clears it.
            refreshLayout.setRefreshing(true);

            emptyView = rootView.findViewById(android.R.id.empty);
            visitorList = (ListView) rootView.findViewById(R.id.visitorList);

            // Error messages are shown against the refresh layout.
            errorHelper = new ErrorHandler(refreshLayout);

            return rootView;
        }
    }

    /**
     * Shows the expected visitor list and an add button. The button defers to the host activity
     * through ConfirmListener once the gate settings allow expected visitors.
     */
    public static class ExpectedVisitorsFragment extends BaseFragment
    {
        private long societyId;
        private ListView visitorList;
        private View emptyView;
        private ExpectedVisitorAdapter expectedVisitorAdapter;
        private ErrorHandler errorHelper;
        /**
         * The host activity, cast in onCreateView; the fragment therefore needs a host that
         * implements ConfirmListener.
         */
        private ConfirmListener inviteListener;
        private VisitorSettings settings;

        public static ExpectedVisitorsFragment newInstance(long societyId)
        {
            ExpectedVisitorsFragment fragment = new ExpectedVisitorsFragment();

            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Replaces the adapter items with the full list for the society, with no paging.
         */
        private void loadExpectedVisitors()
        {
            Call<List<ExpectedVisitor>> call = getClientHolder().retrofit.create(VisitorService.class).getExpectedVisitors(societyId);

            new ApiCallback<List<ExpectedVisitor>>(call, getClientHolder(), null)
            {
                @Override
                public void onSuccess(List<ExpectedVisitor> result)
                {
                    expectedVisitorAdapter.setItems(result);
                    expectedVisitorAdapter.notifyDataSetChanged();
                    visitorList.setEmptyView(emptyView);
                }

                @Override
                public void onError(int code, String message)
                {
                    errorHelper.showError(message);
                }
            };
        }

        @Override
        protected void onBroadcastReceived(final Intent intent, int requestCode)
        {
            // Code 64 reloads the whole list rather than patching a single row.
            if (requestCode == 64)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadExpectedVisitors();
                    }
                });
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            expectedVisitorAdapter = new ExpectedVisitorAdapter(getActivity(), societyId);
            visitorList.setAdapter(expectedVisitorAdapter);
            visitorList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Opens the detail screen with both the id and the serialized object.
                    ExpectedVisitor expectedVisitor = (ExpectedVisitor) expectedVisitorAdapter.getItem(position);

                    Intent intent = new Intent(getActivity(), ExpectedVisitorActivity.class);
                    intent.putExtra("societyId", societyId);
                    intent.putExtra("visitorId", expectedVisitor.id);
                    intent.putExtra("visitor", expectedVisitor);
                    startActivity(intent);
                }
            });

            loadExpectedVisitors();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_expected_visitors, container, false);

            Bundle args = getArguments();
            // Bundle.getLong without a default returns 0 when the key is missing.
            societyId = args.getLong("societyId");

            // The cast throws ClassCastException if the host does not implement ConfirmListener.
            inviteListener = (ConfirmListener) getActivity();

            emptyView = rootView.findViewById(android.R.id.empty);
            visitorList = (ListView) rootView.findViewById(R.id.visitorList);

            errorHelper = new ErrorHandler(visitorList);

            FloatingActionButton fabAdd = (FloatingActionButton) rootView.findViewById(R.id.fabAdd);

            // Settings are fetched here, while the list load starts in onActivityCreated; until
            // the settings arrive, the add button does nothing.
            Call<VisitorSettings> settingsCall = getClientHolder().retrofit.create(VisitorService.class).getGateSettings(societyId);

            new ApiCallback<VisitorSettings>(settingsCall, getClientHolder(), null)
            {
                @Override
                public void onSuccess(VisitorSettings result)
                {
                    settings = result;
                }

                @Override
                public void onError(int code, String message)
                {
                    errorHelper.showError(message);
                }
            };

            fabAdd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Taps made before the settings load, or after the load failed, are ignored
                    // silently.
                    if (settings == null)
                        return;

                    if (settings.enableExpected)
                        inviteListener.onConfirm();
                    else
                        Snackbar.make(v, "Expected visitors are currently disabled by your society management.", Snackbar.LENGTH_LONG).show();
                }
            });

            return rootView;
        }
    }

    /**
     * Non-static inner class, so getItem can read the activity's societyId. Position 0 is the
     * visitors tab and any other position is the expected tab, across exactly two pages.
     */
    public class VisitorsPagerAdapter extends FragmentPagerAdapter
    {

        public VisitorsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            if (position == 0)
                return MyVisitorsFragment.newInstance(societyId);
            else
                return ExpectedVisitorsFragment.newInstance(societyId);
        }

        @Override
        public int getCount()
        {
            return 2;
        }
    }

    private long societyId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_visitors);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();

        // Falls back to 0 when the extra is missing; the value is passed to both tabs through the
        // pager adapter.
        societyId = intent.getLongExtra("societyId", 0);
        String action = intent.getStringExtra("action");

        VisitorsPagerAdapter adapter = new VisitorsPagerAdapter(getSupportFragmentManager());

        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        // The two listeners link the pager and tabs both ways: swiping moves the tab indicator,
        // and selecting a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        // An intent whose "action" extra is "addExpected" opens the invite dialog straight away.
        if (action != null && action.equals("addExpected"))
            onConfirm();
    }

    /**
     * Shows a dialog with two choices, contacts or manual entry. Each choice starts its flow and
     * then dismisses this dialog.
     */
    @Override
    public void onConfirm()
    {
        View view = View.inflate(this, R.layout.invite_member_selection, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        builder.setTitle("Invite");
        builder.setView(view);

        AlertDialog alertDialog = builder.show();

        // The listeners are attached after show() because they need the returned dialog to dismiss
        // it.
        view.findViewById(R.id.contacts).setOnClickListener(v -> onContactsOptionClicked(alertDialog, v));

        view.findViewById(R.id.manual).setOnClickListener(v -> onManualOptionClicked(alertDialog, v));
    }

    private void onContactsOptionClicked(AlertDialog alertDialog, View v)
    {
        showInviteOptions();
        alertDialog.dismiss();
    }

    private void onManualOptionClicked(AlertDialog alertDialog, View v)
    {
        Intent intent = new Intent(getActivity(), ExpectedVisitorActivity.class);
        intent.putExtra("societyId", societyId);

        startActivity(intent);

        alertDialog.dismiss();
    }

    /**
     * Without READ_CONTACTS it requests the permission under code 6 and returns;
     * onRequestPermissionsResult calls back here once it is granted. With the permission it offers
     * single or multiple selection.
     */
    private void showInviteOptions()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 6);
            return;
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_big_text_1);

        arrayAdapter.add(getString(R.string.invite_single));
        arrayAdapter.add(getString(R.string.invite_multiple));

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        DialogInterface.OnClickListener listener = (dialog, which) ->
        {
            dialog.dismiss();

            // Index 0 of the adapter is the single-invite entry and uses the system contact picker
            // under request code 2. Any other index uses the multi-contact picker under code 41.
            if (which == 0)
            {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 2);
            }
            else
            {
                new MultiContactPicker.Builder(MyVisitorsActivity.this)
                        .setChoiceMode(1)
                        .showPickerForResult(41);
            }
        };

        builder.setAdapter(arrayAdapter, listener).show();
    }

    @Override
    public void onDeferredActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results continue; codes 2 and 41 match the two pickers started in
        // showInviteOptions.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == 2)
        {
            Uri contactUri = data.getData();

            if (contactUri != null)
            {
                // Reads the picked contact; a contact with no display name opens nothing.
                ContactReader.ContactInfo contactInfo = ContactReader.readContact(this, contactUri);

                if (contactInfo.displayName != null)
                {
                    String mobile = ContactReader.primaryPhone(contactInfo);

                    Intent intent = new Intent(getActivity(), ExpectedVisitorActivity.class);
                    intent.putExtra("societyId", societyId);
                    intent.putExtra("name", contactInfo.displayName);

                    // Optional extras are added only when present, so missing fields reach
                    // ExpectedVisitorActivity as absent keys.
                    if (mobile != null)
                        intent.putExtra("mobile", mobile);

                    if (contactInfo.email != null)
                        intent.putExtra("email", contactInfo.email);

                    if (contactInfo.photoUri != null)
                        intent.putExtra("photo", contactInfo.photoUri);

                    startActivity(intent);
                }
            }
        }
        else if (requestCode == 41)
        {
            List<ContactResult> contactList = MultiContactPicker.obtainResult(data);

            if (contactList.isEmpty())
                return;

            // A single contact is handled like a single pick, using the first phone number and
            // first email. Two or more contacts go to the bulk screen.
            if (contactList.size() == 1)
            {
                ContactResult contact = contactList.get(0);

                Intent intent = new Intent(getActivity(), ExpectedVisitorActivity.class);
                intent.putExtra("societyId", societyId);
                intent.putExtra("name", contact.getDisplayName());

                if (contact.getPhoneNumbers().size() > 0)
                    intent.putExtra("mobile", contact.getPhoneNumbers().get(0).getNumber());

                if (contact.getEmails().size() > 0)
                    intent.putExtra("email", contact.getEmails().get(0));

                if (contact.getPhoto() != null)
                    intent.putExtra("photo", contact.getPhoto());

                startActivity(intent);
            }
            else
            {
                // The list is handed over through a static field rather than the intent, so it
                // must be set before the bulk activity starts.
                BulkVisitorInviteActivity.pendingContacts = contactList;

                Intent intent = new Intent(getActivity(), BulkVisitorInviteActivity.class);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reopens the invite options only when request 6 was granted; a denial leaves this screen
        // with nothing further shown.
        if (requestCode == 6 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            showInviteOptions();
    }
}
