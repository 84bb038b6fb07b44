/*
 * Shows an accounting summary for one society over a date range chosen in a spinner: cash, bank,
 * income and expense totals, an income-versus-expense line chart and a financial-year warning.
 * Picking a spinner item sets startDate and endDate and calls loadSummary, which requests the
 * summary from AccountingApi. Its success handler fills the texts, calls renderChart and picks the
 * warning, and a broadcast with code 47 repeats the load for the current range. The views and
 * colors bound in onCreateView and the host Listener taken in onAttach are shared by these
 * handlers, so both must have run before any load.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.branenex.model.AccountsSummary;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.DateUtils2;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;

public class AccountsSummaryFragment extends BaseFragment {
    /**
     * Read from the arguments in onCreate; stays 0 when the fragment was created without
     * arguments.
     */
    private long societyId;
    private Listener listener;
    private TextView cashText;
    private TextView bankText;
    private TextView incomeText;
    private TextView expenseText;
    /**
     * Range bounds sent to the API as epoch milliseconds; only the spinner handler sets them, so
     * they are null until an item has been selected.
     */
    private Date startDate;
    private Date endDate;
    private ProgressBar progressBar;
    private ErrorHandler errorView;
    private int incomeColor;
    private int expenseColor;
    private LineChart chart;
    private TextView warningText;
    private TextView descriptionText;

    /**
     * Implemented by the host context, which onAttach enforces; the warning label's click handler
     * calls one of these depending on which financial year needs attention.
     */
    public interface Listener
    {
        void onOpenPreviousFinancialYear(int year);
        void onOpenCurrentFinancialYear();
    }

    /**
     * Only code 47 triggers a reload, posted to the UI thread because loadSummary touches views;
     * when the fragment has no activity the broadcast is ignored.
     */
    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        if(code == 47)
        {
            if(getActivity() != null)
            getActivity().runOnUiThread(() -> loadSummary());
        }
    }

    /**
     * Shows the progress bar, then builds the summary request from societyId and the current range
     * in milliseconds. The callback object is created around the call and not kept; both of its
     * handlers hide the progress bar, one showing the error message and the other filling the
     * screen.
     */
    private void loadSummary()
    {
        progressBar.setVisibility(View.VISIBLE);
        Call<AccountsSummary> call = getClientHolder().retrofit.create(AccountingApi.class)
                .getAccountsSummary(societyId, startDate.getTime(), endDate.getTime());
        new ApiCallback<AccountsSummary>(call, getClientHolder(),null) {
            @Override
            public void onError(int code, String errorMessage) {
                progressBar.setVisibility(View.GONE);
                errorView.showError(errorMessage);
            }

            @Override
            public void onSuccess(AccountsSummary accountsSummary) {
                // Uses the device locale's grouping and decimal rules, e.g. 12345.5 shows as
                // 12,345.5 in an English locale.
                NumberFormat format = NumberFormat.getInstance();
                cashText.setText(getString(R.string.cash_in_hand,
                        format.format(accountsSummary.accountsSummary.cashTotal.doubleValue())
                ));

                bankText.setText(getString(R.string.cash_at_bank,
                        format.format(accountsSummary.accountsSummary.bankTotal.doubleValue())
                ));

                incomeText.setText(getString(R.string.total_income_colon,
                        format.format(accountsSummary.accountsSummary.actualIncomeCurrent.doubleValue())
                ));

                expenseText.setText(getString(R.string.total_expense_colon,
                        format.format(accountsSummary.accountsSummary.actualExpenseCurrent.doubleValue())
                ));

                // Shows the range reported by the server in metaData, not the local startDate and
                // endDate, as default-locale dates.
                descriptionText.setText(getString(R.string.date_range,
                        DateFormat.getDateInstance().format(accountsSummary.metaData.startTime),
                        DateFormat.getDateInstance().format(accountsSummary.metaData.endTime)));

                renderChart(accountsSummary);
                progressBar.setVisibility(View.GONE);
                // Current-year closure takes priority: when it is closed that warning shows
                // whatever prevFyClosed says. Only with the current year open and the previous one
                // not closed does the other warning appear; with the current year open and the
                // previous closed the label is hidden. The click handler is replaced on each load,
                // so it targets the latest summary.
                if (accountsSummary.currentFyClosed)
                {
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setText(R.string.current_fy_closed_warning);
                    warningText.setOnClickListener(view -> {
                        listener.onOpenCurrentFinancialYear();
                    });
                } else if(!accountsSummary.prevFyClosed) {
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setText(R.string.fy_not_closed_warning);
                    warningText.setOnClickListener(view -> {
                        listener.onOpenPreviousFinancialYear(accountsSummary.prevFy);
                    });

                } else {
                    warningText.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Passes the id under the key "societyId", which onCreate reads back, so the value survives
     * the fragment being recreated by the system.
     */
    public static AccountsSummaryFragment newInstance(long societyId)
    {
        AccountsSummaryFragment fragment = new AccountsSummaryFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("societyId", societyId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds two series, income and expense, with x equal to the interval index 0 to len-1 and y
     * the trend amount at that index. The count comes from axisIntervals, so both trend lists must
     * hold at least that many entries or get(i) throws. Example: three intervals give points at x
     * 0, 1 and 2 in each series.
     */
    private void renderChart(AccountsSummary accountsSummary) {

        XAxis xAxis = chart.getXAxis();

        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<Entry> values2 = new ArrayList<>();

        int len = accountsSummary.metaData.axisIntervals.size();
        for(int i=0; i < len; i++)
        {
            values.add(new Entry((float)i, accountsSummary.accountsSummary.actualIncomeTrend.get(i).amount.floatValue()));
            values2.add(new Entry((float)i, accountsSummary.accountsSummary.actualExpenseTrend.get(i).amount.floatValue()));
        }
        LineDataSet lineDataSet1 = new LineDataSet(values, getString(R.string.income));
        lineDataSet1.setColor(incomeColor);
        lineDataSet1.setCircleColor(incomeColor);

        LineDataSet lineDataSet2 = new LineDataSet(values2, getString(R.string.expense));
        lineDataSet2.setColor(expenseColor);
        lineDataSet2.setCircleColor(expenseColor);

        // Maps an x position back to its interval label; the granularity of 1 set in onCreateView
        // keeps label positions on whole numbers, and an index past the last interval, such as 3
        // with three intervals, shows "-".
        xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getAxisLabel(float value, AxisBase axis) {
                            // "value" represents the position of the label on the axis (x or y)
                            int index = (int)value;
                            if(index >= accountsSummary.metaData.axisIntervals.size())
                                return "-";

                            return accountsSummary.metaData.axisIntervals.get(index).label;
                        }


                    });

        LineData lineData = new LineData(lineDataSet1, lineDataSet2);
        // invalidate makes the chart redraw with the new data.
        chart.setData(lineData);
        chart.invalidate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing at attach time guarantees listener is non-null by the time the warning label can
        // be clicked.
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IListener");
        }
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
        View view = inflater.inflate(R.layout.fragment_accounts_summary, container, false);
        descriptionText = view.findViewById(R.id.description);
        Spinner dateRange = view.findViewById(R.id.spinner1);
        chart = view.findViewById(R.id.usageChart);
        cashText = view.findViewById(R.id.cashAmount);
        bankText = view.findViewById(R.id.bankAmount);
        incomeText = view.findViewById(R.id.totalIncome);
        expenseText = view.findViewById(R.id.totalExpense);
        progressBar = view.findViewById(android.R.id.progress);
        warningText = view.findViewById(R.id.label1);
        errorView = new ErrorHandler(view);
        
        // Resolved once here and reused by renderChart for both the line and point colors of each
        // series.
        incomeColor = ContextCompat.getColor(requireContext(), R.color.income);
        expenseColor = ContextCompat.getColor(requireContext(), R.color.expense);

        chart.setDescription(null);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getAxisRight().setEnabled(false);
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(true);


        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
        chart.getAxisLeft().setGranularity(1f); // minimum axis-step (interval) is 1
        // Each choice recomputes the range from the current time and reloads; a Spinner also
        // reports its initial selection, which is what performs the first load.
        dateRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case 0: // last 30 days
                        endDate = new Date();
                        // Going 29 days back from today makes the range 30 days counting today
                        // itself; the 60 and 90 day options follow the same rule with 59 and 89.
                        startDate = DateUtils2.subtractDays(endDate, 29);
                        loadSummary();
                        break;
                    case 1: // last 60 days
                        endDate = new Date();
                        startDate = DateUtils2.subtractDays(endDate, 59);
                        loadSummary();
                        break;
                    case 2: // last 90 days
                        endDate = new Date();
                        startDate = DateUtils2.subtractDays(endDate, 89);
                        loadSummary();
                        break;
                    case 3: // this month up to now
                        endDate = new Date();
                        // From the first of the current month up to now, e.g. on the 17th this
                        // covers 17 days.
                        startDate = DateUtils2.startOfMonth(endDate);
                        loadSummary();
                        break;
                    case 4: // previous month
                        // Steps back one month from today, snaps to that month's first day, then
                        // takes that month's end as endDate, giving the whole previous calendar
                        // month.
                        startDate = DateUtils2.startOfMonth(DateUtils2.subtractMonths(new Date(), 1));
                        endDate = DateUtils2.endOfMonth(startDate);
                        loadSummary();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }
}
