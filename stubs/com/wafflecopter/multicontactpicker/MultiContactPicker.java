// Stand-in for the multi contact picker library, which no registry serves: starts MultiContactPickerActivity and reads the picked contacts.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the contact picking screen for a result and reads the contacts it returned.
 */
public final class MultiContactPicker {

    /** Only one contact can be picked. */
    public static final int CHOICE_MODE_SINGLE = 0;
    /** Any number of contacts can be picked. */
    public static final int CHOICE_MODE_MULTIPLE = 1;

    static final String EXTRA_CHOICE_MODE = "com.wafflecopter.multicontactpicker.CHOICE_MODE";
    static final String EXTRA_RESULT_SELECTION = "com.wafflecopter.multicontactpicker.RESULT_SELECTION";

    private MultiContactPicker() {
    }

    /** The contacts the picker returned in onActivityResult; empty when it returned none. */
    public static List<ContactResult> obtainResult(Intent data) {
        List<ContactResult> contacts = null;
        if (data != null) {
            contacts = data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
        }
        return contacts != null ? contacts : new ArrayList<>();
    }

    public static class Builder {

        private final Activity activity;
        private int choiceMode = CHOICE_MODE_MULTIPLE;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** {@link #CHOICE_MODE_SINGLE} or {@link #CHOICE_MODE_MULTIPLE}. */
        public Builder setChoiceMode(int choiceMode) {
            this.choiceMode = choiceMode;
            return this;
        }

        /** Opens the picker; the picked contacts come to onActivityResult under requestCode. */
        public void showPickerForResult(int requestCode) {
            Intent intent = new Intent(activity, MultiContactPickerActivity.class);
            intent.putExtra(EXTRA_CHOICE_MODE, choiceMode);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
