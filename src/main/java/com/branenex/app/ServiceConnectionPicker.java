/*
 * A dialog that lists a society's service connections and reports the user's choice to a
 * ConnectionSelectListener. The society id and add-new flag come from the arguments bundle read in
 * onCreate. onCreateView builds the list, wires the clicks and starts the list request. With the
 * add-new flag set, both a visible add button and a placeholder first row lead to
 * onNewConnectionRequested, while a stored connection leads to onConnectionSelected. Every choice
 * dismisses the dialog.
 */
package com.branenex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.api.ApiCallback;
import app.api.SocietyApi;

import com.branenex.model.ServiceConnection;

import java.util.List;

import retrofit2.Call;

public class ServiceConnectionPicker extends DialogHostFragment {

    private ListView listView;
    private ServiceConnectionAdapter adapter;
    private View emptyView;
    private long societyId;
    private View progressView;
    /**
     * Held only in a field rather than in the arguments, so it is gone after the fragment is
     * recreated until setListener is called again.
     */
    private ConnectionSelectListener listener;
    private boolean showAddNew;

    public ServiceConnectionPicker() {
    }

    /**
     * Passes its values through the arguments bundle instead of fields, so they are read back in
     * onCreate when the fragment is recreated.
     */
    static ServiceConnectionPicker newInstance(long societyId, boolean showAdd) {
        ServiceConnectionPicker pickerDialog = new ServiceConnectionPicker();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        args.putBoolean("showAddNew", showAdd);
        pickerDialog.setArguments(args);
        return pickerDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            societyId = arguments.getLong("societyId");
            showAddNew = arguments.getBoolean("showAddNew");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_connection_picker, container, false);

        // Without an attached activity the adapter cannot be built, so the bare layout is returned
        // with no list wiring and no request.
        if (getActivity() == null) {
            return view;
        }

        adapter = new ServiceConnectionAdapter(getActivity());
        listView = view.findViewById(android.R.id.list);
        emptyView = view.findViewById(android.R.id.empty);
        progressView = view.findViewById(android.R.id.progress);

        listView.setAdapter(adapter);
        // The add button keeps its layout's default visibility unless showAddNew is set.
        if (showAddNew) {
            Button buttonAdd = view.findViewById(android.R.id.button1);
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNewConnectionRequested();
                    }
                    dismiss();
                }
            });
            buttonAdd.setVisibility(View.VISIBLE);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ServiceConnection connection = (ServiceConnection) adapter.getItem(position);
                // The placeholder row added in onSuccess has no positive id, so picking it counts
                // as a request for a new connection.
                if (connection.id <= 0) {
                    listener.onNewConnectionRequested();
                } else {
                    listener.onConnectionSelected(connection);
                }
                dismiss();
            }
        });

        SocietyApi api = initState().retrofit.create(SocietyApi.class);
        Call<List<ServiceConnection>> listCall = api.listConnections(societyId);
        progressView.setVisibility(View.VISIBLE);
        // An error only hides the progress view, so no message is shown and the list stays empty.
        new ApiCallback<List<ServiceConnection>>(listCall, initState(), null) {
            @Override
            public void onError(int errorCode, String message) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(List<ServiceConnection> data) {

                progressView.setVisibility(View.GONE);
                // The empty view is attached only after the load, so it does not appear while the
                // request is still running.
                listView.setEmptyView(emptyView);
                // With no connections the placeholder is not added and the adapter is left
                // untouched. The empty view then shows even when showAddNew is set, and the add
                // button is the way to create one.
                if (!data.isEmpty()) {
                    if (showAddNew) {
                        ServiceConnection connection = new ServiceConnection();
                        // Inserted at index 0 of the returned list itself, so two stored
                        // connections give three rows with the placeholder on top.
                        connection.name = "<<NEW CONNECTION>>";
                        data.add(0, connection);
                    }
                    adapter.setSourceItems(data);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return view;
    }

    void setListener(ConnectionSelectListener listener) {
        this.listener = listener;
    }

    public interface ConnectionSelectListener {

        void onConnectionSelected(ServiceConnection connection);

        void onNewConnectionRequested();
    }

}
