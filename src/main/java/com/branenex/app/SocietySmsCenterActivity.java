/*
 * Presents a society's SMS service in three swipeable tabs: a summary of remaining credits and
 * recent usage, a paged history of SMS requests, and switches for which events send SMS
 * automatically. The activity reads the society id from its launch intent and hands it to each tab
 * fragment through that fragment's arguments bundle. The summary tab reports errors and its
 * buy-more click to the activity through the ActionListener interface. The activity then shows a
 * package picker and starts an online payment, and on success broadcasts code 46 so the summary
 * reloads its credit count. The REST calls go through Retrofit services created from the shared
 * client holder, and an ApiCallback subclass handles each response in onSuccess or onError.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.branenex.model.LedgerType;
import com.branenex.model.ResourceState;
import com.branenex.model.SmsUsage;
import com.branenex.model.Society;
import com.branenex.model.SocietySmsRequest;
import com.branenex.model.SocietySmsSettings;

import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.RequestCodes;
import app.api.ResourceApi;
import app.api.SocietyApi;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * Host activity. It implements ActionListener so that SmsSummaryFragment, which casts its context
 * in onAttach, can call onError and onDone on it.
 */
public class SocietySmsCenterActivity extends BaseActivity implements ActionListener {

    /**
     * Society whose SMS data all three tabs show. It is read from the "societyId" intent extra in
     * onCreate, defaulting to 0 when the extra is absent, and SmsPagerAdapter reads it each time
     * it builds a tab.
     */
    private long societyId;
    /**
     * Shows errors anchored to the view pager. It is created in onCreate, so the callbacks that
     * use it rely on onCreate having run first.
     */
    private ErrorHandler feedbackHelper;

    /**
     * Shown when the payment request fails with code 50022. Yes opens UserSettingsActivity so the
     * user can supply the details; No only reports that the payment was cancelled.
     */
    private void showMissingInfoDialog() {
        DialogUtils.showYesNoDialog(this, "Missing information", getString(R.string.missing_info_for_online_payment), false, new DialogUtils.YesNoListener() {
            @Override
            public void onYes() {
                Intent intent = new Intent(SocietySmsCenterActivity.this, UserSettingsActivity.class);
                startActivity(intent);
            }

            @Override
            public void onNo() {
                feedbackHelper.showError(getString(R.string.payment_cancelled_missing_info));
            }
        });
    }

    /**
     * Handles a tap in the package list of onDone's dialog. It turns the row position into a pack
     * size, asks the server for the payment resource at the purchase URL, and on success opens the
     * payment screen for that same URL with request code 34, which onDeferredActivityResult
     * matches. For example, row 2 gives 5000, so the URL ends in packageId=5000 and the purpose
     * extra is "Sms Pack 5000".
     */
    private void onPackageSelected(AdapterView<?> parent, View view, int position, long l) {
        // Map the selected row to the size of the SMS pack
        int amount = 0;
        // Rows 0 to 4 map to 1000, 2000, 5000, 10000 and 25000; any other position keeps the
        // initial 0.
        switch (position) {
            case 0:
                amount = 1000;
                break;
            case 1:
                amount = 2000;
                break;
            case 2:
                amount = 5000;
                break;
            case 3:
                amount = 10000;
                break;
            case 4:
                amount = 25000;
                break;
        }
        // Copied into a final local because amount is reassigned in the switch, so the anonymous
        // callback below cannot capture it directly.
        final int selectedAmount = amount;
        // The pack size travels as the packageId query parameter, and this same string is later
        // passed to the payment activity, so both requests name the same pack.
        String url = ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId + "/sms/buy/online/mobikwik?client=mobile&packageId=" + amount;
        Retrofit retrofit = initState().retrofit;
        ResourceApi api = retrofit.create(ResourceApi.class);
        Call<ResourceState> call = api.fetchResource(url);
        // The callback object is not stored anywhere; constructing it with the call is the only
        // step this file takes to send each request.
        new ApiCallback<ResourceState>(call, initState(), this) {
            @Override
            public void onError(int statusCode, String error) {
                // 50022: information required for online payment is missing
                if (statusCode == 50022) {
                    showMissingInfoDialog();
                } else {
                    feedbackHelper.showError(error);
                }
            }

            @Override
            public void onSuccess(ResourceState resource) {
                // The payment screen opens only after the server has accepted the purchase URL.
                // onDeferredActivityResult later reads "amount" and "purpose" extras from that
                // screen's result.
                Intent intent = new Intent(SocietySmsCenterActivity.this, MobikwikPaymentActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("purpose", "Sms Pack " + selectedAmount);
                startActivityForResult(intent, 34);
            }
        };
    }

    /**
     * Opens a prefilled journal entry for the purchase: the category is preselected, the cash
     * account is the credit default and miscellaneous expense the debit default, and the narration
     * and amount are passed through unchanged as strings.
     */
    private void openJournalEntry(String narration, String amount) {
        Intent intent = new Intent(this, JournalEntryActivity.class);
        intent.putExtra("societyId", societyId);
        intent.putExtra("preSelectCategory", "BuyBranenex");
        intent.putExtra("creditDefault", LedgerType.CashAccount.toString());
        intent.putExtra("debitDefault", LedgerType.MiscellaneousExpense.toString());
        intent.putExtra("narration", narration);
        intent.putExtra("amount", amount);
        startActivity(intent);
    }

    /**
     * Runs after a successful payment. It first broadcasts code 46 through the local broadcast
     * manager, which SmsSummaryFragment's onBroadcastReceived answers by reloading its settings.
     * It then offers to record the purchase, and the dialog's action opens the journal entry with
     * the purpose as its narration.
     */
    private void onPaymentSuccess(final String amount, final String purpose) {
        Intent intent = new Intent("action");
        intent.putExtra("code", 46);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        DialogUtils.showMessageDialog(this, "Payment successful", "Would you like to add journal entry in account books for this purchase?", true, () -> openJournalEntry(purpose, amount));
    }

    /**
     * Result from the payment screen started in onPackageSelected. Only request code 34 is
     * handled, and the amount and purpose extras are read only when the result code equals
     * RequestCodes.requestFile; any other result shows nothing.
     */
    @Override
    public void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 34:
                if (resultCode == RequestCodes.requestFile) {
                    onPaymentSuccess(data.getStringExtra("amount"), data.getStringExtra("purpose"));
                }
                break;
        }
    }

    /**
     * ActionListener callback that SmsSummaryFragment uses to show its load errors through the
     * activity's handler.
     */
    @Override
    public void onError(String error) {
        feedbackHelper.showError(error);
    }

    /**
     * Tab that shows and edits the society's automatic SMS switches. onCreateView binds the views
     * and onActivityCreated loads the current settings. Change listeners are attached only after
     * the values are shown, and each one updates the loaded settings object and sends it back in
     * full.
     */
    public static class SmsSettingsFragment extends BaseFragment {

        private long societyId;
        /**
         * Last settings received from the server. It stays null until the first load succeeds and
         * is replaced by the server's reply after each save.
         */
        private SocietySmsSettings settings;

        private SwitchCompat
                meetingSwitch,
                documentSwitch,
                billAddedSwitch,
                paymentApprovedSwitch,
                paymentRejectedSwitch,
                billReminderSwitch,
                helpDeskTicketAddedSwitch,
                helpDeskTicketClosedSwitch,
                noticeAddedSwitch,
                visitorArrivedSwitch;
        private EditText senderNameField;
        private ErrorHandler feedbackHelper;

        /**
         * Looks up the society by id, then opens an email composer with the society's name in the
         * subject and its unique name in the body. A toast covers devices with no app that handles
         * the mail intent, and lookup errors are shown through the fragment's handler.
         */
        private void sendEmailForSenderName() {
            getDbHelper().getSocietyTable().fetchSociety(getClientHolder(), societyId, new TaskCallback<Society>() {
                @Override
                protected void onWarn(int errorCode, String error) {
                    feedbackHelper.showError(error);
                }

                @Override
                protected void onSuccess(Society society) {
                    Uri uri = Uri.parse("mailto:support@helpdesk.example");
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                    // email.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[" + society.name + "] Request to change SMS sender name");
                    intent.putExtra(Intent.EXTRA_TEXT, "Hi,\n" + "I would like to change the SMS Sender name for my society \"" + society.name + "\".\n" +
                            "Preferred time to contact: Anytime\n" +
                            "Society Id: " + society.uniqueName + "\n\n");
                    try {
                        startActivity(Intent.createChooser(intent, "Change SMS Sender Name"));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Explains the default sender name and that changes go through support by email;
         * confirming the dialog runs sendEmailForSenderName.
         */
        private void onChangeSenderClicked(View view) {
            DialogUtils.showMessageDialog(requireContext(), "Change Request", "By default we use SMSHUB as sender name for SMS. " +
                            "You can change the sender name so that members can easily identify your society. " +
                            "Please send an email to support@helpdesk.example for name change. Our support team will contact you for more details. \n\n" +
                            "Do you want to send email now?",
                    true, () -> sendEmailForSenderName());
        }

        /**
         * Factory that stores the society id in the arguments bundle, so the id is still there
         * when the framework recreates the fragment from its arguments.
         */
        public static SmsSettingsFragment newInstance(long societyId) {
            SmsSettingsFragment fragment = new SmsSettingsFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Sends the whole settings object, not just the changed field, for settings.societyId. It
         * does nothing before the first load, because settings is still null until then.
         */
        private void saveSettings() {
            if (settings == null) {
                return;
            }
            SocietyApi societyApi = getClientHolder().retrofit.create(SocietyApi.class);
            Call<SocietySmsSettings> call = societyApi.updateSmsSettings(settings.societyId, settings);
            new ApiCallback<SocietySmsSettings>(call, getClientHolder(), null) {
                @Override
                public void onError(int statusCode, String error) {
                    feedbackHelper.showError(error);
                }

                @Override
                public void onSuccess(SocietySmsSettings resource) {
                    // Keeps the server's copy so that later toggles build on what was saved.
                    settings = resource;
                    Toast.makeText(getActivity(), "Setting Saved", Toast.LENGTH_SHORT).show();
                }
            };
        }

        /**
         * Runs after onCreateView, so the switches and sender field already exist when the
         * response fills them in.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            SocietyApi societyApi = getClientHolder().retrofit.create(SocietyApi.class);
            Call<SocietySmsSettings> call = societyApi.getSmsSettings(societyId);
            new ApiCallback<SocietySmsSettings>(call, getClientHolder(), null) {


                @Override
                public void onSuccess(SocietySmsSettings resource) {
                    // The response can arrive after the fragment has left its activity; returning
                    // early avoids touching detached views and calling runOnUiThread on null.
                    if (getActivity() == null) {
                        return;
                    }
                    settings = resource;
                    // A null or empty sender name shows the default name instead.
                    if (settings.senderName != null && !settings.senderName.isEmpty()) {
                        senderNameField.setText(settings.senderName);
                    } else {
                        senderNameField.setText("SMSHUB");
                    }
                    meetingSwitch.setChecked(settings.meeting);
                    documentSwitch.setChecked(settings.document);
                    billAddedSwitch.setChecked(settings.billAdded);
                    paymentApprovedSwitch.setChecked(settings.paymentApproved);
                    paymentRejectedSwitch.setChecked(settings.paymentRejected);
                    billReminderSwitch.setChecked(settings.billReminder);
                    helpDeskTicketAddedSwitch.setChecked(settings.helpDeskTicketAdded);
                    helpDeskTicketClosedSwitch.setChecked(settings.helpDeskTicketClosed);
                    noticeAddedSwitch.setChecked(settings.noticeAdded);
                    visitorArrivedSwitch.setChecked(settings.visitorArrived);
                    // Listeners are attached after the loaded values are shown, so showing them triggers no save
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindSwitches();
                        }
                    });
                }

                // Each handler below copies one switch's new state into settings and saves at
                // once, so every toggle is its own request. They live inside this callback because
                // only this callback calls bindSwitches.
                private void onMeetingChanged(CompoundButton compoundButton, boolean checked) {
                    settings.meeting = checked;
                    saveSettings();
                }

                private void onDocumentChanged(CompoundButton compoundButton, boolean checked) {
                    settings.document = checked;
                    saveSettings();
                }

                private void onBillAddedChanged(CompoundButton compoundButton, boolean checked) {
                    settings.billAdded = checked;;
                    saveSettings();
                }

                private void onPaymentApprovedChanged(CompoundButton compoundButton, boolean checked) {
                    settings.paymentApproved = checked;;
                    saveSettings();
                }

                private void onPaymentRejectedChanged(CompoundButton compoundButton, boolean checked) {
                    settings.paymentRejected = checked;;
                    saveSettings();
                }

                private void onBillReminderChanged(CompoundButton compoundButton, boolean checked) {
                    settings.billReminder = checked;;
                    saveSettings();
                }

                private void onHelpDeskTicketAddedChanged(CompoundButton compoundButton, boolean checked) {
                    settings.helpDeskTicketAdded = checked;;
                    saveSettings();
                }

                private void onHelpDeskTicketClosedChanged(CompoundButton compoundButton, boolean checked) {
                    settings.helpDeskTicketClosed = checked;;
                    saveSettings();
                }

                private void onNoticeAddedChanged(CompoundButton compoundButton, boolean checked) {
                    settings.noticeAdded = checked;;
                    saveSettings();
                }

                private void onVisitorArrivedChanged(CompoundButton compoundButton, boolean checked) {
                    settings.visitorArrived = checked;;
                    saveSettings();
                }

                // Attaches one listener per switch, each forwarding to its matching handler. It
                // runs once per successful load, and each call replaces any earlier listener on
                // the same switch.
                private void bindSwitches() {
                    meetingSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    onMeetingChanged(compoundButton, checked);
                                }
                            });
                    documentSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    onDocumentChanged(compoundButton, checked);
                                }
                            });
                    billAddedSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    onBillAddedChanged(compoundButton, checked);
                                }
                            });
                    paymentApprovedSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    onPaymentApprovedChanged(compoundButton, checked);
                                }
                            });
                    paymentRejectedSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    onPaymentRejectedChanged(compoundButton, checked);
                                }
                            });
                    billReminderSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    onBillReminderChanged(compoundButton, checked);
                                }
                            });
                    helpDeskTicketAddedSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    onHelpDeskTicketAddedChanged(compoundButton, checked);
                                }
                            });
                    helpDeskTicketClosedSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    onHelpDeskTicketClosedChanged(compoundButton, checked);
                                }
                            });
                    noticeAddedSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    onNoticeAddedChanged(compoundButton, checked);
                                }
                            });
                    visitorArrivedSwitch.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    onVisitorArrivedChanged(compoundButton, checked);
                                }
                            });
                }

                @Override
                public void onError(int statusCode, String error) {
                    feedbackHelper.showError(error);
                }
            };
        }

        /**
         * Requires arguments as set by newInstance and fails here without them. It then looks up
         * the sender field and the ten switches; the helpDeskTicketClosed switch is bound to the
         * view with id helpDeskTicketResolved.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Bundle args = getArguments();
            societyId = args.getLong("societyId");
            final View view = inflater.inflate(R.layout.fragment_society_sms_settings, container, false);

            senderNameField = (EditText) view.findViewById(R.id.senderName);
            meetingSwitch = (SwitchCompat) view.findViewById(R.id.meeting);
            documentSwitch = (SwitchCompat) view.findViewById(R.id.document);
            billAddedSwitch = (SwitchCompat) view.findViewById(R.id.billAdded);
            paymentApprovedSwitch = (SwitchCompat) view.findViewById(R.id.paymentApproved);
            paymentRejectedSwitch = (SwitchCompat) view.findViewById(R.id.paymentRejected);
            billReminderSwitch = (SwitchCompat) view.findViewById(R.id.billReminder);
            helpDeskTicketAddedSwitch = (SwitchCompat) view.findViewById(R.id.helpDeskTicketAdded);
            helpDeskTicketClosedSwitch = (SwitchCompat) view.findViewById(R.id.helpDeskTicketResolved);
            noticeAddedSwitch = (SwitchCompat) view.findViewById(R.id.noticeAdded);
            visitorArrivedSwitch = (SwitchCompat) view.findViewById(R.id.visitorArrived);
            // Errors in this tab are anchored to the last switch view.
            feedbackHelper = new ErrorHandler(visitorArrivedSwitch);
            view.findViewById(R.id.changeSender).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onChangeSenderClicked(view);
                }
            });

            return view;
        }
    }

    /**
     * Tab listing the society's SMS requests in pages of 15. The first page loads in onCreateView,
     * later pages load when the user scrolls to the last row, and a broadcast with code 45 clears
     * the list and loads it again. The floating button opens SocietySmsActivity for this society.
     */
    public static class SmsMessagingFragment extends BaseFragment {

        private long societyId;
        private SocietySmsAdapter adapter;
        private ListView listView;
        private View emptyView;
        private ErrorHandler feedbackHelper;
        /**
         * True while a next-page request started by scrolling is in flight, so further scroll
         * events do not start a second one.
         */
        private boolean loadingMore;

        /**
         * With refresh true, it empties the adapter and requests from maxId 0. Otherwise it passes
         * the id of the last row as maxId for the next page. For example, if the last row has id
         * 812, the next call is listSmsHistory(societyId, 812, 15).
         */
        private void loadRequests(final boolean refresh) {
            long maxId = 0;
            if (refresh) {
                adapter.setRequests(new ArrayList<SocietySmsRequest>());
                adapter.notifyDataSetChanged();
            } else {
                // An empty list keeps maxId at 0, the same as a refresh.
                if (adapter.getCount() > 0) {
                    SocietySmsAdapter.SmsItem lastItem = (SocietySmsAdapter.SmsItem) adapter.getItem(adapter.getCount() - 1);
                    maxId = lastItem.request.id;
                }
            }

            // The scroll listener is removed while a request runs and re-added only by its
            // response, so scrolling cannot trigger overlapping loads.
            listView.setOnScrollListener(null);
            SocietyApi societyApi = getClientHolder().retrofit.create(SocietyApi.class);
            Call<List<SocietySmsRequest>> call = societyApi.listSmsHistory(societyId, maxId, 15);
            new ApiCallback<List<SocietySmsRequest>>(call, getClientHolder(), null) {
                @Override
                public void onSuccess(List<SocietySmsRequest> resources) {
                    adapter.addRequests(resources);
                    // The empty view is attached only once a response has arrived, so it does not
                    // appear while the first page is still loading.
                    listView.setEmptyView(emptyView);
                    loadingMore = false;

                    // A full page of 15 means more rows may follow, so the listener is re-armed. A
                    // shorter page ends paging, and no further page is requested until a refresh.
                    if (resources.size() >= 15) {
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {

                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                // visibleItemCount is 0 before the list has laid out any rows;
                                // skipping in that case avoids loading against an empty layout.
                                if (visibleItemCount == 0 || loadingMore) {
                                    return;
                                }
                                // Fetch the next page once the last row is visible
                                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                                    // With 15 rows, a first visible row of 10 plus 5 visible rows
                                    // gives 15 >= 15, so the listener is dropped and the flag set
                                    // before the request starts.
                                    listView.setOnScrollListener(null);
                                    loadingMore = true;
                                    loadRequests(false);
                                }
                            }
                        });
                    } else {
                        listView.setOnScrollListener(null);
                    }
                }

                @Override
                public void onError(int statusCode, String error) {
                    feedbackHelper.showError(error);
                }
            };
        }

        private void onAddSmsClicked(View view) {
            Intent intent = new Intent(requireContext(), SocietySmsActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        }

        private void reloadRequests() {
            loadRequests(true);
        }

        public static SmsMessagingFragment newInstance(long societyId) {
            SmsMessagingFragment fragment = new SmsMessagingFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Code 45 reloads from the first page. The reload runs on the UI thread because it resets
         * the adapter and the list's scroll listener.
         */
        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            switch (code) {
                case 45:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadRequests();
                        }
                    });
                    break;
            }
        }

        /**
         * Builds the list and adapter before starting the first load, because loadRequests reads
         * and clears the adapter.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Bundle args = getArguments();
            societyId = args.getLong("societyId");
            final View view = inflater.inflate(R.layout.fragment_society_sms_messaging, container, false);
            listView = (ListView) view.findViewById(android.R.id.list);
            emptyView = view.findViewById(android.R.id.empty);
            adapter = new SocietySmsAdapter(getActivity());
            listView.setAdapter(adapter);
            feedbackHelper = new ErrorHandler(listView);
            FloatingActionButton addSmsButton = (FloatingActionButton) view.findViewById(R.id.add_sms);
            loadRequests(true);
            addSmsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAddSmsClicked(view);
                }
            });
            return view;
        }
    }

    /**
     * Summary tab showing the remaining credits and a line chart of manual and system SMS over 7,
     * 30 or 60 days. Settings and usage load when the activity is created and again on broadcast
     * codes 45 or 46, while changing the period reloads only the usage. Buy-more clicks and errors
     * go to the hosting activity through ActionListener.
     */
    public static class SmsSummaryFragment extends BaseFragment {

        private long societyId;
        private LineChart usageChart;
        private TextView usageCountView;
        private ActionListener actionListener;
        /**
         * Period in days sent with the usage request. It is 7 by default and is set from the
         * spinner to 7, 30 or 60.
         */
        private int usageDays;
        private TextView creditsView;
        private TextView buyMoreView;

        /**
         * Requests usage for the current period and redraws the chart from the result; errors go
         * to the activity.
         */
        private void loadUsage() {
            SocietyApi api = getClientHolder().retrofit.create(SocietyApi.class);
            Call<List<SmsUsage>> call = api.getSmsUsage(societyId, usageDays);
            new ApiCallback<List<SmsUsage>>(call, getClientHolder(), null) {
                @Override
                public void onError(int statusCode, String error) {
                    actionListener.onError(error);
                }

                @Override
                public void onSuccess(List<SmsUsage> usages) {
                    renderChart(usages);
                }
            };
        }

        /**
         * Fetches the settings to show the credit balance, then calls loadUsage right after
         * starting that request, so one call refreshes both the balance and the chart.
         */
        private void loadSettings() {
            SocietyApi api = getClientHolder().retrofit.create(SocietyApi.class);
            Call<SocietySmsSettings> call = api.getSmsSettings(societyId);
            new ApiCallback<SocietySmsSettings>(call, getClientHolder(), null) {
                @Override
                public void onError(int statusCode, String error) {
                    actionListener.onError(error);
                }

                @Override
                public void onSuccess(SocietySmsSettings resource) {
                    // A balance of -1 shows as unlimited and hides the buy-more link.
                    if (resource.credits == -1) {
                        creditsView.setText("Unlimited");
                        buyMoreView.setVisibility(View.GONE);
                    } else {
                        creditsView.setText(String.valueOf(resource.credits));
                        // Below 100 credits the count shows in red, from 100 to 299 in a middle
                        // warning color, and at 300 or more in black. For example, 250 is not
                        // below 100 but is below 300, so it gets the middle color.
                        if (resource.credits < 100) {
                            creditsView.setTextColor(Color.RED);
                        } else if (resource.credits < 300) {
                            creditsView.setTextColor(Color.parseColor("#e19b0a"));
                        } else {
                            creditsView.setTextColor(Color.BLACK);
                        }
                    }
                }
            };
            loadUsage();
        }

        /**
         * Buy-more asks the activity, through ActionListener.onDone, to open the package picker.
         */
        private void onBuyMoreClicked(View view) {
            actionListener.onDone();
        }

        /**
         * Same lookup-then-email flow as the settings tab, here asking for trial credits; lookup
         * errors go to the activity.
         */
        private void onFreeSmsClicked(View view) {
            getDbHelper().getSocietyTable().fetchSociety(getClientHolder(), societyId, new TaskCallback<Society>() {
                @Override
                protected void onWarn(int errorCode, String error) {
                    actionListener.onError(error);
                }

                @Override
                protected void onSuccess(Society society) {
                    Uri uri = Uri.parse("mailto:support@helpdesk.example");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[" + society.name + "] Request for free SMS credits");
                    intent.putExtra(Intent.EXTRA_TEXT, "Hi,\n" + "I would like to try SMS service for my society \"" + society.name + "\". Please add free credits for trial." + "\n" +
                            "Society Id: " + society.uniqueName + "\n\n");
                    try {
                        startActivity(Intent.createChooser(intent, "Get Free SMS"));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        public static SmsSummaryFragment newInstance(long societyId) {
            SmsSummaryFragment fragment = new SmsSummaryFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Builds two series on a shared x axis, where each usage row's list index is its x value
         * and its label is the axis text at that index. The total adds the manual and automated
         * counts of every row: for rows (3 manual, 5 automated) and (0, 2) it is 10, shown beside
         * the chosen number of days.
         */
        private void renderChart(List<SmsUsage> usages) {
            XAxis xAxis = usageChart.getXAxis();
            ArrayList<Entry> manualValues = new ArrayList<>();
            ArrayList<Entry> automatedValues = new ArrayList<>();
            final ArrayList<String> labels = new ArrayList<>();
            int index = 0;
            int totalUsage = 0;
            for (SmsUsage usage : usages) {
                manualValues.add(new Entry(index, usage.manual));
                automatedValues.add(new Entry(index, usage.automated));
                labels.add(usage.label);
                totalUsage += (usage.manual + usage.automated);
                index++;
            }
            LineDataSet dataSet1 = new LineDataSet(manualValues, "Manual SMS");
            dataSet1.setColor(Color.MAGENTA);
            dataSet1.setCircleColor(Color.MAGENTA);

            LineDataSet dataSet2 = new LineDataSet(automatedValues, "System SMS");
            dataSet2.setColor(Color.BLUE);
            dataSet2.setCircleColor(Color.BLUE);

            // Turns an x value back into an index into labels. This relies on the x values being
            // the whole-number indexes set above and on the axis granularity of 1 set in
            // onCreateView.
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float v, AxisBase axisBase) {
                    return labels.get((int) v);
                }
            });
            LineData lineData = new LineData(dataSet1, dataSet2);
            usageChart.setData(lineData);
            usageChart.invalidate();
            usageCountView.setText("SMS credits used in " + usageDays + " Days: " + totalUsage);
        }

        /**
         * Fails fast when the host does not implement ActionListener, because this tab reports its
         * loads and clicks through it.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof ActionListener) {
                actionListener = (ActionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }

        /**
         * Codes 45 and 46 both reload the settings, and through loadSettings the usage too; 46 is
         * the code that onPaymentSuccess broadcasts.
         */
        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            switch (code) {
                case 45:
                case 46:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadSettings();
                        }
                    });
                    break;
            }
        }

        /**
         * The initial load happens here rather than in onCreateView, once the views it fills
         * already exist.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            loadSettings();
        }

        /**
         * Reads the arguments, binds the views and sets up the chart. The x axis sits at the
         * bottom, the right axis is off, and both axes step by whole units so ticks line up with
         * day indexes and counts.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Bundle args = getArguments();
            societyId = args.getLong("societyId");
            final View view = inflater.inflate(R.layout.fragment_society_sms_summary, container, false);
            usageDays = 7;
            Spinner usageDaysSpinner = (Spinner) view.findViewById(R.id.usageDays);
            creditsView = (TextView) view.findViewById(R.id.credits);
            buyMoreView = (TextView) view.findViewById(R.id.buyMore);
            usageCountView = (TextView) view.findViewById(R.id.usageCount);
            usageChart = (LineChart) view.findViewById(R.id.usageChart);
            usageChart.setDescription(null);
            XAxis xAxis = usageChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            usageChart.getAxisRight().setEnabled(false);
            usageChart.setScaleXEnabled(true);
            usageChart.setScaleYEnabled(true);
            xAxis.setGranularity(1f);
            usageChart.getAxisLeft().setGranularity(1f);

            buyMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBuyMoreClicked(view);
                }
            });
            // Positions 0, 1 and 2 select 7, 30 or 60 days. Any other position keeps the current
            // period but still reloads the usage.
            usageDaysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            usageDays = 7;
                            break;
                        case 1:
                            usageDays = 30;
                            break;
                        case 2:
                            usageDays = 60;
                            break;
                        default:
                            break;
                    }
                    loadUsage();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            view.findViewById(R.id.freeSms).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFreeSmsClicked(view);
                }
            });

            return view;
        }
    }

    /**
     * Non-static so that getItem can read the activity's societyId when it builds a tab.
     */
    public class SmsPagerAdapter extends FragmentPagerAdapter {

        public SmsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is the summary, 1 the message history, and every other position the settings
         * tab; getCount limits positions to 0 through 2.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = SmsSummaryFragment.newInstance(societyId);
                    break;
                case 1:
                    fragment = SmsMessagingFragment.newInstance(societyId);
                    break;
                default:
                    fragment = SmsSettingsFragment.newInstance(societyId);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Reads the society id before the pager adapter is attached, because the adapter builds tabs
     * from it. The two listeners at the end keep tabs and pages in step in both directions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_sms_center);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        societyId = getIntent().getLongExtra("societyId", 0);
        SmsPagerAdapter pageAdapter = new SmsPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        feedbackHelper = new ErrorHandler(viewPager);
        viewPager.setAdapter(pageAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_society_sms_center, menu);
        return true;
    }

    /**
     * The payment history item opens SmsPaymentsActivity for this society; other items fall
     * through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_payment_history) {
            Intent intent = new Intent(this, SmsPaymentsActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ActionListener callback from the summary tab's buy-more link. It clears any visible
     * snackbar, then shows a dialog with the package list, and a tap on a row goes to
     * onPackageSelected, which starts the purchase.
     */
    @Override
    public void onDone() {
        feedbackHelper.dismissSnackbar();
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_sms_package, null, false);
        ListView listView = (ListView) dialogView.findViewById(R.id.packageList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPackageSelected(parent, view, position, id);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("Select Package");
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
