/*
 * Shows a dialog with three report buttons, passes each tap to the ReportsDialogListener given
 * through setActions, then closes itself. The host builds it with newInstance, passes itself to
 * setActions and then shows it. Each click calls the listener without a null check, so setActions
 * must run before any button can be tapped.
 */
package com.branenex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

public class SocietyApartmentReportsDialog extends DialogFragment {
    /**
     * Receives the button taps. It stays null until setActions is called, and it is not stored in
     * the arguments bundle.
     */
    private ReportsDialogListener actions;

    /**
     * Attaches an empty arguments bundle. No state is passed this way, so the listener has to be
     * set separately.
     */
    public static SocietyApartmentReportsDialog newInstance() {
        SocietyApartmentReportsDialog fragment = new SocietyApartmentReportsDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setActions(ReportsDialogListener actions) {
        this.actions = actions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.society_apartment_report, container, false);
        Button pendingPayments = view.findViewById(R.id.pendingPayments);
        // Each button notifies the host first, then runs dismiss on the dialog. The same order is used
        // for all three buttons.
        pendingPayments.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                actions.onPendingPaymentsRequested();
                dismiss();
            }
        });
        Button rentAgreements = view.findViewById(R.id.rentAgreements);
        rentAgreements.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                actions.onRentAgreementRequested();
                dismiss();
            }
        });
        Button policeVerifications = view.findViewById(R.id.policeVerifications);
        policeVerifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                actions.onPoliceVerificationRequested();
                dismiss();
            }
        });
        return view;
    }

    /**
     * Implemented by the host. There is one callback per button, and each is called once per tap
     * before the dialog dismisses.
     */
    interface ReportsDialogListener {
        public void onPendingPaymentsRequested();
        public void onPoliceVerificationRequested();
        public void onRentAgreementRequested();
    }
}
