/*
 * Shows one society block (building) so it can be created, edited or viewed read-only, and saves
 * or deletes it through the building table of the society data loader. onCreate reads the society
 * id, block id and manage flag from the intent. loadBuilding then either finds the block in the
 * static sharedBuildings list that the calling screen fills, or builds a new block prefilled from
 * the last one saved on this device. The Save menu item runs saveBuilding, which validates the
 * fields, copies them into currentBuilding and hands it to submitBuilding; server conflict codes
 * come back as errors on the matching field. The Delete item asks for confirmation before the
 * remote delete and closes the screen on success.
 */
package com.branenex.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.branenex.model.SocietyBuilding;

import app.api.FilePicker;
import app.callback.TaskCallback;
import preference.PreferenceStore;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

public class SocietyBlockActivity extends BaseActivity {

    private EditText nameField;
    private EditText shortNameField;
    private EditText buildingNumberField;
    private EditText floorsField;
    /**
     * The block being shown. In edit mode it is the same object found in sharedBuildings, so
     * saveBuilding's field writes change that list entry directly.
     */
    private SocietyBuilding currentBuilding;
    private long societyId;
    /**
     * 0 means a new block. A positive id comes from the intent and is updated from the server
     * response in onUpdate.
     */
    private long buildingId;
    /**
     * Taken from the intent. When false, an existing block opens read-only and both Save and
     * Delete are hidden.
     */
    private boolean canManage;
    protected ErrorHandler errorHandler;
    /**
     * Set by SocietyBlocksActivity just before it starts this screen. It is used for the edit-mode
     * lookup and for every uniqueness check; while it is null, no name or number counts as taken.
     */
    public static List<SocietyBuilding> sharedBuildings;

    private void saveBuilding() {
        // Clears any name error left from an earlier failed save before validating again.
        nameField.setError(null);
        String name = nameField.getText().toString();
        String floorsText = floorsField.getText().toString();
        boolean cancel = false;
        int floorCount = 1;

        try {
            // This check is the only call in the try block that can raise the AppException caught
            // below, so an empty name cancels the whole save.
            InputValidator.requireNotEmpty(name, nameField, getString(R.string.error_field_required));
            // An empty floor field keeps the default of one floor.
            if (!floorsText.isEmpty()) {
                int val = 0;
                try {
                    // Locale-aware parse of the leading number. Text that does not start with a
                    // number leaves val at 0. For example, "12" gives 12, while "abc", "0" or "-3"
                    // all keep floorCount at 1.
                    val = NumberFormat.getInstance().parse(floorsText).intValue();
                } catch (ParseException ignored) {}
                if (val > 0) floorCount = val;
            }
        } catch (AppException e) {
            cancel = true;
        }

        // The short name and number are optional and are not checked here; clashes with other
        // blocks come back through the onWarn codes in submitBuilding.
        String shortName = shortNameField.getText().toString();
        String numText = buildingNumberField.getText().toString();

        // Fields are copied into currentBuilding only when validation passed.
        if (!cancel) {
            currentBuilding.name = name;
            currentBuilding.shortName = shortName;
            currentBuilding.floors = floorCount;

            // An empty or unparsable number is stored as 0, which onCreate treats as having no
            // number and shows as a blank field.
            if (!numText.isEmpty()) {
                try {
                    currentBuilding.buildingNumber = NumberFormat.getInstance().parse(numText).intValue();
                } catch (ParseException ignored) {
                    currentBuilding.buildingNumber = 0;
                }
            } else {
                currentBuilding.buildingNumber = 0;
            }

            submitBuilding(currentBuilding);
        }
    }

    private void deleteBlock() {
        String message =
                "This will also delete all flats in this block and related flat data if any.\n"
                        + "Are you sure?";

        DialogUtils.showMessageDialog(
                this,
                "Delete Block",
                message,
                true,
                () -> {
                    // The progress dialog is dismissed in both callbacks. After a warning the
                    // screen stays open with the message shown; after success it closes.
                    Dialog progress = FilePicker.showProgressDialog(this, "Deleting block");
                    getSocietyDataLoader()
                            .getBuildingTable()
                            .deleteBuildingRemote(
                                    initState(),
                                    societyId,
                                    buildingId,
                                    true,
                                    new TaskCallback<Void>() {
                                        @Override
                                        protected void onWarn(int errorCode, String message) {
                                            progress.dismiss();
                                            errorHandler.showError(message);
                                        }

                                        @Override
                                        protected void onSuccess(Void data) {
                                            progress.dismiss();
                                            finish();
                                        }
                                    });
                });
    }

    /**
     * A new block (buildingId 0) is prefilled from the last block saved on this device, stepped to
     * the next free value. In edit mode it returns null if sharedBuildings is unset or lacks the
     * id, and onCreate then closes the screen.
     */
    private SocietyBuilding loadBuilding() {
        SocietyBuilding building = null;
        if (buildingId == 0) {
            building = new SocietyBuilding();
            SharedPreferences prefs = PreferenceStore.getPreferences(this);
            String name = prefs.getString("lastBuildingName", "");
            String shortName = prefs.getString("lastBuildingShortName", "");
            // These defaults apply when nothing has been saved before: one floor, and number 0,
            // meaning no number.
            int floors = prefs.getInt("lastBuildingFloorCount", 1);
            int number = prefs.getInt("lastBuildingNumber", 0);
            // A stored number of 0 stays 0. Any other number is stepped up until a free one is
            // found, with at most 500 tries. For example, a last saved number of 4 while blocks 5
            // and 6 exist gives 7. If all 500 are taken, the result is last+500 even though it is
            // taken.
            if (number > 0) {
                int count = 500;
                while (count-- > 0) {
                    number = number + 1;
                    if (!isBuildingNumberTaken(number)) break;
                }
            }
            building.name = generateUniqueName(name);
            building.shortName = generateUniqueShortName(shortName);
            building.floors = floors;
            building.buildingNumber = number;
        } else if (sharedBuildings != null) {
            // Linear search by id. If no entry matches, building stays null and onCreate finishes
            // the screen.
            for (SocietyBuilding b : sharedBuildings) {
                if (b.id == buildingId) {
                    building = b;
                    break;
                }
            }
        }
        return building;
    }

    /**
     * Suggests the next free name after the last one saved. A single letter steps forward within
     * its case: "B" with "C" taken gives "D". Stepping stops at 'z' or 'Z', and the loop is
     * bounded at 26 tries. A digits-only name gives the first free integer from n+1 to n+499: "12"
     * with "13" taken gives "14". Any other name, or finding no free candidate, gives an empty
     * string, so the field starts blank.
     */
    private String generateUniqueName(String name) {
        String nextName = "";
        if (name.length() == 1 && Character.isLetter(name.charAt(0))) {
            char letter = name.charAt(0);
            int count = 26;
            while (count-- > 0) {
                if (Character.toLowerCase(letter) < 'z') {
                    letter++;
                } else {
                    break;
                }
                String candidate = "" + letter;
                if (!isNameTaken(candidate)) {
                    nextName = candidate;
                    break;
                }
            }
        }
        if (DigitUtils.isDigitsOnly(name)) {
            int n = 0;
            try {
                n = NumberFormat.getInstance().parse(name).intValue();
            } catch (ParseException ignored) {
            }
            int end = n + 500;
            for (int i = n + 1; i < end; i++) {
                String candidate = Integer.toString(i);
                if (!isNameTaken(candidate)) return candidate;
            }
        }
        return nextName;
    }

    /**
     * Follows the same stepping rules as generateUniqueName, but checks against short names
     * instead of full names.
     */
    private String generateUniqueShortName(String name) {
        String nextName = "";
        if (name.length() == 1 && Character.isLetter(name.charAt(0))) {
            char letter = name.charAt(0);
            int count = 26;
            while (count-- > 0) {
                if (Character.toLowerCase(letter) < 'z') {
                    letter = (char) ((int) letter + 1);
                } else {
                    break;
                }
                String candidate = "" + letter;
                if (!isShortNameTaken(candidate)) {
                    nextName = candidate;
                    break;
                }
            }
        }
        if (DigitUtils.isDigitsOnly(name)) {
            int n = 0;
            try {
                n = NumberFormat.getInstance().parse(name).intValue();
            } catch (ParseException ignored) {
            }
            int end = n + 500;
            for (int i = n + 1; i < end; i++) {
                String candidate = Integer.toString(i);
                if (!isShortNameTaken(candidate)) return candidate;
            }
        }
        return nextName;
    }

    /**
     * The match ignores case, so "a" counts as taken when a block is named "A".
     */
    private boolean isNameTaken(String name) {
        if (sharedBuildings != null) {
            for (SocietyBuilding b : sharedBuildings) {
                if (b.name.compareToIgnoreCase(name) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Non-positive numbers never count as taken, because 0 means the block has no number.
     */
    private boolean isBuildingNumberTaken(int number) {
        if (sharedBuildings != null) {
            for (SocietyBuilding b : sharedBuildings) {
                if (number <= 0) continue;
                if (b.buildingNumber == number) return true;
            }
        }
        return false;
    }

    private boolean isShortNameTaken(String name) {
        if (sharedBuildings != null) {
            for (SocietyBuilding b : sharedBuildings) {
                if (b.shortName.compareToIgnoreCase(name) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The progress shown here is dismissed in both onWarn and onSuccess.
     */
    private void submitBuilding(SocietyBuilding building) {
        building.societyId = societyId;

        showCurrentProgress();
        TaskCallback<SocietyBuilding> callback =
                new TaskCallback<>() {
                    @Override
                    public void onWarn(int errorCode, String message) {
                        dismiss();
                        // Codes 50015 to 50017 each mark the clashing field and move focus to it
                        // so the user can correct it. Any other code shows the server message.
                        switch (errorCode) {
                            // block name already used
                            case 50015 -> {
                                nameField.setError(getString(R.string.block_name_conflict));
                                nameField.requestFocus();
                            }
                            // block short name already used
                            case 50016 -> {
                                shortNameField.setError(
                                        getString(R.string.block_short_name_conflict));
                                shortNameField.requestFocus();
                            }
                            // block number already used
                            case 50017 -> {
                                buildingNumberField.setError(
                                        getString(R.string.block_number_conflict));
                                buildingNumberField.requestFocus();
                            }
                            default -> errorHandler.showError(message);
                        }
                    }

                    @Override
                    public void onUpdate(SocietyBuilding data) {
                        // Only a newly created block is remembered, so loadBuilding can prefill
                        // the next new block from it. An edit instead keeps buildingId in step
                        // with the returned id.
                        if (buildingId == 0) {
                            rememberLastBuilding(
                                    data.floors, data.buildingNumber, data.name, data.shortName);
                        } else {
                            buildingId = data.id;
                        }
                    }

                    @Override
                    public void onSuccess(SocietyBuilding data) {
                        // Finishing returns to the block list, whose onStart loads the blocks
                        // again.
                        dismiss();
                        finish();
                    }
                };
        getSocietyDataLoader().getBuildingTable().saveBuilding(initState(), building, callback);
    }

    /**
     * The keys must match the ones loadBuilding reads. apply() writes to storage in the
     * background, so this call does not wait for the disk.
     */
    private void rememberLastBuilding(int floors, int number, String name, String shortName) {
        SharedPreferences.Editor editor = PreferenceStore.getPreferences(this).edit();
        editor.putString("lastBuildingName", name);
        editor.putString("lastBuildingShortName", shortName);
        editor.putInt("lastBuildingFloorCount", floors);
        editor.putInt("lastBuildingNumber", number);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_society_building);
        setSupportActionBar(findViewById(R.id.toolbar));

        nameField = findViewById(R.id.building_name);
        shortNameField = findViewById(R.id.building_short_name);
        floorsField = findViewById(R.id.floors_count);
        buildingNumberField = findViewById(R.id.building_no);

        errorHandler = new ErrorHandler(this);

        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0L);
        buildingId = intent.getLongExtra("buildingId", 0L);
        canManage = intent.getBooleanExtra("canManage", false);

        // A new block (id 0) keeps the default title and editable fields. An existing block is
        // either editable or read-only, depending on canManage.
        if (buildingId > 0L) {
            if (canManage) {
                setTitle(getString(R.string.edit_block_title));
            } else {
                FilePicker.makeSelectableReadOnly(nameField);
                FilePicker.makeSelectableReadOnly(shortNameField);
                FilePicker.makeSelectableReadOnly(floorsField);
                FilePicker.makeSelectableReadOnly(buildingNumberField);
                setTitle(getString(R.string.view_block));
            }
        }

        currentBuilding = loadBuilding();
        // No block to show means it was not found in sharedBuildings, so the screen closes. The
        // return keeps the field setup below from reading a null block.
        if (currentBuilding == null) {
            finish();
            return;
        }
        nameField.setText(currentBuilding.name);
        shortNameField.setText(currentBuilding.shortName);
        floorsField.setText(String.valueOf(currentBuilding.floors));

        int number = currentBuilding.buildingNumber;
        // 0 means no number, so the field is left blank instead of showing "0".
        if (number > 0) {
            buildingNumberField.setText(String.valueOf(number));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_society_building, menu);
        // Delete needs an existing block and manage rights. Save needs manage rights only, so a
        // manager can also save a new block.
        if (buildingId <= 0L || !canManage) {
            menu.findItem(R.id.action_delete).setVisible(false);
        }
        menu.findItem(R.id.action_save).setVisible(canManage);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_save) {
            saveBuilding();
            return true;
        } else if (itemId == R.id.action_delete) {
            deleteBlock();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
