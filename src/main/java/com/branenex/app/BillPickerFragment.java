package com.branenex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.branenex.model.Apartment;
import com.branenex.model.SocietyBill;

import app.callback.TaskCallback;

import app.api.PaymentsApi;
import app.api.ApiCallback;
import app.api.BillDataProvider;

import retrofit2.Call;

import java.util.List;

/**
 * Display a list of paid recent bills as a list and allow selecting one of them
 */
public class BillPickerFragment extends BaseFragment implements Refreshable {
	private ListView billList;
	private BillListAdapter billAdapter;
	private TextView emptyView;
	/**
	 * The listener is taken from the hosting activity when the view is created, not when the
	 * fragment is attached.
	 */
	private PickerListener listener;
	private int pickerId;
	private long flatId, societyId;

	/**
	 * Fragment listener
	 */
	interface PickerListener {
		/**
		 * Called when task is to be closed
		 */
		void onClose();
		/**
		 * Error message
		 * @param message - the error to be shown
		 */
		void showMessage(String message);
		/**
		 * Called when a bill is selected
		 * @param bill - the selected bill
		 */
		void onBillSelected(SocietyBill bill, int pickerId);

		/**
		 * Get the tracker passed to the bill loading request
		 */
		BillDataProvider getRequestTracker();
	}

	private void onCloseClick(View view) {
		listener.onClose();
	}

	@Override
	public void refresh() {
		listener.onClose();
	}

	/**
	 * Create an instance of this fragment
	 * @param societyId - current society
	 * @param flatId - flat to filter for
	 * @param pickerId - an id associated with the picker to uniquely identify it
	 * @return fragment instance
	 */
	static BillPickerFragment newInstance(long societyId, long flatId, int pickerId) {
		BillPickerFragment fragment = new BillPickerFragment();
		Bundle args = new Bundle();
		args.putLong("societyId", societyId);
		args.putLong("flatId", flatId);
		args.putInt("pickerId", pickerId);
		fragment.setArguments(args);
		return fragment;  }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments the ids stay 0 and pickerId stays 0.
		if (args != null) {
			societyId = args.getLong("societyId");
			flatId = args.getLong("flatId");
			pickerId = args.getInt("pickerId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bill_picker, container, false);
		// take the listener from the activity if it is not set yet
		if (listener == null && getActivity() instanceof PickerListener) {
			listener = (PickerListener) getActivity();
		}

		view.findViewById(R.id.close).setOnClickListener(v -> onCloseClick(v));

		billList = (ListView) view.findViewById(android.R.id.list);
		emptyView = (TextView) view.findViewById(android.R.id.empty);

		billAdapter = new BillListAdapter(getActivity(), true, false, false, null);
		billList.setAdapter(billAdapter);
		billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every adapter item is assumed to be a BillDraft carrying a bill.
				SocietyBill bill = ((BillDraft) billAdapter.getItem(position)).bill;
				listener.onBillSelected(bill, pickerId);
			}
		});

		// The apartment is loaded first because the bill adapter needs a flat map to label rows.
		// Bills are fetched only after that load succeeds.
		getDbHelper().getApartmentTable().getApartment(this::getClientHolder, societyId, flatId, new TaskCallback<Apartment>() {
			@Override
			public void onFail(int statusCode, String message) {
				listener.showMessage(message);
			}

			@Override
			protected void onSuccess(Apartment result) {
				// The map holds just this one flat, keyed by its id, since the query below filters
				// to that flat.
				LongSparseArray<Apartment> flats = new LongSparseArray<>();
				flats.put(result.id, result);

				PaymentsApi api = getClientHolder().loadingDialog.createService(PaymentsApi.class);
				// The request returns only paid, recent, non-partial, non-refunded bills for this
				// flat. For example, society 12 and flat 340 give
				// "rest/societies/12/payments/filter?...&flatId=340".
				Call<List<SocietyBill>> listCall = api.fetchBills("rest/societies/" + societyId + "/payments/filter?&type=paid&noPartial=true&recent=true&excludeRefunded=true&flatId=" + flatId);
				new ApiCallback<List<SocietyBill>>(listCall, getClientHolder(), listener.getRequestTracker()) {
					@Override
					public void onError(int statusCode, String message) {
						listener.showMessage(message);
					}

					@Override
					public void onSuccess(List<SocietyBill> result) {
						billAdapter.setBills(result, flats);
						billAdapter.notifyDataSetChanged();
						// The empty view is attached only after data arrives, so "empty" is not
						// shown while loading.
						billList.setEmptyView(emptyView);
					}
				};
			}
		});
		return view;
	}
}
