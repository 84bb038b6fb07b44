/*
 * Loads a society's emergency contacts from StaffApi and shows them in a list, filtered
 * case-insensitively by a search query on name or role. loadContacts stores the full response in
 * contacts, and applySearchFilter derives the shown rows from contacts and searchQuery, so
 * onCreate gives both non-null starting values before any load. Users whose permissions allow
 * managing the directory get a footer, an add button and tap-to-edit, all opening
 * EmergencyContactFragment. Call and email requests from adapter rows go to the host's
 * EmergencyContactsListener. Contacts load when the activity is created, on pull-to-refresh and on
 * broadcast code 26.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.api.ApiCallback;
import app.api.StaffApi;
import com.branenex.model.EmergencyContact;
import com.branenex.model.User;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Lists a society's emergency contacts with a search filter. Users who can
 * manage the directory get the add button and the add/edit dialogs.
 */
public class EmergencyContactsFragment extends BaseFragment implements UserCallback {
    private EmergencyContactsListener listener;
    private long societyId;
    private boolean canManage;
    private FloatingActionButton addButton;
    private SearchView searchView;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private View emptyView;
    /**
     * Holds the last full server list; filtering never overwrites it, so clearing the query brings
     * every contact back.
     */
    private List<EmergencyContact> contacts;
    private String searchQuery;
    private ContactListAdapter adapter;

    public EmergencyContactsFragment() { }

    private void loadContacts() {
        Call<List<EmergencyContact>> call = getClientHolder().retrofit.create(StaffApi.class)
                .getEmergencyContacts(societyId);
        new ApiCallback<List<EmergencyContact>>(call, getClientHolder(), null) {
            @Override
            public void onSuccess(List<EmergencyContact> response) {
                // The empty view is attached only after a response arrives, so the empty message
                // is not shown during the first load.
                listView.setEmptyView(emptyView);
                contacts = response;
                applySearchFilter();
            }
        };
    }

    private void applySearchFilter() {
        List<EmergencyContact> filtered;
        // An empty query shows the full list itself, without copying.
        if (searchQuery.isEmpty()) {
            filtered = contacts;
        } else {
            // Both sides are lowercased, so a query "Fire" matches the name "Fire Station" or the
            // role "fire warden".
            String q = searchQuery.toLowerCase();
            filtered = new ArrayList<>();
            for (EmergencyContact c : contacts) {
                if (c.name.toLowerCase().contains(q)
                        || c.role.toLowerCase().contains(q)) {
                    filtered.add(c);
                }
            }
        }
        // The refresh indicator is stopped on every filter run, which includes each keystroke as
        // well as each completed load.
        refreshLayout.setRefreshing(false);
        adapter.setContacts(filtered);
        adapter.notifyDataSetChanged();
    }

    public static EmergencyContactsFragment newInstance(long societyId) {
        EmergencyContactsFragment instance = new EmergencyContactsFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // Only code 26 triggers a reload, and it runs on the UI thread.
        if (code == 26) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadContacts();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment is passed as the UserCallback, so row actions arrive at onCallRequested and
        // onEmailRequested.
        adapter = new ContactListAdapter(getActivity(), this);
        listView.setAdapter(adapter);
        // Without an activity, the permission setup, the search wiring and the first load are all
        // skipped.
        if (getActivity() == null) {
            return;
        }
        // Directory-management permission for this society decides whether the add and edit paths
        // are set up at all.
        canManage = SessionHelper.getPermissions(getContext(), societyId).permissions.canManageDirectory();
        if (canManage) {
            listView.addFooterView(
                    getActivity().getLayoutInflater().inflate(R.layout.empty_footer,
                            listView, false),
                    null, false);
            addButton.show();
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmergencyContactFragment.newInstance(societyId, null)
                            .show(getActivity().getSupportFragmentManager(), "AddContact");
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    EmergencyContact contact = adapter.getItem(position);
                    // Passing the tapped contact opens the dialog for editing; the add button
                    // passes null instead.
                    EmergencyContactFragment.newInstance(societyId, contact)
                            .show(getActivity().getSupportFragmentManager(), "EditContact");
                }
            });
        }
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke refilters the loaded contacts locally, without a network call.
                searchQuery = newText;
                applySearchFilter();
                // Returning false leaves the event to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        loadContacts();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EmergencyContactsListener) {
            listener = (EmergencyContactsListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            societyId = args.getLong("societyId");
        }
        // Non-null defaults let applySearchFilter run before the first response arrives.
        contacts = new ArrayList<>();
        searchQuery = "";
    }

    @Override
    public void onCallRequested(String phone) {
        listener.dialPhone(phone);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency_contacts,
                container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadContacts();
            }
        });
        // Show the refresh indicator until the first load has finished.
        refreshLayout.setRefreshing(true);
        listView = (ListView) view.findViewById(R.id.directory_list);
        emptyView = view.findViewById(android.R.id.empty);
        addButton = (FloatingActionButton) view.findViewById(R.id.fabAdd);
        searchView = (SearchView) view.findViewById(R.id.searchView);
        return view;
    }

    @Override
    public void onEmailRequested(String email) {
        listener.sendEmail(email);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; onCallRequested and onEmailRequested assume the fragment is attached.
        listener = null;
    }

    @Override
    public void onCallUserRequested(User user) {
    }

    public interface EmergencyContactsListener {
        void dialPhone(String phone);
        void sendEmail(String email);
    }
}
