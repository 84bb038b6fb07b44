/*
 * Shows a dashboard with a single join-society button. The button starts JoinSocietyActivity for a
 * result with request code 28. When that result comes back, or when a broadcast with receiver code
 * 84 arrives, the fragment asks its hosting activity to reload its societies. The host is taken
 * from the context in onAttach and cleared in onDetach, so both callbacks use it only between
 * those two calls.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DefaultDashboardFragment extends BaseFragment {

    /**
     * The hosting activity has to implement this, because onAttach casts the context to it without
     * a check.
     */
    interface DashboardHost {
        void refreshSocieties();
    }

    private DashboardHost host;

    public static DefaultDashboardFragment newInstance() {
        DefaultDashboardFragment fragment = new DefaultDashboardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int receiverCode) {
        switch (receiverCode) {
            // Only receiver code 84 triggers a refresh; every other code falls through and is
            // ignored.
            case 84:
                host.refreshSocieties();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 28 matches the request code passed to startActivityForResult below. The result code is
        // not checked, so the societies are refreshed even when the join screen is cancelled.
        if (requestCode == 28) {
            host.refreshSocieties();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement DashboardHost makes this cast throw ClassCastException
        // when the fragment attaches.
        host = (DashboardHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_dashboard, container, false);
        view.findViewById(R.id.join_society).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), JoinSocietyActivity.class);
                startActivityForResult(intent, 28);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the fragment does not keep the activity after it
        // detaches.
        host = null;
    }
}
