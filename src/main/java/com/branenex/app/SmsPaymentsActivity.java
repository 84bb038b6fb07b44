/*
 * onCreate starts with an empty adapter and asks for the first page using cursor 0. Each page that
 * arrives is appended to the adapter's items. A PagingListener is installed only after a full
 * page, and it calls loadNextPage, which passes the id of the last payment shown as the next
 * cursor. The loading flag keeps the scroll callbacks, which fire many times while scrolling, from
 * sending requests that overlap.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.branenex.model.ServicePayment;

import app.api.ApiCallback;
import app.api.SocietyApi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

/**
 * Lists the payments a society made for SMS credits, newest first, loading further pages as the
 * list scrolls. Opened from the SMS center with the "societyId" extra.
 */
public class SmsPaymentsActivity extends BaseActivity {
    /**
     * Sent as the page size, and compared with each page's length to decide whether another page
     * may exist.
     */
    private static final int PAGE_SIZE = 20;
    private long societyId;
    private ListView listView;
    private PaymentAdapter adapter;
    private ErrorHandler errorHandler;
    /**
     * Set while a page request is in flight, so scrolling does not start a second one.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_sms_payments);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("SMS Payments");
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        errorHandler = new ErrorHandler(this);
        listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new PaymentAdapter(this);
        // The adapter starts with an empty list so that onSuccess can append to adapter.items.
        adapter.setSourceItems(new ArrayList<>());
        listView.setAdapter(adapter);
        loadPayments(0L);
    }

    /**
     * Pages by cursor: lastKnownId is the id of the last payment already shown, 0 for the first
     * page. A short page ends paging.
     */
    private void loadPayments(long lastKnownId) {
        // A call made while a request is in flight is dropped, not queued; the next scroll event
        // asks again.
        if (loading) return;
        loading = true;
        Call<List<ServicePayment>> call = initState().retrofit.create(SocietyApi.class)
                .listSmsPayments(societyId, lastKnownId, PAGE_SIZE);
        new ApiCallback<List<ServicePayment>>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                // The flag is cleared on error so that a later scroll can retry; the current
                // scroll listener stays in place.
                loading = false;
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(List<ServicePayment> payments) {
                adapter.items.addAll(payments);
                adapter.notifyDataSetChanged();
                // A short page removes the listener and ends paging, while a full page installs a
                // new one. For example, pages of 20, 20 and 7 rows make three requests and then no
                // more.
                listView.setOnScrollListener(payments.size() < PAGE_SIZE ? null : new PagingListener());
                loading = false;
            }
        };
    }

    private class PagingListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A list that comes to rest on its last row also asks for the next page.
            if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == adapter.getCount() - 1) {
                loadNextPage();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The next page is asked for a few rows before the end of the list.
            if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 4) {
                loadNextPage();
            }
        }
    }

    private void loadNextPage() {
        // Without items there is no cursor to page from; onCreate loads the first page itself.
        if (adapter.items.isEmpty()) return;
        // The cursor is the id of the last row, so the rows must stay in the order the server sent
        // them.
        loadPayments(adapter.items.get(adapter.items.size() - 1).id);
    }

    /**
     * One row per payment: the amount with GST and its status, then when and how it was paid.
     */
    private static class PaymentAdapter extends BaseItemAdapter<ServicePayment> {
        PaymentAdapter(BaseActivity activity) {
            super(activity);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are payment ids rather than positions.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused, and only a missing one is inflated.
            if (view == null) {
                view = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            ServicePayment payment = getItem(position);
            // A missing amount counts as zero and a missing GST is left out. For example, 500 with
            // GST 90 shows "Rs. 590".
            BigDecimal total = payment.amount != null ? payment.amount : BigDecimal.ZERO;
            if (payment.gstAmount != null) {
                total = total.add(payment.gstAmount);
            }
            String title = "Rs. " + total.toPlainString();
            if (payment.status != null) {
                title += ", " + payment.status;
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(title);
            StringBuilder detail = new StringBuilder();
            if (payment.createdOn != null) {
                long now = new Date().getTime();
                // Math.min caps a createdOn that lies after the device's clock at now, so the
                // relative text never speaks of a future time.
                detail.append(DateUtils.getRelativeTimeSpanString(Math.min(payment.createdOn.getTime(), now), now,
                        DateUtils.SECOND_IN_MILLIS));
            }
            if (payment.mode != null) {
                // The comma is added only when the time was written first.
                detail.append(detail.length() > 0 ? ", " : "").append(payment.mode);
            }
            if (payment.receiptNo != null && !payment.receiptNo.isEmpty()) {
                detail.append(", Receipt: ").append(payment.receiptNo);
            }
            ((TextView) view.findViewById(android.R.id.text2)).setText(detail.toString());
            return view;
        }
    }
}
