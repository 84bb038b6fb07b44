/*
 * Dialog that lists every time zone id known to java.util.TimeZone with its display name, and
 * narrows that list as the user types. Each entry keeps lower-case copies of its id and name, so
 * matching is a case-insensitive substring test against both. listData is rebuilt from
 * visibleZones in the same order, so a tapped row's position indexes visibleZones directly. A tap
 * reports the zone id to the listener and dismisses the dialog.
 */
package com.branenex.app;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * DialogFragment that displays a list of time zones for the user to choose. The user can type characters to filter the
 * list using a search box.
 * 
 * To invoke the dialog from your activity, call {@link #newInstance} with an {@link OnTimeZoneSelectedListener}
 * implementation.
 */
public class TimeZonePicker extends DialogFragment {
	
	/**
	 * Caller must implement this interface to receive the choice of time zones.
	 */
	public interface OnTimeZoneSelectedListener {
		
		void onTimeZoneSelected(String timezoneId);
	}
	
	/**
	 * Lower-case copies are made once here so that each keystroke only compares strings and does
	 * not convert every zone again.
	 */
	private static class TimeZoneEntry {
		
		final String timezoneId;
		final String displayName;
		
		final String lowerId;
		final String lowerName;
		
		TimeZoneEntry(String timezoneId, String displayName) {
			this.timezoneId = timezoneId;
			this.displayName = displayName;
			this.lowerId = timezoneId.toLowerCase();
			this.lowerName = displayName.toLowerCase();
		}
	}
	
	/**
	 * visibleZones is either the same list as allZones, for an empty filter, or a new list holding
	 * the matches.
	 */
	private List<TimeZoneEntry> allZones;
	private List<TimeZoneEntry> visibleZones;
	private ArrayList<Map<String, String>> listData;
	private SimpleAdapter listAdapter;
	private OnTimeZoneSelectedListener selectionListener;
	
	/**
	 * Creates a new instance of this dialog fragment.
	 */
	public static TimeZonePicker newInstance(String selectTimeZoneId, OnTimeZoneSelectedListener selectionListener) {
		TimeZonePicker fragment = new TimeZonePicker();
		// The listener is kept in a field, not in the bundle, so a fragment the system recreates
		// has none and taps are then ignored.
		fragment.selectionListener = selectionListener;
		Bundle args = new Bundle();
		args.putString("current", selectTimeZoneId);
		fragment.setArguments(args);
		return fragment;
	}
	
	private void refreshList() {
		// The adapter holds this same list object, so it is cleared and filled in place rather
		// than replaced.
		listData.clear();
		for (TimeZoneEntry zone: visibleZones) {
			Map<String, String> listItem = new HashMap<>();
			listItem.put("timezone", zone.timezoneId);
			listItem.put("name", zone.displayName);
			listData.add(listItem);
		}
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timezone_picker, container, false);
		EditText searchTextBox = view.findViewById(android.R.id.text1);
		ListView listView = view.findViewById(android.R.id.list);
		listData = new ArrayList<>();
		String[] zones = TimeZone.getAvailableIDs();
		allZones = new ArrayList<>();
		for (String id: zones) {
			TimeZone tz = TimeZone.getTimeZone(id);
			TimeZoneEntry entry = new TimeZoneEntry(id, tz.getDisplayName());
			allZones.add(entry);
			Map<String, String> listItem = new HashMap<>();
			listItem.put("timezone", id);
			listItem.put("name", entry.displayName);
			listData.add(listItem);
		}
		visibleZones = allZones;
		// Each row shows the display name in the first line and the zone id in the second.
		listAdapter = new SimpleAdapter(getActivity(), listData, android.R.layout.simple_list_item_2, new String[] { "name", "timezone" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(listAdapter);
		listView.setEmptyView(view.findViewById(android.R.id.empty));
		searchTextBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every change filters the full list again, so removing characters widens the
				// result; typing "new" keeps any zone whose id or name contains "new" in any
				// letter case.
				String filter = s.toString().toLowerCase();
				if (filter.isEmpty()) {
					visibleZones = allZones;
				} else {
					visibleZones = new ArrayList<>();
					for (TimeZoneEntry zone: allZones) {
						if (zone.lowerName.contains(filter) || zone.lowerId.contains(filter)) {
							visibleZones.add(zone);
						}
					}
				}
				refreshList();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> listView, View v, int selectedIndex, long id) {
				if (selectionListener != null) {
					// The position is valid for visibleZones because refreshList built the rows
					// from it in the same order.
					TimeZoneEntry selectedTimeZone = visibleZones.get(selectedIndex);
					selectionListener.onTimeZoneSelected(selectedTimeZone.timezoneId);
					dismiss();
				}
			}
		});
		setRetainInstance(false);
		return view;
	}
}
