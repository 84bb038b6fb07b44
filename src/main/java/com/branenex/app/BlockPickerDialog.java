/*
 * Shows a dialog listing a society's buildings through BlockPickerAdapter, filtered live by the
 * text typed into filterText, and reports the chosen building and its label to a
 * BlockPickerListener before dismissing. When canAddNew is set, the same filter text becomes the
 * new building's name, and button1 saves it through the building table, then reports either the
 * saved building or the error. Settings travel as fragment arguments that newInstance writes and
 * onCreate reads. The caller must supply the listener through setListener, and onDetach clears it,
 * so later callbacks are dropped.
 */
package com.branenex.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.branenex.model.SocietyBuilding;

import app.callback.TaskCallback;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * A filterable dialog for selecting a {@link SocietyBuilding}, optionally with an
 * inline section for creating a new one.
 */
public class BlockPickerDialog extends DialogHostFragment implements View.OnClickListener {
    /**
     * Argument keys. newInstance writes them and onCreate reads them back, so both sides must use the
     * same keys.
     */
    private static final String KEY_SOCIETY_ID = "societyId";
    private static final String KEY_HIDE_NONE = "hideNone";
    private static final String KEY_CAN_ADD_NEW = "canAddNew";

    private long societyId;
    private boolean hideNone;
    private boolean canAddNew;

    private BlockPickerListener listener;

    private EditText filterText;
    private EditText shortNameText;
    private EditText floorsText;

    /**
     * hideNoneVoption is stored under KEY_HIDE_NONE, and onCreateView passes its inverse to the
     * adapter, so true here means false there.
     */
    public static BlockPickerDialog newInstance(long societyId, boolean hideNoneVoption, boolean addNewOption) {
        BlockPickerDialog fragment = new BlockPickerDialog();
        Bundle args = new Bundle();
        args.putLong(KEY_SOCIETY_ID, societyId);
        args.putBoolean(KEY_HIDE_NONE, hideNoneVoption);
        args.putBoolean(KEY_CAN_ADD_NEW, addNewOption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments the fields keep their defaults: societyId 0 and both flags false, so
        // neither hiding nor adding is enabled.
        if (args != null) {
            societyId = args.getLong(KEY_SOCIETY_ID);
            hideNone = args.getBoolean(KEY_HIDE_NONE);
            canAddNew = args.getBoolean(KEY_CAN_ADD_NEW);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_society_block_picker, container, false);
        // The adapter gets the inverted hide flag, meaning "show none", together with canAddNew.
        BlockPickerAdapter adapter = new BlockPickerAdapter(initState(), getActivity(), this, societyId, !hideNone, canAddNew);
        ListView listView = (ListView) view.findViewById(R.id.buildingList);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        filterText = (EditText) view.findViewById(R.id.filterText);
        shortNameText = (EditText) view.findViewById(android.R.id.text1);
        floorsText = (EditText) view.findViewById(android.R.id.text2);
        // In add mode label1 is hidden and the add button is wired. Otherwise the button and
        // label2 and label3 are hidden and no click listener is set.
        if (canAddNew) {
            view.findViewById(R.id.label1).setVisibility(View.GONE);
            view.findViewById(android.R.id.button1).setOnClickListener(this);
        } else {
            view.findViewById(android.R.id.button1).setVisibility(View.GONE);
            view.findViewById(R.id.label2).setVisibility(View.GONE);
            view.findViewById(R.id.label3).setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            BlockPickerAdapter.BlockItem item = (BlockPickerAdapter.BlockItem) adapter.getItem(position);
            // An item whose building has id 0 selects nothing. It empties the adapter's source
            // list and keeps the dialog open. An item with a null building takes the else branch
            // and is reported with a null building.
            if (item.building != null && item.building.id == 0L) {
                adapter.setSourceItems(new ArrayList<>());
                adapter.notifyDataSetChanged();
            } else {
                // The listener may be unset or already cleared by onDetach. The dialog still closes
                // without it.
                if (listener != null)
                    listener.onBlockSelected(item.building, item.label);
                dismiss();
            }
        });
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-filters with the whole current text, not just the changed part.
                adapter.setFilter(s.toString());
            }
        });

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRetainInstance(false);
        return view;
    }


    public void setListener(BlockPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every callback site checks for null, so clearing here stops calls into a host the
        // fragment has left.
        listener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener may be unset or already cleared by onDetach. Cancelling still works without it.
        if (listener != null)
            listener.onCancelled();
    }

    /**
     * Creates a new building from the entered name, short name and floor count.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button1) {
            SocietyBuilding building = new SocietyBuilding();
            // The name is the trimmed filter text. An empty name closes the dialog without saving
            // and without notifying the listener.
            building.name = filterText.getText().toString().trim();
            // The floor count defaults to 1 and also covers an empty floors field, which skips
            // parsing.
            building.floors = 1;
            building.societyId = societyId;
            if (building.name.isEmpty()) {
                dismiss();
                return;
            }
            // Unlike the name, the short name is not trimmed.
            building.shortName = shortNameText.getText().toString();
            String floors = floorsText.getText().toString().trim();
            if (!floors.isEmpty()) {
                try {
                    // NumberFormat parses a leading number in the default locale. "2.7" gives 2.7
                    // and intValue 2, "12abc" gives 12, and "abc" throws and keeps 1.
                    building.floors = NumberFormat.getInstance().parse(floors)
                            .intValue();
                } catch (ParseException e) {
                    // ignore unparseable input
                }
                // Zero or negative results, such as "-3", fall back to 1.
                if (building.floors <= 0)
                    building.floors = 1;
            }
            DatabaseManager context = getStore();
            // The save completes asynchronously. Both outcomes notify the listener if it is still
            // set, then dismiss.
            context.getBuildingTable().saveBuilding(initState(), building, new TaskCallback<>() {
                @Override
                protected void onFail(int code, String message) {
                    if (listener != null)
                        listener.onError(message);
                    dismiss();
                }

                @Override
                protected void onUpdate(SocietyBuilding data) {
                    if (listener != null)
                        listener.onBlockSelected(data, DialogUtils.buildingLabel(data));
                    dismiss();
                }
            });
        }
    }

    public interface BlockPickerListener {
        void onBlockSelected(SocietyBuilding building, String label);

        void onCancelled();

        void onError(String error);
    }
}
