/*
 * Runs a six-page wizard that creates or edits a society bill schedule: basic info, invoice items,
 * scheduling, late payments, advanced options, then a summary whose Next button saves. The
 * activity owns one SocietyBillSchedule and the lookup maps (tags, buildings, ledgers, service
 * connections, apartments, settings) and hands them out through SocietyDataSource3. All six page
 * fragments cast their activity to that interface and edit the shared schedule in place. Pages
 * holding typed-in values write them back on a local broadcast with code 33 and again when their
 * views are destroyed, and the summary rebuilds on a code-70 broadcast sent when the last page is
 * reached. The pager only gets its adapter after the chained loads of tags, buildings, ledgers and
 * service connections succeed, and saving checks the schedule before passing it to the payment
 * table.
 */
package com.branenex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.DateUtils2;
import app.api.SocietyApi;
import app.callback.TaskCallback;

import com.google.android.material.tabs.TabLayout;
import com.branenex.model.Apartment;
import com.branenex.model.BillSettings;
import com.branenex.model.LatePaymentConfig;
import com.branenex.model.LatePaymentRule;
import com.branenex.model.Ledger;
import com.branenex.model.PaymentFrequency;
import com.branenex.model.ServiceConnection;
import com.branenex.model.SocietyBillSchedule;
import com.branenex.model.SocietyBillScheduleItem;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietySettings;
import com.branenex.model.SocietyTag;
import com.branenex.model.WellKnownLedgerGroupIds;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The activity is both the data source every page reads through SocietyDataSource3 and the click
 * listener for the Next and Previous buttons. Fragments hold no copy of the schedule; they call
 * getBillSchedule each time, so a schedule swapped in from saved state in onCreate is what every
 * page later sees.
 */
public class SocietyScheduleWizardActivity extends BaseActivity implements SocietyDataSource3, View.OnClickListener{

    /**
     * Last wizard page. It turns the shared schedule into an HTML report that lists blocking
     * errors, area warnings, timing, late-payment rules, items and exclusions, and it lets the
     * user toggle the schedule's pendingRefresh flag.
     */
    public static class SummaryFragment extends BaseFragment {

        private TextView summaryText;
        private SocietyDataSource3 host;
        /**
         * Keeps the last HTML built by rebuildSummary so onResume can show it again without
         * rebuilding.
         */
        private String summaryHtml;
        private CheckBox pendingRefreshCheckBox;

        /**
         * Writes straight into the shared schedule, so the flag is kept even though this page
         * never handles the code-33 save broadcast.
         */
        private void onPendingRefreshChanged(CompoundButton buttonView, boolean isChecked) {
            host.getBillSchedule().pendingRefresh = isChecked;
        }

        public static SummaryFragment newInstance() {
            SummaryFragment summaryFragment = new SummaryFragment();

            Bundle args = new Bundle();
            summaryFragment.setArguments(args);

            return summaryFragment;
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            // Code 70 is sent synchronously by updateNavigation when the pager reaches the last
            // page. This handler first has the other pages flush their widgets with code 33, so
            // the summary reads current values.
            if (code == 70) {

                if (getContext() != null) {
                    // synchronously save contents of all sub-fragments
                    Intent intent1 = new Intent("action");
                    intent1.putExtra("code", 33);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(intent1);
                }

                // Schedules the rebuild 100 ms later on a Handler bound to the current thread's
                // looper. The inner runOnUiThread call would throw a NullPointerException if the
                // fragment were detached by then, because getActivity() would be null.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(() -> rebuildSummary());
                    }
                }, 100);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Runs after onCreateView has attached the checkbox listener, so setChecked here only
            // writes the stored pendingRefresh value back to the schedule.
            rebuildSummary();
            pendingRefreshCheckBox.setChecked(host.getBillSchedule().pendingRefresh);
        }

        /**
         * Builds the report in two phases. Error checks always run and clear summaryGood on any
         * failure. The details block (frequency, due date, late payments, items, exclusions, ready
         * message) is appended only when no error was found, so a schedule with errors shows just
         * the error and warning lines.
         */
        private void rebuildSummary() {
            StringBuilder sb = new StringBuilder();
            boolean summaryGood = true;

            SocietyBillSchedule schedule = this.host.getBillSchedule();
            if (schedule.name != null && !schedule.name.isEmpty()) {
                sb.append("<b>Name:</b> ").append(schedule.name);
            }
            else {
                sb.append("<font color='red'>Error: Missing schedule name</font>");
                summaryGood = false;
            }

            // isLoading returns the activity's missingDueDate flag. That flag is true for a new
            // schedule until the user picks a date in the scheduling page, which calls refresh()
            // to clear it.
            if (this.host.isLoading()) {
                sb.append("<br><font color='red'>Error: Missing due date</font>");
                summaryGood = false;
            }

            boolean percentSpecified = false;
            boolean areaFilterSpecified = false;
            // Each item with a null, zero or negative amount appends its own error line. With two
            // such items the same message appears twice. calculationType 2 marks area-based
            // pricing for the warning below, and either area bound above 0 counts as an area
            // filter.
            for (SocietyBillScheduleItem item : schedule.items) {
                if (item.amount == null || item.amount.compareTo(BigDecimal.ZERO) <= 0) {
                    sb.append("<br/><font color='red'>Error: One or more item missing amount</font>");
                    summaryGood = false;
                }
                if (item.areaMin > 0 || item.areaMax > 0) {
                    areaFilterSpecified = true;
                }
                if (item.calculationType == 2) {
                    percentSpecified = true;
                }
            }

            // Apartment areas matter only when some item uses area pricing or an area filter.
            // Apartments load on their own request, so getApartments can still be null; in that
            // case no warning is produced.
            if (percentSpecified || areaFilterSpecified) {
                List<Apartment> apartments = host.getApartments();
                if (apartments != null) {
                    List<Apartment> apartmentsWithNoArea = new ArrayList<>();
                    for (Apartment apt : apartments) {
                        if (apt.area <= 0) {
                            apartmentsWithNoArea.add(apt);
                        }
                    }

                    // Both warnings can appear, each followed by one numbered list. For example,
                    // apartments A-1 and B-4 with area 0 produce lines reading 1. A-1 and 2. B-4,
                    // each indented with two non-breaking spaces.
                    if (apartmentsWithNoArea.size() > 0) {
                        if (percentSpecified) {
                            sb.append("<br/><pre/><br/>")
                                    .append("<font color='#FF7700'><small>")
                                    .append("WARNING: You have added one or more items with apartment area based calculation but some " +
                                            "of the apartments are missing area value. Schedule will not be able to process apartment " +
                                            "payments without area.")
                                    .append("</small></font>");
                        }

                        if (areaFilterSpecified) {
                            sb.append("<br/><pre/><br/>")
                                    .append("<font color='#FF7700'><small>")
                                    .append("WARNING: You have added one or more items with apartment area filter but some " +
                                            "of the apartments are missing area value. Schedule will not be able to process apartment " +
                                            "payments without area.")
                                    .append("</small></font>");
                        }

                        sb.append("<br/><pre/><br/>")
                                .append("<font color='#FF7700'><small>")
                                .append("List of apartments having area as 0:");
                        int index = 1;
                        for (Apartment apt : apartmentsWithNoArea) {
                            sb.append("<br>").append("\u00a0\u00a0")
                                    .append(index++).append(".").append(" ").append(apt.shortName);
                        }
                        sb.append("</small></font>");
                    }
                }
            }

            if (summaryGood) {
                sb.append("<br/><br/><b>Collect:</b> ").append(DialogUtils.frequencyLabel(schedule.scheduleFrequency));
                sb.append("<br/>");
                if (schedule.scheduleFrequency == PaymentFrequency.Monthly) {
                    // A monthly due day of 29, 30 or 31 cannot fall in every month, so the text
                    // adds "or last day, whichever is lower". Day 30 reads "30 or last day,
                    // whichever is lower, of every month". Day 28 or below is stated plainly.
                    int dayOfMonth = DateUtils2.dayOfMonth(schedule.dueDate);
                    if (dayOfMonth <= 28) {
                        sb.append("<br/><b>Due Date:</b> ").append(dayOfMonth).append(" of every month. Starting from ")
                                .append(DateUtils2.monthYearFormat.format(schedule.dueDate));
                    }
                    else {
                        sb.append("<br/><b>Due Date:</b> ").append(dayOfMonth)
                                .append(" or last day, whichever is lower, of every month. Starting from ")
                                .append(DateUtils2.monthYearFormat.format(schedule.dueDate));
                    }
                    // Due days 1 to 9 get bills 10 days before the due date. Later days get them
                    // on the 1st. For example, due day 5 is billed about the 25th of the month
                    // before, and due day 15 is billed on the 1st.
                    if (dayOfMonth < 10) {
                        sb.append("<br><font color='#606060'><small>*Bills will be generated 10 days before the due date of every month.</small></font>");
                    }
                    else {
                        sb.append("<br><font color='#606060'><small>*Bills will be generated first day of every month.</small></font>");
                    }
                }
                else if (schedule.scheduleFrequency == PaymentFrequency.Quarterly) {
                    int dayOfMonth = DateUtils2.dayOfMonth(schedule.dueDate);
                    String monthAdjust;
                    // monthInQuarter values 1 and 2 give the second and third month wording. Any
                    // other value gets "of every quarter", the wording for the quarter's first
                    // month. The start shown is the quarter's first date, named through
                    // DateUtils2.quarterName.
                    int monthInQuarter = DateUtils2.monthInQuarter(schedule.dueDate);
                    if (monthInQuarter == 1) {
                        monthAdjust = " of second month in quarter";
                    }
                    else  if (monthInQuarter == 2) {
                        monthAdjust = " of third month in quarter";
                    }
                    else {
                        monthAdjust = " of every quarter";
                    }

                    Date startOfQuarter = DateUtils2.startOfQuarter(schedule.dueDate);
                    sb.append("<br/><b>Due Date:</b> Day ").append(dayOfMonth).append(monthAdjust).append(". Starting from ")
                            .append(DateUtils2.quarterName(startOfQuarter)).append(", ")
                            .append(DateUtils2.monthYearFormat.format(startOfQuarter));

                    sb.append("<br><font color='#606060'><small>*Bills will be generated on Day 1 of every quarter.</small></font>");
                }
                else if (schedule.scheduleFrequency == PaymentFrequency.Once) {
                    sb.append("<br/><b>Due Date:</b> ").append(DateUtils2.dateFormat.format(schedule.dueDate));
                    sb.append("<br><font color='#606060'><small>*Bills will be generated immediately.</small></font>");
                }
                else {
                    sb.append("<br/><b>Due Date:</b> ").append(DateUtils2.dateFormat.format(schedule.dueDate));
                }

                // Needs getSettings() for the currency abbreviation on fixed-amount rules. The
                // grace period line sits inside this block, so graceDays is not shown when there
                // are no late-payment rules.
                if (schedule.latePayments.size() > 0) {
                    SocietySettings settings = this.host.getSettings();
                    sb.append("<br/><br/><b>Late Payments:</b> ");
                    for (LatePaymentConfig latePayment : schedule.latePayments) {
                        sb.append("<br/>");
                        // Fixed rules print the charge rounded half-up to 2 places with the
                        // currency abbreviation, so 50 shows as 50.00. Percent rules strip
                        // trailing zeros, so 2.50 shows as 2.5 and 100.00 shows as 100 through
                        // toPlainString. A rule outside these six cases prints no charge text.
                        switch (latePayment.rule){
                            case OnceFixed: {
                                sb.append(settings.currAbbrev).append(" ")
                                        .append(latePayment.charges.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString())
                                        .append(" Once");
                            }
                            break;
                            case OncePercent: {
                                sb.append(latePayment.charges.stripTrailingZeros().toPlainString())
                                        .append("% of pending amount Once");
                            }
                            break;
                            case DailyFixed: {
                                sb.append(settings.currAbbrev).append(" ")
                                        .append(latePayment.charges.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString())
                                        .append(" Daily");
                            }
                            break;
                            case DailyPercent: {
                                sb.append(latePayment.charges.stripTrailingZeros().toPlainString())
                                        .append("% of pending amount Daily");
                            }
                            break;
                            case MonthlyPercent: {
                                sb.append(latePayment.charges.stripTrailingZeros().toPlainString())
                                        .append("% of pending amount Monthly");
                            }
                            break;
                            case MonthlyFixed: {
                                sb.append(settings.currAbbrev).append(" ")
                                        .append(latePayment.charges.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString())
                                        .append(" Monthly");
                            }
                            break;
                        }

                        // Builds the delay phrase from both offsets. Months 2 and days 1 give ",
                        // collect 2 months and 1 day after due date". Days 3 alone give ", collect
                        // 3 days after due date". Both zero give ", collect after due date".
                        boolean nothingPrinted = true;
                        if (latePayment.monthOffset > 0) {
                            sb.append(", collect ")
                                .append(latePayment.monthOffset).append(" month")
                                .append(latePayment.monthOffset > 1 ? "s": "");
                            nothingPrinted = false;
                        }

                        if (latePayment.dayOffset > 0) {
                            if (nothingPrinted) {
                                sb.append(", collect ")
                                        .append(latePayment.dayOffset);
                            }
                            else {
                                sb.append(" and ")
                                        .append(latePayment.dayOffset);
                            }
                            sb.append(" day").append(latePayment.dayOffset > 1 ? "s": "");
                            nothingPrinted = false;
                        }
                        if (nothingPrinted) {
                            sb.append(", collect");
                        }

                        sb.append(" after due date");
                    }

                    if (schedule.graceDays > 0) {
                        sb.append("<br/><b>Grace Period:</b> ").append(schedule.graceDays).append(" day(s)");
                    }
                }

                sb.append("<br/><br/><b>Invoice Item(s):</b>");
                // getTagNames is used as a cache of item summary strings.
                // InvoiceItemsFragment.saveItems refills it from its rows. If it is empty, the
                // summaries are built here with BillItemViewHolder.describeItem and stored, so
                // later rebuilds reuse them.
                List<String> summaries = host.getTagNames();
                if (summaries.isEmpty()) {
                    for (SocietyBillScheduleItem item : schedule.items) {
                        String summary = BillItemViewHolder.describeItem(getContext(), item, this.host.getBuildings(),
                                this.host.getLedgers(), this.host.getTags(), this.host.getSettings());
                        sb.append("<br/>   ").append(summary);
                        // summaries is the host's own list object, so each add already changes the
                        // host's list; setTagNames below then stores that same list.
                        summaries.add(summary);
                    }
                    host.setTagNames(summaries);
                }
                else {
                    for (String summary : host.getTagNames()) {
                        sb.append("<br/>   ").append(summary);
                    }
                }

                // Joins tag names in list order: separators are ", " between names and " and "
                // before the last. Three tags A, B, C read 'A', 'B' and 'C'. Each id is looked up
                // in the host tag map, which AdvanceFragment fills when the user adds a tag.
                if (!schedule.excludeTags.isEmpty()) {
                    sb.append("<br/><br/><b>Excluded apartments by tag:</b><br/>");
                    LongSparseArray<SocietyTag> tags = this.host.getTags();
                    int index = 1;
                    int length = schedule.excludeTags.size();
                    for (long tagId : schedule.excludeTags) {
                        if (index != 1) {
                            if (index == length) {
                                sb.append(" and ");
                            }
                            else {
                                sb.append(", ");
                            }
                        }
                        sb.append("'").append(tags.get(tagId).tag)
                                .append("'");
                        index++;
                    }
                }

                if (schedule.onlyAdvance) {
                    sb.append("<br/><pre/><br/>")
                            .append("<font color='#FF7700'><small>")
                            .append("WARNING: Invoice is only created if flat has enough advance for this specific schedule. You can change this behaviour from advance settings.")
                            .append("</small></font>");
                }

                sb.append("<br/>");
                // A schedule id of 0 or below means the schedule has not been saved yet and gets
                // the string resource message. A saved one gets the note that only future payments
                // change.
                if (schedule.id <= 0) {
                    sb.append("<br/><font color='#005608'>").append(getActivity().getString(R.string.schedule_ready_message)).append("</font>");
                }
                else {
                    sb.append("<br/><font color='#005608'>").append("Payment schedule is ready to be updated. Changes will be applied to future payments only." +
                            " Past payments will not be changed.").append("</font>");
                }
            }

            // The text is applied on the UI thread because the delayed code-70 path can call this
            // method. summaryText is null before onCreateView, in which case onResume applies the
            // cached HTML later.
            this.summaryHtml = sb.toString();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (summaryText != null) {
                        summaryText.setText(DialogUtils.fromHtml(summaryHtml));
                    }
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // host is assigned here and not in a constructor because the fragment may be recreated
            // by the framework; the cast requires the hosting activity to implement
            // SocietyDataSource3.
            View view = inflater.inflate(R.layout.fragment_society_schedule_wizard_summary, container, false);
            host = (SocietyDataSource3)getActivity();
            summaryText = (TextView)view.findViewById(R.id.summaryText);

            // The checkbox uses android.R.id.checkbox in this layout. Its listener is attached
            // before onActivityCreated sets the initial state.
            pendingRefreshCheckBox = (CheckBox)view.findViewById(android.R.id.checkbox);
            pendingRefreshCheckBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                onPendingRefreshChanged(buttonView, isChecked);
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Re-applies the cached HTML when the page returns, since the view may have been
            // rebuilt while summaryHtml was kept.
            if (summaryHtml != null) {
                summaryText.setText(DialogUtils.fromHtml(summaryHtml));
            }
        }
    }

    /**
     * Fourth editing page. It covers tag-based exclusion, online payment, advance payments, grace
     * days, a maximum late payment, rounding and bill visibility. Switches without text input
     * write to the schedule at once; exclusion tags and grace days are written on code 33 and when
     * the view is destroyed.
     */
    public static class AdvanceFragment extends BaseFragment {

        private SocietyDataSource3 host;
        private Spinner visibilitySpinner;
        private TextView visibilityText;
        private SocietyTagsControl excludeTagsControl;
        /**
         * Read from the fragment arguments in onCreateView; used for tag loading and for tag
         * creation requests.
         */
        private long societyId;
        private SwitchCompat exclusionSwitch;
        private SwitchCompat onlinePaymentSwitch;
        private SwitchCompat allowAdvanceSwitch;
        private EditText graceDaysEdit;
        private SwitchCompat maxLatePaymentSwitch;
        private TextView maxLatePaymentText;

        private SwitchCompat roundOffSwitch;
        private TextView roundOffText;

        private void onOnlinePaymentChanged(CompoundButton buttonView, boolean isChecked) {
            this.host.getBillSchedule().onlinePayment = isChecked;
        }

        private void onAllowAdvanceChanged(CompoundButton buttonView, boolean isChecked) {
            this.host.getBillSchedule().allowAdvance = isChecked;
        }

        /**
         * Turning the switch on opens the rounding dialog, which sets a non-zero rounding code.
         * Turning it off sets rounding to 0, the value that means no rounding in
         * showRoundOffDialog and onActivityCreated.
         */
        private void onRoundOffToggled(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                showRoundOffDialog();
            }
            else {
                host.getBillSchedule().rounding = 0;
                roundOffText.setVisibility(View.GONE);
            }
        }

        public static AdvanceFragment newInstance(long societyId) {
            AdvanceFragment advanceFragment = new AdvanceFragment();

            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            advanceFragment.setArguments(args);

            return advanceFragment;
        }

        /**
         * Rebuilds excludeTags from the tag control only while the exclusion switch is on;
         * otherwise it stores a new empty list. Runs on code 33 and from onDestroyView, so it can
         * run more than once per visit.
         */
        private void saveGraceAndTags() {
            SocietyBillSchedule schedule = this.host.getBillSchedule();

            if (this.exclusionSwitch.isChecked()) {
                schedule.excludeTags = this.excludeTagsControl.getTags();
            }
            else {
                schedule.excludeTags = new ArrayList<>();
            }

            // NumberFormat.parse reads the longest number it can from the start of the text, and
            // intValue drops any fraction. So "7" gives 7, "12.5" gives 12 and "5abc" gives 5.
            // Empty or non-numeric input gives 0.
            String graceDays = this.graceDaysEdit.getText().toString();
            if (graceDays.isEmpty()) {
                schedule.graceDays = 0;
            }
            else {
                try {
                    schedule.graceDays = NumberFormat.getInstance()
                            .parse(graceDays).intValue();
                } catch (ParseException e) {
                    schedule.graceDays = 0;
                }
            }
        }

        /**
         * Edits maxLatePayment and maxLatePaymentType. Type 1 is a fixed maximum and type 2 a
         * percentage of the invoice item total, as showMaxLatePaymentText displays. Type 0 means
         * no maximum.
         */
        private void showMaxLatePaymentDialog() {
            View dialogLayout = View.inflate(getActivity(), R.layout.fragment_max_late_payment, null);
            final Spinner spinner = dialogLayout.findViewById(R.id.latePaymentOption);
            final EditText editText = dialogLayout.findViewById(R.id.latePayment);

            SocietyBillSchedule schedule = host.getBillSchedule();

            // populate current values for editing.
            BigDecimal maxLatePayment = schedule.maxLatePayment;
            if (maxLatePayment != null) {
                editText.setText(maxLatePayment.toPlainString());
            }

            // Spinner position 1 stands for type 2 (percent) and position 0 for type 1. A schedule
            // with type 0 opens on position 0.
            spinner.setSelection(schedule.maxLatePaymentType == 2? 1: 0);
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

            dialog.setTitle("Configure maximum late payment");
            dialog.setMessage("Specify maximum late payment that can be added to generated bill.");
            dialog.setView(dialogLayout);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String editValue = editText.getText().toString();
                    // An empty or non-positive amount turns the switch off. That fires the switch
                    // listener, which sets the type to 0 and hides the text, so a zero entry
                    // removes the limit.
                    if (editValue.isEmpty() || DialogUtils.parseAmount(editValue).compareTo(BigDecimal.ZERO)<=0) {
                        maxLatePaymentSwitch.setChecked(false);
                        return;
                    }

                    switch (spinner.getSelectedItemPosition()) {
                        case 0: {
                            host.getBillSchedule().maxLatePaymentType = 1;
                            break;
                        }
                        case 1: {
                            host.getBillSchedule().maxLatePaymentType = 2;
                            break;
                        }
                    }

                    // Stored rounded half-up to 2 places: 12.345 becomes 12.35 and 5 becomes 5.00.
                    host.getBillSchedule().maxLatePayment = DialogUtils.parseAmount(editValue)
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                    showMaxLatePaymentText();
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel or back turns the switch off only when no maximum was configured
                    // before, so dismissing the dialog while editing an existing maximum keeps it.
                    if (host.getBillSchedule().maxLatePaymentType == 0) {
                        maxLatePaymentSwitch.setChecked(false);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (host.getBillSchedule().maxLatePaymentType == 0) {
                        maxLatePaymentSwitch.setChecked(false);
                    }
                }
            });
            dialog.show();
        }

        /**
         * Requires maxLatePayment to be non-null; both callers run only after a value was stored
         * or when the type is already non-zero.
         */
        private void showMaxLatePaymentText() {
            this.maxLatePaymentText.setVisibility(View.VISIBLE);
            if (this.host.getBillSchedule().maxLatePaymentType == 1) {
                this.maxLatePaymentText.setText(DialogUtils.fromHtml("Maximum <font color='blue'><b>" +
                        this.host.getBillSchedule().maxLatePayment.toPlainString() + "</b></font>"));
            }
            else {
                this.maxLatePaymentText.setText(DialogUtils.fromHtml("Maximum <font color='blue'><b>" +
                        this.host.getBillSchedule().maxLatePayment.toPlainString() + "%</b></font> of invoice item total"));
            }
        }

        /**
         * The spinner order differs from the rounding codes. Position 0 is code 3 (Round Up), 1 is
         * code 4 (Round Down), 2 is code 1 (Round Half Up) and 3 is code 2 (Round Half Down). This
         * switch maps a stored code to its position; code 0 or any unknown code opens on Half Up.
         */
        private void showRoundOffDialog() {
            View dialogLayout = View.inflate(getActivity(), R.layout.fragment_round_off_dialog, null);
            final Spinner spinner = dialogLayout.findViewById(R.id.spinner1);
            final TextView info = dialogLayout.findViewById(android.R.id.text1);

            int selection;
            switch (host.getBillSchedule().rounding) {
                case 1:
                    selection = 2;
                    break;
                case 2:
                    selection = 3;
                    break;
                case 3:
                    selection = 0;
                    break;
                case 4:
                    selection = 1;
                    break;
                default:
                    selection = 2;
                    break;
            }

            // The listener is attached before the initial selection so the info line can follow
            // whichever position is shown, including the one set just below.
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0: {
                            info.setText(R.string.round_up_info);
                            break;
                        }
                        case 1: {
                            info.setText(R.string.round_down_info);
                            break;
                        }
                        case 2: {
                            info.setText(getText(R.string.round_half_up_info));
                            break;
                        }
                        case 3: {
                            info.setText(getText(R.string.round_half_down_info));
                            break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinner.setSelection(selection);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

            dialog.setTitle("Configure Round Off");
            dialog.setMessage("Select Round off method you want to use for invoice items.");
            dialog.setView(dialogLayout);
            // Maps the chosen position back to the stored code, the reverse of the mapping at the
            // top of this method, so opening and confirming without a change keeps the same code.
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (spinner.getSelectedItemPosition()) {
                        case 0: {
                            host.getBillSchedule().rounding = 3;
                            break;
                        }
                        case 1: {
                            host.getBillSchedule().rounding = 4;
                            break;
                        }
                        case 2: {
                            host.getBillSchedule().rounding = 1;
                            break;
                        }
                        case 3: {
                            host.getBillSchedule().rounding = 2;
                            break;
                        }
                    }
                    showRoundOffText();
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // As with the maximum late payment, cancelling turns the switch off only when
                    // rounding is still 0, so dismissing an edit of an existing rounding choice
                    // keeps it.
                    if (host.getBillSchedule().rounding == 0) {
                        roundOffSwitch.setChecked(false);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (host.getBillSchedule().rounding == 0) {
                        roundOffSwitch.setChecked(false);
                    }
                }
            });
            dialog.show();
        }

        /**
         * Labels the four rounding codes. Rounding 0 leaves an empty label, but the callers only
         * show this text once rounding is non-zero.
         */
        private void showRoundOffText() {
            this.roundOffText.setVisibility(View.VISIBLE);
            String roundOffText1 = "";
            switch (this.host.getBillSchedule().rounding) {
                case 1: {
                    roundOffText1 = "Round Half Up";
                    break;
                }
                case 2: {
                    roundOffText1 = "Round Half Down";
                    break;
                }
                case 3: {
                    roundOffText1 = "Round Up";
                    break;
                }
                case 4: {
                    roundOffText1 = "Round Down";
                    break;
                }
            }
            this.roundOffText.setText(DialogUtils.fromHtml("<font color='blue'><b>" + roundOffText1 + "</b></font>"
                    + " item amount"));
        }

        /**
         * Visibility option 3 needs two tags, one marking flats whose owners see the bill and one
         * for tenants. If both ids are set, the rule is explained using the tag names from the
         * host map. If either is missing, "Owner Bill" and "Tenant Bill" tags are created on the
         * server first.
         */
        private void ensureViewTags() {
            SocietyBillSchedule schedule = this.host.getBillSchedule();
            SocietyApi api = getClientHolder().retrofit.create(SocietyApi.class);

            if (schedule.ownerViewTagId > 0 && schedule.tenantViewTagId > 0) {
                this.visibilityText.setVisibility(View.VISIBLE);
                String tagName = ((SocietyTag)this.host.getTags().get(schedule.ownerViewTagId)).tag;
                String tenantTagName = ((SocietyTag)this.host.getTags().get(schedule.tenantViewTagId)).tag;
                visibilityText.setText("Bill will be visible to flat owner if flat has '" + tagName + "' tag. " +
                        "Bill will be visible to tenants if flat has '" + tenantTagName + "' tag. " +
                        "Bill will be visible to all members if none of these tag present in flat.");
            }
            else {
                List<SocietyTag> tags = new ArrayList<>();

                SocietyTag ownerView = new SocietyTag();
                ownerView.societyId = this.societyId;
                ownerView.tag = "Owner Bill";
                tags.add(ownerView);

                SocietyTag tenantView = new SocietyTag();
                tenantView.societyId = this.societyId;
                tenantView.tag = "Tenant Bill";
                tags.add(tenantView);

                // The request list puts the owner tag first and the tenant tag second. onSuccess
                // reads the response by those same positions.
                Call<List<SocietyTag>> call = api.createTags(this.societyId, tags);
                new ApiCallback<List<SocietyTag>>(call, getClientHolder(), host.getLedgerSource()) {
                    @Override
                    public void onError(int status, String body) {
                        host.getSocietyInfo().showError(body);
                    }

                    @Override
                    public void onSuccess(List<SocietyTag> response) {
                        // The response can arrive after the fragment is detached; without a
                        // context nothing is updated. Code 50 is broadcast before the new tags go
                        // into the host map.
                        if (getContext() != null) {
                            Intent intent = new Intent("action");
                            intent.putExtra("code", 50);
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                            host.getTags().put(response.get(0).id, response.get(0));
                            host.getTags().put(response.get(1).id, response.get(1));

                            SocietyBillSchedule societyBillSchedule = host.getBillSchedule();
                            // Only ids still unset are filled, so an existing owner tag is kept
                            // when only the tenant tag was missing.
                            if (societyBillSchedule.ownerViewTagId <= 0) {
                                societyBillSchedule.ownerViewTagId = response.get(0).id;
                            }

                            if (societyBillSchedule.tenantViewTagId <= 0) {
                                societyBillSchedule.tenantViewTagId = response.get(1).id;
                            }

                            // Calling again now finds both ids set, so it takes the first branch
                            // and shows the explanation text.
                            ensureViewTags();
                        }
                    }
                };
            }
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            if (code == 33) {
                saveGraceAndTags();
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            SocietyBillSchedule schedule = host.getBillSchedule();
            // The control is loaded from the schedule's current exclusion list. The switch and the
            // control's visibility follow whether that list is empty.
            excludeTagsControl.loadTags(schedule.excludeTags, getClientHolder(), societyId, 5);
            if (schedule.excludeTags.isEmpty()) {
                exclusionSwitch.setChecked(false);
                excludeTagsControl.setVisibility(View.INVISIBLE);
            }
            else {
                exclusionSwitch.setChecked(true);
                excludeTagsControl.setVisibility(View.VISIBLE);
            }

            excludeTagsControl.setChangeListener(new SocietyTagsControl.TagsControlListener() {
                @Override
                public FragmentActivity getActivity() {
                    return AdvanceFragment.this.getActivity();
                }

                @Override
                public void onTagAdded(SocietyTag tag) {
                    // Each add or remove copies the control's list into the schedule right away.
                    // An added tag also goes into the host tag map so the summary can look up its
                    // name.
                    AdvanceFragment.this.host.getBillSchedule().excludeTags = AdvanceFragment.this.excludeTagsControl.getTags();
                    AdvanceFragment.this.host.getTags().put(tag.id, tag);
                }

                @Override
                public void onTagRemoved(long societyTagId) {
                    AdvanceFragment.this.host.getBillSchedule().excludeTags = AdvanceFragment.this.excludeTagsControl.getTags();
                }
            });

            // The maximum late payment state is restored before the switch listener is attached,
            // so restoring a saved maximum does not open the dialog.
            if (schedule.maxLatePaymentType != 0) {
                maxLatePaymentSwitch.setChecked(true);
                this.showMaxLatePaymentText();
            }

            maxLatePaymentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        showMaxLatePaymentDialog();
                    }
                    else {
                        host.getBillSchedule().maxLatePaymentType = 0;
                        maxLatePaymentText.setVisibility(View.GONE);
                    }
                }
            });
            maxLatePaymentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMaxLatePaymentDialog();
                }
            });

            // Shows the stored grace days; a schedule with none shows "0". saveGraceAndTags parses
            // it back.
            graceDaysEdit.setText(String.valueOf(host.getBillSchedule().graceDays));

            onlinePaymentSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onOnlinePaymentChanged(buttonView, isChecked);
            });

            allowAdvanceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onAllowAdvanceChanged(buttonView, isChecked);
            });

            // These listeners are attached first, so these setChecked calls write the same stored
            // values back to the schedule.
            onlinePaymentSwitch.setChecked(schedule.onlinePayment);
            allowAdvanceSwitch.setChecked(schedule.allowAdvance);

            // Same order as the maximum late payment: restore the rounding state before attaching
            // the listener, so no dialog opens when the page is built.
            if (schedule.rounding != 0) {
                roundOffSwitch.setChecked(true);
                this.showRoundOffText();
            }

            roundOffSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onRoundOffToggled(buttonView, isChecked);
            });
            roundOffText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRoundOffDialog();
                }
            });

            // Visibility codes 0 to 3 match spinner positions 0 to 3, and any other code is shown
            // as 0. Code 3 also makes sure the owner and tenant tags exist.
            switch (schedule.visibility) {
                case 3: {
                    visibilitySpinner.setSelection(3);
                    ensureViewTags();
                    break;
                }
                case 2: {
                    visibilitySpinner.setSelection(2);
                    break;
                }
                case 1: {
                    visibilitySpinner.setSelection(1);
                    break;
                }
                default:
                case 0: {
                    visibilitySpinner.setSelection(0);
                    break;
                }
            }
            visibilitySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the position as the visibility code. Choosing 3 checks or creates the
                    // view tags; any other choice hides the explanation text.
                    switch (position) {
                        case 3: {
                            host.getBillSchedule().visibility = 3;
                            break;
                        }
                        case 2: {
                            host.getBillSchedule().visibility = 2;
                            break;
                        }
                        case 1: {
                            host.getBillSchedule().visibility = 1;
                            break;
                        }
                        default:
                        case 0: {
                            host.getBillSchedule().visibility = 0;
                            break;
                        }
                    }

                    if (position == 3) {
                        ensureViewTags();
                    }
                    else {
                        visibilityText.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_society_schedule_wizard_advance, container, false);
            this.societyId = getArguments().getLong("societyId", 0);
            host = (SocietyDataSource3)getActivity();
            visibilitySpinner = view.findViewById(android.R.id.list);
            visibilityText = view.findViewById(android.R.id.text1);
            exclusionSwitch = view.findViewById(R.id.enableExclusion);
            this.excludeTagsControl = (SocietyTagsControl) view.findViewById(R.id.tags);
            onlinePaymentSwitch = view.findViewById(R.id.enablePaymentGateway);
            allowAdvanceSwitch = view.findViewById(android.R.id.checkbox);

            graceDaysEdit = (EditText) view.findViewById(R.id.gracePeriod);
            // Turning exclusion off clears the schedule's list in place and reloads the control
            // empty. Turning it back on starts from no tags.
            exclusionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        excludeTagsControl.setVisibility(View.VISIBLE);
                    }
                    else {
                        excludeTagsControl.setVisibility(View.INVISIBLE);
                        host.getBillSchedule().excludeTags.clear();
                        excludeTagsControl.loadTags(new ArrayList<>(), getClientHolder(), societyId, 5);
                    }
                }
            });

            maxLatePaymentSwitch = view.findViewById(R.id.enableMaxLatePayment);
            maxLatePaymentText = (TextView)view.findViewById(R.id.maxLatePaymentText);

            roundOffSwitch = view.findViewById(R.id.enableRoundOff);
            roundOffText = (TextView)view.findViewById(R.id.roundOffText);
            return view;
        }

        @Override
        public void onDestroyView() {
            // Saves before the view goes away so grace days and exclusions survive the pager
            // dropping this page.
            this.saveGraceAndTags();
            super.onDestroyView();
        }
    }

    /**
     * Third editing page, a list of late-payment rules. Each rule is edited in a dialog that
     * writes directly into the schedule's latePayments list, which is kept sorted by
     * compareLatePayments.
     */
    public static class LatePaymentFragment extends BaseFragment implements View.OnClickListener {

        private SocietyDataSource3 host;
        private ListView latePaymentList;
        private PaymentRowAdapter latePaymentAdapter;
        private View addEntryView;

        public static LatePaymentFragment newInstance() {
            LatePaymentFragment fragment = new LatePaymentFragment();

            Bundle args = new Bundle();
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * index is -1 for a new rule and otherwise the rule's adapter position. An existing rule
         * is edited in place, and positions match the list because the adapter is given
         * schedule.latePayments itself.
         */
        private void showLatePaymentDialog(final LatePaymentConfig latePayment, final int index) {
            View dialogLayout = View.inflate(getActivity(), R.layout.fragment_late_payment_config, null);
            final Spinner spinner = dialogLayout.findViewById(R.id.latePaymentOption);
            final EditText editText = dialogLayout.findViewById(R.id.latePayment);

            final EditText monthsOffsetEdit = dialogLayout.findViewById(android.R.id.text1);
            final EditText daysOffsetEdit = dialogLayout.findViewById(android.R.id.text2);

            // populate current values for editing.
            editText.setText(latePayment.charges.toPlainString());
            monthsOffsetEdit.setText(NumberFormat.getInstance().format(latePayment.monthOffset));
            daysOffsetEdit.setText(NumberFormat.getInstance().format(latePayment.dayOffset));

            // Maps a rule to its spinner position: OnceFixed 0, OncePercent 1, DailyFixed 2,
            // DailyPercent 3, MonthlyPercent 5. Everything else, including MonthlyFixed, uses 4,
            // and that matches the positions assigned when saving.
            int index_ = 5;
            switch (latePayment.rule){
                case OnceFixed: {
                    index_ = 0;
                }
                break;
                case OncePercent: {
                    index_ = 1;
                }
                break;
                case DailyFixed: {
                    index_ = 2;
                }
                break;
                case DailyPercent: {
                    index_ = 3;
                }
                break;
                case MonthlyPercent: {
                    index_ = 5;
                }
                break;
                default: index_ = 4;
            }
            spinner.setSelection(index_);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

            dialog.setTitle("Configure late payment");
            dialog.setMessage("Specify how you want to calculate late payment charges.");
            dialog.setView(dialogLayout);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String editValue = editText.getText().toString();
                    // An empty or non-positive charge removes an existing rule and refreshes the
                    // list. A new rule is simply dropped. Either way the rule's other fields are
                    // left as they were.
                    if (editValue.isEmpty() || DialogUtils.parseAmount(editValue).compareTo(BigDecimal.ZERO)<=0) {

                        if (index>= 0) {
                            host.getBillSchedule().latePayments.remove(index);
                            latePaymentAdapter.setSourceItems(host.getBillSchedule().latePayments);
                            latePaymentAdapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    switch (spinner.getSelectedItemPosition()) {
                        case 0: {
                            latePayment.rule = LatePaymentRule.OnceFixed;
                            break;
                        }
                        case 1: {
                            latePayment.rule = LatePaymentRule.OncePercent;
                            break;
                        }
                        case 2: {
                            latePayment.rule = LatePaymentRule.DailyFixed;
                            break;
                        }
                        case 3: {
                            latePayment.rule = LatePaymentRule.DailyPercent;
                            break;
                        }
                        case 4: {
                            latePayment.rule = LatePaymentRule.MonthlyFixed;
                            break;
                        }
                        case 5: {
                            latePayment.rule = LatePaymentRule.MonthlyPercent;
                            break;
                        }
                    }

                    latePayment.charges = DialogUtils.parseAmount(editValue);
                    String monthOffset = monthsOffsetEdit.getText().toString();
                    String dayOffset = daysOffsetEdit.getText().toString();

                    // A blank offset field keeps the rule's previous offset; text that cannot be
                    // parsed sets it to 0. "2.9" parses to 2 because intValue drops the fraction.
                    if (!monthOffset.isEmpty()) {
                        try {
                            latePayment.monthOffset = NumberFormat.getInstance()
                                    .parse(monthOffset).intValue();
                        } catch (ParseException e) {
                            latePayment.monthOffset = 0;
                        }
                    }

                    if (!dayOffset.isEmpty()) {
                        try {
                            latePayment.dayOffset = NumberFormat.getInstance()
                                .parse(dayOffset).intValue();
                        } catch (ParseException e) {
                            latePayment.dayOffset = 0;
                        }
                    }

                    SocietyBillSchedule schedule = host.getBillSchedule();
                    // An edited rule is stored at its position and a new one is appended. The sort
                    // then puts it in offset order, so a rule with 0 months 15 days lands before
                    // one with 1 month 0 days.
                    if (index >= 0) {
                        schedule.latePayments.set(index, latePayment);
                    }
                    else {
                        schedule.latePayments.add(latePayment);
                    }

                    Collections.sort(schedule.latePayments, new Comparator<LatePaymentConfig>() {
                        @Override
                        public int compare(LatePaymentConfig o1, LatePaymentConfig o2) {
                            return compareLatePayments(o1, o2);
                        }
                    });
                    latePaymentAdapter.setSourceItems(schedule.latePayments);
                    latePaymentAdapter.notifyDataSetChanged();
                    // The add-entry footer is shown once a rule exists; it is hidden while the
                    // list is empty, when the empty view's own button handles adding.
                    addEntryView.setVisibility(View.VISIBLE);
                }
            });

            // Delete is offered only for existing rules. After a delete the footer is hidden again
            // if the list became empty.
            if (index >= 0) {
                dialog.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        host.getBillSchedule().latePayments.remove(index);
                        latePaymentAdapter.setSourceItems(host.getBillSchedule().latePayments);
                        latePaymentAdapter.notifyDataSetChanged();
                        if (latePaymentAdapter.getCount() == 0) {
                            addEntryView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            dialog.show();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The adapter gets the society settings, which are loaded asynchronously and may still
            // be null if that request has not finished.
            latePaymentAdapter = new PaymentRowAdapter(getActivity(), host.getSettings());
            latePaymentList.setAdapter(latePaymentAdapter);

            // add footer for clicking to add new entry
            addEntryView = getActivity().getLayoutInflater()
                    .inflate(R.layout.add_new_list_entry, latePaymentList, false);
            latePaymentList.addFooterView(addEntryView);

            latePaymentAdapter.setSourceItems(host.getBillSchedule().latePayments);
            latePaymentAdapter.notifyDataSetChanged();
            if (latePaymentAdapter.getCount() == 0) {
                addEntryView.setVisibility(View.GONE);
            }

            latePaymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
                    // The footer sits at position getCount(), so any position at or past the item
                    // count is a click on it and starts a new OnceFixed rule with zero charge.
                    if (position >= latePaymentAdapter.getCount()) {
                        LatePaymentConfig latePayment = new LatePaymentConfig();
                        latePayment.charges = BigDecimal.ZERO;
                        latePayment.rule = LatePaymentRule.OnceFixed;
                        showLatePaymentDialog(latePayment, -1);
                    }
                    else {
                        LatePaymentConfig latePayment = (LatePaymentConfig) latePaymentAdapter.getItem(position);
                        showLatePaymentDialog(latePayment, position);
                    }
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_society_schedule_wizard_late, container, false);
            host = (SocietyDataSource3)getActivity();

            latePaymentList = (ListView)rootView.findViewById(android.R.id.list);
            latePaymentList.setEmptyView(rootView.findViewById(android.R.id.empty));
            // button1 is on the empty view and starts a new rule the same way as the footer.
            rootView.findViewById(android.R.id.button1).setOnClickListener(this);

            return rootView;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case android.R.id.button1: {
                    LatePaymentConfig latePayment = new LatePaymentConfig();
                    latePayment.charges = BigDecimal.ZERO;
                    latePayment.rule = LatePaymentRule.OnceFixed;
                    showLatePaymentDialog(latePayment, -1);
                    break;
                }
            }
        }
    }

    /**
     * Second editing page. It chooses frequency, quarter and due date, an optional limit on runs,
     * and an optional invoice day of month. The frequency can only be changed for a schedule that
     * has not been saved yet.
     */
    public static class SchedulingFragment extends BaseFragment implements View.OnClickListener {

        private SwitchCompat limitRunsSwitch;
        private EditText iterationsEdit;
        private View frequencyOnceView;
        private View frequencyMonthlyView;
        private View frequencyQuarterlyView;
        private View frequencyHalfYearlyView;
        private View quarterLabelView;
        private View quarterListView;
        private View quarterOneView;
        private View quarterTwoView;
        private View quarterThreeView;
        private View quarterFourView;
        private TextView startDateText;
        private TextView invoiceDateText;

        private SocietyDataSource3 host;
        /**
         * Set in onActivityCreated from the schedule id. When true, the frequency tiles get no
         * click listeners and the selected tile uses the disabled background.
         */
        private boolean isExisting;

        private void onLimitRunsChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                iterationsEdit.setVisibility(View.VISIBLE);
            }
            else {
                iterationsEdit.setVisibility(View.GONE);
            }
        }

        /**
         * Picking a date calls host.refresh(), which clears the activity's missing-due-date flag,
         * so the summary and save checks stop reporting a missing date.
         */
        private void onDueDateSelected(Date date) {
            host.getBillSchedule().dueDate = date;
            host.refresh();
            updateStartDateText();
        }

        public static SchedulingFragment newInstance() {
            SchedulingFragment schedulingFragment = new SchedulingFragment();

            Bundle args = new Bundle();
            schedulingFragment.setArguments(args);

            return schedulingFragment;
        }

        /**
         * Shows or hides the iteration and quarter controls for the frequency and highlights its
         * tile. Once hides the run limit, and only Quarterly shows the quarter picker, preselected
         * from the due date. Always ends by refreshing the date text.
         */
        private void selectFrequency(PaymentFrequency frequency) {
            int background = isExisting? R.drawable.horizontal_disabled_item_background: R.drawable.horizontal_selected_item_background;
            switch (frequency) {
                case Once: {
                    limitRunsSwitch.setVisibility(View.GONE);
                    iterationsEdit.setVisibility(View.GONE);
                    quarterLabelView.setVisibility(View.GONE);
                    quarterListView.setVisibility(View.GONE);

                    frequencyOnceView.setBackgroundResource(background);
                    frequencyMonthlyView.setBackgroundResource(R.drawable.notify_background);
                    frequencyQuarterlyView.setBackgroundResource(R.drawable.notify_background);
                    frequencyHalfYearlyView.setBackgroundResource(R.drawable.notify_background);
                    break;
                }

                case Monthly: {
                    limitRunsSwitch.setVisibility(View.VISIBLE);
                    iterationsEdit.setVisibility(View.VISIBLE);
                    quarterLabelView.setVisibility(View.GONE);
                    quarterListView.setVisibility(View.GONE);

                    frequencyOnceView.setBackgroundResource(R.drawable.notify_background);
                    frequencyMonthlyView.setBackgroundResource(background);
                    frequencyQuarterlyView.setBackgroundResource(R.drawable.notify_background);
                    frequencyHalfYearlyView.setBackgroundResource(R.drawable.notify_background);
                    break;
                }

                case Quarterly: {
                    limitRunsSwitch.setVisibility(View.VISIBLE);
                    iterationsEdit.setVisibility(View.VISIBLE);
                    quarterLabelView.setVisibility(View.VISIBLE);
                    quarterListView.setVisibility(View.VISIBLE);

                    frequencyOnceView.setBackgroundResource(R.drawable.notify_background);
                    frequencyMonthlyView.setBackgroundResource(R.drawable.notify_background);
                    frequencyQuarterlyView.setBackgroundResource(background);
                    frequencyHalfYearlyView.setBackgroundResource(R.drawable.notify_background);

                    int quarter = DateUtils2.quarterOfYear(this.host.getBillSchedule().dueDate);
                    selectQuarter(quarter);
                    break;
                }

                case HalfYearly: {
                    limitRunsSwitch.setVisibility(View.VISIBLE);
                    iterationsEdit.setVisibility(View.VISIBLE);
                    quarterLabelView.setVisibility(View.GONE);
                    quarterListView.setVisibility(View.GONE);

                    frequencyOnceView.setBackgroundResource(R.drawable.notify_background);
                    frequencyMonthlyView.setBackgroundResource(R.drawable.notify_background);
                    frequencyQuarterlyView.setBackgroundResource(R.drawable.notify_background);
                    frequencyHalfYearlyView.setBackgroundResource(background);
                    break;
                }
            }

            updateStartDateText();
        }

        private void selectQuarter(int ordinal) {
            // The quarter is read from the due date, so a tapped quarter moves the due date into
            // it, keeping its month in the quarter and its day.
            Date dueDate = host.getBillSchedule().dueDate;
            int dueQuarter = DateUtils2.quarterOfYear(dueDate);
            if (dueQuarter != ordinal) {
                // The move is three months per quarter of difference. From the third quarter (2)
                // to the first (0) subtracts 6 months, and from the second (1) to the fourth (3)
                // passes -6, moving the date forward.
                host.getBillSchedule().dueDate = DateUtils2.subtractMonths(dueDate, (dueQuarter - ordinal) * 3);
                updateStartDateText();
            }
            // Ordinals are 0 to 3 for the four quarter views; any other value leaves the
            // highlights unchanged.
            switch (ordinal) {
                case 0: {
                    quarterOneView.setBackgroundResource(R.drawable.horizontal_selected_item_background);
                    quarterTwoView.setBackgroundResource(R.drawable.notify_background);
                    quarterThreeView.setBackgroundResource(R.drawable.notify_background);
                    quarterFourView.setBackgroundResource(R.drawable.notify_background);
                    break;
                }

                case 1: {
                    quarterOneView.setBackgroundResource(R.drawable.notify_background);
                    quarterTwoView.setBackgroundResource(R.drawable.horizontal_selected_item_background);
                    quarterThreeView.setBackgroundResource(R.drawable.notify_background);
                    quarterFourView.setBackgroundResource(R.drawable.notify_background);
                    break;
                }

                case 2: {
                    quarterOneView.setBackgroundResource(R.drawable.notify_background);
                    quarterTwoView.setBackgroundResource(R.drawable.notify_background);
                    quarterThreeView.setBackgroundResource(R.drawable.horizontal_selected_item_background);
                    quarterFourView.setBackgroundResource(R.drawable.notify_background);
                    break;
                }

                case 3: {
                    quarterOneView.setBackgroundResource(R.drawable.notify_background);
                    quarterTwoView.setBackgroundResource(R.drawable.notify_background);
                    quarterThreeView.setBackgroundResource(R.drawable.notify_background);
                    quarterFourView.setBackgroundResource(R.drawable.horizontal_selected_item_background);
                    break;
                }
            }
        }

        /**
         * Iterations of -1 mean no run limit. With the switch on and the field empty, the stored
         * value is kept; with unparseable text or the switch off it becomes -1. "12" gives 12
         * runs.
         */
        private void saveIterations() {
            SocietyBillSchedule schedule = this.host.getBillSchedule();

            if (limitRunsSwitch.isChecked()) {
                String iterations = iterationsEdit.getText().toString();
                if (!iterations.isEmpty()) {
                    try {
                        schedule.iterations = NumberFormat.getInstance()
                                .parse(iterations).intValue();
                    } catch (ParseException e) {
                        schedule.iterations = -1;
                    }
                }
            }
            else {
                schedule.iterations = -1;
            }
        }

        /**
         * While the due date is missing, a prompt is shown and the invoice date text is not
         * touched. Once a date is set, the wording follows the same rules as the summary page for
         * each frequency.
         */
        private void updateStartDateText() {
            if (host.isLoading()) {
                startDateText.setText("<Click to set due date>");
            }
            else {
                SocietyBillSchedule schedule = host.getBillSchedule();

                if (schedule.scheduleFrequency == PaymentFrequency.Monthly) {
                    int dayOfMonth = DateUtils2.dayOfMonth(schedule.dueDate);
                    if (dayOfMonth <= 28) {
                        startDateText.setText("Day " + dayOfMonth + " of every month. Starting from "
                                + DateUtils2.monthYearFormat.format(schedule.dueDate));
                    }
                    else {
                        startDateText.setText("Day " + dayOfMonth + " or last day, whichever is lower, of every month. " +
                                "Starting from " + DateUtils2.monthYearFormat.format(schedule.dueDate));

                    }
                }
                else  if (schedule.scheduleFrequency == PaymentFrequency.Quarterly) {
                    int dayOfMonth = DateUtils2.dayOfMonth(schedule.dueDate);
                    String monthAdjust;
                    int monthInQuarter = DateUtils2.monthInQuarter(schedule.dueDate);

                    if (monthInQuarter == 1) {
                        monthAdjust = " of second month in quarter";
                    }
                    else  if (monthInQuarter == 2) {
                        monthAdjust = " of third month in quarter";
                    }
                    else {
                        monthAdjust = " of every quarter";
                    }

                    Date startOfQuarter = DateUtils2.startOfQuarter(schedule.dueDate);
                    startDateText.setText("Day " + dayOfMonth + monthAdjust + ". Starting from " +
                            DateUtils2.quarterName(startOfQuarter) + ", " + DateUtils2.monthYearFormat.format(startOfQuarter));
                }
                else {
                    startDateText.setText(DateUtils2.dateFormat.format(schedule.dueDate));
                }

                updateInvoiceDateText();
            }
        }

        /**
         * Resets the click listener and colour first, so only the monthly case becomes a tappable
         * accent-coloured link. HalfYearly ends with empty text.
         */
        private void updateInvoiceDateText() {
            SocietyBillSchedule schedule = host.getBillSchedule();
            if (schedule.dueDate == null) return;

            this.invoiceDateText.setOnClickListener(null);
            this.invoiceDateText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));

            StringBuilder sb = new StringBuilder();
            if (schedule.scheduleFrequency == PaymentFrequency.Monthly) {
                // An explicit dayOfMonth above 0 wins. Otherwise the due day decides: due day 5
                // gives "10 days before the due date" and due day 20 gives "day 1 of every month".
                if (schedule.dayOfMonth > 0) {
                    sb.append("*Invoice date will be day ").append(schedule.dayOfMonth).append(" of every month");
                }
                else if (DateUtils2.dayOfMonth(schedule.dueDate) < 10) {
                    sb.append("*Invoice date will be 10 days before the due date");
                }
                else {
                    sb.append("*Invoice date will be day 1 of every month");
                }
                this.invoiceDateText.setOnClickListener(this);
                sb.append(" (Change).");
                this.invoiceDateText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            }
            else if (schedule.scheduleFrequency == PaymentFrequency.Quarterly) {
                sb.append("*Invoice date will be Day 1 of every quarter.");
            }
            else if (schedule.scheduleFrequency == PaymentFrequency.Once) {
                sb.append("*Bills will be generated immediately.");
            }
            this.invoiceDateText.setText(sb.toString());
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code){
            if (code == 33) {
                saveIterations();
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            SocietyBillSchedule schedule = host.getBillSchedule();
            // Must be set before selectFrequency, because that method picks the tile background
            // from it.
            isExisting = schedule.id > 0;
            this.selectFrequency(schedule.scheduleFrequency);
            // Frequency tiles get click listeners only for a new schedule; quarter tiles stay
            // clickable in both cases.
            if (!isExisting) {
                frequencyOnceView.setOnClickListener(this);
                frequencyMonthlyView.setOnClickListener(this);
                frequencyQuarterlyView.setOnClickListener(this);
                frequencyHalfYearlyView.setOnClickListener(this);
            }

            quarterOneView.setOnClickListener(this);
            quarterTwoView.setOnClickListener(this);
            quarterThreeView.setOnClickListener(this);
            quarterFourView.setOnClickListener(this);

            if (schedule.scheduleFrequency == PaymentFrequency.Quarterly) {
                int quarter = DateUtils2.quarterOfYear(schedule.dueDate);
                this.selectQuarter(quarter);
            }

            limitRunsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onLimitRunsChanged(buttonView, isChecked);
            });
            // The listener is attached first, so this call also sets the field visibility; the
            // lines after it set the field text too.
            limitRunsSwitch.setChecked(schedule.iterations != -1);

            if (limitRunsSwitch.isChecked()) {
                iterationsEdit.setVisibility(View.VISIBLE);
                iterationsEdit.setText(String.valueOf(schedule.iterations));
            }
            else {
                iterationsEdit.setVisibility(View.GONE);
            }

            // startDateText is made clickable only after its text is set; a click opens the date
            // picker.
            this.updateStartDateText();
            startDateText.setOnClickListener(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_society_schedule_wizard_scheduling, container, false);
            host = (SocietyDataSource3)getActivity();

            limitRunsSwitch = (SwitchCompat)view.findViewById(R.id.limitRuns);
            iterationsEdit = (EditText)view.findViewById(R.id.iterations);

            frequencyOnceView = view.findViewById(R.id.frequencyOnce);
            frequencyMonthlyView = view.findViewById(R.id.frequencyMonthly);
            frequencyQuarterlyView = view.findViewById(R.id.frequencyQuarterly);
            frequencyHalfYearlyView = view.findViewById(R.id.frequencyHalfYearly);
            quarterLabelView = view.findViewById(R.id.quarterLabel);
            quarterListView = view.findViewById(R.id.quarterList);
            quarterOneView = view.findViewById(R.id.quarterOne);
            quarterTwoView = view.findViewById(R.id.quarterTwo);
            quarterThreeView = view.findViewById(R.id.quarterThree);
            quarterFourView = view.findViewById(R.id.quarterFour);
            startDateText = view.findViewById(R.id.startDate);
            invoiceDateText = view.findViewById(android.R.id.text1);

            DateUtils2.quarterOfYear(new Date());

            return view;
        }

        @Override
        public void onDestroyView() {
            this.saveIterations();
            super.onDestroyView();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.startDate: {
                    DatePickerFragment picker = new DatePickerFragment();
                    picker.setDate(host.getBillSchedule().dueDate);
                    picker.setDateListener(date -> onDueDateSelected(date));
                    picker.show(getActivity().getSupportFragmentManager(), "datePicker");
                    break;
                }
                case R.id.quarterOne: {
                    this.selectQuarter(0);
                    break;
                }
                case R.id.quarterTwo: {
                    this.selectQuarter(1);
                    break;
                }
                case R.id.quarterThree: {
                    this.selectQuarter(2);
                    break;
                }
                case R.id.quarterFour: {
                    this.selectQuarter(3);
                    break;
                }
                case R.id.frequencyOnce: {
                    host.getBillSchedule().scheduleFrequency = PaymentFrequency.Once;
                    this.selectFrequency(PaymentFrequency.Once);
                    break;
                }
                case R.id.frequencyMonthly: {
                    host.getBillSchedule().scheduleFrequency = PaymentFrequency.Monthly;
                    this.selectFrequency(PaymentFrequency.Monthly);
                    break;
                }
                case R.id.frequencyQuarterly: {
                    host.getBillSchedule().scheduleFrequency = PaymentFrequency.Quarterly;
                    this.selectFrequency(PaymentFrequency.Quarterly);
                    break;
                }
                case R.id.frequencyHalfYearly: {
                    host.getBillSchedule().scheduleFrequency = PaymentFrequency.HalfYearly;
                    this.selectFrequency(PaymentFrequency.HalfYearly);
                    break;
                }
                case android.R.id.text1: {
                    // The picker starts one below the due day, capped at 28. A due day of 31 gives
                    // 28 and a due day of 10 gives 9.
                    int defaultValue = DateUtils2.dayOfMonth(host.getBillSchedule().dueDate) - 1;
                    if (defaultValue > 28) defaultValue = 28;
                    DialogUtils.showNumberPickerDialog(getContext(), "Choose Day Of Month"
                        , 0, defaultValue, "Default", new DialogUtils.NumberPickListener() {
                        @Override
                        public void onNumberPicked(int value) {
                            // The picked value is stored as the invoice day. A value of 0 makes
                            // updateInvoiceDateText fall back to the due-date-based rule.
                            host.getBillSchedule().dayOfMonth = value;
                            updateInvoiceDateText();
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * First content page after basic info: one editable row per schedule item, built by
     * BillItemViewHolder, plus a trailing add row. The rows hold the edits; the schedule's item
     * list is replaced from them only in saveItems.
     */
    public static class InvoiceItemsFragment extends BaseFragment implements BillItemViewHolder.DeleteListener {

        private LinearLayout itemsContainer;
        /**
         * Row holders in display order; saveItems relies on this order to rebuild the schedule
         * items and their summary strings.
         */
        private List<BillItemViewHolder> itemRows;
        private SocietyDataSource3 host;
        private long societyId;

        public static InvoiceItemsFragment newInstance(long societyId) {
            InvoiceItemsFragment invoiceItemsFragment = new InvoiceItemsFragment();

            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            invoiceItemsFragment.setArguments(args);

            return invoiceItemsFragment;
        }

        private void addItemViews(LayoutInflater inflater, List<SocietyBillScheduleItem> items) {
            BaseActivity activity = (BaseActivity)getActivity();
            for (SocietyBillScheduleItem item : items) {
                View scheduleItemView = inflater.inflate(R.layout.society_schedule_invoice_list_item, itemsContainer, false);
                BillItemViewHolder itemHolder = new BillItemViewHolder(activity, scheduleItemView, item, societyId, host, this);
                itemsContainer.addView(scheduleItemView);
                this.itemRows.add(itemHolder);
            }

            // The add row is always the container's last child; addInvoiceItem inserts new rows
            // just before it.
            View addEntryView = inflater.inflate(R.layout.add_new_list_entry, itemsContainer, false);
            addEntryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addInvoiceItem();
                }
            });
            itemsContainer.addView(addEntryView);
        }

        /**
         * A new item starts with calculationType 1, no late payment rule and DialogUtils.nine for
         * both GST parts. It exists only in itemRows until saveItems copies it into the schedule.
         */
        private void addInvoiceItem() {
            SocietyBillScheduleItem item = new SocietyBillScheduleItem();
            item.name = "";
            item.calculationType = 1;
            // host.getSocietyId() returns the activity's incomeLedgerId, so new items default to
            // the ledger chosen in loadLedgers.
            item.ledgerId = host.getSocietyId();
            item.latePaymentRule = LatePaymentRule.None;
            item.latePaymentCharges = BigDecimal.ZERO;

            item.sgstCharges = item.cgstCharges = DialogUtils.nine;

            View scheduleItemView = getActivity().getLayoutInflater()
                    .inflate(R.layout.society_schedule_invoice_list_item, itemsContainer, false);

            BaseActivity activity = (BaseActivity)getActivity();
            BillItemViewHolder itemHolder = new BillItemViewHolder(activity, scheduleItemView, item, societyId, host, this);

            this.itemRows.add(itemHolder);
            // Index getChildCount()-1 puts the row before the add row. With two item rows and the
            // add row, it goes in at index 2.
            itemsContainer.addView(scheduleItemView, itemsContainer.getChildCount()-1);
        }

        /**
         * Replaces the schedule's items and the summary strings from the rows, so deleted rows
         * drop out and new rows are added. The summary page then reuses these strings instead of
         * building its own.
         */
        private void saveItems() {
            List<SocietyBillScheduleItem> items = new ArrayList<>();
            List<String>  summaries = new ArrayList<>();
            for (BillItemViewHolder row : itemRows) {
                items.add(row.getScheduleItem());
                summaries.add(row.getSummaryText());
            }
            host.getBillSchedule().items = items;
            host.setTagNames(summaries);
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code){
            if (code == 33) {
                saveItems();
            }
            else if (code == 85) {
                // Code 85 carries a ServiceConnection extra; every row is told about it on the UI
                // thread, and each row decides whether it applies.
                ServiceConnection connection = (ServiceConnection)intent.getSerializableExtra("connection");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (BillItemViewHolder row : itemRows) {
                                row.onServiceSelected(connection);
                            }
                        }
                    });
                }

            }
        }


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Initialize the items
            addItemViews(getActivity().getLayoutInflater(), host.getBillSchedule().items);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_society_schedule_wizard_invoice_items, container, false);
            // Unlike AdvanceFragment, no default is given; a missing argument yields 0.
            societyId = getArguments().getLong("societyId");
            host = (SocietyDataSource3)getActivity();

            this.itemsContainer = (LinearLayout) view.findViewById(R.id.chargesList);
            this.itemRows = new ArrayList<>();

            return view;
        }

        @Override
        public void onDestroyView() {
            // Saves before the view is gone so item edits survive the pager dropping this page.
            this.saveItems();
            super.onDestroyView();
        }

        /**
         * Matches by identity, not equality, then removes the row's view. The schedule's items
         * change only at the next saveItems.
         */
        @Override
        public void onDeleteRequested(BillItemViewHolder item) {

            int foundIndex = -1;
            for (int index = 0; index < this.itemRows.size(); index++) {
                BillItemViewHolder row = this.itemRows.get(index);
                if(row == item) {
                    foundIndex = index;
                    break;
                }
            }

            if (foundIndex >= 0) {
                this.itemRows.remove(foundIndex);
            }

            this.itemsContainer.removeView(item.getRootView());
        }
    }


    /**
     * First page: schedule name and details. They are written back on code 33 and when the view is
     * destroyed, and the name is checked on code 34.
     */
    public static class BasicInfoFragment extends BaseFragment {

        private EditText nameEdit;
        private EditText detailsEdit;
        private SocietyDataSource3 host;

        /**
         * Clears both fields' errors, then flags the name when it is blank after trimming and
         * moves focus there.
         */
        private void validateName() {
            nameEdit.setError(null);
            detailsEdit.setError(null);
            if (nameEdit.getText().toString().trim().isEmpty()) {
                nameEdit.setError(getString(R.string.error_field_required));
                nameEdit.requestFocus();
            }
        }

        public static BasicInfoFragment newInstance() {
            BasicInfoFragment basicInfoFragment = new BasicInfoFragment();

            Bundle args = new Bundle();
            basicInfoFragment.setArguments(args);

            return basicInfoFragment;
        }

        private void saveBasicInfo(){
            SocietyBillSchedule schedule = this.host.getBillSchedule();
            schedule.name = nameEdit.getText().toString();
            schedule.details = detailsEdit.getText().toString();
        }

        /**
         * Code 33 copies the fields into the schedule. Code 34, sent asynchronously by
         * saveSchedule, shows the name error on the UI thread.
         */
        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            if (code == 33) {
                saveBasicInfo();
            }
            else if (code == 34) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        validateName();
                    }
                });
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            SocietyBillSchedule schedule = host.getBillSchedule();
            nameEdit.setText(schedule.name);
            detailsEdit.setText(schedule.details);

            // isAdmin returns the activity's saving flag, which stays true after a failed save, so
            // this page shows the name error when it is recreated after such an attempt.
            if (host.isAdmin()) {
                validateName();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_society_schedule_wizard_basic, container, false);
            host = (SocietyDataSource3)getActivity();
            nameEdit = (EditText)rootView.findViewById(R.id.schedule_name);
            detailsEdit = (EditText)rootView.findViewById(R.id.schedule_details);

            return rootView;
        }

        @Override
        public void onDestroyView() {
            this.saveBasicInfo();
            super.onDestroyView();
        }
    }

    /**
     * Fixed order of the six pages; the step titles in showStepText and the page checks in
     * saveSchedule use the same positions.
     */
    public class WizardPagerAdapter extends FragmentPagerAdapter {

        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no titles; the TabLayout linked in setupTabs shows one tab per page
            // without text.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    return BasicInfoFragment.newInstance();
                }
                case 1: {
                    return InvoiceItemsFragment.newInstance(societyId);
                }
                case 2: {
                    return SchedulingFragment.newInstance();
                }
                case 3: {
                    return LatePaymentFragment.newInstance();
                }
                case 4: {
                    return AdvanceFragment.newInstance(societyId);
                }
                case 5: {
                    return SummaryFragment.newInstance();
                }
                // Not reached while getCount is 6; it only keeps every position returning a
                // fragment.
                default: return SummaryFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 6;
        }
    }

    private long societyId;
    private SocietySettings settings;

    private SocietyBillSchedule schedule;
    private TextView stepTitleText;
    private TextView stepDetailText;
    private ViewPager pager;
    private WizardPagerAdapter pagerAdapter;
    private View previousButton;
    private TextView nextButton;

    /**
     * Set by saveSchedule before validation and cleared only when validation passes. While it is
     * true, BasicInfoFragment checks the name when it is rebuilt.
     */
    private boolean saving;
    /**
     * True for a new schedule until a due date is picked (refresh() clears it). Kept across
     * recreation through the saved state.
     */
    private boolean missingDueDate;
    private LongSparseArray<SocietyTag> tags;
    private LongSparseArray<SocietyBuilding> buildings;
    private LongSparseArray<Ledger> ledgers;
    private LongSparseArray<ServiceConnection> connections;
    private BillSettings billSettings;
    /**
     * Id of the ledger whose typeCode is 5 among the income, reserves and loan ledgers;
     * getSocietyId returns it and new items default to it.
     */
    private long incomeLedgerId;
    private List<Ledger> ledgerList;
    private List<Apartment> apartments;
    private ErrorHandler errorHandler;
    /**
     * Item summary strings shared between InvoiceItemsFragment and SummaryFragment. It starts
     * empty so the summary can build them itself.
     */
    private List<String> tagNames = new ArrayList<>();

    /**
     * Orders rules by monthOffset, then dayOffset. (0 m, 20 d) comes before (1 m, 0 d), and (1 m,
     * 5 d) before (1 m, 10 d). Equal offsets compare as 0, and Collections.sort is stable, so such
     * rules keep their order.
     */
    private static int compareLatePayments(LatePaymentConfig x, LatePaymentConfig y)
    {
        if(x.monthOffset!=y.monthOffset) {
            return x.monthOffset < y.monthOffset ? -1 : 1;
        }
        else if(x.dayOffset<y.dayOffset) {
            return -1;
        }
        else if(x.dayOffset>y.dayOffset) {
            return 1;
        }

        return 0;
    }

    /**
     * Titles follow the page order of WizardPagerAdapter; any other index leaves the texts
     * unchanged.
     */
    private void showStepText(int index)
    {
        switch (index) {
            case 0: {
                this.stepTitleText.setText("Basic Information");
                this.stepDetailText.setText("Enter details and go to next step");
                break;
            }
            case 1: {
                this.stepTitleText.setText("Invoice Entries");
                this.stepDetailText.setText("Configure items that will be added to invoice");
                break;
            }
            case 2: {
                this.stepTitleText.setText("Scheduling Details");
                this.stepDetailText.setText("Specify when to collect payment");
                break;
            }
            case 3: {
                this.stepTitleText.setText("Late Payment");
                this.stepDetailText.setText("Configure late payment charges");
                break;
            }
            case 4: {
                this.stepTitleText.setText("Advance Settings");
                this.stepDetailText.setText("Configure exclusion, max late payment per bill etc.");
                break;
            }
            case 5: {
                this.stepTitleText.setText("Summary");
                this.stepDetailText.setText("Verify all details and save");
                break;
            }
        }
    }

    /**
     * Called only at the end of the tag, building, ledger and connection load chain, so every page
     * finds those maps filled when it is first created.
     */
    private void setupTabs() {
        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(pager, true);
    }

    /**
     * Runs separately from the main load chain; until it succeeds getApartments returns null and
     * the summary skips its area warnings.
     */
    private void loadApartments() {
        getSocietyDataLoader().getApartmentTable()
                .loadApartments(initState(), societyId, false, new TaskCallback<List<Apartment>>() {
                    @Override
                    protected void onFail(int status, String body) {
                        errorHandler.showError(body);
                    }

                    @Override
                    protected void onSuccess(List<Apartment> response) {
                        apartments = response;
                    }
                });
    }

    /**
     * Loads settings, then bill settings only after that succeeds. Code 49 runs it again. Neither
     * result gates the pager.
     */
    private void loadSocietySettings() {
        SocietyApi api = initState().retrofit.create(SocietyApi.class);
        Call<SocietySettings> call = api.getSettings(societyId, societyId);
        new ApiCallback<SocietySettings>(call, initState(), this) {
            @Override
            public void onError(int status, String body) {
                errorHandler.showError(body);
            }

            @Override
            public void onSuccess(SocietySettings response) {
                settings = response;

                SocietyApi api = initState().retrofit.create(SocietyApi.class);
                Call<BillSettings> call = api.getBillSettings(societyId, societyId);
                new ApiCallback<BillSettings>(call, initState(), SocietyScheduleWizardActivity.this) {
                    @Override
                    public void onError(int status, String body) {
                        errorHandler.showError(body);
                    }

                    @Override
                    public void onSuccess(BillSettings response) {
                        billSettings = response;
                    }
                };
            }
        };
    }

    /**
     * Second step of the chain started by loadTags; on success it goes on to the ledgers.
     */
    private void loadBuildings() {
        getSocietyDataLoader().getBuildingTable()
                .loadBuildings(initState(), this.societyId, false, new TaskCallback<LongSparseArray<SocietyBuilding>>() {
                    @Override
                    protected void onFail(int status, String body) {
                        errorHandler.showError(body);
                    }

                    @Override
                    protected void onSuccess(LongSparseArray<SocietyBuilding> response) {
                        buildings = response;

                        loadLedgers();
                    }
                });
    }

    @Override
    public BillSettings getBillSettings() {
        return this.billSettings;
    }

    @Override
    public ErrorHandler getSocietyInfo() {
        return errorHandler;
    }

    /**
     * Returns incomeLedgerId, which stays 0 until loadLedgers finds a ledger with typeCode 5.
     */
    @Override
    public long getSocietyId() {
        return this.incomeLedgerId;
    }

    @Override
    public SocietyBillSchedule getBillSchedule() {
        return this.schedule;
    }

    @Override
    public LongSparseArray<SocietyTag> getTags() {
        return tags;
    }

    @Override
    public LongSparseArray<Ledger> getLedgers() {
        return ledgers;
    }

    /**
     * The activity itself serves as the BillDataProvider that AdvanceFragment passes to its API
     * callback.
     */
    @Override
    public BillDataProvider getLedgerSource() {
        return this;
    }

    /**
     * Replaces the list reference; getTagNames then returns this same list.
     */
    @Override
    public void setTagNames(List<String> tagNames) {
        this.tagNames = tagNames;
    }

    /**
     * Opens ServiceConnectionActivity for this society.
     */
    @Override
    public void reload() {
        Intent intent = new Intent(this, ServiceConnectionActivity.class);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    @Override
    public LongSparseArray<SocietyBuilding> getBuildings() {
        return buildings;
    }

    /**
     * Third step of the chain. It indexes every ledger by id, collects those in the income,
     * reserves and loans groups into ledgerList, and then loads service connections.
     */
    private void loadLedgers() {
        Call<List<Ledger>> call =
                initState().retrofit.create(AccountingApi.class)
                        .listLedgers(societyId);
        new ApiCallback<List<Ledger>>(call, initState(), this) {
            @Override
            public void onError(int status, String body) {
                errorHandler.showError(body);
            }

            @Override
            public void onSuccess(List<Ledger> response) {
                ledgerList = new ArrayList<>();

                ledgers = new LongSparseArray<>();
                for (Ledger ledger : response) {
                    ledgers.put(ledger.id, ledger);
                    if (ledger.groupId == WellKnownLedgerGroupIds.IncomeRevenue
                            || ledger.groupId == WellKnownLedgerGroupIds.ReservesAndSurplus
                            || ledger.groupId == WellKnownLedgerGroupIds.LoansLiability) {

                        // If several ledgers in these groups have typeCode 5, the last one wins.
                        // For a new schedule it also becomes the first item's ledger, which
                        // assumes the item list has at least one item.
                        if (ledger.typeCode == 5) {
                            incomeLedgerId = ledger.id;
                            if (schedule.id <= 0) {
                                schedule.items.get(0).ledgerId = incomeLedgerId;
                            }
                        }

                        ledgerList.add(ledger);
                    }
                }

                // Last step of the chain: index connections by id, then attach the pager.
                SocietyApi api = initState().retrofit.create(SocietyApi.class);
                Call<List<ServiceConnection>> call2 = api.listConnections(societyId);
                new ApiCallback<List<ServiceConnection>>(call2, initState(), SocietyScheduleWizardActivity.this) {
                    @Override
                    public void onError(int status, String body) {
                        errorHandler.showError(body);
                    }

                    @Override
                    public void onSuccess(List<ServiceConnection> response) {
                        connections = new LongSparseArray<>();
                        for (ServiceConnection serviceConnection : response) {
                            connections.put(serviceConnection.id, serviceConnection);
                        }

                        setupTabs();
                    }
                };
            }
        };
    }

    /**
     * Start of the chain; each step calls the next only on success, so any failure shows its error
     * and leaves the wizard without pages.
     */
    private void loadTags() {
        Call<List<SocietyTag>> call = initState().retrofit.create(SocietyApi.class)
                .listTags(societyId);

        new ApiCallback<List<SocietyTag>>(call, initState(), this) {
            @Override
            public void onError(int status, String body) {
                errorHandler.showError(body);
            }

            @Override
            public void onSuccess(List<SocietyTag> tagList) {
                tags = new LongSparseArray<>();
                for (SocietyTag tag : tagList) {
                    tags.put(tag.id, tag);
                }

                loadBuildings();
            }
        };
    }

    /**
     * Previous is made INVISIBLE instead of GONE on the first page, so it keeps its space. Only
     * the last page relabels Next as Save and asks the summary to rebuild.
     */
    private void updateNavigation(int index) {
        if (index == 0) {
            nextButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.INVISIBLE);
            nextButton.setText(R.string.next);
        }
        else if (index == pagerAdapter.getCount() - 1) {
            nextButton.setText(R.string.save);
            Intent intent = new Intent("action");
            intent.putExtra("code", 70);
            // Sent synchronously, so the summary's code-70 handler, and through it the code-33
            // save in the other pages, runs before this method returns.
            LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);

            previousButton.setVisibility(View.VISIBLE);
        }
        else {
            nextButton.setText(R.string.next);
            previousButton.setVisibility(View.VISIBLE);
        }

        showStepText(index);
    }

    /**
     * Validates and then saves. Each failed check jumps to the page that needs fixing and calls
     * updateNavigation directly, so the title and buttons update even if the pager does not report
     * a page change. The checks run in page order: name, items, amounts, due date.
     */
    private void saveSchedule() {
        // synchronously save contents of all sub-fragments
        Intent intent = new Intent("action");
        intent.putExtra("code", 33);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);

        // Set before the checks so any page rebuilt by the jump below validates its input; cleared
        // only once every check passes.
        this.saving = true;

        intent = new Intent("action");
        intent.putExtra("code", 34);
        // Sent asynchronously, so BasicInfoFragment shows the name error after this method
        // returns. That error is the only message a missing name gets, because its check below
        // shows no toast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (schedule.name == null || schedule.name.isEmpty()) {
            this.pager.setCurrentItem(0);
            updateNavigation(0);
        }
        else if (schedule.items == null || schedule.items.isEmpty()) {
            this.pager.setCurrentItem(1);
            updateNavigation(1);
            errorHandler.showError( "Please add at-least one item");
        }
        else {

            // Only a null amount blocks saving here; the summary also reports zero or negative
            // amounts as errors.
            for (SocietyBillScheduleItem item : schedule.items) {
                if (item.amount == null) {
                    this.pager.setCurrentItem(1);
                    updateNavigation(1);
                    errorHandler.showError( "Please add amount to all the items");
                    return;
                }
            }

            if (missingDueDate) {
                this.pager.setCurrentItem(2);
                updateNavigation(2);
                errorHandler.showError( "Please provide Due Date");
                return;
            }

            this.saving = false;

            showCurrentProgress();
            // On success it broadcasts code 17 with the saved id and type "added", closes the
            // progress, toasts and finishes the activity. On failure it closes the progress and
            // shows the server body.
            TaskCallback callback = new TaskCallback<SocietyBillSchedule>() {
                @Override
                protected void onFail(int status, String body) {
                    dismiss();
                    errorHandler.showError(body);
                }

                @Override
                protected void onSuccess(SocietyBillSchedule response) {
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 17);
                    intent.putExtra("scheduleId", response.id);
                    intent.putExtra("type", "added");

                    LocalBroadcastManager.getInstance(SocietyScheduleWizardActivity.this.getActivity()).sendBroadcast(intent);

                    dismiss();
                    Toast.makeText(SocietyScheduleWizardActivity.this, "Schedule Saved", Toast.LENGTH_SHORT).show();
                    finish();
                }
            };

            getSocietyDataLoader().getPaymentTable()
                .saveSchedule(initState(), schedule, callback);
        }
    }

    /**
     * Called by SchedulingFragment after a due date is picked; it only clears the missing-due-date
     * flag.
     */
    @Override
    public void refresh() {
        this.missingDueDate = false;
    }

    /**
     * Returns the missing-due-date flag. SummaryFragment and SchedulingFragment read it as "no due
     * date chosen yet".
     */
    @Override
    public boolean isLoading() { return this.missingDueDate; }

    /**
     * Returns the saving flag; see the field for when it is true.
     */
    @Override
    public boolean isAdmin() { return this.saving; }

    @Override
    public SocietySettings getSettings() {
        return this.settings;
    }

    @Override
    public List<Ledger> getLedgerList() {
        return ledgerList;
    }

    @Override
    public List<String> getTagNames() {
        return tagNames;
    }


    @Override
    public List<Apartment> getApartments() {
        return this.apartments;
    }

    @Override
    public LongSparseArray<ServiceConnection> getServiceConnections() {
        return connections;
    }

    /**
     * Code 49 reloads the settings. Code 85 adds or replaces a connection in the map, but only
     * once that map has been loaded.
     */
    @Override
    protected void onBroadcastReceived(Intent intent, int code){
        if (code == 49) {
            loadSocietySettings();
        }
        else if (code == 85) {
            ServiceConnection connection =
                    (ServiceConnection) intent.getSerializableExtra("connection");
            if (connection != null && this.connections != null) {
                this.connections.put(connection.id, connection);
            }
        }
    }

    /**
     * Back moves one page left, and only leaves the activity from the first page.
     */
    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == 0)
            super.onBackPressed();
        else
            pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    /**
     * Next on the last page saves; elsewhere it advances, and the page listener then updates the
     * navigation.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtNext: {
                if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                    saveSchedule();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
                break;
            }
            case R.id.txtPrevious: {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;
            }
        }
    }

    /**
     * Builds the schedule from one of three sources: an existing schedule passed for editing, a
     * template to copy, or fresh defaults. A saved instance state then overrides it. It then wires
     * the pager and starts the loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_society_schedule_wizard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();

        this.societyId = intent.getLongExtra("societyId", 0);
        // A positive scheduleId means edit mode. The schedule, settings and bill settings come
        // from the intent, and missingDueDate stays false because the schedule already has a due
        // date.
        if (intent.getLongExtra("scheduleId", 0) > 0) {
            schedule = (SocietyBillSchedule) intent.getSerializableExtra("schedule");
            this.settings = (SocietySettings) intent.getSerializableExtra("settings");
            this.billSettings = (BillSettings) intent.getSerializableExtra("billSettings");

            // Null lists are replaced with empty ones because the pages and summary iterate them
            // without null checks.
            if (schedule.items == null) {
                schedule.items = new ArrayList<>();
            }
            if (schedule.latePayments == null) {
                schedule.latePayments = new ArrayList<>();
            }

            setTitle("Edit Payment Schedule");
        }
        else {
            // New schedule: createFrom, if present, is a template whose settings, items and late
            // rules are copied into the fresh schedule. The template's id is not copied, so saving
            // creates a new schedule.
            SocietyBillSchedule createFrom = (SocietyBillSchedule) intent.getSerializableExtra("createFrom");

            schedule = new SocietyBillSchedule();
            schedule.societyId = this.societyId;

            schedule.excludeTags = new ArrayList<>();
            schedule.latePayments = new ArrayList<>();
            schedule.iterations = -1;

            // The default due date comes from the current date through DateUtils2: add a month,
            // take the start of that month, then add 9 days.
            schedule.dueDate = DateUtils2.addDays(DateUtils2.startOfMonth(DateUtils2.addMonth(new Date())), 9);
            schedule.items = new ArrayList<>();

            if (createFrom != null) {
                // The copy's name is the template's name followed by today's date in the default
                // locale's date format.
                schedule.name = createFrom.name + " " + SimpleDateFormat.getDateInstance().format(new Date());
                schedule.details = createFrom.details;

                schedule.scheduleFrequency = createFrom.scheduleFrequency;
                schedule.dayOfMonth = createFrom.dayOfMonth;
                schedule.graceDays = createFrom.graceDays;
                schedule.excludeTags = createFrom.excludeTags;
                schedule.onlinePayment = createFrom.onlinePayment;
                schedule.allowAdvance = createFrom.allowAdvance;
                schedule.maxLatePaymentType = createFrom.maxLatePaymentType;
                schedule.maxLatePayment = createFrom.maxLatePayment;

                schedule.scale = createFrom.scale;
                schedule.rounding = createFrom.rounding;
                schedule.visibility = createFrom.visibility;
                schedule.ownerViewTagId = createFrom.ownerViewTagId;
                schedule.tenantViewTagId = createFrom.tenantViewTagId;
                schedule.onlyAdvance = createFrom.onlyAdvance;

                // Each item is copied field by field into a new object, so editing the copy leaves
                // the template's item objects untouched.
                for (SocietyBillScheduleItem sourceItem : createFrom.items) {
                    SocietyBillScheduleItem targetItem = new SocietyBillScheduleItem();

                    targetItem.calculationType = sourceItem.calculationType;
                    targetItem.amount = sourceItem.amount;
                    targetItem.name = sourceItem.name;

                    targetItem.ledgerId = sourceItem.ledgerId;

                    targetItem.latePaymentRule = sourceItem.latePaymentRule;
                    targetItem.latePaymentCharges = sourceItem.latePaymentCharges;

                    targetItem.applyGST = sourceItem.applyGST;
                    targetItem.cgstCharges = sourceItem.cgstCharges;
                    targetItem.sgstCharges = sourceItem.sgstCharges;
                    targetItem.serviceId = sourceItem.serviceId;

                    targetItem.enableAllocationBased = sourceItem.enableAllocationBased;
                    targetItem.allocationStatus = sourceItem.allocationStatus;
                    targetItem.areaMin = sourceItem.areaMin;
                    targetItem.areaMax = sourceItem.areaMax;
                    targetItem.buildingId = sourceItem.buildingId;

                    targetItem.includeTagId = sourceItem.includeTagId;
                    targetItem.excludeTagId = sourceItem.excludeTagId;

                    schedule.items.add(targetItem);
                }

                for (LatePaymentConfig sourceLatePayment : createFrom.latePayments) {
                    LatePaymentConfig targetLatePayment = new LatePaymentConfig();

                    targetLatePayment.dayOffset = sourceLatePayment.dayOffset;
                    targetLatePayment.monthOffset = sourceLatePayment.monthOffset;
                    targetLatePayment.rule = sourceLatePayment.rule;
                    targetLatePayment.charges = sourceLatePayment.charges;

                    schedule.latePayments.add(targetLatePayment);
                }
            }
            else {
                // Fresh defaults: monthly, no invoice day override, no grace, online and advance
                // payments on, and one blank item with DialogUtils.nine for both GST parts.
                schedule.scheduleFrequency = PaymentFrequency.Monthly;
                schedule.dayOfMonth = 0;
                schedule.graceDays = 0;
                schedule.onlinePayment = true;
                schedule.allowAdvance = true;

                SocietyBillScheduleItem item = new SocietyBillScheduleItem();
                item.name = "";
                item.calculationType = 1;
                item.latePaymentRule = LatePaymentRule.None;
                item.latePaymentCharges = BigDecimal.ZERO;

                item.sgstCharges = item.cgstCharges = DialogUtils.nine;

                schedule.items.add(item);
            }

            // Set for both new paths, so a copied schedule also needs its due date confirmed
            // before it can be saved.
            missingDueDate = true;
        }

        // After recreation the saved schedule and flag replace whatever the intent produced,
        // keeping the user's unsaved edits; its null lists are replaced with empty ones the same
        // way.
        if (savedInstanceState != null) {
            SocietyBillSchedule transfer =
                    (SocietyBillSchedule) savedInstanceState.getSerializable("schedule");

            if (transfer != null) {
                schedule = transfer;
                if (schedule.items == null) {
                    schedule.items = new ArrayList<>();
                }
                if (schedule.latePayments == null) {
                    schedule.latePayments = new ArrayList<>();
                }
            }

            missingDueDate = savedInstanceState.getBoolean("missingDueDate", false);
        }

        // Sorted once here; the late payment dialog sorts again after each change, so the list
        // stays in offset order.
        Collections.sort(schedule.latePayments, new Comparator<LatePaymentConfig>() {
            @Override
            public int compare(LatePaymentConfig o1, LatePaymentConfig o2) {
                return compareLatePayments(o1, o2);
            }
        });

        pager = (ViewPager)findViewById(R.id.container);
        stepTitleText = findViewById(R.id.stepTitle);
        stepDetailText = findViewById(R.id.stepDetails);
        previousButton = findViewById(R.id.txtPrevious);
        nextButton = (TextView)findViewById(R.id.txtNext);

        errorHandler = new ErrorHandler(this);

        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        // The first page's title is set here because the page listener fires only when the page
        // changes.
        showStepText(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            public void onPageSelected(int index) {
                updateNavigation(index);
            }
            public void onPageScrollStateChanged(int value) {

            }
        });

        // Settings, the tag chain and apartments are requested together; only the tag chain
        // attaches the pager, when it reaches its last step.
        loadSocietySettings();
        loadTags();
        loadApartments();
    }

    /**
     * Stores the schedule with its missing-due-date flag, plus the settings objects when loaded,
     * so onCreate can restore edits after the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (schedule != null) {
            savedInstanceState.putSerializable("schedule", this.schedule);
            savedInstanceState.putBoolean("missingDueDate", this.missingDueDate);
        }

        if (settings != null) {
            savedInstanceState.putSerializable("settings", this.settings);
        }

        if (billSettings != null) {
            savedInstanceState.putSerializable("billSettings", this.billSettings);
        }

        super.onSaveInstanceState(savedInstanceState);
    }
}
