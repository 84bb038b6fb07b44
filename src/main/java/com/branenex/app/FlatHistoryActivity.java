/*
 * Shows the change history of one apartment. onCreate reads the apartment id from the intent and
 * requests its history through ApartmentService. On success it fills the list through
 * FlatHistoryAdapter; any failure message goes to the ErrorHandler.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.api.ApiCallback;
import app.api.ApartmentService;

import com.branenex.model.FlatChangeHistory;

import java.util.List;

import retrofit2.Call;

public class FlatHistoryActivity extends BaseActivity {
	private View emptyView;
	private ListView listView;
	private FlatHistoryAdapter historyAdapter;
	private ErrorHandler errorNotifier;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flat_history);
		Toolbar tb = findViewById(R.id.toolbar);
		setSupportActionBar(tb);
		listView = findViewById(android.R.id.list);
		emptyView = findViewById(android.R.id.empty);
		errorNotifier = new ErrorHandler(this);
		historyAdapter = new FlatHistoryAdapter(this);
		
		Intent intent = getIntent();
		// A missing extra gives id 0, which is still sent in the request.
		long flatId = intent.getLongExtra("apartmentId", 0);

		Call<List<FlatChangeHistory>> call =
				initState().retrofit.create(ApartmentService.class)
						.getApartmentHistory(flatId);
		new ApiCallback<List<FlatChangeHistory>>(call, initState(), this) {
			@Override
			public void onError(int code, String message) {
				errorNotifier.showError(message);
			}

			@Override
			public void onSuccess(List<FlatChangeHistory> result) {
				// The empty view and adapter are attached only once the reply arrives. buildItems
				// loads the rows and notifyDataSetChanged redraws the list.
				listView.setEmptyView(emptyView);
				listView.setAdapter(historyAdapter);
				historyAdapter.buildItems(result);
				historyAdapter.notifyDataSetChanged();
			}
		};
	}
}
