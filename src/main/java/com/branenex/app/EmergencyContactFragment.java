/*
 * Form for creating, editing or deleting one emergency contact of a society. newInstance packs the
 * society id and an optional contact; onCreate unpacks them and starts a blank contact when none
 * was given. onCreateView fills the fields and shows Delete only for a stored contact (id above
 * 0). Saving validates the form, copies the input into the contact, then creates or updates it
 * through StaffApi. After a successful save or delete, the fragment broadcasts the local "action"
 * intent with code 26 and dismisses itself, and receivers such as BaseActivity2's then learn of
 * the change.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.branenex.model.EmergencyContact;

import app.api.ApiCallback;
import app.api.StaffApi;

import retrofit2.Call;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class EmergencyContactFragment extends DialogHostFragment {

    private long societyId;
    private EditText nameInput;
    private EditText roleInput;
    private EditText extensionInput;
    private MobileNumberControl mobileInput;
    private EmergencyContact contact;
    private ErrorHandler errorPresenter;

    /**
     * Checks run in order and stop at the first failure: name, then role, then at least one of
     * mobile or extension. Whitespace-only input counts as empty, but the untrimmed text is what
     * gets saved.
     */
    private void onSaveClicked(View view) {
        String name = nameInput.getText().toString();
        if (name.trim().isEmpty()) {
            nameInput.setError(getString(R.string.error_field_required));
            nameInput.requestFocus();
            return;
        }

        String role = roleInput.getText().toString();
        if (role.trim().isEmpty()) {
            roleInput.setError(getString(R.string.error_field_required));
            roleInput.requestFocus();
            return;
        }

        String mobile = mobileInput.getFullNumber();
        String extension = extensionInput.getText().toString();

        // An empty mobile number with extension "12" passes; both empty shows the error and
        // focuses the mobile field.
        if (mobile.trim().isEmpty() && extension.trim().isEmpty()) {
            errorPresenter.showError(getString(R.string.ext_or_mobile_required));
            mobileInput.requestFocus();
            return;
        }

        saveContact(name, role, mobile, extension);
    }

    private void onDeleteClicked(View view) {
        deleteContact();
    }

    /**
     * A null contact is left out of the arguments, and onCreate then creates a fresh one.
     */
    public static EmergencyContactFragment newInstance(long societyId, EmergencyContact contact) {
        EmergencyContactFragment fragment = new EmergencyContactFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);

        if (contact != null) {
            args.putSerializable("contact", contact);
        }

        fragment.setArguments(args);
        return fragment;
    }

    private void deleteContact() {
        // Uses the contact's own society id and id; Delete is shown only for contacts whose id is
        // above 0.
        String url = "rest/societies/" + contact.societyId + "/contacts/emergency/" + contact.id;

        new ApiTask(url, initState(), null) {
            @Override
            protected void onError(int error, String message) {
                errorPresenter.showError(message);
            }

            @Override
            protected void onSuccess() {
                Intent intent = new Intent("action");
                // Receivers read this with getIntExtra("code", 0) and act on 26.
                intent.putExtra("code", 26);
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(intent);

                dismiss();
            }
        };
    }

    private void saveContact(String name, String role, String mobile, String extension) {
        // The held contact is changed before the request, so after a failed save it keeps the
        // edited values.
        contact.name = name;
        contact.role = role;
        contact.contact = mobile;
        contact.extension = extension;

        StaffApi api = getRepository().createService(StaffApi.class);
        Call<EmergencyContact> call;
        // An id of 0 or less means a new contact, which takes the society id from the arguments;
        // an update keeps the contact's own society id.
        if (contact.id <= 0) {
            contact.societyId = societyId;
            call = api.createEmergencyContact(contact.societyId, contact);
        } else {
            call = api.updateEmergencyContact(contact.societyId, contact);
        }

        new ApiCallback<EmergencyContact>(call, initState(), null) {

            @Override
            public void onError(int code, String message) {
                errorPresenter.showError(message);
            }

            @Override
            public void onSuccess(EmergencyContact newContact) {
                Intent intent = new Intent("action");
                intent.putExtra("code", 26);
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(intent);

                dismiss();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the arguments set by newInstance; "societyId" falls back to 0 if absent.
        Bundle args = getArguments();
        societyId = args.getLong("societyId");
        contact = (EmergencyContact) args.getSerializable("contact");
        if (contact == null) {
            contact = new EmergencyContact();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_emergency_contact_manage, container, false);
        nameInput = v.findViewById(R.id.name);
        roleInput = v.findViewById(R.id.role);
        extensionInput = v.findViewById(R.id.extension);
        mobileInput = v.findViewById(R.id.mobileNo);
        Button deleteButton = v.findViewById(R.id.delete);

        // The mobile control gets the activity only when it is an AppCompatActivity.
        if (getActivity() instanceof androidx.appcompat.app.AppCompatActivity) {
            mobileInput.setActivity((androidx.appcompat.app.AppCompatActivity) getActivity());
        }

        // Validation and request errors are shown through a handler built on the role field.
        errorPresenter = new ErrorHandler(roleInput);

        Button button = v.findViewById(R.id.save);
        button.setOnClickListener(this::onSaveClicked);

        if (contact.id > 0) {
            nameInput.setText(contact.name);
            roleInput.setText(contact.role);

            mobileInput.setFullNumber(contact.contact);
            extensionInput.setText(contact.extension);

            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this::onDeleteClicked);
        }
        // The title is the same for new and edited contacts.
        getActivity().setTitle(R.string.add_emergency);
        return v;
    }
}
