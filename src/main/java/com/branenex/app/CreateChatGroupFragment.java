/*
 * Dialog fragment that creates a chat group for the society id it gets in its arguments, using a
 * name, a description and an audience. The audience spinner sets groupType and buildingId.
 * Position 1 opens a block picker, and only a pick there sets type 2 and the building id. Text
 * this code writes into the name or description is remembered in lastAutoName, so later audience
 * changes replace it but leave text the user typed. Save validates the name and calls the store's
 * chat table. Success sends a local broadcast and dismisses the dialog. A warning re-enables
 * saving and shows the response on the name field.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.ChatGroup;
import com.branenex.model.SocietyBuilding;

import app.callback.TaskCallback;

public class CreateChatGroupFragment extends DialogHostFragment implements View.OnClickListener {
    private EditText groupNameInput;
    private ProgressBar progressBar;
    private Button saveButton;
    private long societyId;
    private Spinner audienceSpinner;
    private EditText descriptionInput;
    /**
     * Starts at 5, the value spinner position 0 maps to, so users without manage permission always
     * create this type.
     */
    private short groupType = 5;
    private TextView blockLabel;
    /**
     * Stays 0 unless a block is picked in the block picker; each non-block audience choice resets
     * it to 0.
     */
    private long buildingId;
    /**
     * Last text the code itself wrote into the name or description field; a field that is empty or
     * equal to it, ignoring case, counts as untouched and may be overwritten.
     */
    private String lastAutoName = "";

    /**
     * Save is disabled and progress shown until the reply; only the warning path restores them,
     * because success dismisses the dialog.
     */
    private void createGroup(String title, String description) {
        saveButton.setEnabled(false);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        ChatGroup group = new ChatGroup();
        group.title = title;
        group.visible = true;
        group.description = description;
        group.groupType = groupType;
        // Carries the picked building id, or 0 for society-wide, committee and owner groups.
        group.flatId = buildingId;
        getStore().getChatTable()
                .createGroup(initState(), group, societyId, new TaskCallback<ChatGroup>() {
                    @Override
                    protected void onWarn(int statusCode, String response) {
                        saveButton.setEnabled(true);
                        progressBar.setVisibility(ProgressBar.INVISIBLE);
                        // The server's response text is shown as the field error so the user can
                        // correct the name and press save again.
                        groupNameInput.setError(response);
                        groupNameInput.requestFocus();
                    }

                    @Override
                    protected void onSuccess(ChatGroup result) {
                        // broadcast new chat group
                        Intent intent = new Intent("action");
                        // Receivers of the "action" broadcast read the "code" extra; 25 is the
                        // value sent after a group is created.
                        intent.putExtra("code", 25);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        dismiss();
                    }
                });
    }

    /**
     * societyId travels in the arguments Bundle, which onCreate reads back, so the fragment must
     * be built here.
     */
    public static CreateChatGroupFragment newInstance(long societyId) {
        CreateChatGroupFragment fragment = new CreateChatGroupFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("societyId", societyId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Shows BlockPickerDialog for this society; its callbacks update the label, the auto-filled
     * text and the group type.
     */
    private void showBlockPicker() {
        BlockPickerDialog dialog = BlockPickerDialog.newInstance(societyId, true, false);
        dialog.setListener(new BlockPickerDialog.BlockPickerListener() {
            @Override
            public void onBlockSelected(SocietyBuilding building, String name) {
                blockLabel.setVisibility(View.VISIBLE);
                blockLabel.setText("Block: " + name);
                String groupName = groupNameInput.getText().toString();
                // Example: the name is empty or still "A Members", and block "B" is picked, so the
                // name becomes "B Members". A typed name is kept, and the description gets the
                // text instead if it is untouched. If both were typed, lastAutoName is cleared so
                // no later pick overwrites either.
                if (groupName.isEmpty() || groupName.equalsIgnoreCase(lastAutoName)) {
                    lastAutoName = name + " Members";
                    groupNameInput.setText(lastAutoName);
                } else {
                    String description = descriptionInput.getText().toString();
                    if (description.isEmpty() || description.equalsIgnoreCase(lastAutoName)) {
                        lastAutoName = name + " Members";
                        descriptionInput.setText(lastAutoName);
                    } else {
                        lastAutoName = "";
                    }
                }
                // Type 2 and the building id are set only here, on an actual pick, not when
                // spinner position 1 is chosen.
                groupType = 2;
                buildingId = building.id;
            }

            @Override
            public void onCancelled() {
                // Cancelling puts the spinner back on the position of the current type (5 to 0, 3
                // to 2, 4 to 3); for type 2 no case matches and the selection is left as it is.
                switch (groupType) {
                    case 5:
                        audienceSpinner.setSelection(0);
                        break;
                    case 4:
                        audienceSpinner.setSelection(3);
                        break;
                    case 3:
                        audienceSpinner.setSelection(2);
                        break;
                }
            }

            @Override
            public void onError(String message) {

            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "blockPicker");
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle arguments = getArguments();
        // getArguments() is non-null only when the fragment was made through newInstance;
        // otherwise this line throws.
        societyId = arguments.getLong("societyId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_group_name, container, false);
        groupNameInput = view.findViewById(R.id.chat_group_name);
        descriptionInput = view.findViewById(R.id.description);
        progressBar = view.findViewById(R.id.progressBar);
        audienceSpinner = view.findViewById(android.R.id.list);
        blockLabel = view.findViewById(android.R.id.text2);
        // Only managers get the spinner listener and a clickable block label; others see the
        // spinner locked at position 0, so groupType stays 5 and buildingId 0.
        if (SessionHelper.getPermissions(getContext(), societyId).permissions.canManage()) {
            audienceSpinner.setEnabled(true);
            audienceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions map 0 to type 5, 2 to type 3, 3 to type 4; position 1 defers to
                    // the block picker and changes nothing until a block is chosen.
                    switch (position) {
                        case 0:
                            groupType = 5;
                            buildingId = 0;
                            blockLabel.setVisibility(View.INVISIBLE);
                            String groupName = groupNameInput.getText().toString();
                            if (groupName.isEmpty() || groupName.equalsIgnoreCase(lastAutoName)) {
                                lastAutoName = "All Society Members";
                                groupNameInput.setText(lastAutoName);
                            }
                            break;
                        case 1:
                            showBlockPicker();
                            break;
                        case 2:
                            groupType = 3;
                            buildingId = 0;
                            blockLabel.setVisibility(View.INVISIBLE);
                            groupName = groupNameInput.getText().toString();
                            if (groupName.isEmpty() || groupName.equalsIgnoreCase(lastAutoName)) {
                                lastAutoName = "Management Committee";
                                groupNameInput.setText(lastAutoName);
                            }
                            break;
                        case 3:
                            groupType = 4;
                            buildingId = 0;
                            blockLabel.setVisibility(View.INVISIBLE);
                            groupName = groupNameInput.getText().toString();
                            if (groupName.isEmpty() || groupName.equalsIgnoreCase(lastAutoName)) {
                                lastAutoName = "All Flat Owners";
                                groupNameInput.setText(lastAutoName);
                            }
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Tapping the block label reopens the picker; onClick routes it by the
            // android.R.id.text2 id.
            blockLabel.setOnClickListener(this);
        } else {
            audienceSpinner.setSelection(0);
            audienceSpinner.setEnabled(false);
        }
        saveButton = view.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        // Runs in onCreateView, so the dialog already exists when getDialog() is called here.
        getDialog().setTitle("Create Chat Group");
        return view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.save) {
            String title = groupNameInput.getText().toString();
            // Whitespace-only names are rejected, but the untrimmed title is what gets sent.
            if (title.trim().isEmpty()) {
                groupNameInput.setError("Please enter group name");
                groupNameInput.requestFocus();
            } else {
                createGroup(title, descriptionInput.getText().toString());
            }
        } else if (id == android.R.id.text2) {
            showBlockPicker();
        }
    }
}
