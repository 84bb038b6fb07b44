/*
 * Lists the journal entries for one payment or order. Ledgers for the society are fetched first
 * and indexed by id. The entries are fetched next and handed to the adapter together with that
 * index.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import com.branenex.model.JournalEntry;
import com.branenex.model.Ledger;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.RequestTracker;

import retrofit2.Call;

import java.util.List;

public class ViewPaymentLedgerEntriesActivity extends BaseActivity {

	private ListView listView;
	private long paymentOrOrderId;
	private int sourceType;
	private long societyId;
	private JournalAdapter adapter;
	/**
	 * Filled before the entries are requested, so the adapter always receives the map together
	 * with the entries.
	 */
	private LongSparseArray<Ledger> ledgersById;
	private View emptyView;
	private View progressBar;
	private ErrorHandler statusHelper;

	/**
	 * The two calls are chained, so the entry request starts only after the ledgers arrive.
	 * sourceType 1 asks by payment id alone, and 2 asks by society id and order id.
	 */
	private void loadLedgers() {
		RequestTracker clientHolder = initState();
		Call<List<Ledger>> call = clientHolder.loadingDialog.createService(AccountingApi.class)
				.listLedgers(societyId);

		new ApiCallback<List<Ledger>>(call, initState(), this) {
			@Override
			public void onError(int code, String error) {
				statusHelper.showError(error);
			}

			@Override
			public void onSuccess(List<Ledger> result) {
				ledgersById = new LongSparseArray<>();
				for (Ledger l : result) {
					// If two ledgers share an id, the later one replaces the earlier.
					ledgersById.put(l.id, l);
				}

				AccountingApi accountingApi = initState().loadingDialog.createService(AccountingApi.class);
				Call<List<JournalEntry>> call2;

				if (sourceType == 1) {
					call2 = accountingApi.listPaymentJournalEntries(paymentOrOrderId);
				} else {
					call2 = accountingApi.listOrderJournalEntries(societyId, paymentOrOrderId);
				}

				new ApiCallback<List<JournalEntry>>(call2, initState(),
						ViewPaymentLedgerEntriesActivity.this) {
					@Override
					public void onError(int code, String error) {
						statusHelper.showError(error);
					}

					@Override
					public void onSuccess(List<JournalEntry> result2) {
						showEntries(result2);
					}
				};
			}
		};
	}

	private void showEntries(List<JournalEntry> entries) {
		adapter.setEntries(entries, ledgersById);
		progressBar.setVisibility(View.INVISIBLE);
		adapter.notifyDataSetChanged();
		// The empty view is attached only once data arrives, so it does not show during loading.
		listView.setEmptyView(emptyView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_payment_ledger_entries);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Intent intent = getIntent();
		// Either a payment id or an order id is passed; sourceType records which one.
		paymentOrOrderId = intent.getLongExtra("paymentId", 0);
		// If neither extra is present, both read as 0 and the screen asks for order 0.
		if (paymentOrOrderId <= 0) {
			paymentOrOrderId = intent.getLongExtra("orderId", 0);
			sourceType = 2;
		} else
			sourceType = 1;

		societyId = intent.getLongExtra("societyId", 0);

		adapter = new JournalAdapter(this);
		listView = (ListView) findViewById(R.id.ledgerEntries);
		emptyView = findViewById(android.R.id.empty);
		progressBar = findViewById(R.id.progressBar);

		View footerView = getLayoutInflater().inflate(R.layout.empty_footer,
				listView, false);

		// A non-selectable footer is added before setAdapter, below the last entry.
		listView.addFooterView(footerView, null, false);
		listView.setAdapter(adapter);

		statusHelper = new ErrorHandler(this);
		loadLedgers();
	}


}
