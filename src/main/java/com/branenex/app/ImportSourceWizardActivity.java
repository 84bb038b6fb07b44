/*
 * Runs a five-page wizard that either creates a new bill import configuration or edits one passed
 * in through the launching intent, and then saves it through the payments API. Loading is a chain:
 * society settings, then bill settings, then society tags, then ledgers. The pager adapter is
 * built only after the ledgers arrive, so every page can read the loaded data as soon as it is
 * created. All pages share the single SocietyPaymentImportConfig held here, which they reach
 * through the SocietyDataSource2 methods this activity implements. They write their inputs into it
 * when their views are destroyed and when a local broadcast asks them to. Numbered broadcast codes
 * coordinate the work: 35 stores inputs, 36 shows validation errors, 51 refreshes the summary and
 * 37 announces a saved configuration.
 */
package com.branenex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.branenex.model.BillSettings;
import com.branenex.model.LatePaymentConfig;
import com.branenex.model.LatePaymentRule;
import com.branenex.model.Ledger;
import com.branenex.model.LedgerType;
import com.branenex.model.SocietyPaymentImportConfig;
import com.branenex.model.SocietyPaymentImportConfigItem;
import com.branenex.model.SocietySettings;
import com.branenex.model.SocietyTag;
import com.branenex.model.WellKnownLedgerGroupIds;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.PaymentsApi;
import app.api.SocietyApi;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ImportSourceWizardActivity extends BaseActivity implements SocietyDataSource2
{
    /**
     * Hosts the five wizard pages. Its current index decides what the next, previous and system
     * back actions do.
     */
    private ViewPager pager;

    private View previousButton;
    private TextView nextButton;
    private TextView stepTitleView;
    private TextView stepDetailsView;

    /**
     * Society whose configuration is being edited, read from the launching intent. It is 0 when
     * the extra is missing.
     */
    private long societyId;

    /**
     * Set at the start of a save attempt and cleared only once the name and item checks pass.
     * Pages read it through isSyncEnabled so they can show their validation errors again when
     * their views are rebuilt.
     */
    private boolean reloading;
    /**
     * Null until setupPager runs after the ledgers load. Until then the next button does nothing.
     */
    private WizardPagerAdapter pagerAdapter;
    /**
     * The single configuration object that every page reads and writes. saveSource sends this same
     * object to the server.
     */
    private SocietyPaymentImportConfig sourceConfig;
    private BillSettings billSettings;
    private SocietySettings societySettings;
    private ErrorHandler errorNotifier;

    /**
     * Position of a Miscellaneous-type ledger within the filtered ledgers list, used as the
     * default ledger for new invoice items. It stays 0 if no filtered ledger has that type.
     */
    private int miscLedgerIndex;
    /**
     * Holds only ledgers from the income, reserves and loans groups, in server order. getLedger
     * and getLedgerCount work on these positions.
     */
    private List<Ledger> ledgers;
    /**
     * Holds every ledger the server returned, keyed by id. Because it is null until the first
     * ledger load finishes, loadSocietySettings uses it as the sign that tags and ledgers are
     * already loaded.
     */
    private LongSparseArray<Ledger> ledgersById;
    /**
     * Names of the entries in the ledgers list, kept position for position.
     */
    private List<String>  ledgerNames;

    /**
     * Society tags keyed by id. The map is replaced on each tag load and extended when the advance
     * page creates visibility tags.
     */
    private LongSparseArray<SocietyTag> tagsById = new LongSparseArray<>();
    /**
     * One summary line per invoice item, stored by the items page or built on demand by the
     * summary page.
     */
    private List<String> invoiceItemNames = new ArrayList<>();

    /**
     * The activity itself is the data provider that pages hand to their own API callbacks.
     */
    @Override
    public BillDataProvider getDataSource() {
        return this;
    }

    /**
     * Stores the given list itself as the per-item summary lines, replacing the previous list.
     */
    @Override
    public void setRoleNames(List<String> roles) {
        this.invoiceItemNames = roles;
    }

    @Override
    public List<String> getRoleNames() {
        return invoiceItemNames;
    }

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        // The layout supplies the toolbar, pager, tab dots, step header and the previous/next
        // controls looked up below.
        setContentView(R.layout.activity_import_source_wizard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // A missing extra gives 0, and the new configuration below inherits this value as its
        // society id.
        societyId = intent.getLongExtra("societyId", 0);
        long sourceId = intent.getLongExtra("sourceId", 0);

        // A positive sourceId means editing. The configuration arrives serialized in the "source"
        // extra, and its own id later decides between update and create.
        if(sourceId > 0) {
            this.sourceConfig = (SocietyPaymentImportConfig) intent.getSerializableExtra("source");
            setTitle("Edit Bill Import Configuration");
        } else {
            // A new configuration starts with online payment and advance payments allowed, no
            // grace days, an empty late payment list and one blank item, so the items page never
            // opens empty.
            this.sourceConfig = new SocietyPaymentImportConfig();
            this.sourceConfig.societyId = societyId;
            this.sourceConfig.graceDays = 0;
            this.sourceConfig.onlinePayment = true;
            this.sourceConfig.allowAdvance = true;
            this.sourceConfig.latePayments = new ArrayList<>();

            // The starting item has no late payment rule, zero late charges, both tax rates set to
            // DialogUtils.nine and useHighestRange on. Its ledger is filled in once the ledgers
            // load.
            SocietyPaymentImportConfigItem item = new SocietyPaymentImportConfigItem();
            item.name = "";
            item.latePaymentRule = LatePaymentRule.None;
            item.latePaymentCharges = BigDecimal.ZERO;
            item.sgstCharges = item.cgstCharges = DialogUtils.nine;
            item.useHighestRange = true;

            sourceConfig.items = new ArrayList<>();
            sourceConfig.items.add(item);
        }

        pager = findViewById(R.id.container);
        stepTitleView = findViewById(R.id.stepTitle);
        stepDetailsView = findViewById(R.id.stepDetails);
        previousButton = findViewById(R.id.txtPrevious);
        nextButton = findViewById(R.id.txtNext);

        // The handler is created here so that both the load callbacks and the pages, through
        // getSettingsPanel, report errors in the same place.
        errorNotifier = new ErrorHandler(this);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Clicks are ignored while data is still loading and no adapter exists yet.
                if(pagerAdapter == null)
                    return;
                // On the last page the button reads SAVE and triggers saveSource. On any other
                // page it moves one step forward.
                if(pager.getCurrentItem() == pagerAdapter.getCount() - 1)
                    saveSource();
                else
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // ViewPager clamps an index below zero to the first page, so on page 0 this
                // changes nothing.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        // The page listener fires only on later page changes, so the header for the first page is
        // set here directly.
        updateStepHeader(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ImportSourceWizardActivity.this.onPageSelected(position);
            }
        });

        // Starts the load chain. The pager has no pages until the chain reaches setupPager.
        loadSocietySettings();
    }

    // Code 49 asks this screen to load its data again
    @Override
    protected void onBroadcastReceived(Intent intent, int code)
    {
        // Because ledgersById is already filled after the first load, a reload here fetches only
        // the two settings objects again. Tags, ledgers and the pager are left as they are.
        if(code == 49)
            loadSocietySettings();
    }

    /**
     * Fetches society settings, then requests bill settings from inside the success callback. An
     * error at either step stops the chain and is shown through errorNotifier.
     */
    private void loadSocietySettings()
    {
        SocietyApi societyApi = initState().retrofit.create(SocietyApi.class);
        // The society id is passed as both arguments of this call, and again for the bill settings
        // call below.
        retrofit2.Call<SocietySettings> call = societyApi.getSettings(societyId, societyId);

        new ApiCallback<SocietySettings>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String message) {
                errorNotifier.showError(message);
            }

            @Override
            public void onSuccess(SocietySettings result) {

                ImportSourceWizardActivity.this.societySettings = result;

                SocietyApi societyApi = ImportSourceWizardActivity.this.initState().retrofit.create(SocietyApi.class);
                retrofit2.Call<BillSettings> call = societyApi.getBillSettings(societyId, societyId);

                new ApiCallback<BillSettings>(call, ImportSourceWizardActivity.this.initState(), ImportSourceWizardActivity.this) {
                    @Override
                    public void onError(int errorCode, String message) {
                        errorNotifier.showError(message);
                    }

                    @Override
                    public void onSuccess(BillSettings result)
                    {
                        billSettings = result;
                        // Only the first completed load continues on to tags, ledgers and the
                        // pager. Later reloads stop here.
                        if(ledgersById == null)
                            loadTags();
                    }
                };
            }
        };
    }

    /**
     * Keeps the controls in step with the page. Previous is hidden on page 0 and shown elsewhere,
     * and the next button reads SAVE only on the last page.
     */
    private void onPageSelected(int position)
    {
        if(position == 0) {
            nextButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.INVISIBLE);
            nextButton.setText("Next");
        } else if(position == pagerAdapter.getCount()-1){
            nextButton.setText("SAVE");
            previousButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setText("Next");
            previousButton.setVisibility(View.VISIBLE);
        }

        updateStepHeader(position);
    }

    /**
     * Titles follow the page order of WizardPagerAdapter.getItem. Any other position leaves the
     * header unchanged.
     */
    private void updateStepHeader(int position)
    {
        switch (position) {
            case 0: {
                stepTitleView.setText("Basic Information");
                stepDetailsView.setText("Enter details and go to next step");
                break;
            }
            case 1: {
                stepTitleView.setText("Invoice Entries");
                stepDetailsView.setText("Configure items that will be added to invoice");
                break;
            }
            case 2: {
                stepTitleView.setText("Late Payment");
                stepDetailsView.setText("Configure late payment charges");
                break;
            }
            case 3: {
                stepTitleView.setText("Advance Settings");
                stepDetailsView.setText("Configure max late payment and other settings");
                break;
            }
            case 4:{
                stepTitleView.setText("Summary");
                stepDetailsView.setText("Verify all details and save");
                break;
            }
        }
    }

    /**
     * Splits the server's ledger list into the full id map and a filtered list used to choose item
     * ledgers, then builds the pager.
     */
    private void loadLedgers()
    {
        AccountingApi AccountingApi = initState().retrofit.create(AccountingApi.class);
        retrofit2.Call<List<Ledger>> call = AccountingApi.listLedgers(societyId);

        new ApiCallback<List<Ledger>>(call, initState(), this) {

            @Override
            public void onError(int errorCode, String message) {
                errorNotifier.showError(message);
            }

            @Override
            public void onSuccess(List<Ledger> result)
            {
                // All three structures are replaced together, so the filtered list and its names
                // always stay aligned.
                ledgers = new ArrayList<>();
                ledgerNames = new ArrayList<>();
                ledgersById = new LongSparseArray<>();

                int index = 0;
                for(Ledger ledger : result) {
                    ledgersById.put(ledger.id, ledger);

                    // Only these three groups count as choosable. index counts filtered entries
                    // only, so with filtered ledgers [sales, misc, reserve] and misc of
                    // Miscellaneous type, miscLedgerIndex becomes 1. If several are Miscellaneous,
                    // the last one wins.
                    if(ledger.groupId == WellKnownLedgerGroupIds.IncomeRevenue ||
                       ledger.groupId == WellKnownLedgerGroupIds.ReservesAndSurplus ||
                       ledger.groupId == WellKnownLedgerGroupIds.LoansLiability) {

                        ledgers.add(ledger);
                        ledgerNames.add(ledger.name);
                        if(ledger.type == LedgerType.Miscellaneous)
                            miscLedgerIndex = index;
                        index++;
                    }
                }

                // Only a new configuration gets its starting item pointed at the Miscellaneous
                // ledger. An edited configuration keeps its stored ledger ids.
                if(sourceConfig.id <= 0)
                    sourceConfig.items.get(0).ledgerId = ledgers.get(miscLedgerIndex).id;
                // The pager is built only now, so pages created by the adapter find settings, tags
                // and ledgers already loaded.
                setupPager();
            }
        };
    }

    /**
     * Rebuilds the tag map from the server, then continues the chain with loadLedgers.
     */
    private void loadTags()
    {
        SocietyApi societyApi = initState().retrofit.create(SocietyApi.class);
        retrofit2.Call<List<SocietyTag>> call = societyApi.listTags(societyId);

        new ApiCallback<List<SocietyTag>>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String message) {
                errorNotifier.showError(message);
            }

            @Override
            public void onSuccess(List<SocietyTag> result)
            {
                // A fresh map replaces the old one, so tags deleted on the server do not linger.
                tagsById = new LongSparseArray<>();
                for(SocietyTag tag : result)
                    tagsById.put(tag.id, tag);

                loadLedgers();
            }
        };
    }

    /**
     * The dot indicator follows the pager. getPageTitle returns null, so the tabs carry no text.
     */
    private void setupPager()
    {
        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        TabLayout tabLayout =findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(pager, true);
    }

    @Override
    public SocietyPaymentImportConfig getPaymentImportConfig() {
        return sourceConfig;
    }

    @Override
    public BillSettings getBillSettings() {
        return billSettings;
    }

    @Override
    public SocietySettings getSocietySettings() {
        return societySettings;
    }

    /**
     * Returns the filtered ledger names, aligned with getLedger positions.
     */
    @Override
    public List<String> getSocietyTagNames() {
        return ledgerNames;
    }

    @Override
    public LongSparseArray<SocietyTag> getSocietyTags() {
        return tagsById;
    }

    @Override
    public LongSparseArray<Ledger> getLedgers() {
        return ledgersById;
    }

    /**
     * Returns miscLedgerIndex, the position of the default ledger in the filtered list.
     */
    @Override
    public int getLedgerVersion() {
        return miscLedgerIndex;
    }

    /**
     * Indexes the filtered ledger list, not the id map.
     */
    @Override
    public Ledger getLedger(int index) {
        return ledgers.get(index);
    }

    /**
     * Searches the filtered list for a ledger id and returns its position. An id not in the list
     * gives 0, the first entry. For example, with ids [7, 12, 30], id 12 gives 1 and id 99 gives
     * 0.
     */
    @Override
    public int getLedgerCount(long ledgerId)
    {
        for (int i = 0; i < ledgers.size(); i++) {
            if (ledgers.get(i).id == ledgerId)
                return i;
        }
        return 0;
    }

    /**
     * Returns the reloading flag, which is true from the start of a save attempt until it passes
     * the name and item checks.
     */
    @Override
    public boolean isSyncEnabled() {
        return reloading;
    }

    /**
     * Exposes the activity's ErrorHandler so pages report API errors in the same place as the
     * activity.
     */
    @Override
    public ErrorHandler getSettingsPanel() {
        return errorNotifier;
    }

    private void saveSource()
    {
        // Code 35 makes every page store its input, code 36 makes the pages show validation errors
        Intent intent = new Intent("action");
        intent.putExtra("code", 35);
        // Sent synchronously, so every page with a live view has written its inputs into
        // sourceConfig before the checks below read it. Pages without a view already wrote theirs
        // in onDestroyView.
        LocalBroadcastManager.getInstance(ImportSourceWizardActivity.this).sendBroadcastSync(intent);
        // Set before the checks and left true if they fail, so pages rebuilt afterwards show their
        // errors at once.
        reloading = true;

        intent = new Intent("action");
        intent.putExtra("code", 36);
        // LocalBroadcastManager delivers this one later on the main thread, after this method has
        // returned and any page switch below has been requested.
        LocalBroadcastManager.getInstance(ImportSourceWizardActivity.this).sendBroadcast(intent);

        // An empty name returns the user to the first page, where the code 36 broadcast marks the
        // field. onPageSelected is also called directly so the header and buttons match that page.
        if(sourceConfig.name == null || sourceConfig.name.isEmpty()) {
            pager.setCurrentItem(0);
            onPageSelected(0);
            return;
        }

        // An empty item list, such as the one left after deleting every row, sends the user back
        // to the items page with a message.
        if(sourceConfig.items == null || sourceConfig.items.isEmpty()) {
            pager.setCurrentItem(1);
            onPageSelected(1);
            errorNotifier.showError("Please add at-least one item");
            return;
        }

        reloading = false;
        PaymentsApi paymentApi = initState().retrofit.create(PaymentsApi.class);
        retrofit2.Call<SocietyPaymentImportConfig> call;

        // A positive id means the configuration already exists on the server, so it is updated.
        // Otherwise it is created.
        if(sourceConfig.id > 0)
            call = paymentApi.updateImportConfig(sourceConfig.societyId, sourceConfig);
        else
            call = paymentApi.createImportConfig(sourceConfig.societyId, sourceConfig);

        // Failures are only shown as an error, and the wizard stays open with its data, so the
        // user can save again.
        new ApiCallback<SocietyPaymentImportConfig>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String message) {
                errorNotifier.showError(message);
            }

            @Override
            public void onSuccess(SocietyPaymentImportConfig result)
            {
                // Code 37 announces the saved configuration
                Intent intent = new Intent("action");
                intent.putExtra("code", 37);
                intent.putExtra("configId", result.id);
                LocalBroadcastManager.getInstance(ImportSourceWizardActivity.this.getActivity()).sendBroadcast(intent);

                // Only for a newly created configuration, the returned result is opened in
                // ViewPaymentImportSourceActivity with downloadTemplate set. In both cases the
                // wizard then closes.
                if(sourceConfig.id <= 0) {
                    Intent viewIntent = new Intent(ImportSourceWizardActivity.this, ViewPaymentImportSourceActivity.class);
                    viewIntent.putExtra("societyId", societyId);
                    viewIntent.putExtra("configId", result.id);
                    viewIntent.putExtra("config", result);
                    viewIntent.putExtra("downloadTemplate", true);
                    startActivity(viewIntent);
                }

                finish();
            }
        };
    }

    /**
     * First page: edits the configuration's name and details and checks that the name is filled
     * in.
     */
    public static class BasicInfoFragment extends BaseFragment
    {
        private EditText nameInput;
        private EditText detailsInput;

        private SocietyDataSource2 host;

        public static BasicInfoFragment newInstance() {
            BasicInfoFragment fragment = new BasicInfoFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code)
        {
            // A broadcast can arrive after the fragment has been detached. It is ignored then.
            if(getActivity() == null)
                return;
            
            // Code 35 stores the fields into the configuration. Code 36 checks the name and marks
            // the field if it is empty.
            if(code == 35)
                saveBasicInfo();
            else if(code == 36){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        validateName();
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View root = inflater.inflate(R.layout.fragment_import_source_wizard_basic, container, false);
            host = (SocietyDataSource2) getActivity();

            nameInput = root.findViewById(R.id.name);
            detailsInput = root.findViewById(R.id.details);

            SocietyPaymentImportConfig config = host.getPaymentImportConfig();
            nameInput.setText(config.name);
            detailsInput.setText(config.details);

            // After a failed save the host flag is still set, so the error mark reappears when
            // this page's view is rebuilt.
            if(host.isSyncEnabled())
                validateName();

            return root;
        }

        /**
         * Clears old marks first. Because the name is trimmed before the check, a name of only
         * spaces counts as empty here.
         */
        private void validateName()
        {
            nameInput.setError(null);
            detailsInput.setError(null);

            String name = nameInput.getText().toString().trim();

            if (name.isEmpty()) {
                nameInput.setError(getString(R.string.error_field_required));
                nameInput.requestFocus();
            }
        }

        /**
         * Stores the fields before the view goes away, because FragmentPagerAdapter keeps the
         * fragment but destroys its view when the page moves out of the kept range.
         */
        @Override
        public void onDestroyView() {
            saveBasicInfo();
            super.onDestroyView();
        }

        /**
         * Stores the raw, untrimmed text into the shared configuration.
         */
        private void saveBasicInfo() {
            SocietyPaymentImportConfig config = host.getPaymentImportConfig();
            config.name = nameInput.getText().toString();
            config.details = detailsInput.getText().toString();
        }
    }

    /**
     * Second page: shows one PaymentItemEditor row per item, stacked in a LinearLayout with an add
     * entry at the bottom. Rows are written back to the configuration only by saveItems.
     */
    public static class InvoiceItemsFragment extends BaseFragment implements PaymentItemEditor.ItemActionListener
    {
        private SocietyDataSource2 host;
        private LinearLayout rowsContainer;
        private List<PaymentItemEditor> invoiceRows;

        public static InvoiceItemsFragment newInstance() {
            InvoiceItemsFragment fragment = new InvoiceItemsFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code)
        {
            // Code 35 writes the rows into the configuration before saveSource validates it.
            if(code == 35){
                saveItems();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // invoiceRows is recreated along with the view, so rows from an earlier view never mix
            // with the current ones.
            View root = inflater.inflate(R.layout.fragment_society_schedule_wizard_invoice_items, container, false);
            host = (SocietyDataSource2) getActivity();
            rowsContainer = root.findViewById(R.id.chargesList);

            ErrorHandler errorNotifier = new ErrorHandler(rowsContainer);
            invoiceRows = new ArrayList<>();

            populateRows(inflater, host.getPaymentImportConfig().items);
            return root;
        }
        
        /**
         * Rows are added in item order, and invoiceRows keeps the same order. The add entry must
         * stay the last child because addInvoiceRow inserts new rows just before it.
         */
        private void populateRows(LayoutInflater inflater, List<SocietyPaymentImportConfigItem> items)
        {
            View itemView;
            FragmentActivity activity = getActivity();
            
            for(SocietyPaymentImportConfigItem item : items) {
                itemView = inflater.inflate(R.layout.import_source_invoice_list_item, rowsContainer, false);
                PaymentItemEditor row = new PaymentItemEditor(activity, itemView, item, host, this);
                rowsContainer.addView(itemView);
                invoiceRows.add(row);
            }
            
            itemView = inflater.inflate(R.layout.add_new_list_entry, rowsContainer, false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addInvoiceRow();
                }
            });
            
            rowsContainer.addView(itemView);
        }

        /**
         * A new row gets the same defaults as the starting item of a new configuration, plus the
         * host's default Miscellaneous ledger. The item reaches the configuration only when
         * saveItems runs.
         */
        private void addInvoiceRow()
        {
            SocietyPaymentImportConfigItem item = new SocietyPaymentImportConfigItem();
            item.name = "";
            item.latePaymentRule = LatePaymentRule.None;
            item.latePaymentCharges = BigDecimal.ZERO;
            item.sgstCharges = item.cgstCharges = DialogUtils.nine;
            item.useHighestRange = true;
            item.ledgerId = host.getLedger(host.getLedgerVersion()).id;
            
            // Inflated with rowsContainer as parent but not attached, so the layout parameters fit
            // the container before the view is inserted below.
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.import_source_invoice_list_item, rowsContainer, false);
            PaymentItemEditor row = new PaymentItemEditor(getActivity(), itemView, item, host, this);
            
            invoiceRows.add(row);
            // Insert above the trailing "add new" entry
            rowsContainer.addView(itemView, rowsContainer.getChildCount() - 1);
        }

        @Override
        public void onDestroyView() {
            saveItems();
            super.onDestroyView();
        }

        /**
         * Finds the row by identity, drops it from invoiceRows and removes its view. A row not
         * found in the list still has its view removed.
         */
        @Override
        public void onDeleteRequested(PaymentItemEditor row)
        {
            int index = -1, i = 0;
            for(PaymentItemEditor item : invoiceRows) {
                if(item == row) {
                    index = i;
                    break;
                }
                i++;
            }
            
            if(index >= 0)
                invoiceRows.remove(index);
            
            rowsContainer.removeView(row.getRootView());
        }

        /**
         * Rebuilds the item list from the rows in on-screen order, replaces the configuration's
         * list and refreshes the cached summary lines. With no rows the list becomes empty, which
         * saveSource rejects.
         */
        private void saveItems()
        {
            List<SocietyPaymentImportConfigItem> items = new ArrayList<>();
            List<String> rolesSubtitle = new ArrayList<>();
            
            for(PaymentItemEditor row : invoiceRows) {
                items.add(row.getItem());
                rolesSubtitle.add(row.getSummaryText());
            }

            host.getPaymentImportConfig().items = items;
            host.setRoleNames(rolesSubtitle);
            
            // Code 51 tells the summary page that the items changed
            Intent intent = new Intent("action");
            intent.putExtra("code", 51);
            // Sent synchronously, so the summary page rebuilds before this method returns.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(intent);
        }
    }

    /**
     * Third page: lists late payment entries and edits them in a dialog that writes straight into
     * the configuration's latePayments list.
     */
    public static class LatePaymentFragment extends BaseFragment implements View.OnClickListener
    {
        private SocietyDataSource2 host;
        private ListView listView;
        private PaymentRowAdapter adapter;
        private View addEntryView;

        public static LatePaymentFragment newInstance() {
            LatePaymentFragment fragment = new LatePaymentFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        /**
         * There is nothing to store on a broadcast, because every change is written into the
         * configuration when its dialog is confirmed.
         */
        @Override
        protected void onBroadcastReceived(Intent intent, int code) {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View root = inflater.inflate(R.layout.fragment_society_schedule_wizard_late, container, false);
            host = (SocietyDataSource2) getActivity();
            listView = root.findViewById(android.R.id.list);
            listView.setEmptyView(root.findViewById(android.R.id.empty));
            root.findViewById(android.R.id.button1).setOnClickListener(this);
            return root;
        }

        /**
         * Fills the list from the configuration's late payment entries. The footer add entry is
         * hidden while the list is empty.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            adapter = new PaymentRowAdapter(getActivity(), host.getSocietySettings());
            listView.setAdapter(adapter);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            addEntryView = inflater.inflate(R.layout.add_new_list_entry, listView, false);
            listView.addFooterView(addEntryView);

            adapter.setSourceItems(host.getPaymentImportConfig().latePayments);
            adapter.notifyDataSetChanged();

            if(adapter.getCount() == 0)
                addEntryView.setVisibility(View.GONE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Footer rows come after the adapter's items, so a position at or past
                    // getCount is the add entry. Clicking it opens the dialog for a new entry with
                    // index -1.
                    if(position >= adapter.getCount()) {
                        LatePaymentConfig item = new LatePaymentConfig();
                        item.charges = BigDecimal.ZERO;
                        item.rule = LatePaymentRule.OnceFixed;
                        showLatePaymentDialog(item, -1);
                        
                    } else {
                        LatePaymentConfig item = (LatePaymentConfig) adapter.getItem(position);
                        showLatePaymentDialog(item, position);
                    }
                }
            });
        }

        @Override
        public void onClick(View view) {
            if(view.getId() == android.R.id.button1){
                LatePaymentConfig item = new LatePaymentConfig();
                item.charges = BigDecimal.ZERO;
                item.rule = LatePaymentRule.OnceFixed;
                showLatePaymentDialog(item, -1);
            }
        }

        /**
         * index is the entry's position in latePayments, or -1 for a new entry. On OK the dialog
         * updates the given item in place and stores it, then re-sorts the list.
         */
        private void showLatePaymentDialog(LatePaymentConfig item, int index)
        {
            View dialogView = View.inflate(getActivity(), R.layout.fragment_late_payment_config, null);
            Spinner spinner = dialogView.findViewById(R.id.latePaymentOption);
            EditText charges = dialogView.findViewById(R.id.latePayment);
            EditText monthEditor = dialogView.findViewById(android.R.id.text1);
            EditText dayEditor = dialogView.findViewById(android.R.id.text2);

            // The number fields are filled with the locale's number format, and the same format
            // parses them back on OK.
            charges.setText(NumberFormat.getInstance().format(item.charges.doubleValue()));
            monthEditor.setText(NumberFormat.getInstance().format(item.monthOffset));
            dayEditor.setText(NumberFormat.getInstance().format(item.dayOffset));

            // Spinner positions 0 to 5 stand for OnceFixed, OncePercent, DailyFixed, DailyPercent,
            // MonthlyFixed and MonthlyPercent. Any other rule opens at position 4.
            int selection = 4;
            switch (item.rule) {
                case OnceFixed: selection = 0; break;
                case OncePercent: selection = 1; break;
                case DailyFixed: selection = 2; break;
                case DailyPercent: selection = 3; break;
                case MonthlyFixed: selection = 4; break;
                case MonthlyPercent: selection = 5; break;
            }

            spinner.setSelection(selection);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            builder.setTitle("Configure late payment");
            builder.setMessage("Specify how you want to calculate late payment charges.");
            builder.setView(dialogView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    String amount = charges.getText().toString();
                    try {
                        // An empty, zero or negative amount removes an edited entry and discards a
                        // new one. If the text cannot be parsed, the exception is swallowed and
                        // the steps below still run, and charges keep their earlier value.
                        if(amount.isEmpty() || NumberFormat.getInstance().parse(amount).doubleValue() <= 0) {
                            if(index >= 0) {
                                host.getPaymentImportConfig().latePayments.remove(index);
                                adapter.setSourceItems(host.getPaymentImportConfig().latePayments);
                                adapter.notifyDataSetChanged();
                            }
                            return;
                        }
                    } catch (ParseException ignored) {}

                    // Maps the spinner position back to the rule, the inverse of the table above.
                    switch (spinner.getSelectedItemPosition()) {
                        case 0: item.rule = LatePaymentRule.OnceFixed; break;
                        case 1: item.rule = LatePaymentRule.OncePercent; break;
                        case 2: item.rule = LatePaymentRule.DailyFixed; break;
                        case 3: item.rule = LatePaymentRule.DailyPercent; break;
                        case 4: item.rule = LatePaymentRule.MonthlyFixed; break;
                        case 5: item.rule = LatePaymentRule.MonthlyPercent; break;
                    }

                    try {
                        // NumberFormat parses a leading number and ignores the rest, so "12.5abc"
                        // gives 12.5 in a locale that uses a dot as the decimal separator.
                        item.charges = BigDecimal.valueOf(NumberFormat.getInstance().parse(amount).doubleValue());
                    } catch (ParseException ignored) {}

                    String month = monthEditor.getText().toString();
                    String day = dayEditor.getText().toString();

                    // An empty field keeps the stored offset, and unreadable text gives 0.
                    // intValue drops any fraction, so "2.7" becomes 2.
                    if(!month.isEmpty()) {
                        try {
                            item.monthOffset = NumberFormat.getInstance().parse(month).intValue();
                        } catch (ParseException e) {
                            item.monthOffset = 0;
                        }
                    }

                    if(!day.isEmpty()) {
                        try {
                            item.dayOffset = NumberFormat.getInstance().parse(day).intValue();
                        } catch (ParseException e) {
                            item.dayOffset = 0;
                        }
                    }

                    SocietyPaymentImportConfig config = host.getPaymentImportConfig();
                    // Editing replaces the entry at its position. A new entry is appended before
                    // the sort.
                    if(index >= 0) {
                        config.latePayments.set(index, item);
                    } else {
                        config.latePayments.add(item);
                    }

                    // Keeps entries in ascending order by month offset, then day offset, so
                    // adapter positions equal list positions for the next edit. For example,
                    // month/day pairs (1,10), (0,15), (1,5) become (0,15), (1,5), (1,10). Equal
                    // pairs keep their order because the sort is stable.
                    Collections.sort(config.latePayments, new Comparator<LatePaymentConfig>() {
                        @Override
                        public int compare(LatePaymentConfig latePaymentConfig, LatePaymentConfig r1) {
                            if (latePaymentConfig.monthOffset != r1.monthOffset) {
                                return (latePaymentConfig.monthOffset < r1.monthOffset) ? -1 : 1;
                            } else {
                                if (latePaymentConfig.dayOffset < r1.dayOffset)
                                    return -1;
                                else if (latePaymentConfig.dayOffset > r1.dayOffset)
                                    return 1;
                                else
                                    return 0;
                            }
                        }
                    });

                    adapter.setSourceItems(config.latePayments);
                    adapter.notifyDataSetChanged();

                    // At least one entry now exists, so the footer add entry is shown.
                    addEntryView.setVisibility(View.VISIBLE);
                }
            });


            // Delete is offered only for existing entries. It hides the footer when the last entry
            // goes.
            if(index >= 0) {
                builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        host.getPaymentImportConfig().latePayments.remove(index);
                        adapter.setSourceItems(host.getPaymentImportConfig().latePayments);
                        adapter.notifyDataSetChanged();

                        if(adapter.getCount() == 0)
                            addEntryView.setVisibility(View.GONE);
                    }
                });
            }
            
            builder.show();
        }
    }

    /**
     * Fourth page: edits grace days, the online payment and advance switches, a maximum late
     * payment, a rounding method and bill visibility. Each setting is written into the shared
     * configuration.
     */
    public static class AdvanceSettingsFragment extends BaseFragment
    {
        private EditText graceDaysInput;
        private SwitchCompat onlinePaymentSwitch;
        private SwitchCompat advanceSwitch;
        private SwitchCompat maxLatePaymentSwitch;
        private SwitchCompat roundOffSwitch;
        private TextView maxLatePaymentText;
        private TextView roundOffTextView;
        private Spinner visibilitySpinner;
        private TextView visibilityInfoText;

        private SocietyDataSource2 host;

        public static AdvanceSettingsFragment newInstance() {
            AdvanceSettingsFragment fragment = new AdvanceSettingsFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code)
        {
            // Grace days are stored on code 35 and when the view is destroyed. An empty or
            // unreadable field gives 0, and a fraction is cut off, so "3.9" becomes 3.
            if(code == 35)
                saveGraceDays();
        }

        @Override
        public void onDestroyView() {
            saveGraceDays();
            super.onDestroyView();
        }

        private void saveGraceDays()
        {
            String gracePeriod = graceDaysInput.getText().toString();
            if(gracePeriod.isEmpty()) {
                host.getPaymentImportConfig().graceDays = 0;
            } else {
                try {
                    host.getPaymentImportConfig().graceDays = NumberFormat.getInstance().parse(gracePeriod).intValue();
                } catch (ParseException e) {
                    host.getPaymentImportConfig().graceDays = 0;
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View root = inflater.inflate(R.layout.fragment_import_payment_advance, container, false);
            host = (SocietyDataSource2) getActivity();

            visibilitySpinner = root.findViewById(android.R.id.list);
            visibilityInfoText = root.findViewById(android.R.id.text1);

            onlinePaymentSwitch = root.findViewById(R.id.enablePaymentGateway);
            advanceSwitch = root.findViewById(android.R.id.checkbox);
            graceDaysInput = root.findViewById(R.id.gracePeriod);

            maxLatePaymentSwitch = root.findViewById(R.id.enableMaxLatePayment);
            maxLatePaymentText = root.findViewById(R.id.maxLatePaymentText);

            roundOffSwitch = root.findViewById(R.id.enableRoundOff);
            roundOffTextView = root.findViewById(R.id.roundOffText);

            return root;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // Each switch is set from the configuration before its listener is attached, so
            // restoring a saved value does not open its dialog.
            SocietyPaymentImportConfig paySource = host.getPaymentImportConfig();

            if(paySource.maxLatePaymentType != 0) {
                maxLatePaymentSwitch.setChecked(true);
                updateMaxLatePaymentText();
            }

            // Turning the switch on opens the dialog, which sets the type. Turning it off sets
            // type 0 and hides the text but leaves the stored amount.
            maxLatePaymentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b) {
                        showMaxLatePaymentDialog();
                    } else {
                        host.getPaymentImportConfig().maxLatePaymentType = 0;
                        maxLatePaymentText.setVisibility(View.GONE);
                    }
                }
            });

            maxLatePaymentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMaxLatePaymentDialog();
                }
            });

            if(paySource.rounding != 0) {
                roundOffSwitch.setChecked(true);
                updateRoundOffText();
            }

            roundOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b) {
                        showRoundOffDialog();
                    } else {
                        host.getPaymentImportConfig().rounding = 0;
                        roundOffTextView.setVisibility(View.GONE);
                    }
                }
            });
            roundOffTextView.setOnClickListener(this::onRoundOffTextClick);

            // The online payment and advance listeners are attached before setChecked. A switch
            // that changes state here writes the same value back.
            graceDaysInput.setText(String.valueOf(host.getPaymentImportConfig().graceDays));
            onlinePaymentSwitch.setOnCheckedChangeListener(this::onOnlinePaymentChanged);
            advanceSwitch.setOnCheckedChangeListener(this::onAllowAdvanceChanged);

            onlinePaymentSwitch.setChecked(host.getPaymentImportConfig().onlinePayment);
            advanceSwitch.setChecked(host.getPaymentImportConfig().allowAdvance);

            // Visibility values 1 to 3 select the matching spinner position, while 0 or any other
            // value selects position 0. Value 3 also shows the tag explanation.
            switch (paySource.visibility) {
                case 1: visibilitySpinner.setSelection(1); break;
                case 2: visibilitySpinner.setSelection(2); break;
                case 3: {
                    visibilitySpinner.setSelection(3);
                    updateVisibilityText();
                    break;
                }
                default: visibilitySpinner.setSelection(0); break;
            }

            // Position 3 shows the tag text, creating the tags first if needed. Other positions
            // hide it.
            visibilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    switch (i) {
                        case 1: host.getPaymentImportConfig().visibility = 1; break;
                        case 2: host.getPaymentImportConfig().visibility = 2; break;
                        case 3: host.getPaymentImportConfig().visibility = 3; break;
                        default: host.getPaymentImportConfig().visibility = 0; break;
                    }

                    if(i == 3)
                        updateVisibilityText();
                    else
                        visibilityInfoText.setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
        }

        /**
         * Shows which tags control bill visibility. When the configuration lacks either tag id, it
         * creates an owner tag and a tenant tag on the server, stores the missing ids and calls
         * itself again, which then takes the first branch.
         */
        private void updateVisibilityText()
        {
            SocietyPaymentImportConfig config = host.getPaymentImportConfig();
            SocietyApi societyApi = getClientHolder().retrofit.create(SocietyApi.class);

            if(config.ownerViewTagId > 0 && config.tenantViewTagId > 0) {

                visibilityInfoText.setVisibility(View.VISIBLE);
                // Tag names are looked up by id in the host's tag map.
                visibilityInfoText.setText("Bill will be visible to flat owner if flat has '" +
                        host.getSocietyTags().get(config.ownerViewTagId).tag + "' tag." +
                        " Bill will be visible to tenants if flat has '" +
                        host.getSocietyTags().get(config.tenantViewTagId).tag + "' tag." +
                        " Bill will be visible to all members if none of these tag present in flat.");

            } else {
                // Create the owner and tenant tags first, then show the text
                List<SocietyTag> tags = new ArrayList<>();
                SocietyTag tag = new SocietyTag();
                tag.societyId = config.societyId;
                tag.tag = "Owner Bill";
                tags.add(tag);

                tag = new SocietyTag();
                tag.societyId = config.societyId;
                tag.tag = "Tenant Bill";
                tags.add(tag);

                retrofit2.Call<List<SocietyTag>> call =
                        societyApi.createTags(config.societyId, tags);

                // The host's data provider, the activity, is passed as the callback's owner,
                // because this fragment itself does not implement that interface.
                new ApiCallback<List<SocietyTag>>(call, getClientHolder(), host.getDataSource()) {
                    @Override
                    public void onError(int errorCode, String message) {
                        host.getSettingsPanel().showError(message);
                    }

                    @Override
                    public void onSuccess(List<SocietyTag> result)
                    {
                        // The fragment may have been detached while the request ran. The response
                        // is dropped then.
                        if(AdvanceSettingsFragment.this.getContext() == null)
                            return;

                        // Code 50 announces the newly created tags
                        Intent intent = new Intent("action");
                        intent.putExtra("code", 50);
                        LocalBroadcastManager.getInstance(AdvanceSettingsFragment.this.getContext()).sendBroadcast(intent);

                        // The first returned tag is used as the owner tag and the second as the
                        // tenant tag, the order in which they were sent. Both go into the shared
                        // map so the text can name them.
                        host.getSocietyTags().put(result.get(0).id, result.get(0));
                        host.getSocietyTags().put(result.get(1).id, result.get(1));

                        SocietyPaymentImportConfig config = host.getPaymentImportConfig();
                        // Only ids that are still missing are replaced, so an existing owner or
                        // tenant tag is kept.
                        if(config.ownerViewTagId <= 0)
                            config.ownerViewTagId = result.get(0).id;

                        if(config.tenantViewTagId <= 0)
                            config.tenantViewTagId = result.get(1).id;

                        updateVisibilityText();
                    }
                };
            }
        }

        private void onOnlinePaymentChanged(CompoundButton compoundButton, boolean enabled){
            host.getPaymentImportConfig().onlinePayment = enabled;
        }

        private void onAllowAdvanceChanged(CompoundButton compoundButton, boolean enabled){
            host.getPaymentImportConfig().allowAdvance = enabled;
        }

        /**
         * Spinner position 0 means type 1, a fixed amount. Position 1 means type 2, a percentage
         * of the invoice item total, as updateMaxLatePaymentText shows.
         */
        private void showMaxLatePaymentDialog()
        {
            View dialogView = View.inflate(getActivity(), R.layout.fragment_max_late_payment, null);
            Spinner spinner = dialogView.findViewById(R.id.latePaymentOption);
            EditText charges = dialogView.findViewById(R.id.latePayment);

            SocietyPaymentImportConfig config = host.getPaymentImportConfig();
            if(config.maxLatePayment != null)
                charges.setText(NumberFormat.getInstance().format(config.maxLatePayment.doubleValue()));

            // Type 2 opens on position 1. Type 0 or 1 opens on position 0.
            spinner.setSelection(config.maxLatePaymentType == 2 ? 1 : 0);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            builder.setTitle("Configure maximum late payment");
            builder.setMessage("Specify maximum late payment that can be added to generated bill.");
            builder.setView(dialogView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    String amount = charges.getText().toString();
                    // An empty, zero or negative amount turns the switch off. The switch's
                    // listener then resets the type to 0 and hides the text.
                    if(amount.isEmpty() || DialogUtils.parseAmount(amount).compareTo(BigDecimal.ZERO) <= 0) {
                        maxLatePaymentSwitch.setChecked(false);

                    } else {
                        switch (spinner.getSelectedItemPosition()) {
                            case 0: host.getPaymentImportConfig().maxLatePaymentType = 1; break;
                            case 1: host.getPaymentImportConfig().maxLatePaymentType = 2; break;
                        }

                        // Uses scale 2 with rounding mode 4, BigDecimal's half-up mode, so 12.345
                        // is stored as 12.35 and 12.344 as 12.34.
                        host.getPaymentImportConfig().maxLatePayment = DialogUtils.parseAmount(amount).setScale(2, 4);
                        updateMaxLatePaymentText();
                    }
                }

            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel or back turns the switch off only when no maximum had been set
                    // before. An existing setting stays.
                    if(host.getPaymentImportConfig().maxLatePaymentType == 0)
                        maxLatePaymentSwitch.setChecked(false);
                    dialogInterface.dismiss();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if(host.getPaymentImportConfig().maxLatePaymentType == 0)
                        maxLatePaymentSwitch.setChecked(false);
                }
            })
                    .show();
        }

        /**
         * Type 1 shows the amount as it is. Other types show it as a percent of the invoice item
         * total.
         */
        private void updateMaxLatePaymentText()
        {
            maxLatePaymentText.setVisibility(View.VISIBLE);
            if(host.getPaymentImportConfig().maxLatePaymentType == 1) {
                maxLatePaymentText.setText(DialogUtils.fromHtml("Maximum <font color='blue'><b>" +
                        host.getPaymentImportConfig().maxLatePayment.toPlainString() + "</b></font>"));
            } else {
                maxLatePaymentText.setText(DialogUtils.fromHtml("Maximum <font color='blue'><b>" +
                        host.getPaymentImportConfig().maxLatePayment.toPlainString() + "%</b></font> of invoice item total"));
            }
        }

        private void onRoundOffTextClick(View view)
        {
            showRoundOffDialog();
        }

        /**
         * Rounding codes map to spinner positions both ways: code 3 is position 0 (round up), 4 is
         * 1 (round down), 1 is 2 (half up) and 2 is 3 (half down). A code of 0 opens on position
         * 2.
         */
        private void showRoundOffDialog()
        {
            View dialogView = View.inflate(getActivity(), R.layout.fragment_round_off_dialog, null);
            Spinner spinner = dialogView.findViewById(R.id.spinner1);
            TextView infoText = dialogView.findViewById(android.R.id.text1);

            int selection;

            switch (host.getPaymentImportConfig().rounding) {
                case 1: selection = 2; break;
                case 2: selection = 3; break;
                case 3: selection = 0; break;
                case 4: selection = 1; break;
                default: selection = 2; break;
            }

            // The listener is set before setSelection, so the info text also follows the opening
            // choice.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    switch (i) {
                        case 0: infoText.setText(R.string.round_up_info); break;
                        case 1: infoText.setText(R.string.round_down_info); break;
                        case 2: infoText.setText(getText(R.string.round_half_up_info)); break;
                        case 3: infoText.setText(getText(R.string.round_half_down_info)); break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
            spinner.setSelection(selection);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            builder.setTitle("Configure Round Off");
            builder.setMessage("Select Round off method you want to use for invoice items.");
            builder.setView(dialogView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // OK stores the code for the chosen position, the inverse of the table above.
                    switch (spinner.getSelectedItemPosition()) {
                        case 0: host.getPaymentImportConfig().rounding = 3; break;
                        case 1: host.getPaymentImportConfig().rounding = 4; break;
                        case 2: host.getPaymentImportConfig().rounding = 1; break;
                        case 3: host.getPaymentImportConfig().rounding = 2; break;
                    }

                    updateRoundOffText();
                }

            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel or back turns the switch off only if no rounding had been set before.
                    if(host.getPaymentImportConfig().rounding == 0)
                        roundOffSwitch.setChecked(false);
                    dialogInterface.dismiss();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if(host.getPaymentImportConfig().rounding == 0)
                        roundOffSwitch.setChecked(false);
                }
            })
                    .show();
        }

        /**
         * Codes 1 to 4 name their method. 0 or any other code leaves the label empty.
         */
        private void updateRoundOffText()
        {
            roundOffTextView.setVisibility(View.VISIBLE);
            String rounding = "";

            switch (host.getPaymentImportConfig().rounding) {
                case 1: rounding = "Round Half Up"; break;
                case 2: rounding = "Round Half Down"; break;
                case 3: rounding = "Round Up"; break;
                case 4: rounding = "Round Down"; break;
            }

            roundOffTextView.setText(DialogUtils.fromHtml("<font color='blue'><b>" + rounding + "</b></font> item amount"));
        }
    }

    /**
     * Last page: builds an HTML summary of the configuration. When the name is missing or a
     * metered item has no conditions, it shows errors instead of the item list.
     */
    public static class SummaryFragment extends BaseFragment
    {
        private String summaryHtml;
        private SocietyDataSource2 host;
        private TextView summaryView;

        public static SummaryFragment newInstance() {
            SummaryFragment fragment = new SummaryFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code)
        {
            // Code 51 comes from the items page after it stores its rows.
            if(code == 51) {
                buildSummary();
            }
        }

        /**
         * The pager calls this when the page becomes visible or hidden. It can run before the
         * fragment is attached, when getActivity is null, and nothing is built then.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser)
        {
            super.setUserVisibleHint(isVisibleToUser);
            if((host = (SocietyDataSource2) getActivity()) == null)
                return;
            
            buildSummary();
        }
        
        /**
         * A missing name or a metered item without conditions marks the summary invalid. Only the
         * first such item is reported.
         */
        private void buildSummary() {
            StringBuilder builder = new StringBuilder();
            boolean valid = true;
            SocietyPaymentImportConfig config = host.getPaymentImportConfig();

            if(config.name != null && !config.name.isEmpty())
                builder.append("<b>Name:</b> ").append(config.name);
            else {
                valid = false;
                builder.append("<font color='red'>Error: Missing Source name</font>");
            }

            for(SocietyPaymentImportConfigItem item : config.items) {
                // Type 1 is a metered item
                if(item.type == 1 &&
                   (item.conditions == null || item.conditions.isEmpty())) {

                    valid = false;
                    builder.append("<font color='red'>Error: Missing Unit Price of one or more metered item</font>");
                    break;
                }
            }

            // Items and the ready message are listed only when the summary is valid.
            if(valid) {
                builder.append("<br/><br/><b>Invoice Item(s):</b>");
                List<String> rolesSubtitle = host.getRoleNames();
                String subTitle;

                // With no cached lines, for example when the items page has not stored its rows
                // yet, each item's description is built here and saved back through the host for
                // later calls.
                if(rolesSubtitle.isEmpty()) {
                    
                    SocietySettings settings = host.getSocietySettings();
                    LongSparseArray<Ledger> ledgers = host.getLedgers();

                    for(SocietyPaymentImportConfigItem item : config.items) {
                        subTitle = PaymentItemEditor.buildItemDescription(item, ledgers, settings);
                        builder.append("<br/>   ").append(subTitle);
                        // This adds to the list returned by getRoleNames, the same list that is
                        // then handed back to setRoleNames.
                        rolesSubtitle.add(subTitle);
                    }
                    
                    host.setRoleNames(rolesSubtitle);
                    
                } else {
                    for(String s : host.getRoleNames())
                        builder.append("<br/>   ").append(s);
                }

                builder.append("<br/>");
                
                // The message differs between a new configuration (id 0 or less) and an update.
                if(config.id <= 0) {
                    builder.append("<br/><font color='#005608'>").append(getActivity().getString(R.string.import_source_ready_message)).append("</font>");
                } else {
                    builder.append("<br/><font color='#005608'>")
                            .append("Import source is ready to be updated. Changes will be applied to future payments only. Past payments will not be changed.")
                            .append("</font>");
                }
            }

            summaryHtml = builder.toString();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // buildSummary can run before the view exists. onResume applies the cached HTML
                    // later.
                    if(summaryView != null)
                        summaryView.setText(DialogUtils.fromHtml(summaryHtml));
                }
            });
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View root = inflater.inflate(R.layout.fragment_society_schedule_wizard_summary, container, false);
            host = (SocietyDataSource2) getActivity();
            summaryView = root.findViewById(R.id.summaryText);
            
            buildSummary();
            return root;
        }

        @Override
        public void onResume() {
            super.onResume();
            // summaryView is set in onCreateView, which runs before onResume.
            if(summaryHtml != null)
                summaryView.setText(DialogUtils.fromHtml(summaryHtml));
        }
    }

    /**
     * Creates the five pages in the order that updateStepHeader titles them. FragmentPagerAdapter
     * keeps each fragment once made and destroys only its view when the page moves out of range;
     * the pages store their input in onDestroyView for that case.
     */
    public static class WizardPagerAdapter extends FragmentPagerAdapter
    {
        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position) {
                case 0: return BasicInfoFragment.newInstance();
                case 1: return InvoiceItemsFragment.newInstance();
                case 2: return LatePaymentFragment.newInstance();
                case 3: return AdvanceSettingsFragment.newInstance();
            }
            
            // Position 4, and any position not listed above, gives the summary page.
            return SummaryFragment.newInstance();
        }

        @Override
        public int getCount() {
            // The last position, 4, is the summary page, where the next button becomes SAVE.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Back steps to the previous page. Only on the first page does it leave the wizard.
     */
    @Override
    public void onBackPressed()
    {
        if(pager.getCurrentItem() == 0)
            super.onBackPressed();
        else
            pager.setCurrentItem(pager.getCurrentItem() - 1);
    }
}
