/*
 * Runs the screen where society bills and payments are handled, with three tabs: actions, bill
 * schedules and payment import configs. onCreate starts four loads (settings, buildings, ledgers,
 * tags), and the ViewPager gets its adapter only once all four have arrived. The tab fragments
 * then read that shared data back through the SocietyDataSource getters. Action buttons open a
 * flat picker overlay in fragmentHost with action code 0, 1 or 2, and onSelectionDone routes each
 * code to bill entry, a payment dialog or a bill picker. The chosen apartment and bill stay in
 * fields that onPaymentSubmitted, submitRefund and the advance getters read later.
 */
package com.branenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.branenex.model.Apartment;
import com.branenex.model.FileInfo;
import com.branenex.model.Ledger;
import com.branenex.model.Notification;
import com.branenex.model.NotificationType;
import com.branenex.model.PaymentDetails;
import com.branenex.model.PermissionDetails;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyBankAccount;
import com.branenex.model.SocietyBill;
import com.branenex.model.SocietyBillSchedule;
import com.branenex.model.SocietyBillScheduleItem;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPaymentImportConfig;
import com.branenex.model.SocietyPaymentImportConfigItem;
import com.branenex.model.SocietySettings;
import com.branenex.model.SocietyTag;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.FilePicker;
import app.api.BillCalculator;
import app.api.DateUtils2;
import app.api.FileUtils;
import app.api.PaymentsApi;
import app.api.SocietyApi;
import app.api.BillDataProvider;
import app.callback.TaskCallback;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MultipartBody;
import retrofit2.Call;

/**
 * Serves as the data source for its own tab fragments and as the listener for the flat picker, the
 * bill picker, and the payment and refund dialogs, so every overlay and dialog reports its result
 * back to this activity.
 */
public class PaymentCollectionActivity extends BaseActivity implements SocietyDataSource, AcceptPaymentDialog.ManualPaymentListener, FlatPickerFragment.FlatPickerHost, BillPickerFragment.PickerListener, RefundAdvancesDialog.RefundAdvancesDialogListener {

    /**
     * Built in onCreate but attached to viewPager only by setPagerAdapter, after
     * updatePagerIfReady finds all four data sets present.
     */
    private PaymentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Shared sink for every load and request failure on this screen; showMessage also routes here
     * for the fragments.
     */
    private ErrorHandler errorPresenter;

    /**
     * Overlay container for the picker fragments. It is made VISIBLE before each replace
     * transaction and set to GONE 300 ms after a removal commits.
     */
    private FrameLayout fragmentHost;

    /**
     * Non-null exactly while a picker fragment sits in fragmentHost; onClose and onBackPressed use
     * it to decide whether there is an overlay to dismiss.
     */
    private BaseFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_collection);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Defaults to 0 when the launching intent carries no "societyId" extra; the value is then
        // used for every request and fragment on this screen.
        societyId = getIntent().getLongExtra("societyId", 0);

        fragmentHost = findViewById(R.id.fragmentHost);

        // Create the adapter that will return a fragment for each of the primary sections
        // of the activity.
        pagerAdapter = new PaymentPagerAdapter(getSupportFragmentManager());

        // The ViewPager gets the sections adapter once all data has loaded.
        viewPager = findViewById(R.id.container);

        // Created before loadInitialData, because the error callbacks of those requests call it.
        errorPresenter = new ErrorHandler(this);

        TabLayout tabLayout = findViewById(R.id.tabs);

        // Linked while the pager has no adapter yet; the tabs are filled from
        // PaymentPagerAdapter's page titles once setPagerAdapter attaches it.
        tabLayout.setupWithViewPager(viewPager);

        // Starts all four loads; each success path calls updatePagerIfReady again.
        loadInitialData();
        // Covers data that was already assigned by the time the load calls returned; otherwise it
        // returns early and a later callback attaches the pager.
        updatePagerIfReady();
    }

    private void loadInitialData() {
        // This SocietyApi instance also serves the tags request further down.
        SocietyApi service = initState().retrofit.create(SocietyApi.class);
        final Call<SocietySettings> listCall = service.getSettings(societyId, societyId);

        // On success the settings are stored and the readiness check re-run; on failure only an
        // error is shown, so settings stays null and the pager never appears.
        new ApiCallback<SocietySettings>(listCall, initState(), this) {
            @Override
            public void onError(int statusCode, String message) {
                errorPresenter.showError(message);
            }

            @Override
            public void onSuccess(SocietySettings response) {
                settings = response;
                updatePagerIfReady();
            }
        };

        // onUpdate stores each delivered map of buildings, but only onSuccess re-runs the
        // readiness check, so the pager waits for the final result.
        getSocietyDataLoader().getBuildingTable().loadBuildings(initState(), societyId, false, new TaskCallback<LongSparseArray<SocietyBuilding>>() {
            @Override
            protected void onUpdate(LongSparseArray<SocietyBuilding> data) {
                buildings = data;
            }

            @Override
            protected void onFail(int statusCode, String message) {
                errorPresenter.showError(message);
            }

            @Override
            protected void onSuccess(LongSparseArray<SocietyBuilding> cachedData) {
                updatePagerIfReady();
            }
        });

        AccountingApi ledgerService = initState()
                .retrofit.create(AccountingApi.class);
        final Call<List<Ledger>> ledgersCall = ledgerService.listLedgers(societyId);

        new ApiCallback<List<Ledger>>(ledgersCall, initState(), this) {
            @Override
            public void onError(int statusCode, String message) {
                errorPresenter.showError(message);
            }

            @Override
            public void onSuccess(List<Ledger> response) {
                // Rebuilt as a map keyed by ledger id so fragments can look ledgers up by id; a
                // duplicate id keeps the last ledger in the list.
                ledgers = new LongSparseArray<>();
                for (Ledger ledger : response) {
                    ledgers.put(ledger.id, ledger);
                }
                updatePagerIfReady();
            }
        };

        final Call<List<SocietyTag>> tagsCall = service.listTags(societyId);

        new ApiCallback<List<SocietyTag>>(tagsCall, initState(), this) {
            @Override
            public void onError(int statusCode, String message) {
                errorPresenter.showError(message);
            }

            @Override
            public void onSuccess(List<SocietyTag> response) {
                // Same id-keyed map as the ledgers; a later tag with the same id replaces the
                // earlier one.
                tags = new LongSparseArray<>();
                for (SocietyTag tag : response) {
                    tags.put(tag.id, tag);
                }
                updatePagerIfReady();
            }
        };
    }

    /**
     * Kept as a method so it can be handed to runOnUiThread as a Runnable.
     */
    private void setPagerAdapter() {
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Acts as a gate: all four fields must be non-null. Example: ledgers and tags arrive, settings
     * is still null, so the call returns and the next callback tries again.
     */
    private void updatePagerIfReady() {
        if (ledgers == null || buildings == null || tags == null || settings == null) {
            return;
        }
        // The adapter is attached only once; later calls, such as those after tags are reloaded,
        // leave the pager and its fragments as they are.
        if (viewPager.getAdapter() == null) {
            runOnUiThread(this::setPagerAdapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment_collection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Three items are handled here; any other id falls through to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Hands societyId on so the settings screen opens for the same society.
            Intent settingsActivity = new Intent(getActivity(), BillSettingsActivity.class);
            settingsActivity.putExtra("societyId", societyId);
            startActivity(settingsActivity);
            return true;
        } else if (id == R.id.action_download) {
            //download bulk payment update template
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 8 ties this request to the download branch of
                // onRequestPermissionsResult, which resumes the download only if permission is
                // granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        8);
                return true;
            }
            downloadBulkTemplate();
            return true;
        } else if (id == R.id.action_upload) {
            // Pick the file to upload
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Request code 7 ties this to the file-picker branch of
                // onRequestPermissionsResult; the toast is shown while the permission prompt is
                // pending.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        7);

                Toast.makeText(this, "Need storage read permissions", Toast.LENGTH_SHORT).show();
                return true;
            }
            // The picked file comes back through onDeferredActivityResult.
            FilePicker.startFilePicker(this, false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked because each request asks for a single
        // permission; a denial or an empty result does nothing.
        if (requestCode == 8) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadBulkTemplate();
            }
        } else if (requestCode == 7) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FilePicker.startFilePicker(this, false);
            }
        }
    }

    private void downloadBulkTemplate() {
        // The file is named after the society, e.g. society 42 gives "bulk_payment_42.xlsx".
        String outputFile = "bulk_payment_" + societyId + ".xlsx";
        String endPoint = "/rest/societies/" + societyId + "/payments/approval/template";
        DialogUtils.downloadFile(PaymentCollectionActivity.this, initState(), errorPresenter, endPoint, outputFile, "Bulk Payment Template");
    }

    private void hideFragmentHostDelayed() {
        // Posts on the main looper so the container is hidden 300 ms later, which leaves it
        // visible while the close transition runs.
        new Handler(getMainLooper()).postDelayed(this::hideFragmentHostOnUiThread, 300L);
    }

    private void hideFragmentHostOnUiThread() {
        getActivity().runOnUiThread(this::hideFragmentHost);
    }

    private void hideFragmentHost() {
        fragmentHost.setVisibility(View.GONE);
    }

    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9 is handled here; results with other codes are ignored.
        if (requestCode == 9) {
            if (data == null) return;
            // Only the first returned URI is uploaded, even if several come back.
            List<Uri> files = FilePicker.getUrisFromIntent(data);
            if (files.isEmpty()) return;
            ContentResolver contentResolver = getActivity().getContentResolver();
            // Name and content type come from this lookup; without them the multipart part cannot
            // be built, so a null result stops the upload.
            FileInfo fileInfo = FilePicker.queryFileInfo(contentResolver, getApiService(), files.get(0));
            if (fileInfo == null) {
                //something went wrong
                //show message to user
                errorPresenter.showError("Cannot get file details");
                return;
            }
            // The stream is opened here but closed only inside the upload callbacks, since the
            // request body reads from it until the call finishes.
            InputStream stream;
            try {
                stream = contentResolver.openInputStream(files.get(0));
            } catch (FileNotFoundException e) {
                errorPresenter.showError("Cannot read the file: " + fileInfo.fileName);
                return;
            }
            // openInputStream can return null as well as throw, so both cases give the same
            // message.
            if (stream == null) {
                errorPresenter.showError("Cannot read the file: " + fileInfo.fileName);
                return;
            }
            // The multipart part reads from the still-open stream, with the file name and content
            // type from fileInfo.
            MultipartBody.Part filePart = FileUtils.streamPart(fileInfo.fileName, stream, fileInfo.contentType);
            final Call<ResourceState> uploadCall = initState().retrofit.create(PaymentsApi.class).importApprovals(societyId, filePart);
            new ApiCallback<ResourceState>(uploadCall, initState(), this) {

                @Override
                public void onError(int statusCode, String message) {
                    try {
                        // Close failures are ignored so they never hide the upload error that
                        // follows.
                        stream.close();
                    } catch (Exception ignored) {

                    }
                    // Appends a pointer to the template's help section to the server message.
                    errorPresenter.showError(message + "\n\nPlease read help section in the excel template for more information.");
                }

                @Override
                public void onSuccess(ResourceState response) {
                    try {
                        // The stream is closed before the result is shown; close errors are
                        // ignored.
                        stream.close();
                    } catch (Exception ignored) {

                    }
                    // Count of imported rows from the response tokens. Example: "12" gives
                    // "Records Imported: 12", while null, "" or "0" gives "0" plus the help hint.
                    String count = response.tokens.get("count");
                    if (count == null || count.isEmpty() || count.equals("0")) {
                        count = "0\n\nPlease read help section in the excel template for more information.";
                    }
                    DialogUtils.showInfoDialog(PaymentCollectionActivity.this, "Success", "Imported successfully.\n\nRecords Imported: " + count);
                }
            };
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // Broadcast code 50 reloads the tag list; the other codes are ignored here.
        if (code == 50) {
            //refresh tags list
            SocietyApi client = initState().retrofit.create(SocietyApi.class);
            // onError is not overridden, so failures are left to ApiCallback's default handling.
            Call<List<SocietyTag>> tagsCall = client.listTags(societyId);
            new ApiCallback<List<SocietyTag>>(tagsCall, initState(), this) {
                @Override
                public void onSuccess(List<SocietyTag> response) {
                    // A new map replaces the field, so fragments see the new tags on their next
                    // getTags call; the pager is not touched.
                    tags = new LongSparseArray<>();
                    for (SocietyTag tag : response
                            ) {
                        tags.put(tag.id, tag);
                    }
                }
            };
        }
    }

    @Override
    public BillDataProvider getRequestTracker() {
        // Returns the activity itself as its BillDataProvider.
        return this;
    }

    @Override
    public LongSparseArray<Ledger> getLedgers() {
        // Null until the ledger request succeeds; fragments check for null before using it.
        return ledgers;
    }

    @Override
    public LongSparseArray<SocietyBuilding> getBuildings() {
        // Set by the buildings loader's onUpdate, so it may hold an interim map before that load
        // reports success.
        return buildings;
    }

    @Override
    public LongSparseArray<SocietyTag> getTags() {
        return tags;
    }

    /**
     * Read from the launching intent in onCreate and passed to every request and fragment.
     */
    private long societyId;
    private LongSparseArray<Ledger> ledgers;
    private LongSparseArray<SocietyBuilding> buildings;
    /**
     * Replaced on broadcast code 50, unlike ledgers and buildings, which load once.
     */
    private LongSparseArray<SocietyTag> tags;

    /**
     * First tab: a vertical list of action rows whose clicks call back into the hosting activity
     * through SocietyDataSource.
     */
    public static class PaymentActionsFragment extends BaseFragment {

        /**
         * Taken from the arguments in onCreate; stays 0 when no arguments were set.
         */
        private long societyId;
        /**
         * The activity cast to SocietyDataSource in onCreateView; the picker-opening clicks and
         * permission messages go through it.
         */
        private SocietyDataSource host;

        private LinearLayout actionsContainer;

        public PaymentActionsFragment() {
            // Required empty public constructor
        }

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment PaymentActionsFragment.
         */
        public static PaymentActionsFragment newInstance(long societyId) {
            // Arguments survive fragment re-creation by the FragmentManager, so societyId is read
            // back from the Bundle rather than kept in a constructor.
            PaymentActionsFragment fragment = new PaymentActionsFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                societyId = getArguments().getLong("societyId");
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_payment_collection_action,
                    container, false);
            // Assumes the hosting activity implements SocietyDataSource; any other host throws
            // ClassCastException here.
            host = (SocietyDataSource) getActivity();

            actionsContainer = view.findViewById(R.id.mainView);

            // Rows appear in call order: filtered bills, pending bills, raise bill, accept
            // payment, refund, discounts.
            addAction(inflater, R.drawable.recent_payment, getString(R.string.filtered_bills), getString(R.string.filtered_bills_desc), this::openFilteredBills);
            addAction(inflater, R.drawable.pending_payments, getString(R.string.pending_payments), getString(R.string.pending_bills_desc), this::openPendingBills);
            addAction(inflater, R.drawable.payment_entry, getString(R.string.raise_bill), getString(R.string.raise_bill_desc), this::openRaiseBill);
            addAction(inflater, R.drawable.accept_payment, getString(R.string.accept_payment), getString(R.string.accept_payment_desc), this::openAcceptPayment);
            addAction(inflater, R.drawable.refund_advances, getString(R.string.refund_amount), getString(R.string.refund_amount_desc), this::openRefund);
            addAction(inflater, R.drawable.configure_discount, getString(R.string.configure_discounts), getString(R.string.configure_discounts_desc), this::openDiscounts);

            return view;
        }

        private void addAction(LayoutInflater inflater, int iconId, String title, String description, View.OnClickListener onClick) {
            // Inflated with attachToRoot false and added explicitly at the end, so each row keeps
            // the container's layout params.
            View listItem = inflater.inflate(R.layout.account_action_list_item, actionsContainer, false);
            listItem.setOnClickListener(onClick);
            ((ImageView) listItem.findViewById(R.id.actionImage)).setImageResource(iconId);
            ((TextView) listItem.findViewById(R.id.actionTitle)).setText(title);
            ((TextView) listItem.findViewById(R.id.actionDescription)).setText(description);

            actionsContainer.addView(listItem);
        }

        private void openDiscounts(View view) {
            // Opens the discounts screen with no permission check, unlike the picker actions
            // below.
            Intent configure = new Intent(getActivity(), DiscountsActivity.class);
            configure.putExtra("societyId", societyId);
            startActivity(configure);
        }

        private void openRefund(View view) {
            // Reads the permissions first and then needs the fragment to be attached; host.clear()
            // opens the flat picker with action code 2, which onSelectionDone turns into the bill
            // picker.
            PermissionDetails permissionDetails = SessionHelper.getPermissions(getContext(), societyId);
            if (getActivity() == null) return;
            if (permissionDetails.permissions.canManageBills()) {
                host.clear();
            } else {
                host.showMessage("You don't have permissions to manage bills");
            }
        }

        private void openPendingBills(View view) {
            // The target screen gets an isAdmin flag that is true only for the Admin member type.
            PermissionDetails permissionDetails = SessionHelper.getPermissions(getContext(), societyId);
            Intent viewBills = new Intent(getActivity(), ViewPendingBillsActivity.class);
            viewBills.putExtra("societyId", societyId);
            viewBills.putExtra("isAdmin", permissionDetails.permissions.memberType == SocietyMemberType.Admin);
            startActivity(viewBills);
        }

        private void openFilteredBills(View view) {
            PermissionDetails permissionDetails = SessionHelper.getPermissions(getContext(), societyId);
            // Same flag as the pending-bills screen, but a different activity.
            Intent viewBills = new Intent(getActivity(), ViewBillsActivity.class);
            viewBills.putExtra("societyId", societyId);
            viewBills.putExtra("isAdmin", permissionDetails.permissions.memberType == SocietyMemberType.Admin);
            startActivity(viewBills);
        }

        private void openAcceptPayment(View view) {
            PermissionDetails permissionDetails = SessionHelper.getPermissions(getContext(), societyId);
            if (getActivity() == null) return;
            if (permissionDetails.permissions.canManageBills()) {
                // host.sync() opens the flat picker with action code 1, which onSelectionDone
                // turns into the accept-payment dialog.
                host.sync();
            } else {
                host.showMessage("You don't have permissions to manage bills");
            }
        }

        private void openRaiseBill(View view) {
            PermissionDetails permissionDetails = SessionHelper.getPermissions(getContext(), societyId);
            if (getActivity() == null) return;
            if (permissionDetails.permissions.canManageBills()) {
                // host.refresh() opens the flat picker with action code 0, which onSelectionDone
                // turns into the bill-entry screen.
                host.refresh();
            } else {
                host.showMessage("You don't have permissions to manage bills");
            }
        }
    }

    /**
     * A fragment representing a list of Items.
     * <p/>
     * Activities containing this fragment MUST implement the {@link SocietyDataSource}
     * interface.
     */
    public static class ImportConfigListFragment extends BaseFragment {

        /**
         * Taken from the arguments; stays 0 when none were set.
         */
        private long societyId;

        /**
         * Holds only configs that are not deleted, rebuilt on every successful load.
         */
        private List<SocietyPaymentImportConfig> configs;

        /**
         * The fragment's ListView.
         */
        private ListView listView;
        /**
         * Shown at start and again by showProgress; hidden only when a load succeeds.
         */
        private View progressBar;
        private View emptyView;
        /**
         * Stays hidden unless the user may manage bills.
         */
        private FloatingActionButton addButton;

        /**
         * The Adapter which will be used to populate the ListView with
         * Views.
         */
        private ImportConfigListAdapter adapter;
        /**
         * The activity as SocietyDataSource; it supplies ledgers and settings for the row
         * summaries and shows errors.
         */
        private SocietyDataSource host;

        /**
         * Mandatory empty constructor for the fragment manager to instantiate the
         * fragment (e.g. upon screen orientation changes).
         */
        public ImportConfigListFragment() {
        }

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ImportConfigListFragment.
         */
        public static ImportConfigListFragment newInstance(long societyId) {
            ImportConfigListFragment fragment = new ImportConfigListFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                societyId = getArguments().getLong("societyId");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_import_payment, container, false);
            host = (SocietyDataSource) getActivity();
            listView = view.findViewById(R.id.importSources);
            progressBar = view.findViewById(R.id.progressBar);
            emptyView = view.findViewById(android.R.id.empty);
            addButton = view.findViewById(R.id.add_source);
            // Without the manage-bills permission the add button keeps the visibility the layout
            // gives it.
            PermissionDetails permissionDetails = SessionHelper.getPermissions(getContext(), societyId);
            if (permissionDetails.permissions.canManageBills()) {
                addButton.show();
            }

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The adapter and listeners are set here, after onCreateView has bound the views, and
            // the first load starts last.
            adapter = new ImportConfigListAdapter(getActivity());
            listView.setAdapter(adapter);
            addButton.setOnClickListener(this::openImportWizard);
            listView.setOnItemClickListener(this::openConfigDetails);
            loadConfigs();
        }

        private void openConfigDetails(AdapterView parent, View view, int position, long id) {
            // Sends both the id and the config object to the details screen.
            SocietyPaymentImportConfig config = adapter.getItem(position).config;
            Intent detailsActivity = new Intent(getContext(), ViewPaymentImportSourceActivity.class);
            detailsActivity.putExtra("societyId", societyId);
            detailsActivity.putExtra("configId", config.id);
            detailsActivity.putExtra("config", config);
            startActivity(detailsActivity);
        }

        private void openImportWizard(View view) {
            Intent wizardActivity = new Intent(getContext(), ImportSourceWizardActivity.class);
            wizardActivity.putExtra("societyId", societyId);
            startActivity(wizardActivity);
        }

        private void loadConfigs() {
            // Every call builds a new request; a refresh does not cancel an earlier one.
            PaymentsApi paymentService = getClientHolder().retrofit.create(PaymentsApi.class);

            final Call<List<SocietyPaymentImportConfig>> configsCall = paymentService.listImportConfigs(societyId);

            new ApiCallback<List<SocietyPaymentImportConfig>>(configsCall, getClientHolder(), null) {
                @Override
                public void onError(int statusCode, String message) {
                    // On failure the progress bar stays visible and the list is left unchanged.
                    host.showMessage(message);
                }

                @Override
                public void onSuccess(List<SocietyPaymentImportConfig> response) {
                    // Deleted configs are dropped before they reach the adapter or the empty-view
                    // check.
                    configs = new ArrayList<>();
                    for (SocietyPaymentImportConfig item : response) {
                        if (!item.deleted) {
                            configs.add(item);
                        }
                    }
                    // The ledgers and settings come from the host; the pager, and so this
                    // fragment, exists only after both have loaded.
                    adapter.loadItems(configs, host.getLedgers(), host.getSettings());
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);

                    // The empty view is shown only when no undeleted config remains.
                    if (configs.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            };

        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            // Broadcast code 37 triggers a reload; the UI work moves to the main thread through
            // runOnUiThread.
            if (code == 37) {
                //refresh
                if (getActivity() == null) return;
                getActivity().runOnUiThread(this::showProgress);

            }
        }

        private void showProgress() {
            // The spinner is shown first and the reload follows; onSuccess hides it again.
            progressBar.setVisibility(View.VISIBLE);
            loadConfigs();
        }
    }

    /**
     * Caches the row's child views in the row's tag, so reused rows skip findViewById.
     */
    private static class ImportConfigViewHolder {
        final View statusMarker;
        final TextView nameText;
        final TextView itemCountText;
        final TextView itemsText;
        final TextView paymentStatusText;

        ImportConfigViewHolder(View view) {

            statusMarker = view.findViewById(R.id.statusMarker);
            nameText = view.findViewById(R.id.name);
            itemCountText = view.findViewById(R.id.itemCount);
            itemsText = view.findViewById(R.id.items);
            paymentStatusText = view.findViewById(R.id.paymentStatus);
        }
    }

    /**
     * Row model: the config plus its prebuilt HTML summary and status text.
     */
    private static class ImportConfigItem {
        SocietyPaymentImportConfig config;
        String itemsSummary;
        String statusText;
        int pendingCount;
    }

    private static class ImportConfigListAdapter extends BaseItemAdapter<ImportConfigItem> {

        /**
         * Resolved once from the color resource for rows with pending items; settled rows use
         * green.
         */
        private final int colorPendingPayment;

        ImportConfigListAdapter(Activity context) {
            super(context);
            // The activity field is inherited from BaseItemAdapter and is used for inflating rows.
            activity = context;
            colorPendingPayment = ContextCompat.getColor(context, R.color.pendingItem);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImportConfigItem item = getItem(position);
            ImportConfigViewHolder holder;
            // A new row is inflated only when no view can be recycled; a recycled row gets its
            // holder back from its tag.
            if (convertView == null) {
                convertView = activity.getLayoutInflater()
                        .inflate(R.layout.society_payment_import_source_list_item,
                                parent, false);
                holder = new ImportConfigViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ImportConfigViewHolder) convertView.getTag();
            }

            holder.nameText.setText(item.config.name);
            // Shows the total item count, even when the summary lists only the first two.
            holder.itemCountText.setText("Items: " + item.config.items.size());
            // fromHtml is needed because the summary contains br tags and a font tag.
            holder.itemsText.setText(DialogUtils.fromHtml(item.itemsSummary));
            // buildItem always sets statusText to empty, so this line is hidden.
            if (item.statusText.isEmpty()) {
                holder.paymentStatusText.setVisibility(View.GONE);
            } else {
                holder.paymentStatusText.setVisibility(View.VISIBLE);
                holder.paymentStatusText.setText(item.statusText);
            }
            // Green when nothing is pending, otherwise the pending color.
            if (item.pendingCount <= 0) {
                holder.statusMarker.setBackgroundColor(Color.GREEN);
            } else {
                holder.statusMarker.setBackgroundColor(colorPendingPayment);
            }

            return convertView;
        }

        /**
         * Builds the summary text for one config. Example with three items: "1. A<br>2. B<br>...
         * +1 more", where A and B come from PaymentItemEditor.buildItemDescription.
         */
        private ImportConfigItem buildItem(SocietyPaymentImportConfig config, LongSparseArray<Ledger> ledgers,
                                           SocietySettings settings) {

            ImportConfigItem item = new ImportConfigItem();
            item.config = config;
            // Any count other than one takes the numbered path; with zero items the loop never
            // runs and the summary stays empty.
            if (config.items.size() != 1) {
                item.itemsSummary = "";
                int index = 1;
                for (SocietyPaymentImportConfigItem item1 : config.items
                        ) {
                    if (index != 1) {
                        item.itemsSummary += "<br>";
                    }
                    item.itemsSummary += (index + ". " + PaymentItemEditor.buildItemDescription(item1, ledgers, settings));
                    // only the first two items are listed
                    if (index >= 2) break;
                    index++;
                }
                // Example: five items with index 2 gives "+3 more"; exactly two items give no
                // suffix.
                if (index < config.items.size()) {
                    item.itemsSummary += "<br>" +
                            "  <font color='blue'>... +" + (config.items.size() - index) + " more</font>";
                }
            } else {
                // A single item is shown without a number prefix.
                SocietyPaymentImportConfigItem singleItem =
                        config.items.get(0);
                item.itemsSummary = PaymentItemEditor.buildItemDescription(singleItem, ledgers, settings);
            }
            // Always empty, so getView hides the status line for import configs.
            item.statusText = "";
            return item;
        }

        /**
         * Replaces the adapter's list outright; the caller must call notifyDataSetChanged
         * afterwards.
         */
        void loadItems(List<SocietyPaymentImportConfig> configs, LongSparseArray<Ledger> ledgers, SocietySettings settings) {
            items = new ArrayList<>();

            for (SocietyPaymentImportConfig config : configs) {
                items.add(buildItem(config, ledgers, settings));
            }
        }
    }

    /**
     * Not static, so getItem can read the activity's societyId.
     */
    public class PaymentPagerAdapter extends FragmentPagerAdapter {

        /**
         * FragmentPagerAdapter keeps the created fragments in the FragmentManager and calls
         * getItem only for positions that have no fragment yet.
         */
        public PaymentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions map to tabs: 0 actions, 1 schedules, 2 import configs; any other position
            // falls back to the import config list.
            switch (position) {

                case 1:
                    return ScheduleListFragment.newInstance(societyId);
                case 0:
                    return PaymentActionsFragment.newInstance(societyId);
                case 2:
                    return ImportConfigListFragment.newInstance(societyId);
            }
            // getItem is called to instantiate the fragment for the given page.
            return ImportConfigListFragment.newInstance(societyId);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position mapping as getItem; positions outside 0 to 2 get
            // null.
            switch (position) {
                case 1:
                    return getString(R.string.payment_schedules);
                case 0:
                    return getString(R.string.action);
                case 2:
                    return getString(R.string.bill_import_configs);
            }
            return null;
        }
    }

    @Override
    public SocietySettings getSettings() {
        return settings;
    }

    /**
     * Set once by the settings request; null until then.
     */
    private SocietySettings settings;

    /**
     * Opens the flat picker with action code 0, replacing whatever fragment the host holds.
     */
    @Override
    public void refresh() {
        fragmentHost.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        currentFragment = FlatPickerFragment.newInstance(societyId, false, 0);
        transaction.replace(R.id.fragmentHost, currentFragment).commit();
    }

    /**
     * Same overlay as refresh but with action code 1.
     */
    @Override
    public void sync() {
        fragmentHost.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        currentFragment = FlatPickerFragment.newInstance(societyId, false, 1);
        transaction.replace(R.id.fragmentHost, currentFragment).commit();
    }

    /**
     * Same overlay as refresh but with action code 2.
     */
    @Override
    public void clear() {
        fragmentHost.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        currentFragment = FlatPickerFragment.newInstance(societyId, false, 2);
        transaction.replace(R.id.fragmentHost, currentFragment).commit();
    }

    @Override
    public void onClose() {
        // currentFragment is cleared at once, but the container is hidden only after the removal
        // commits plus 300 ms, so a quick reopen sets it VISIBLE again before that.
        if (currentFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.runOnCommit(this::hideFragmentHostDelayed);
            transaction.remove(currentFragment).commit();
            currentFragment = null;
        }

    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an open overlay; only with none open does the activity handle back
        // normally.
        if (currentFragment != null) {
            onClose();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void showMessage(String message) {
        // Lets the fragments report messages through the activity's error handler.
        errorPresenter.showError(message);
    }

    @Override
    public Set<Long> getSelectedIds() {
        // Returns a new empty set on every call, so nothing is preselected.
        return new HashSet<>();
    }

    /**
     * Cache of the society's bank accounts, filled by the first successful load.
     */
    private List<SocietyBankAccount> bankAccounts;

    @Override
    public void loadSocietyBankAccounts(final TaskCallback<List<SocietyBankAccount>> callback) {
        // A cached list is delivered at once, update first and then success, to match the order of
        // the network path.
        if (bankAccounts != null) {
            callback.update(bankAccounts);
            callback.success(bankAccounts);
            return;
        }
        final AccountingApi accountingApi = initState().retrofit.create(AccountingApi.class);
        final Call<List<SocietyBankAccount>> bankCall =
                accountingApi.listBankAccounts(societyId);
        new ApiCallback<List<SocietyBankAccount>>(bankCall, initState(), this) {
            @Override
            public void onError(int statusCode, String message) {
                // Failures call fail then warn; the cache stays null, so the next call tries the
                // network again.
                callback.fail(statusCode, message);
                callback.warn(statusCode, message);
            }

            @Override
            public void onSuccess(List<SocietyBankAccount> response) {
                // Cached before the callbacks run, so later calls are served from memory.
                bankAccounts = response;
                callback.update(bankAccounts);
                callback.success(bankAccounts);
            }
        };
    }

    /**
     * The flat chosen in the picker, kept for onPaymentSubmitted and the bill picker.
     */
    private Apartment apartment;

    @Override
    public void onSelectionDone(Collection<Apartment> selected, int action) {
        // An empty selection just closes the overlay.
        if (selected.isEmpty()) {
            onClose();
        } else if (action == 0) {
            onClose();
            // Takes the first element in the collection's iteration order, so only one flat is
            // used even if several were picked.
            Apartment picked = selected.toArray(new Apartment[0])[0];
            //open flat bill editor
            Intent billActivity = new Intent(this, SocietyBillActivity.class);
            billActivity.putExtra("apartmentId", picked.id);
            billActivity.putExtra("societyId", societyId);
            // Mode "entry" opens the bill screen to raise a new bill for the flat.
            billActivity.putExtra("mode", "entry");
            startActivity(billActivity);
        } else if (action == 1) {
            onClose();
            Apartment picked = selected.toArray(new Apartment[0])[0];
            apartment = picked;
            // Passes "accept" and a "Flat No:" caption; the dialog reports back through
            // onPaymentSubmitted, which needs the apartment field set just above.
            AcceptPaymentDialog dialog = AcceptPaymentDialog.newInstance(apartment.id, societyId, "accept", "Flat No: " + apartment.shortName);
            dialog.show(getSupportFragmentManager(), "manualPayment");
        } else if (action == 2) {
            // Action 2 does not close the overlay; the replace below swaps the flat picker for the
            // bill picker in the same container.
            Apartment picked = selected.toArray(new Apartment[0])[0];
            apartment = picked;
            fragmentHost.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            currentFragment = BillPickerFragment.newInstance(societyId, apartment.id, 0);
            transaction.replace(R.id.fragmentHost, currentFragment).commit();
        }
    }

    /**
     * The bill chosen for a refund; submitRefund and the two advance getters read it.
     */
    private SocietyBill bill;

    @Override
    public void onBillSelected(SocietyBill payment, int action) {
        // Stored before the dialog opens, because the dialog calls submitRefund, hasAdvances and
        // getAdvanceAmount against it.
        bill = payment;
        RefundAdvancesDialog dialog = RefundAdvancesDialog.newInstance(payment.societyId, payment.apartmentId);
        dialog.show(getSupportFragmentManager(), "refundBill");
    }

    @Override
    public void onPaymentSubmitted(String tag, ManualPaymentDialog.PaymentDetails2 form) {
        // Ignored unless a flat was picked first through action 1.
        if (apartment == null) return;
        // Copies the dialog form into the request model; some fields change name, e.g. bankName to
        // bank, paidBy to memberId and advanceTargetId to targetId.
        final PaymentDetails details = new PaymentDetails();
        details.paymentMode = form.paymentMode;
        details.amount = form.amount;
        details.discount = form.discount;
        details.societyBankId = form.societyBankId;
        details.referenceNo = form.referenceNo;
        details.accountNo = form.accountNo;
        details.paidOn = form.paidOn;
        details.bank = form.bankName;
        details.memberId = form.paidBy;
        details.memberName = form.paidByName;
        details.targetId = form.advanceTargetId;
        details.targetType = form.advanceTargetType;
        details.paidTill = form.paidTill;
        final Call<SocietyBill> billCall = initState().retrofit.create(PaymentsApi.class)
                .recordReceivedPayment(apartment.id, societyId, details);
        new ApiCallback<SocietyBill>(billCall, initState(), this) {
            @Override
            public void onError(int statusCode, String message) {
                errorPresenter.showError(message);

            }

            @Override
            public void onSuccess(SocietyBill response) {
                Intent billActivity;
                // A positive paymentGroupId opens the group view; otherwise the single payment
                // screen opens for the returned payment and flat.
                if (response.paymentGroupId > 0) {
                    billActivity = new Intent(PaymentCollectionActivity.this, GroupPaymentActivity.class);
                    billActivity.putExtra("groupId", response.paymentGroupId);
                } else {
                    billActivity = new Intent(PaymentCollectionActivity.this, SocietyBillActivity.class);
                    billActivity.putExtra("paymentId", response.id);
                    billActivity.putExtra("apartmentId", response.apartmentId);
                }
                billActivity.putExtra("societyId", response.societyId);
                startActivity(billActivity);

                // Local broadcast with code 39 on action "action" lets other listening screens
                // react to the new payment.
                Intent intent = new Intent("action");
                intent.putExtra("code", 39);

                LocalBroadcastManager.getInstance(PaymentCollectionActivity.this).sendBroadcast(intent);
            }
        };
    }

    @Override
    public void submitRefund(PaymentDetails paymentDetails) {
        // Closes the bill picker overlay before the refund request starts.
        onClose();
        // Uses the id of the bill stored by onBillSelected.
        final Call<SocietyBill> billCall = initState().retrofit.create(PaymentsApi.class).refundPayment(societyId, bill.id, paymentDetails);
        new ApiCallback<SocietyBill>(billCall, initState(), this) {

            @Override
            public void onError(int statusCode, String message) {
                errorPresenter.showError(message);
            }

            @Override
            public void onSuccess(SocietyBill response) {
                Toast.makeText(PaymentCollectionActivity.this, "Refund added successfully", Toast.LENGTH_SHORT).show();
                // Sends the same code 39 broadcast as a recorded payment.
                Intent intent = new Intent("action");
                intent.putExtra("code", 39);

                LocalBroadcastManager.getInstance(PaymentCollectionActivity.this).sendBroadcast(intent);
                Intent billActivity = new Intent(PaymentCollectionActivity.this, SocietyBillActivity.class);
                billActivity.putExtra("paymentId", response.id);
                billActivity.putExtra("societyId", response.societyId);
                billActivity.putExtra("apartmentId", response.apartmentId);
                // The whole response is passed along, besides its ids.
                billActivity.putExtra("payment", response);
                startActivity(billActivity);
            }
        };
    }

    @Override
    public boolean hasAdvances() {
        // True as soon as a bill has been chosen for refund.
        return bill != null;
    }

    @Override
    public BigDecimal getAdvanceAmount() {
        // Refundable amount is the bill's net total less any amount already refunded. Example: net
        // 1000 and refunded 250 give 750; with refundedAmt null the full 1000 is returned.
        BigDecimal netTotal = BillCalculator.calculateNetTotal(bill);
        if (bill.refundedAmt != null) {
            return netTotal.subtract(bill.refundedAmt);
        }
        return netTotal;
    }

    /**
     * A fragment representing a list of Items.
     * <p/>
     * Activities containing this fragment MUST implement the {@link SocietyDataSource}
     * interface.
     */
    public static class ScheduleListFragment extends BaseFragment implements NotificationDispatcher.NotificationListener {

        /**
         * Taken from the arguments; stays 0 when none were set.
         */
        private long societyId;

        /**
         * Schedules that are not deleted, keyed by id, rebuilt on each loader update.
         */
        private LongSparseArray<SocietyBillSchedule> schedules;

        /**
         * Pending bills per schedule id, filled one entry at a time as each schedule's request
         * answers.
         */
        private LongSparseArray<List<SocietyBill>> pendingBills;

        /**
         * The fragment's ListView.
         */
        private ListView listView;
        /**
         * Pulling down reloads with progress; refreshListUi stops the spinner.
         */
        private SwipeRefreshLayout swipeRefresh;
        private View emptyView;
        private FloatingActionButton addButton;

        /**
         * The Adapter which will be used to populate the ListView with
         * Views.
         */
        private ScheduleListAdapter adapter;
        /**
         * The activity as SocietyDataSource; buildings, ledgers, tags and settings come from it.
         */
        private SocietyDataSource host;

        /**
         * Mandatory empty constructor for the fragment manager to instantiate the
         * fragment (e.g. upon screen orientation changes).
         */
        public ScheduleListFragment() {
        }

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ScheduleListFragment.
         */
        public static ScheduleListFragment newInstance(long societyId) {
            ScheduleListFragment fragment = new ScheduleListFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                societyId = getArguments().getLong("societyId");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_society_payment_schedules, container, false);
            host = (SocietyDataSource) getActivity();
            listView = view.findViewById(R.id.schedules);
            swipeRefresh = view.findViewById(R.id.swipeRefresh);
            emptyView = view.findViewById(android.R.id.empty);
            addButton = view.findViewById(R.id.add_schedule);
            // A swipe runs loadSchedules(true) through onRefreshRequested.
            swipeRefresh.setOnRefreshListener(this::onRefreshRequested);
            PermissionDetails permissionDetails = SessionHelper.getPermissions(getContext(), societyId);
            // Without the manage-bills permission the add button keeps the layout's visibility.
            if (permissionDetails.permissions.canManageBills()) {
                addButton.show();
            }
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            adapter = new ScheduleListAdapter(getActivity());
            listView.setAdapter(adapter);
            addButton.setOnClickListener(this::onAddScheduleClicked);
            listView.setOnItemClickListener(this::onScheduleClicked);
            // Created before loadSchedules, because the pending-bill callbacks write into it.
            pendingBills = new LongSparseArray<>();
            loadSchedules(false);
            // Registered here and removed in onDestroy, so schedule-run notifications reach only a
            // live fragment.
            NotificationDispatcher.getInstance().addListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            NotificationDispatcher.getInstance().removeListener(this);
        }

        private void onScheduleClicked(AdapterView parent, View view, int position, long id) {
            //open schedule details
            SocietyBillSchedule schedule = adapter.getItem(position).schedule;
            // Sends both the schedule id and the schedule object to the details screen.
            Intent scheduleActivity = new Intent(getContext(), ViewPaymentScheduleActivity.class);
            scheduleActivity.putExtra("societyId", societyId);
            scheduleActivity.putExtra("scheduleId", schedule.id);
            scheduleActivity.putExtra("schedule", schedule);
            startActivity(scheduleActivity);

        }

        private void onAddScheduleClicked(View view) {
            Intent addActivity = new Intent(getContext(), SocietyScheduleWizardActivity.class);
            addActivity.putExtra("societyId", societyId);
            // Passes the count of schedules now listed to the wizard.
            addActivity.putExtra("scheduleCount", adapter.getCount());
            startActivity(addActivity);
        }

        private void onRefreshRequested() {
            loadSchedules(true);
        }

        /**
         * Loads through the payment table, which delivers interim data to onUpdate and then calls
         * onSuccess.
         */
        void loadSchedules(boolean showProgress) {
            getDbHelper().getPaymentTable()
                    .loadSchedules(getClientHolder(), societyId, showProgress, new TaskCallback<LongSparseArray<SocietyBillSchedule>>() {
                        @Override
                        protected void onUpdate(LongSparseArray<SocietyBillSchedule> data) {
                            // Every update builds a new map without deleted schedules, replacing
                            // the one before.
                            schedules = new LongSparseArray<>();
                            for (int i = 0; i < data.size(); i++) {
                                SocietyBillSchedule schedule = data.valueAt(i);
                                if (!schedule.deleted) {
                                    schedules.put(schedule.id, schedule);
                                }
                            }
                        }

                        @Override
                        protected void onFail(int statusCode, String message) {
                            // On failure the list keeps its previous contents.
                            host.showMessage(message);
                        }

                        @Override
                        protected void onSuccess(LongSparseArray<SocietyBillSchedule> cachedData) {
                            // Redraws with the schedules first, then sends one pending-bill
                            // request per schedule. Example: three schedules give three requests
                            // and up to four redraws.
                            updateAdapter();
                            int count = schedules.size();
                            for (int i = 0; i < count; i++) {
                                SocietyBillSchedule schedule = schedules.valueAt(i);
                                loadPendingBills(schedule.id);
                            }
                        }
                    });


        }

        private void loadPendingBills(final long scheduleId) {
            // Endpoint for one schedule's pending payments, built from the society and schedule
            // ids.
            String endPoint = "rest/societies/" + societyId + "/payment/schedules/" + scheduleId + "/payments/pending";
            final Call<List<SocietyBill>> billsCall = getClientHolder().retrofit.create(PaymentsApi.class)
                    .fetchBills(endPoint);

            new ApiCallback<List<SocietyBill>>(billsCall, getClientHolder(), null) {
                @Override
                public void onSuccess(List<SocietyBill> response) {
                    // Replaces any earlier list for this schedule, and updateAdapter redraws the
                    // list.
                    pendingBills.put(scheduleId, response);
                    //start updating the items
                    updateAdapter();
                }

                @Override
                public void onError(int statusCode, String message) {
                    // The error is shown and the schedule keeps its earlier pending entry, or
                    // none.
                    host.showMessage(message);
                }
            };
        }

        /**
         * Returns quietly until the host, the adapter, the schedules and all four host data sets
         * are present.
         */
        private void updateAdapter() {
            if (host == null) return;
            if (schedules == null || adapter == null) return;
            if (host.getBuildings() == null || host.getLedgers() == null || host.getTags() == null || host.getSettings() == null)
                return;
            // Rows are rebuilt on the calling thread; only the redraw moves to the main thread.
            adapter.loadItems(schedules, host.getBuildings(), host.getLedgers(), host.getTags(), pendingBills, host.getSettings());
            if (getActivity() == null) return;
            getActivity().runOnUiThread(this::refreshListUi);
        }

        private void refreshListUi() {
            //update the ui
            adapter.notifyDataSetChanged();
            // Stops any swipe spinner once the list is redrawn.
            swipeRefresh.setRefreshing(false);

            // The empty view is shown only when no undeleted schedule remains.
            if (schedules.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            // Broadcast code 17 shows the spinner and reloads on the main thread.
            if (code == 17) {
                //refresh entries
                if (getActivity() == null) return;
                getActivity().runOnUiThread(this::startRefresh);

            }
        }

        @Override
        public boolean onNotification(Notification message, Object item) {
            // Only ScheduleRunCompleted triggers a reload, without progress; every path returns
            // false.
            if (message.notificationType == NotificationType.ScheduleRunCompleted) {
                if (getActivity() == null) return false;
                getActivity().runOnUiThread(this::stopLoadingSchedules);

            }
            return false;
        }

        private void startRefresh() {
            // The spinner is shown here, since the reload did not start from a swipe gesture.
            swipeRefresh.setRefreshing(true);
            loadSchedules(true);
        }

        private void stopLoadingSchedules() {
            loadSchedules(false);
        }
    }

    /**
     * Row model for a schedule: its due and frequency text, HTML item summary, pending text and
     * pending count.
     */
    static class ScheduleItem {
        SocietyBillSchedule schedule;
        String itemsSummary;
        String dueText;
        String pendingText;
        int pendingCount;

    }

    /**
     * Row views cached in each recycled row's tag.
     */
    private static class ScheduleViewHolder {
        View statusMarker;
        TextView nameText;
        TextView paymentStatusText;
        TextView itemCountText;
        TextView itemsText;
        TextView startedText;
    }

    private static class ScheduleListAdapter extends BaseItemAdapter<ScheduleItem> {
        private final int colorPendingPayment;
        /**
         * Used to inflate rows and to read the no-pending string in buildItem.
         */
        private final Activity activity;


        ScheduleListAdapter(Activity context) {
            super(context);
            activity = context;
            colorPendingPayment = ContextCompat.getColor(context, R.color.pendingItem);

        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScheduleItem item = getItem(position);
            ScheduleViewHolder holder;
            if (convertView == null) {
                convertView = activity.getLayoutInflater()
                        .inflate(R.layout.society_payment_schedule_list_item,
                                parent, false);
                holder = createViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ScheduleViewHolder) convertView.getTag();
            }

            holder.nameText.setText(item.schedule.name);
            // Total item count, while the summary names at most two items.
            holder.itemCountText.setText("Items: " + item.schedule.items.size());
            holder.startedText.setText(item.dueText);
            holder.itemsText.setText(DialogUtils.fromHtml(item.itemsSummary));

            // Empty pendingText, set when the schedule's pending bills have not loaded, hides the
            // status line.
            if (item.pendingText.isEmpty()) {
                holder.paymentStatusText.setVisibility(View.GONE);
            } else {
                holder.paymentStatusText.setVisibility(View.VISIBLE);
                holder.paymentStatusText.setText(item.pendingText);
            }
            // A paused schedule is always dark gray, whatever is pending; otherwise green when
            // nothing is pending, else the pending color.
            if (item.schedule.paused) {
                holder.statusMarker.setBackgroundColor(Color.DKGRAY);
            } else if (item.pendingCount <= 0) {
                holder.statusMarker.setBackgroundColor(Color.GREEN);
            } else {
                holder.statusMarker.setBackgroundColor(colorPendingPayment);
            }

            return convertView;
        }

        private ScheduleViewHolder createViewHolder(View listItem) {
            ScheduleViewHolder holder = new ScheduleViewHolder();
            holder.statusMarker = listItem.findViewById(R.id.statusMarker);
            holder.nameText = listItem.findViewById(R.id.name);
            holder.itemCountText = listItem.findViewById(R.id.itemCount);
            holder.startedText = listItem.findViewById(R.id.startedTime);
            holder.itemsText = listItem.findViewById(R.id.items);
            holder.paymentStatusText = listItem.findViewById(R.id.paymentStatus);

            return holder;
        }

        /**
         * Builds the text for one schedule row from its frequency, due date, items and pending
         * bills.
         */
        private ScheduleItem buildItem(Context context,
                                       SocietyBillSchedule schedule,
                                       LongSparseArray<SocietyBuilding> buildings,
                                       LongSparseArray<Ledger> ledgers,
                                       LongSparseArray<SocietyTag> tags,
                                       List<SocietyBill> pendingBills,
                                       SocietySettings settings) {
            ScheduleItem item = new ScheduleItem();
            item.schedule = schedule;

            String frequency = "";
            String dueDateText = "";

            // Only four frequencies are handled; any other value leaves both frequency and due
            // text empty.
            switch (schedule.scheduleFrequency) {
                case Once:
                    frequency = "Once";
                    // Due date relative to now in day units, for a one-time schedule.
                    dueDateText = "Due Date: " + DateUtils.getRelativeTimeSpanString(schedule.dueDate.getTime(),
                            new Date().getTime(), DateUtils.DAY_IN_MILLIS);
                    break;
                case HalfYearly:
                    // No due-date text is built, so the row shows only the frequency line.
                    frequency = "Half Yearly";
                    break;
                case Quarterly:
                    frequency = "Quarterly";
                    int dayOfMonth = DateUtils2.dayOfMonth(schedule.dueDate);
                    int monthForPayment = DateUtils2.monthInQuarter(schedule.dueDate);
                    String dayString = "";
                    // The monthInQuarter result picks the wording: 1 gives second month, 2 third
                    // month, any other value every quarter.
                    if (monthForPayment == 1) {
                        dayString = " of second month in quarter";
                    } else if (monthForPayment == 2) {
                        dayString = " of third month in quarter";
                    } else {
                        dayString = " of every quarter";
                    }
                    Date startDate = DateUtils2.startOfQuarter(schedule.dueDate);
                    // The non-breaking space keeps "From:" on the same line as the quarter's start
                    // month.
                    dueDateText = "Due Date: Day " + dayOfMonth + dayString + ". From:\u00a0" + DateUtils2.monthYearFormat.format(startDate);
                    break;
                case Monthly:
                    frequency = "Monthly";
                    dayOfMonth = DateUtils2.dayOfMonth(schedule.dueDate);
                    // Every month has at least 28 days, so days up to 28 fall in every month; e.g.
                    // day 31 gets the "or last day, whichever is lower" wording and no start
                    // month.
                    if (dayOfMonth <= 28) {
                        dueDateText = "Due Date: Day " + dayOfMonth + " of every month. From:\u00a0" + DateUtils2.monthYearFormat.format(schedule.dueDate);
                    } else {
                        dueDateText = "Due Date: Day " + dayOfMonth + " or last day, whichever is lower, of every month.";
                    }
                    break;

            }
            // Example: monthly on day 15 gives "Due Date: Day 15 of every month. From: <month
            // year>\nCollect: Monthly".
            item.dueText = dueDateText + "\nCollect: " + frequency;
            // Same summary rule as the import configs: at most two numbered items plus a "+N more"
            // suffix, with a single item shown unnumbered.
            if (schedule.items.size() != 1) {
                item.itemsSummary = "";
                int index = 1;
                for (SocietyBillScheduleItem item1 : schedule.items
                        ) {
                    if (index != 1) {
                        item.itemsSummary += ("<br>");
                    }
                    item.itemsSummary += (index + ". " + BillItemViewHolder.describeItem(context, item1, buildings, ledgers, tags, settings));
                    // only the first two items are listed
                    if (index >= 2) break;
                    index++;
                }
                if (index < schedule.items.size()) {
                    item.itemsSummary += "<br>" +
                            "  <font color='blue'>... +" + (schedule.items.size() - index) + " more</font>";
                }
            } else {
                SocietyBillScheduleItem singleItem =
                        schedule.items.get(0);
                item.itemsSummary = BillItemViewHolder.describeItem(context, singleItem, buildings, ledgers, tags, settings);
            }

            // null means the pending request has not answered, so pendingCount stays 0; otherwise
            // the count is assigned in the condition. Example: 4 bills give "4 Total pending
            // bills".
            if (pendingBills == null) {
                item.pendingText = "";
            } else if ((item.pendingCount = pendingBills.size()) > 0) {
                item.pendingText = item.pendingCount + " Total pending bills";
            } else {
                item.pendingText = activity.getString(R.string.no_pending_payments);
            }

            return item;
        }

        void loadItems(LongSparseArray<SocietyBillSchedule> schedules,
                       LongSparseArray<SocietyBuilding> buildings,
                       LongSparseArray<Ledger> ledgers,
                       LongSparseArray<SocietyTag> tags,
                       LongSparseArray<List<SocietyBill>> pendingBills, SocietySettings settings) {
            // Replaces the adapter's list; the fragment calls notifyDataSetChanged afterwards.
            items = new ArrayList<>();
            int count = schedules.size();
            for (int i = 0; i < count; i++) {
                SocietyBillSchedule schedule = schedules.valueAt(i);
                // get returns null for schedules whose pending request has not answered, which
                // buildItem shows as an empty status.
                items.add(buildItem(activity, schedule, buildings, ledgers, tags, pendingBills.get(schedule.id), settings));
            }
        }
    }
}
