/*
 * Loads the apartments of one society into a searchable list adapter, taking them from one of
 * three sources chosen at construction. With selectParking set, they come from the local database
 * table, minus any excluded ids. Otherwise a remote call loads them for the given person or for
 * the current user, keeps only those in this society and sorts them. Each path can put a "<No
 * Flat>" placeholder first, then calls applyFilter, which rebuilds the inherited items list from
 * the lowercase search text and notifies the view. setSearchText may run before loading finishes,
 * since the filter is applied again when data arrives.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.Apartment;

import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.FilePicker;
import app.api.RequestTracker;
import app.callback.TaskCallback;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ApartmentPickerAdapter extends BaseItemAdapter<Apartment> {

	interface ApartmentPickerListener {
		void onError(String message);
		void onApartmentSelected(Apartment vendor);
	}

	/**
	 * May be null; each error path checks it before calling.
	 */
	private final ApartmentPickerListener apartmentSelectedListener;
	/**
	 * Full, unfiltered load result, replaced whole on each load; with no search text, items refers
	 * to this same list object.
	 */
	private List<Apartment> apartments = new ArrayList<>();
	private final DialogHostFragment owner;
	/**
	 * Stored already lowercased by setSearchText; null until the first call, which applyFilter
	 * treats as no filter.
	 */
	private String searchText;
	private final long societyId;

	ApartmentPickerAdapter(RequestTracker initState, Activity activity, DialogHostFragment owner, long societyId, long personId, boolean selectParking, boolean allowNoFlat,
						   List<Long> excluding, final ApartmentPickerListener apartmentSelectedListener) {
		super(activity);
		this.owner = owner;
		this.apartmentSelectedListener = apartmentSelectedListener;
		this.societyId = societyId;
		// The database is opened with the owner fragment's activity rather than the activity
		// argument.
		DatabaseManager db = createRepository();
		if(selectParking) {

			db.getApartmentTable().loadApartments(initState, societyId, false, new TaskCallback<List<Apartment>>() {
				@Override
				protected void onUpdate(List<Apartment> data) {
					// Exclusion uses a HashSet for fast lookups: excluding [3, 7] drops apartments
					// with id 3 or 7, while a null or empty list copies the data unchanged.
					if(excluding != null && excluding.size() > 0) {
						apartments = new ArrayList<>();
						Set<Long> ignoreIds = new HashSet<>(excluding);
						for (Apartment apartment : data)
							if (!ignoreIds.contains(apartment.id))
								apartments.add(apartment);
					}
					else
						apartments = new ArrayList<>(data);
					// The placeholder has only shortName set and goes in at index 0 so it lists
					// first.
					if(allowNoFlat) {
						Apartment noFlat = new Apartment();
						noFlat.shortName = "<No Flat>";
						apartments.add(0, noFlat);
					}
				}

				@Override
				protected void onWarn(int stage, String message) {
					if (apartmentSelectedListener != null)
						apartmentSelectedListener.onError(message);
				}

				@Override
				protected void onSuccess(List<Apartment> data) {
					applyFilter();
				}
			});
		}
		else {
			if (personId > 0) {
				Call<List<Apartment>> call = initState.loadingDialog.createService(ApartmentService.class).getUserApartmentsInSociety(societyId, personId);

				new ApiCallback<List<Apartment>>(call, initState, null) {
					@Override
					public void onError(int code, String message) {
						if (apartmentSelectedListener != null)
							apartmentSelectedListener.onError(message);
					}


					@Override
					public void onSuccess(List<Apartment> data) {

						apartments = new ArrayList<>();
						// Only apartments whose societyId equals this adapter's society are kept.
						for (Apartment apartment : data) {
							if (apartment.societyId == ApartmentPickerAdapter.this.societyId)
								apartments.add(apartment);
						}
						// Sorting runs before the placeholder is added, so the placeholder stays
						// at the top.
						FilePicker.sortApartmentsByOrder(apartments);
						if (allowNoFlat) {
							Apartment noFlat = new Apartment();
							noFlat.shortName = "<No Flat>";
							apartments.add(0, noFlat);
						}
						applyFilter();
					}
				};
			} else {
				// A personId of zero or less loads the current user's apartments instead.
				Call<List<Apartment>> call = initState.loadingDialog.createService(ApartmentService.class).getCurrentUserApartments();

				new ApiCallback<List<Apartment>>(call, initState, null) {
					@Override
					public void onError(int code, String message) {
						if (apartmentSelectedListener != null)
							apartmentSelectedListener.onError(message);
					}


					@Override
					public void onSuccess(List<Apartment> data) {

						apartments = new ArrayList<>();
						for (Apartment apartment : data) {
							if (apartment.societyId == ApartmentPickerAdapter.this.societyId)
								apartments.add(apartment);
						}
						FilePicker.sortApartmentsByOrder(apartments);
						if (allowNoFlat) {
							Apartment noFlat = new Apartment();
							noFlat.shortName = "<No Flat>";
							apartments.add(0, noFlat);
						}
						applyFilter();
					}
				};
			}
		}
	}

	private void applyFilter() {
		if(apartments == null)
			return;
		items = new ArrayList<>();
		// Empty search shows the whole list; otherwise a lowercase substring match on shortName,
		// so "a1" keeps "A101".
		if (searchText == null || searchText.isEmpty())
			items = apartments;
		else {
			for (Apartment vendor : apartments)
				if(vendor.shortName.toLowerCase().contains(searchText))
					items.add(vendor);
		}
		notifyDataSetChanged();
	}
	private DatabaseManager createRepository() {
		return new DatabaseManager(owner.getActivity());
	}
	static class ItemViewHolder {
		TextView nameView;
	}

	private ItemViewHolder createHolder(View rootView) {

		ItemViewHolder holder = new ItemViewHolder();
		holder.nameView = (TextView) rootView.findViewById(R.id.friendlyName);
		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Apartment item = getItem(position);
		View view;
		ItemViewHolder holder;
		// Recycled rows reuse the holder stored in the view's tag, which saves repeated
		// findViewById lookups.
		if (convertView == null) {

			view = activity.getLayoutInflater().inflate(R.layout.apartment_picker_list_item, parent, false);
			holder = createHolder(view);
			view.setTag(holder);
		}
		else {
			view = convertView;
			holder = (ItemViewHolder) view.getTag();
		}

		holder.nameView.setText(item.shortName);
		return view;
	}

	void setSearchText(String text) {
		// Text must be non-null; lowercasing it once here lets applyFilter compare it directly
		// with lowercased names.
		searchText = text.toLowerCase();
		applyFilter();
	}
}
