/*
 * Dialog fragment that lists society members, narrows the list as the user types in the filter
 * field, and reports the tapped member to a MemberSelectionListener before closing. newInstance
 * stores the options in the fragment arguments and onCreate reads them back, so they survive when
 * the framework re-creates the fragment. The listener is the host activity if it implements the
 * interface, otherwise the one given through setListener. It is cleared on detach.
 */
package com.branenex.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.branenex.model.SocietyMemberDetail;

public class SocietyMemberPicker extends DialogHostFragment {

    /**
     * Receives the selection; if it is null, a tap only dismisses the dialog.
     */
    private MemberSelectionListener listener4;

    private SocietyMemberPickerAdapter adapter;

    private long societyId;
    private boolean managerOnly;
    private long staredMember;
    private boolean hideContact;

    /**
     * Looks up the tapped row's item and passes its detail and name to the listener, with this
     * fragment's tag as the third argument. The dialog is dismissed whether or not a listener was
     * present.
     */
    private void onMemberClicked(AdapterView parent, View view, int position, long id) {
        SocietyMemberPickerAdapter.SocietyMemberItem item = adapter.getItem(position);

        if (listener4 != null) {
            listener4.onMemberSelected(item.detail, item.name, getTag());
        }
        dismiss();
    }

    public static SocietyMemberPicker newInstance(long societyId, boolean managerOnly, long staredMember, boolean hideContact) {
        SocietyMemberPicker picker = new SocietyMemberPicker();

        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        args.putBoolean("managerOnly", managerOnly);
        args.putLong("staredMember", staredMember);
        args.putBoolean("hideContact", hideContact);
        picker.setArguments(args);

        return picker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            societyId = args.getLong("societyId");
            // Defaults apply only when a key is absent: not manager-only, starred member 0, and
            // contacts shown; societyId falls back to 0.
            managerOnly = args.getBoolean("managerOnly", false);
            staredMember = args.getLong("staredMember", 0);
            hideContact = args.getBoolean("hideContact", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_society_member_picker, container, false);

        FragmentActivity activity = getActivity();
        // A host activity that implements the interface replaces any listener set earlier through
        // setListener.
        if (activity instanceof MemberSelectionListener) {
            this.listener4 = (MemberSelectionListener) activity;
        }

        // The adapter gets every stored option, so the manager-only, starred-member and
        // hide-contact choices take effect inside it.
        adapter = new SocietyMemberPickerAdapter(initState(), getActivity(), this, societyId, managerOnly, staredMember, hideContact);

        ListView list = root.findViewById(R.id.memberList);
        EditText filterText = root.findViewById(R.id.filterText);

        list.setAdapter(adapter);
        list.setEmptyView(root.findViewById(android.R.id.empty));

        // The window feature request applies only when the fragment is shown as a dialog; when
        // embedded, getDialog returns null.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(1);
        }

        list.setOnItemClickListener((parent, view, position, id) -> onMemberClicked(parent, view, position, id));

        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit re-filters using the whole current text, not just the change.
                adapter.filterItems(editable.toString());
            }
        });

        return root;
    }

    void setListener(MemberSelectionListener listener) {
        this.listener4 = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach stops the fragment from keeping a reference to a
        // departed activity.
        listener4 = null;
    }

    public interface MemberSelectionListener {
        void onMemberSelected(SocietyMemberDetail member, String MemberName, String apartmentText);
    }
}
