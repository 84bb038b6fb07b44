/*
 * Lists a society's journal entries for one day, month or financial year and pages in more as the
 * list scrolls. The host activity supplies the ledgers first. Only after they arrive are the
 * entries for selectedDate loaded and the date picker enabled. Each load fetches pages of 30, and
 * a full page attaches a scroll listener that requests the next page keyed on the last entry
 * shown. mode, dateFormat and selectedDate stay in step through setMode, and mode and selectedDate
 * survive recreation through the saved state.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.JournalEntry;
import com.branenex.model.Ledger;
import com.branenex.model.SocietyPermissions;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.RequestTracker;
import app.api.Callback;
import app.api.DateUtils2;
import app.callback.TaskCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

/**
 * A fragment representing a list of journal entries.
 * <p/>
 * Activities containing this fragment MUST implement the {@link JournalListener}
 * interface.
 */
public class JournalEntriesFragment extends BaseFragment {

	private long societyId;
	private JournalListener listener;
	private ListView listView;
	private JournalAdapter journalAdapter;
	private Date selectedDate;
	// 1 = day, 2 = month, 3 = financial year
	private int mode = 1;
	private EditText dateField;
	/**
	 * Replaced by setMode to match the period shown: a full date for day, month and year for
	 * month, year only for financial year.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
	private View emptyView, progressView;
	/**
	 * Set under lock so only one next-page request runs at a time; both callbacks reset it.
	 */
	private transient boolean loading;
	private final Object lock = new Object();
	/**
	 * Ledgers by id, passed to the adapter with each batch of entries.
	 */
	private LongSparseArray<Ledger> ledgerList;
	private TextView modeLabel;
	private FloatingActionButton addButton;
	private SocietyPermissions permissions;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public JournalEntriesFragment() {
	}

	/**
	 * Runs only while a host is attached. The host loads the ledgers, with refresh asking it to
	 * reload rather than reuse. On success the entries for selectedDate load, and only then does
	 * tapping the date field open the picker.
	 */
	private void loadLedger(boolean refresh) {
		if(listener == null) {
			return;
		}
		listener.loadLedger(refresh, new TaskCallback<LongSparseArray<Ledger>>() {
			@Override
			protected void onSuccess(LongSparseArray<Ledger> result) {
				ledgerList = result;
				loadForDate(selectedDate);
				dateField.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// date picker modes: 5 = financial year, 2 = month, 1 = day
						int mode = JournalEntriesFragment.this.mode == 3 ? 5
								: (JournalEntriesFragment.this.mode == 1 ?
								1
								: 2);
						// Picker mode follows list mode: financial year opens picker mode 5, day
						// opens 1, and month falls to the last branch and opens 2. The picked date
						// reloads under the current list mode.
						DatePickerFragment dialog = DatePickerFragment.newInstanceWithMode(mode);
						dialog.setDate(selectedDate);
						dialog.setDateListener(new Callback<Date>() {
							@Override
							public void onResult(Date obj) {
								loadForDate(obj);
							}
						});
						dialog.show(getActivity().getSupportFragmentManager(),"datePicker");
					}
				});
			}
		});
	}

	/**
	 * Returns at once if a page request is already running.
	 */
	private void loadNextPage() {
		synchronized (lock) {
			if (loading)
				return;
			loading = true;
		}
		progressView.setVisibility(View.VISIBLE);
		// Cursor for the next page: the id and transaction time of the last adapter row. The
		// footer belongs to the ListView, not to this adapter, so getCount minus one is the last
		// entry.
		JournalEntry lastEntry = ((JournalAdapter.JournalEntryItem)journalAdapter
				.getItem(journalAdapter.getCount() - 1)).entry;
		AccountingApi api = getClientHolder().loadingDialog.createService(AccountingApi.class);
		Call<List<JournalEntry>> call = api.listJournalEntries(societyId,
				lastEntry.id, lastEntry.transactionDate.getTime(), 30, periodName(mode), selectedDate.getTime());
		new ApiCallback<List<JournalEntry>>(call, getClientHolder(), null) {

			@Override
			public void onError(int statusCode, String error) {
				// A failed page stops further paging for this period until loadForDate attaches a
				// new listener.
				listView.setOnScrollListener(null);
				progressView.setVisibility(View.GONE);
				listener.showError(error);
				loading = false;
			}

			@Override
			public void onSuccess(List<JournalEntry> object) {
				// A short page means the end, so the scroll listener is removed.
				if(object.size() < 30) {
					listView.setOnScrollListener(null);
				}
				progressView.setVisibility(View.GONE);
				journalAdapter.addEntries(object, ledgerList);
				loading = false;
			}
		};
	}

	public static JournalEntriesFragment newInstance(long societyId) {
		JournalEntriesFragment fragment = new JournalEntriesFragment();
		Bundle args = new Bundle();
		args.putLong("societyId", societyId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Replaces the adapter contents with a fresh first page. The scroll listener is attached only
	 * for a full page of 30 or more.
	 */
	private void showEntries(List<JournalEntry> entries) {
		journalAdapter.setEntries(entries, ledgerList);
		progressView.setVisibility(View.INVISIBLE);
		journalAdapter.notifyDataSetChanged();
		listView.setEmptyView(emptyView);
		if(entries.size() >= 30) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if(visibleItemCount == 0)
						return;
					// Fires once the last visible row is within four of the end. The loading
					// flag keeps this to one request at a time.
					if((firstVisibleItem + visibleItemCount) >= totalItemCount - 4) {
						// Example: with 30 entries plus the footer, totalItemCount is 31. Rows 20
						// to 26 visible give 27, which reaches 31 minus 4, so the next page is
						// requested.
						loadNextPage();
					}
				}
			});
		}
	}

	/**
	 * Starts a period over: paging stops, rows clear, the date label updates, and page one is
	 * requested.
	 */
	private void loadForDate(Date selectedDate) {
		listView.setOnScrollListener(null);
		this.selectedDate = selectedDate;
		if(!journalAdapter.isEmpty()) {
			journalAdapter.setEntries(new ArrayList<JournalEntry>(), ledgerList);
			journalAdapter.notifyDataSetChanged();
		}
		if(mode == 3) {
			// Financial-year label: the year of the start date, a dash, then the following year.
			dateField.setText(dateFormat.format(selectedDate) + " - " + (DateUtils2.yearOf
					(selectedDate) + 1));
		} else {
			dateField.setText(dateFormat.format(selectedDate));
		}
		progressView.setVisibility(View.VISIBLE);

		RequestTracker clientApi = getClientHolder();
		AccountingApi api = clientApi.loadingDialog.createService(AccountingApi.class);
		// Zero id and zero time ask for the first page.
		Call<List<JournalEntry>> call = api.listJournalEntries(societyId,
					0, 0, 30, periodName(mode), selectedDate.getTime());
		new ApiCallback<List<JournalEntry>>(call, getClientHolder(), null) {

			@Override
			public void onError(final int statusCode, final String error) {
				// Results arriving after the fragment has lost its activity are dropped.
				if(isDetached())
					return;
				if(getActivity() == null)
					return;
				listener.showError(error);
			}

			@Override
			public void onSuccess(List<JournalEntry> object) {
				if(isDetached())
					return;
				if(getActivity() == null)
					return;
				showEntries(object);
			}
		};
	}

	@Override
	protected void onBroadcastReceived(Intent data, int requestCode) {
		// Code 11 reloads entries for the current date; 10 and 13 reload the ledgers, forcing a
		// refresh, on the UI thread.
		if (requestCode == 11) {
			loadForDate(selectedDate);
		} else if (requestCode == 10 ||
			requestCode == 13) {
			if(getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadLedger(true);
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The add button appears only for users who can manage expenses.
		permissions = SessionHelper.getPermissions(getContext(), societyId).permissions;
		if(permissions.canManageExpenses()) {
			addButton.show();
		}
		// Not a refresh, so the host may reuse ledgers it already has.
		loadLedger(false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof JournalListener) {
			listener = (JournalListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved mode and date are restored before super.onCreate; the date defaults to now when
		// absent.
		if(savedInstanceState != null) {
			mode = savedInstanceState.getInt("mode", 1);
			selectedDate = new Date(savedInstanceState.getLong("instance", new Date().getTime
					()));
		}
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			societyId = getArguments().getLong("societyId");
		}
	}

	/**
	 * Each of the three modes sets its label and date format, then reloads from today. Any other
	 * value is stored with nothing reloaded.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		switch (mode) {
			case 1:
				modeLabel.setText(R.string.day_colon);
				this.mode = 1;
				dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
				loadForDate(new Date());
				break;
			case 2:
				modeLabel.setText(R.string.month_colon);
				this.mode = 2;
				dateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
				loadForDate(new Date());
				break;
			case 3:
				modeLabel.setText(R.string.fy_colon);
				this.mode = 3;
				dateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
				// One day after the fiscal-year start, so the selected date falls inside that
				// year.
				loadForDate(DateUtils2.addDays(DateUtils2.fiscalYearStartOf(new Date()), 1));
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_accounts_journal_entries, container, false);

		journalAdapter = new JournalAdapter(getActivity());
		dateField = view.findViewById(R.id.instance);
		listView = view.findViewById(R.id.journalEntries);
		// A non-selectable footer after the last row; it is counted in the scroll listener's
		// totalItemCount.
		listView.addFooterView(inflater.inflate(R.layout.empty_footer, listView, false), null, false);
		modeLabel = view.findViewById(R.id.instanceLabel);
		emptyView = view.findViewById(android.R.id.empty);
		progressView = view.findViewById(R.id.progressBar);
		listView.setAdapter(journalAdapter);
		progressView.setVisibility(View.VISIBLE);
		addButton = view.findViewById(R.id.fabAdd);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onAddClicked();
			}
		});

		// A date restored in onCreate is kept; otherwise the list starts at today.
		if (selectedDate == null)
			selectedDate = new Date();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JournalEntry entry = ((JournalAdapter.JournalEntryItem)journalAdapter.getItem(position)).entry;
				SocietyBillActivity.openJournalEntry(getContext(), entry);
			}
		});
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mode", mode);
		// Pairs with onCreate, which reads "mode" and "instance" back.
		outState.putLong("instance", selectedDate.getTime());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Turns the mode into the period name the API expects; any mode other than 2 or 3 counts as a
	 * day.
	 */
	private String periodName(int mode) {
		switch (mode) {
			case 2:
				return "month";
			case 3:
				return "year";
			default:
				return "day";
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 * <p/>
	 */
	public interface JournalListener {
		void showError(String error);

		/**
		 * The host delivers ledgers through holder, and refresh asks it to reload rather than
		 * reuse.
		 */
		void loadLedger(boolean refresh, TaskCallback<LongSparseArray<Ledger>> holder);

		void onAddClicked();
	}
}
