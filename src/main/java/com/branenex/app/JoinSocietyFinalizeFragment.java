/*
 * Final step of joining a society. It shows the chosen society and apartment, read from the host
 * through JoinSocietyListener, and lets the user pick a member type and write a message. Tapping
 * the button sends the request back through the same listener. The host context must implement the
 * listener, or onAttach throws. The two name fields are filled once when the view is created and
 * refilled when broadcast actions 93 or 94 arrive.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.branenex.model.ApartmentMemberType;
import com.branenex.model.ShallowReference;
import com.branenex.model.Society;

public class JoinSocietyFinalizeFragment extends BaseFragment {
    /**
     * Both values are set from the spinner position and passed unchanged to onJoinRequested.
     */
    private ApartmentMemberType memberType;
    private int memberTypeId;

    private EditText societyInput;
    private EditText apartmentInput;
    private EditText messageInput;
    private JoinSocietyListener listener;

    public static JoinSocietyFinalizeFragment newInstance() {
        JoinSocietyFinalizeFragment fragment = new JoinSocietyFinalizeFragment();
        // No arguments are stored; everything the fragment shows comes from the listener.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    private void setApartmentName(ShallowReference apartment) {
        // apartmentInput is null until onCreateView runs, so a broadcast arriving earlier changes
        // nothing.
        if (apartmentInput != null) {
            if (apartment == null) {
                apartmentInput.setText("");
            } else {
                apartmentInput.setText(apartment.name);
            }
         }
    }

    private void setSocietyName(Society society) {
        if (societyInput != null) {
            if (society == null) {
                societyInput.setText("");
            } else {
                societyInput.setText(society.name);
            }
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int action) {
        // Action 93 refreshes the society name and 94 the apartment name, each read fresh from the
        // listener; any other action is ignored.
        if (action == 93) {
            setSocietyName(listener.getSociety());
        } else if (action == 94) {
            setApartmentName(listener.getSelectedApartment());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is held only between onAttach and onDetach.
        if (context instanceof JoinSocietyListener) {
            listener = (JoinSocietyListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_join_society_finalize, container, false);

        societyInput = view.findViewById(R.id.society);
        apartmentInput = view.findViewById(R.id.apartment);
        messageInput = view.findViewById(R.id.message);

        Spinner typeSelector = view.findViewById(R.id.memberType);

        // memberType goes back to Owner each time the view is created, while memberTypeId keeps
        // its last value, which starts at 0.
        memberType = ApartmentMemberType.Owner;

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.apartment_member_type, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSelector.setAdapter(adapter);
        // The initial spinner position comes from DialogUtils for the current type and id pair.
        typeSelector.setSelection(DialogUtils.memberTypeCode(memberType, memberTypeId));
        typeSelector.setOnItemSelectedListener(this.onMemberTypeSelected);

        Button sendRequest = view.findViewById(R.id.sendRequest);

        sendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is read when the button is tapped, so the request uses the latest
                // text and spinner choice.
                String message = messageInput.getText().toString();

                listener.onJoinRequested(message, memberType, memberTypeId);
            }
        });
        // The fields are filled here because broadcasts received before the view existed were
        // dropped by the null checks.
        setSocietyName(listener.getSociety());
        setApartmentName(listener.getSelectedApartment());
        return view;
    }

    /**
     * As a field initializer this runs when the fragment is constructed, so it is already set when
     * onCreateView registers it.
     */
    private AdapterView.OnItemSelectedListener onMemberTypeSelected = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The spinner position is mapped to both the enum type and its numeric id through
            // DialogUtils.
            memberType = DialogUtils.memberTypeFromCode(pos);
            memberTypeId = DialogUtils.memberTypeCodeOf(pos);
        }

        // Clearing the selection keeps the previously chosen type and id.
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the host after it detaches.
        listener = null;
    }

    public interface JoinSocietyListener {
        void onJoinRequested(String message, ApartmentMemberType memberType, int typeId);
        Society getSociety();
        ShallowReference getSelectedApartment();
    }
}
