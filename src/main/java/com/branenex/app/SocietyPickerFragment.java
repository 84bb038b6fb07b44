/*
 * Loads the current user's societies from SocietyApi when its view is created and lists them. A
 * tap hands the chosen Society to the host activity and dismisses the dialog. The host must
 * implement SocietyPickerListener; view creation throws otherwise, and onDetach drops the
 * reference. A search button, shown only to agents, replaces the list with the societies wrapped
 * in AdminSocietyInfo results. A failed search is reported through showError and the picker
 * closes.
 */
package com.branenex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.branenex.model.AdminSocietyInfo;
import com.branenex.model.Society;

import app.api.ApiCallback;
import app.api.PermissionCache;
import app.api.SocietyApi;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Dialog listing the user's societies. When an agent has logged in, it also allows a search
 * across all societies by name.
 */
public class SocietyPickerFragment extends DialogHostFragment implements View.OnClickListener {

    private SocietyListAdapter societyAdapter;
    private EditText searchInput;
    private View progressView;

    public interface SocietyPickerListener {
        void onSocietySelected(Society society);

        void showError(String message);
    }

    private SocietyPickerListener listener;

    /**
     * The arguments bundle stays empty; only cancelability is configured.
     */
    public static SocietyPickerFragment newInstance(boolean cancelable) {
        SocietyPickerFragment fragment = new SocietyPickerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_society_picker, container, false);
        Context context = getActivity();
        // The host is checked each time the view is created; any activity not implementing the
        // listener fails here with a RuntimeException.
        if (context instanceof SocietyPickerListener) {
            listener = (SocietyPickerListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        progressView = view.findViewById(android.R.id.progress);
        // The search box and button stay hidden unless an agent has already logged in when
        // the view is created.
        if (PermissionCache.agentLoggedIn) {
            searchInput = (EditText) view.findViewById(android.R.id.text2);
            View searchView = view.findViewById(android.R.id.icon);
            searchInput.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.VISIBLE);
            searchView.setOnClickListener(this);
        }
        societyAdapter = new SocietyListAdapter(getActivity());
        final ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(societyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are cast to Society, the type both setSocieties calls fill the adapter
                // with.
                Society selected = (Society) societyAdapter.getItem(position);
                listener.onSocietySelected(selected);
                dismiss();
            }
        });
        // Removes the dialog's title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        SocietyApi societyApi = getRepository().createService(SocietyApi.class);
        // Lists the societies of the user stored by SessionHelper, keyed by that user's id.
        Call<List<Society>> societyListCall = societyApi.listUserSocieties(SessionHelper.loadUser(getActivity()).id);
        new ApiCallback<List<Society>>(societyListCall, initState(), null) {

            @Override
            public void onSuccess(List<Society> result) {
                societyAdapter.setSocieties(result);
                societyAdapter.notifyDataSetChanged();
                progressView.setVisibility(View.GONE);
                // The empty view is attached only after the first result, so the empty message
                // does not appear while the list is still loading.
                listView.setEmptyView(view.findViewById(android.R.id.empty));
            }
        };
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // Only the search button is handled, and an empty search term sends no request.
        if (v.getId() == android.R.id.icon) {
            String searchTerm = searchInput.getText().toString();
            if (searchTerm.isEmpty()) {
                return;
            }
            progressView.setVisibility(View.VISIBLE);
            SocietyApi societyApi = getRepository().createService(SocietyApi.class);
            Call<List<AdminSocietyInfo>> societyListCall = societyApi.listAgentSocieties(searchTerm);
            new ApiCallback<List<AdminSocietyInfo>>(societyListCall, initState(), null) {

                @Override
                public void onSuccess(List<AdminSocietyInfo> result) {
                    progressView.setVisibility(View.GONE);
                    List<Society> societyList = new ArrayList<>();
                    // Each search result is unwrapped to its society, so the same list adapter and
                    // row click handler serve both listings.
                    for (AdminSocietyInfo adminSocietyInfo : result) {
                        societyList.add(adminSocietyInfo.society);
                    }
                    societyAdapter.setSocieties(societyList);
                    societyAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int errorCode, String errorDetails) {
                    progressView.setVisibility(View.GONE);
                    listener.showError(errorDetails);
                    dismiss();
                }
            };
        }
    }
}
