/*
 * Shows a society's license status, balance and price, plus a paged history of license payments,
 * and forwards buy, coupon and payment taps to the host through SocietyLicenseListener. Loading
 * starts in onActivityCreated and repeats when a broadcast with request code 60 arrives. License
 * and payment data are fetched through SocietyApi and ApiCallback. Payments are kept in a list
 * that matches the adapter's rows one for one, so a row position indexes its payment. Further
 * pages load as the list is scrolled to its end.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.branenex.model.PaymentMode;
import com.branenex.model.PaymentStatus;
import com.branenex.model.ServicePayment;
import com.branenex.model.SocietyLicense;

import app.api.ApiCallback;
import app.api.SocietyApi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class SocietyLicenseFragment extends BaseFragment {
    private SocietyLicenseListener listener;
    private View couponLabel;
    private Button buyLicenseButton;
    /**
     * Holds one formatted text per payment, in the same order as the payments list.
     */
    private ArrayAdapter<String> paymentAdapter;
    private List<ServicePayment> payments;
    private long societyId;
    private TextView statusView, balanceView, priceView;
    private View paymentHistoryLabel;
    private ListView paymentList;
    /**
     * Kept across loads, so a status that loadLicense does not match keeps the previous color.
     */
    private int statusColor;
    private final Object lock = new Object();
    /**
     * Set under lock when a payment request starts and cleared in both callbacks, so a second
     * request cannot begin while one is in flight.
     */
    private transient boolean loading;
    /**
     * Set when a scroll asks for the next page, so further scroll events do not start another
     * request before that page arrives.
     */
    private boolean loadingMore;

    public SocietyLicenseFragment() {
        // Required empty public constructor
    }

    public interface SocietyLicenseListener {
        void onBuyLicenseClicked();
        void onPaymentSelected(long paymentId);
        void onCouponClicked();
        void showError(String errorMessage);
    }

    public static SocietyLicenseFragment newInstance(long societyId) {
        SocietyLicenseFragment fragment = new SocietyLicenseFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("societyId", societyId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (requireContext() == null)
            return;
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        societyId = bundle.getLong("societyId");
        payments = new ArrayList<>();
        List<String> paymentList = new ArrayList<>();
        paymentAdapter = new ArrayAdapter<>(requireContext(), R.layout.simple_list_item_with_bg_1, paymentList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_society_license, container, false);
        statusView = rootView.findViewById(R.id.licenseStatus);
        balanceView = rootView.findViewById(R.id.licenseBalance);
        priceView = rootView.findViewById(R.id.licensePrice);
        paymentHistoryLabel = rootView.findViewById(R.id.paymentHistoryLabel);
        paymentList = rootView.findViewById(android.R.id.list);
        couponLabel = rootView.findViewById(R.id.couponLabel);
        buyLicenseButton = rootView.findViewById(R.id.buyLicense);
        buyLicenseButton.setVisibility(View.VISIBLE);
        return rootView;
    }

    /**
     * Requests the license and colors the status text by state: Grace and Expired are red,
     * Licensed and Trial dark green, and Free yellow. With no validTill, the balance view shows
     * the remaining credits and the price view the daily rate. With a validTill, the rate moves
     * into the balance view and the price view is blanked.
     */
    private void loadLicense() {
        Call<SocietyLicense> request = getClientHolder().retrofit.create(SocietyApi.class).getLicense(societyId);
        new ApiCallback<SocietyLicense>(request, getClientHolder(), null) {
            @Override
            public void onSuccess(SocietyLicense data) {
                switch (data.status) {
                    case Grace:
                    case Expired:
                        statusColor = Color.RED;
                        break;
                    case Licensed:
                    case Trial:
                        statusColor = Color.rgb(0, 100, 0); //Green
                        break;
                    case Free:
                        statusColor = Color.rgb(204,204,0); //Yellow
                        break;
                }
                if (data.validTill == null) {
                    balanceView.setText("Balance: " + data.amount.toPlainString() + " credits");
                    priceView.setText("Price: " + data.price.toPlainString() + " credit per flat per day");
                } else {
                    balanceView.setText("Price: " + data.price.toPlainString() + " credit per flat per day");
                    priceView.setText("");
                }

                statusView.setText(data.statusMessage);
                statusView.setTextColor(statusColor);
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                listener.showError(errorMessage);
            }
        };
    }

    /**
     * Fetches one page of up to 10 payments. A fresh load uses offset 0. A follow-up load passes
     * the id of the last payment held as the offset, or 0 if none are held yet.
     */
    private void loadPayments(boolean fresh) {
        synchronized (lock)
        {
            if (loading)
                return;
            loading = true;
        }
        long offset = 0L;
        if (!fresh && !payments.isEmpty())
            offset = payments.get(payments.size() - 1).id;
        Call<List<ServicePayment>> request = getClientHolder().retrofit.create(SocietyApi.class).listLicensePayments(societyId, offset, 10);
        new ApiCallback<List<ServicePayment>>(request, getClientHolder(), null) {
            @Override
            public void onSuccess(List<ServicePayment> data) {
                // An empty page leaves the rows and the label as they were and removes the scroll
                // listener, which ends paging.
                if (!data.isEmpty()) {
                    paymentHistoryLabel.setVisibility(View.VISIBLE);
                    // A fresh load replaces both the payments and the adapter rows, while a later
                    // page appends to both, which keeps positions aligned.
                    if (fresh) {
                        payments = data;
                        paymentAdapter.clear();
                    } else {
                        payments.addAll(data);
                    }
                    long currentTime = (new Date()).getTime();
                    for (ServicePayment u : data) {
                        if (u.amount == null)
                            u.amount = BigDecimal.ZERO;
                        long createdTime = u.createdOn.getTime();
                        // A timestamp ahead of the device clock is clamped to now, so the relative
                        // text, such as 5 minutes ago, never reads as a future time.
                        if (createdTime > currentTime)
                            createdTime = currentTime;
                        String time = DateUtils.getRelativeTimeSpanString(createdTime, currentTime, DateUtils.SECOND_IN_MILLIS).toString();
                        BigDecimal totalAmount = u.amount;
                        if (u.gstAmount != null)
                            totalAmount = totalAmount.add(u.gstAmount);
                        // The amount prefix includes GST when it is present, so 100 plus 18 gives
                        // Rs. 118 followed by a comma; a total of zero gives no prefix. Failed
                        // entries and non-coupon Paid entries replace the prefix with their label
                        // and time, while a coupon Paid entry appends to it. Other statuses keep
                        // just the prefix.
                        String status = totalAmount.compareTo(BigDecimal.ZERO) > 0? "Rs. " + totalAmount.toPlainString() + ", " : "";
                        switch (u.status) {
                            case Failed:
                                status = " FAILED: " + time;
                                break;
                            case Paid:
                                if (u.mode == PaymentMode.Coupon)
                                    status += "Coupon Applied: " + time;
                                else
                                    status = " Paid: " + time;
                                break;
                        }
                        // Modes not listed here add no payment method line.
                        switch (u.mode) {
                            case Mobikwik:
                            case OnlinePayment:
                                status += "\nPayment Method: Online";
                                break;
                            case BankTransfer:
                                status += "\nPayment Method: NEFT/IFSC";
                                break;
                            case Cheque:
                                status += "\nPayment Method: Cheque";
                                break;
                            case Cash:
                                status += "\nPayment Method: Cash";
                                break;
                        }
                        if (u.comment != null && !u.comment.isEmpty())
                            status += "\n" + u.comment;
                        paymentAdapter.add(status);
                    }
                    paymentAdapter.notifyDataSetChanged();
                    loadingMore = false;
                    // Only a full page of 10 suggests that more data exists, so only then is a
                    // scroll listener installed. The listener fires once the last row becomes
                    // visible. It removes itself first, so each page is requested only once, and
                    // then calls loadPayments(false).
                    if (data.size() >= 10)
                    {
                        paymentList.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {}
                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                if (visibleItemCount != 0 && !loadingMore && (firstVisibleItem + visibleItemCount) >= totalItemCount)
                                {
                                    paymentList.setOnScrollListener(null);
                                    loadingMore = true;
                                    loadPayments(false);
                                }
                            }
                        });
                    }
                } else {
                    paymentList.setOnScrollListener(null);
                }
                loading = false;
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                listener.showError(errorMessage);
                loading = false;
            }
        };
    }

    private void loadData() {
        loadLicense();
        loadPayments(true);
    }

    @Override
    protected void onBroadcastReceived(final Intent intent, int requestCode) {
        // Ignored once the fragment is detached. Request code 60 reloads the license and payments,
        // posted to the UI thread because the reload updates views.
        if (getActivity() == null)
            return;
        switch (requestCode) {
            case 60:
                getActivity().runOnUiThread(SocietyLicenseFragment.this::loadData);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        paymentList.setAdapter(paymentAdapter);
        buyLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBuyLicenseClicked();
            }
        });
        couponLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCouponClicked();
            }
        });
        paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The position indexes payments directly because rows are added in the same order.
                // Only paid entries whose mode is not Coupon are passed to the host.
                ServicePayment payment = payments.get(position);
                if (payment.status == PaymentStatus.Paid && payment.mode != PaymentMode.Coupon)
                    listener.onPaymentSelected(payment.id);
            }
        });
        // Loading starts only after the adapter and click listeners are set, so the results land
        // in a list that is already wired up.
        loadData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once with a RuntimeException if the host does not implement
        // SocietyLicenseListener, because every tap and error goes through it.
        if (context instanceof SocietyLicenseListener) {
            listener = (SocietyLicenseListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so a detached fragment keeps no reference to its old host.
        listener = null;
    }
}
