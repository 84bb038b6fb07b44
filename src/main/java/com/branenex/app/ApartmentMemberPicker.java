/*
 * Shows a dialog that loads an apartment's members from the server and narrows them by optional
 * hidden IDs and an optional member type. The user then picks one by tapping a row, or narrows the
 * list further by typing part of a name. newInstance packs the options into the fragment
 * arguments, onCreate unpacks them into fields, and onCreateView binds the views, sends the
 * request and installs the click and search handlers. The filtered list kept in members is the
 * base that every search runs against, so a search never brings back hidden or wrong-type entries.
 * Results go out through the PickerListener given to setListener, which is dropped when the view
 * is destroyed.
 */
package com.branenex.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.ApartmentMemberType;
import com.branenex.model.User;

import app.api.ApartmentService;
import app.api.ApiCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApartmentMemberPicker extends DialogHostFragment implements View.OnClickListener {
    private EditText searchField;
    private View progressView;
    private TextView hintView;
    private View emptyView;
    private Button addButton;

    /**
     * Starts as an empty mutable list because the hidden-ID branch of onSuccess appends to it.
     * After loading, it holds the result of all filtering, and the search handler filters this
     * list rather than the server response.
     */
    private List<ApartmentMemberDetail> members = new ArrayList<>();
    private long apartmentId;

    private ApartmentMemberAdapter memberAdapter;

    /**
     * Null when no hideMembers argument was passed; each loaded member's userInfo.id is looked up
     * here.
     */
    private Set<Long> hiddenMemberIds;
    /**
     * Null means members of every type are kept.
     */
    private ApartmentMemberType memberTypeFilter;

    /**
     * When true, onCreateView hides the hint and shows the add button, so typed text can become a
     * member who is not in the list.
     */
    private boolean allowNonMember;

    /**
     * Set through setListener and cleared in onDestroyView.
     */
    private PickerListener listener2;

    /**
     * onMemberChosen receives either a tapped member or, from the add button, a new detail that
     * holds only a user name. onError gets the load failure message just before the dialog closes,
     * and onClear fires when filtering leaves nothing to pick.
     */
    public interface PickerListener {
        void onMemberChosen(ApartmentMemberDetail member);
        void onError(String error);
        void onClear();
    }

    /**
     * A null memberType or hideMembers leaves its key out of the bundle, which turns that filter
     * off. onCreate reads the type back with valueOf, which expects the constant's name; the
     * default toString of an enum returns exactly that.
     */
    public static ApartmentMemberPicker newInstance(long apartmentId, boolean allowNonMember, ApartmentMemberType memberType, ArrayList<Long> hideMembers) {
        ApartmentMemberPicker picker = new ApartmentMemberPicker();
        Bundle args = new Bundle();
        args.putLong("apartmentId", apartmentId);
        args.putBoolean("allowNonMember", allowNonMember);
        if (memberType != null) {
            args.putString("memberType", memberType.toString());
        }
        if (hideMembers != null) {
            args.putSerializable("hideMembers", hideMembers);
        }
        picker.setArguments(args);
        return picker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            apartmentId = args.getLong("apartmentId");
            allowNonMember = args.getBoolean("allowNonMember");
            // Copying into a HashSet makes each check in onSuccess a constant-time lookup.
            ArrayList<Long> hideMemberIds = (ArrayList<Long>) args.getSerializable("hideMembers");
            if (hideMemberIds != null) {
                hiddenMemberIds = new HashSet<>(hideMemberIds);
            }
            String memberTypeStr = args.getString("memberType");
            if (memberTypeStr != null) {
                memberTypeFilter = ApartmentMemberType.valueOf(memberTypeStr);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_apartment_member_picker, container, false);

        ListView listView = (ListView) layout.findViewById(android.R.id.list);
        searchField = (EditText) layout.findViewById(android.R.id.text1);
        progressView = layout.findViewById(android.R.id.progress);
        hintView = (TextView) layout.findViewById(android.R.id.text2);
        emptyView = layout.findViewById(android.R.id.empty);
        addButton = (Button) layout.findViewById(android.R.id.button1);

        memberAdapter = new ApartmentMemberAdapter(getActivity());
        if (allowNonMember) {
            hintView.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(this);
        }
        listView.setAdapter(memberAdapter);

        // onSuccess is what hides the progress view, attaches the empty view and enables
        // searching, so until the response arrives the list stays empty.
        retrofit2.Call<List<ApartmentMemberDetail>> call = initState().retrofit.create(ApartmentService.class).getApartmentMembers(apartmentId);
        new ApiCallback<List<ApartmentMemberDetail>>(call, initState(), null) {

            @Override
            public void onSuccess(List<ApartmentMemberDetail> data) {
                // The fragment may have been detached while the call was in flight, so the result
                // is dropped instead of touching views that are gone.
                if (getActivity() == null) {
                    return;
                }
                // With no hidden IDs the response list is used as is. Otherwise the kept members
                // are appended to the empty initial list: for example, IDs 1, 2 and 3 with hidden
                // {2} leave 1 and 3.
                if (hiddenMemberIds == null || hiddenMemberIds.isEmpty()) {
                    members = data;
                } else {
                    for (ApartmentMemberDetail member: data) {
                        if (!hiddenMemberIds.contains(member.userInfo.id)) {
                            members.add(member);
                        }
                    }
                }

                // A fresh list is built here, so this step works whether members is the response
                // itself or the appended list.
                if (memberTypeFilter != null) {
                    List<ApartmentMemberDetail> temp = members;
                    members = new ArrayList<>();
                    for (ApartmentMemberDetail member : temp) {
                        if (member.memberInfo.memberType == memberTypeFilter) {
                            members.add(member);
                        }
                    }
                }

                // onClear tells the host that nothing can be picked, but the dialog stays open and
                // shows its empty view.
                if (members.isEmpty()) {
                    listener2.onClear();
                }

                memberAdapter.setMembers(members);
                progressView.setVisibility(View.GONE);
                // The empty view is attached only now, so it does not appear while loading is
                // still in progress.
                listView.setEmptyView(emptyView);
                searchField.setEnabled(true);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (getActivity() == null) {
                    return;
                }
                listener2.onError(errorMessage);
                dismiss();
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
                // position indexes the rows currently shown, which may already be narrowed by a
                // search; each row wraps its detail in a MemberItem.
                ApartmentMemberAdapter.MemberItem item = (ApartmentMemberAdapter.MemberItem) memberAdapter.getItem(position);
                if (listener2 != null) {
                    listener2.onMemberChosen(item.detail);
                }
                dismiss();
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Matching is a case-insensitive substring test on the trimmed term; for example,
                // "ra" matches both "Ravi" and "Sara". An empty term restores the full filtered
                // list.
                String term = editable.toString().trim().toLowerCase();
                if (term.isEmpty()) {
                    memberAdapter.setMembers(members);
                } else {
                    List<ApartmentMemberDetail> matchedMemmbers = new ArrayList<>();
                    for (ApartmentMemberDetail member : members) {
                        if (member.userInfo.name.toLowerCase().contains(term)) {
                            matchedMemmbers.add(member);
                        }
                    }

                    memberAdapter.setMembers(matchedMemmbers);

                }
                memberAdapter.notifyDataSetChanged();
            }
        });

        // The title feature must be requested before the dialog shows its content. Because the
        // dialog is not cancelable, it closes only through a pick, the add button or a load error.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener2 = null;
    }

    public void setListener(PickerListener listener) {
        this.listener2 = listener;
    }

    @Override
    public void onClick(View view) {
        // The trimmed search text becomes the new member's name. Empty text picks nothing, but the
        // dialog still closes.
        if (view.getId() == android.R.id.button1) {
            String userName = searchField.getText().toString().trim();
            if (!userName.isEmpty()) {
                ApartmentMemberDetail member = new ApartmentMemberDetail();
                member.userInfo = new User();
                member.userInfo.name = userName;
                listener2.onMemberChosen(member);
            }
            dismiss();
        }
    }
}
