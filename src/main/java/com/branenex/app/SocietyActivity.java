/*
 * Runs the screen for creating a new society or editing an existing one, as a tabbed pager of
 * details, settings and, for existing societies only, license fragments. The fragments reach the
 * activity's shared society and settings state, location lookup, license purchase, coupon and
 * receipt actions through listener interfaces. Saving goes through a chain: validate the details,
 * create or update the society, save settings for a new society only, then upload any cropped
 * picture, broadcast code 84 with the result and finish. Downloads that need storage permission
 * record their pending work in fields and resume it in the permission callback.
 */
package com.branenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.google.android.material.tabs.TabLayout;
import com.branenex.model.LedgerType;
import com.branenex.model.ResourceState;
import com.branenex.model.Society;
import com.branenex.model.SocietyDataChangeInfo;
import com.branenex.model.SocietySettings;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.RequestCodes;
import app.api.ResourceApi;
import app.api.SocietyApi;
import app.api.StringRecord;
import app.callback.SocietyImageUploadTask;
import app.callback.TaskCallback;

import retrofit2.Call;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SocietyActivity extends LocationPermissionActivity
                             implements SocietyDetailFragment.SocietyDetailListener,
                                        SocietySettingsFragment.SocietySettingsListener,
                                        SocietyLicenseFragment.SocietyLicenseListener {

    /**
     * The model the fragments read and edit. It is loaded from the server for an existing society,
     * built locally or restored from saved state for a new one, and replaced by the server's
     * response after a save.
     */
    private Society society;
    /**
     * societyId of 0 or less marks a new society until a create succeeds and the returned id is
     * adopted. pendingReceiptId holds a payment id while storage permission is awaited, and 0
     * means none is pending.
     */
    private long societyId, pendingReceiptId;
    /**
     * showLicense and showSettings choose the first tab in setupPager, and exportPending queues an
     * export until storage permission is granted.
     */
    private boolean isNewSociety, showLicense, showSettings, exportPending;
    /**
     * Set only by a successful crop. When it is null, uploadSocietyImage skips the upload and
     * finishes at once.
     */
    private Uri imageUri;
    /**
     * Built with defaults in onCreate for a new society, otherwise only set through
     * onSettingsChanged. saveSettings sends this object.
     */
    private SocietySettings settings;
    private ErrorHandler progressHelper;
    private SocietyPagerAdapter pagerAdapter;
    private ViewPager viewPager;


    /**
     * Keeps references to the details and settings fragments so the activity can call them
     * directly, for example to validate fields or to show the cropped picture.
     */
    private class SocietyPagerAdapter extends FragmentPagerAdapter {
        private SocietyDetailFragment detailsFragment;
        private SocietySettingsFragment settingsFragment;

        SocietyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A new society has no license tab, so it gets 2 pages, and an existing society gets
            // 3.
            return isNewSociety ? 2 : 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.details);
                case 1:
                    return getString(R.string.settings);
                case 2:
                    return getString(R.string.license);
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the FragmentManager can hand back a restored fragment instead of
            // one made by getItem, so capturing the returned object keeps the cached references
            // pointing at the live instances.
            Object object = super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    detailsFragment = (SocietyDetailFragment) object;
                    break;
                case 1:
                    settingsFragment = (SocietySettingsFragment) object;
                    break;
            }
            return object;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return getDetailsFragment();
                case 1:
                    return getSettingsFragment();
                default:
                    // Position 2 and any higher position build a fresh license fragment on each
                    // call, with no cached reference.
                    return SocietyLicenseFragment.newInstance(societyId);
            }
        }

        /**
         * Returns the captured or cached fragment, or creates one if the pager has not made it
         * yet, so callers always receive a non-null fragment.
         */
        SocietyDetailFragment getDetailsFragment() {
            if (detailsFragment == null) {
                detailsFragment = SocietyDetailFragment.newInstance(societyId);
            }
            return detailsFragment;
        }

        SocietySettingsFragment getSettingsFragment() {
            if (settingsFragment == null) {
                settingsFragment = SocietySettingsFragment.newInstance(societyId);
            }
            return settingsFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE for every item makes the ViewPager treat every page as
            // changed and rebuild it when the data set changes.
            return POSITION_NONE;
        }
    }

    @Override
    public void onPaymentSelected(long paymentId) {
        // Without storage permission the payment id is remembered and the request is made with
        // code 8, the same code export uses. onRequestPermissionsResult then resumes the download.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingReceiptId = paymentId;
            int requestCode = 8;
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        downloadLicenseReceipt(paymentId);
    }

    private void downloadLicenseReceipt(long paymentId) {
        progressHelper.dismissSnackbar();

        // The payment id and the current epoch millis keep repeated downloads apart, for example
        // payment 42 becomes LicenseReceipt_42_<millis>.pdf.
        String fileName = "LicenseReceipt_" + paymentId + "_" + new Date().getTime() + ".pdf";
        String resource = "/rest/service-payments/" + paymentId + "/receipt";

        DialogUtils.downloadFile(this, initState(), progressHelper, resource,
                fileName, "License Payment Receipt");
    }

    @Override
    public void onBuyLicenseClicked() {
        progressHelper.dismissSnackbar();

        DialogUtils.showAmountInput(this, getString(R.string.purchase_license),
                getString(R.string.enter_amount), new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String inputValue) {
                        // Empty input is rejected before any parsing happens.
                        if (inputValue.isEmpty()) {
                            progressHelper.showError(getString(R.string.enter_valid_amount));
                            return;
                        }
                        // When parsing fails, amount stays 0 and the minimum check rejects it.
                        // NumberFormat uses the default locale and reads only a leading number, so
                        // "1,500" gives 1500 in an English locale and "15abc" gives 15.
                        double amount = 0;
                        try {
                            amount = NumberFormat.getInstance().parse(inputValue).doubleValue();
                        } catch (ParseException ignored) { }
                        // Amounts of 10 or less are rejected, so 10 is refused and 10.5 passes.
                        if (amount <= 10) {
                            progressHelper.showError(getString(R.string.amount_min_ten));
                            return;
                        }

                        // The query carries inputValue exactly as typed, not the parsed double,
                        // and the payment activity receives that same string.
                        final String url = ApiSession.getInstance().getBaseUrl() +
                                "/rest/societies/" + societyId + "/license/renew/online/mobikwik" +
                                "?client=mobile&amount=" + inputValue;

                        // This request runs first. The payment screen opens only when the request
                        // succeeds, and it gets the same url.
                        Call<ResourceState> call = initState().loadingDialog.createService(ResourceApi.class)
                                .fetchResource(url);
                        new ApiCallback<ResourceState>(call, initState(),
                                    SocietyActivity.this) {

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                // Error code 50022 leads to the missing-information prompt, and
                                // every other error is shown as a message.
                                if (errorCode == 50022) {
                                   showMissingInfoDialog();
                                } else {
                                    progressHelper.showError(errorMessage);
                                }
                            }

                            @Override
                            public void onSuccess(ResourceState result) {
                                Intent intent = new Intent(SocietyActivity.this, MobikwikPaymentActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("amount", inputValue);
                                // The result comes back under request code 34, which
                                // onDeferredActivityResult hands to handlePaymentSuccess.
                                startActivityForResult(intent, 34);
                            }
                        };
                    }

                    @Override
                    public void onTextCancelled() { }
                }
        );

    }

    private void showMissingInfoDialog() {
        // The dialog is passed false and offers two choices: yes opens user settings, and no shows
        // the cancellation message.
        DialogUtils.showYesNoDialog(this, getString(R.string.missing_information),
                getString(R.string.missing_info_for_online_payment), false,
                new DialogUtils.YesNoListener() {

                    @Override
                    public void onYes() {
                        Intent intent = new Intent(SocietyActivity.this, UserSettingsActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onNo() {
                        progressHelper.showError(getString(R.string.payment_cancelled_missing_info));
                    }
                });
    }

    @Override
    public void onCouponClicked() {
        progressHelper.dismissSnackbar();

        // The value 144 is passed straight to the text input dialog.
        DialogUtils.showTextInputDialog(this, "Use Coupon",
                "Enter coupon code", 144,
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String inputValue) {
                        if (inputValue.isEmpty()) {
                            progressHelper.showError("Enter valid code");
                            return;
                        }
                        // The coupon text is sent as entered, once it is known to be non-empty.
                        Call<ResourceState> call = initState().loadingDialog
                                .createService(SocietyApi.class)
                                .redeemLicenseCoupon(societyId, inputValue);
                        new ApiCallback<ResourceState>(call, initState(),
                                                        SocietyActivity.this) {

                            @Override
                            public void onSuccess(ResourceState result) {
                                Toast.makeText(SocietyActivity.this, "Coupon Applied Successfully", Toast.LENGTH_SHORT).show();
                                // Sends the same synchronous code-60 broadcast that
                                // handlePaymentSuccess sends after an online payment.
                                Intent intent = new Intent("action");
                                intent.putExtra("code", 60);
                                LocalBroadcastManager.getInstance(SocietyActivity.this).sendBroadcastSync(intent);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                progressHelper.showError(errorMessage);
                            }
                        };
                    }

                    @Override
                    public void onTextCancelled() { }
                }
        );
    }

    @Override
    public void onChangePicture() {
        // The crop result comes back to onDeferredActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this);
    }

    @Override
    public Society getSociety() {
        return society;
    }

    @Override
    public void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are sent by request code: 14 comes from import, 34 from the online payment
        // screen, and the crop code from the image cropper.
        if (requestCode == 14) {
            if (resultCode == RequestCodes.requestContact) {

                // After an import returns the matching result code, society data is fetched again
                // through the shared data loader with a callback that overrides nothing.
                getSocietyDataLoader().fetchSocietyData(this, societyId,
                        new TaskCallback<SocietyDataChangeInfo>() {
                        });
            }
        } else if (requestCode == 34) {
            if (resultCode == RequestCodes.requestFile) {
                // The amount string returned by the payment screen is carried into the
                // journal-entry prompt.
                String amount = data.getStringExtra("amount");
                handlePaymentSuccess(amount);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before the result code is checked, which is why the error
            // branch also checks it for null.
            CropImageView.CropResult cropResult = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // The URI is kept for uploadSocietyImage after the save, and the details fragment
                // shows it as a preview.
                this.imageUri = cropResult.getUriContent();
                pagerAdapter.getDetailsFragment().setPictureUri(imageUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE &&
                    cropResult != null) {
                Exception error = cropResult.getError();
                progressHelper.showError(error.getMessage());
            }
        }
    }

    @Override
    protected void onLocationReceived(double latitude, double longitude) {
        // The coordinates are stored at once, so they stay on the society even if the address
        // lookup returns nothing.
        society.longitude = longitude;
        society.latitude = latitude;

        new AddressLookup(this, latitude, longitude, new TaskCallback<List<StringRecord>>() {
            @Override
            protected void onSuccess(List<StringRecord> result) {
                // An empty lookup result leaves every address field as it was.
                if (result.isEmpty()) return;

                // The results are merged into one record, and only its non-null values overwrite
                // society fields, so a partial match keeps the existing values for the rest.
                StringRecord record = AddressLookup.mergeResults(result);

                if (record.value1 != null)
                    society.country = record.value1;
                if (record.value2 != null)
                    society.city = record.value2;
                if (record.value3 != null)
                    society.pinCode = record.value3;
                if (record.value4 != null)
                    society.state = record.value4;
                if (record.value6 != null)
                    society.addressLine2 = record.value6;
                if (record.value5 != null)
                    society.addressLine1 = record.value5;

                // The details fragment redraws its address views from the fields updated above.
                pagerAdapter.getDetailsFragment().populateAddress();
            }
        });
    }

    @Override
    public void updateAddress(double latitude, double longitude) {
        // A manually chosen point takes the same path as a device location fix.
        onLocationReceived(latitude, longitude);
    }

    @Override
    public void onSettingsChanged(SocietySettings settings) {
        // Keeps the fragment's latest settings object, which saveSettings later sends for a new
        // society.
        this.settings = settings;
    }

    @Override
    public void showError(String message) {
        progressHelper.showError(message);
    }

    /**
     * Opens a journal entry with the license purchase already filled in: cash account credited,
     * miscellaneous expense debited, and the paid amount as text.
     */
    private void openJournalEntry(String amount) {
        Intent intent = new Intent(this, JournalEntryActivity.class);
        intent.putExtra("societyId", societyId);
        intent.putExtra("preSelectCategory", "BuyBranenex");
        intent.putExtra("creditDefault", LedgerType.CashAccount.toString());
        intent.putExtra("debitDefault", LedgerType.MiscellaneousExpense.toString());
        intent.putExtra("narration", "License Purchased");
        intent.putExtra("amount", amount);
        startActivity(intent);
    }

    private void handlePaymentSuccess(final String amount) {
        // sendBroadcastSync delivers to receivers before the dialog below is shown.
        Intent intent = new Intent("action");
        intent.putExtra("code", 60);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);

        // The callback opens the prefilled journal entry for the amount that was paid.
        DialogUtils.showMessageDialog(this, "Payment successful",
                "Would you like to add journal entry in account books for this purchase?",
                true, () -> openJournalEntry(amount));
    }

    private void loadSociety() {
        // The pager is set up only after the society arrives, so the fragments never see a null
        // society for an existing id.
        Call<Society> call = initState().loadingDialog.createService(SocietyApi.class)
                .getSociety(societyId);
        new ApiCallback<Society>(call, initState(), this) {
            @Override
            public void onSuccess(Society result) {
                society = result;
                setupPager();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                progressHelper.showError(errorMessage);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society);

        Intent intent = getIntent();
        // A missing extra gives 0, which marks the screen as creating a new society.
        societyId = intent.getLongExtra("societyId", 0);

        showLicense = intent.getBooleanExtra("showLicense", false);
        // showView can turn on either flag, and the showLicense extra can also set license. When
        // both are on, setupPager chooses license.
        String showView = intent.getStringExtra("showView");
        if (showView != null && !showView.isEmpty()) {
            switch (showView) {
                case "settings":
                    showSettings = true;
                    break;
                case "license":
                    showLicense = true;
                    break;
            }
        }

        isNewSociety = (societyId <= 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pagerAdapter = new SocietyPagerAdapter(
                getSupportFragmentManager());

        viewPager = findViewById(R.id.container);
        TabLayout tabLayout = findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);

        progressHelper = new ErrorHandler(this);

        // A restored society keeps a new society's unsaved edits across recreation. For an
        // existing id, loadSociety replaces it anyway.
        if (savedInstanceState != null) {
            society = (Society) savedInstanceState.getSerializable("society");
        }

        if (societyId > 0) {
            setTitle(getString(R.string.edit_society));
            loadSociety();
        } else {
            // A blank society is built only when nothing was restored, using the name passed by
            // the caller and merchantId 0.
            if (society == null) {
                society = new Society();
                society.name = intent.getStringExtra("name");
                society.merchantId = 0L;
            }

            // New society
            settings = new SocietySettings();
            // Settings defaults are rebuilt on every creation of a new-society screen, unlike the
            // society itself, which is restored.
            TimeZone tz = TimeZone.getDefault();
            settings.timezoneId = tz.getID(); // Set timezone on android then pass it to server
            settings.acceptJoinRequests = true;
            settings.autoAddMembersWithApartment = true;
            settings.autoRemoveMembersWithApartment = true;
            settings.rentAgreementRequired = true;
            settings.directoryVisible = false;
            settings.allowStaffAdd = true;
            settings.showWelcomeMessage = true;
            settings.acceptInterSociety = true;
            settings.enableHelpDesk = true;
            settings.communityTicket = true;
            settings.allowVendorAssign = true;
            settings.allowPoll = true;
            settings.allowChat = true;
            settings.allowChatGroups = true;

            // Currency.getInstance throws for a locale with no country; the currency code then
            // stays null and the default below applies.
            Currency currency = null;
            try {
                currency = Currency.getInstance(Locale.getDefault());
            } catch (IllegalArgumentException ignored) { }
            // The currency code and symbol come from the default locale's currency when one could
            // be found.
            if (currency != null) {
                settings.currency = currency.getCurrencyCode();
                settings.currSymbol = currency.getSymbol();
            }
            if (settings.currency != null) {
                // Maps the currency code to an abbreviation, a long name and a subunit name. For
                // example, an en_US locale gives USD and so "$", "Dollar" and "Cent", while
                // several cases reuse the locale's symbol as the abbreviation.
                switch(settings.currency.toUpperCase()) {
                    case "BDT":
                        settings.currAbbrev = "Tk"; settings.currLong = "Taka";
                        settings.currDecimal = "poisha"; break;
                    case "JMD":
                        settings.currAbbrev = "$"; settings.currLong = "Dollar";
                        settings.currDecimal = "Cent"; break;
                    case "GBP":
                        settings.currAbbrev = settings.currSymbol; settings.currLong = "Pound";
                        settings.currDecimal = "penny"; break;
                    case "LKR":
                        settings.currAbbrev = "Rs."; settings.currLong = "Rupees";
                        settings.currDecimal = "Cent"; break;
                    case "CRC":
                        settings.currAbbrev = settings.currSymbol; settings.currLong = "Colon";
                        settings.currDecimal = "Céntimo"; break;
                    case "EGP":
                        settings.currAbbrev = settings.currSymbol; settings.currLong = "Pound";
                        settings.currDecimal = "Qirsh"; break;
                    case "SAR":
                        settings.currAbbrev = settings.currSymbol; settings.currLong = "Riyal";
                        settings.currDecimal = "Halala"; break;
                    case "BHD":
                        settings.currAbbrev = "BD"; settings.currLong = "Dinar";
                        settings.currDecimal = "Fils"; break;
                    case "ZAR":
                        settings.currAbbrev = "R"; settings.currLong = "Rand";
                        settings.currDecimal = "Cent"; break;
                    case "MYR":
                        settings.currAbbrev = settings.currSymbol; settings.currLong = "Dollar";
                        settings.currDecimal = "Sen"; break;
                    case "SGD": case "USD": case "AUD": case "CAD":
                        settings.currAbbrev = "$"; settings.currLong = "Dollar";
                        settings.currDecimal = "Cent"; break;
                    case "THB":
                        settings.currAbbrev = settings.currSymbol; settings.currLong = "Baht";
                        settings.currDecimal = "Satang"; break;
                    case "AED":
                        settings.currAbbrev = settings.currSymbol; settings.currLong = "Diram";
                        settings.currDecimal = "File"; break;
                    default:
                        // Any other code uses its symbol as the abbreviation, "Paise" as the
                        // subunit and Currency's localized display name as the long name.
                        settings.currAbbrev = settings.currSymbol;
                        settings.currDecimal = "Paise";
                        settings.currLong = currency.getDisplayName();
                        break;
                }
            } else {
                // Default if nothing else works
                settings.currency = "INR";
                settings.currAbbrev = "Rs.";
                settings.currLong = "Rupees";
                settings.currDecimal = "Paise";
            }

            // A new society shows the pager at once and then asks for the location.
            // onLocationReceived fills in the coordinates and address when a fix arrives.
            setupPager();
            requestLocation();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_society, menu);
        // Uses the same societyId rule as onCreate, so these items stay hidden until the screen is
        // opened for a saved society.
        if (societyId <= 0) {
            // Not available when adding a new society
            menu.findItem(R.id.action_import).setVisible(false);
            menu.findItem(R.id.action_export).setVisible(false);
            menu.findItem(R.id.action_keys).setVisible(false);
            menu.findItem(R.id.action_connections).setVisible(false);
            menu.findItem(R.id.action_history).setVisible(false);
        }

        return true;
    }

    private void saveSociety() {
        // Nothing is sent if validation fails. saveFields runs only after validation passes and
        // before the request is built.
        if (!pagerAdapter.getDetailsFragment().validateFields()) {
            return;
        }
        pagerAdapter.getDetailsFragment().saveFields();
        SocietyApi api = initState().loadingDialog.createService(SocietyApi.class);
        Call<Society> call;
        // Whether to create or update depends on society.id, not societyId. A create passes an
        // empty string as its second argument.
        if (society.id > 0) {
            call = api.updateSociety(society);
        } else {
            call = api.createSociety(society, "");
        }

        new ApiCallback<Society>(call, initState(), this) {
            @Override
            public void onSuccess(Society result) {
                society = result;
                // A new society takes the server's id and saves its settings before the image
                // upload. An existing society goes straight to the upload.
                if (societyId <= 0) {
                    societyId = society.id;
                    saveSettings();
                } else {
                    uploadSocietyImage();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                progressHelper.showError(errorMessage);
            }
        };
    }

    @Override
    public SocietySettings getSettings() {
        return settings;
    }

    private void saveSettings() {
        // The settings are tied to the newly assigned id before they are sent.
        settings.societyId = societyId;
        SocietyApi api = initState().loadingDialog.createService(SocietyApi.class);
        Call<SocietySettings> call = api.updateSettings(settings.societyId, settings);

        new ApiCallback<SocietySettings>(call, initState(), this) {

            @Override
            public void onSuccess(SocietySettings result) {
                uploadSocietyImage();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                progressHelper.showError(errorMessage);
            }
        };
    }

    private void uploadSocietyImage() {
        // With no picture chosen, the save finishes here, sending the same code-84 broadcast with
        // the society that a successful upload sends.
        if (imageUri == null) {
            Intent intent = new Intent("action");
            intent.putExtra("code", 84);
            intent.putExtra("society", society);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            finish();
            return;
        }

        String mimeType;
        InputStream is;
        ContentResolver cr = getActivity().getContentResolver();

        try {
            // getType may return null, and openInputStream reports an unreadable URI through
            // FileNotFoundException.
            mimeType = cr.getType(imageUri);
            is = cr.openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            progressHelper.showError("Cannot read the file");
            return;
        }

        // If the type is unknown, a file URI falls back to resolving it from its path, while any
        // other scheme stops with an error.
        if (mimeType == null) {
            String scheme = imageUri.getScheme();
            if (scheme != null && scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
                mimeType = getApiService().resolveContentType(imageUri.getPath());
            } else {
                progressHelper.showError("Cannot get the file type");
                return;
            }
        }

        if (is == null) {
            progressHelper.showError("Cannot open the file");
            return;
        }

        // The upload gets the session, the society id, the MIME type and the open stream. On
        // success it broadcasts and finishes, while a warning is shown and the screen stays open.
        SocietyImageUploadTask task = new SocietyImageUploadTask(
                getSessionId(), societyId, mimeType, is, this, new TaskCallback<ResourceState>() {
            @Override
            protected void onSuccess(ResourceState result) {
                Intent intent = new Intent("action");
                intent.putExtra("code", 84);
                intent.putExtra("society", society);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                finish();
            }

            @Override
            protected void onWarn(int warnCode, String warnMessage) {
                progressHelper.showError(warnMessage);
            }
        });
        task.execute();
    }

    private void setupPager() {
        // Attaching the adapter builds the pages. License (page 2) takes priority over settings
        // (page 1), and otherwise the pager stays on details.
        viewPager.setAdapter(pagerAdapter);
        if (showLicense) {
            viewPager.setCurrentItem(2);
        } else if (showSettings) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Starts the save chain that ends in finish() when every step succeeds.
            saveSociety();
            return true;
        } else if (id == R.id.action_import) {
            Intent intent = new Intent(this, ImportSocietyActivity.class);
            intent.putExtra("societyId", societyId);
            // Code 14 makes onDeferredActivityResult fetch the society data again after the
            // import.
            startActivityForResult(intent, 14);
            return true;
        } else if (id == R.id.action_export) {
            exportWithPermission();
            return true;
        } else if (id == R.id.action_keys) {
            Intent intent = new Intent(this, ApiKeysActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_connections) {
            Intent intent = new Intent(this, ServiceConnectionsActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_history) {
            Intent intent = new Intent(this, SocietyLogsActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    private void exportWithPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            exportPending = true;
            int requestCode = 8;
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        exportSocietyData();
    }

    private void exportSocietyData() {
        // Download society data as spreadsheet
        String fileName = "society_data_" + societyId + ".xlsx";
        String resource = "/rest/societies/" + societyId + "/export";

        DialogUtils.downloadFile(this, initState(), progressHelper, resource,
                fileName, "Society Data");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 7 restarts the crop after a grant. Code 8 resumes whichever storage actions were
        // queued, and each one is cleared as it runs.
        if (requestCode == 7) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onChangePicture();
            }
        } else if (requestCode == 8) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Both checks run, so a receipt download and an export that were each queued
                // before one grant will both go ahead.
                if (pendingReceiptId > 0) {
                    downloadLicenseReceipt(pendingReceiptId);
                    pendingReceiptId = 0;
                }

                if (exportPending) {
                    exportPending = false;
                    exportSocietyData();
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The society is saved as a Serializable so onCreate can restore a new society's edits.
        state.putSerializable("society", society);
        super.onSaveInstanceState(state);
    }
}
