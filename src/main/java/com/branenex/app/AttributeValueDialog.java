/*
 * Shows one attribute's value in a dialog, either as an editor suited to the attribute's type or
 * as read-only text. newInstance packs the attribute and two permission flags into the arguments
 * and keeps the listener as a plain field. onCreateDialog reads them back, chooses which input to
 * show, and wires OK and Delete. On OK an editable value is read from the visible input and stored
 * on the attribute; onAttributeUpdate is called only if the value differs from the old one.
 */
package com.branenex.app;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.branenex.model.ItemAttribute;

import app.api.FilePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AttributeValueDialog extends DialogHostFragment {
    private ItemAttribute attribute;
    /**
     * Not stored in the arguments, so it is absent after the system recreates the fragment.
     */
    private AttributeValueListener valueListener;
    private EditText valueInput;
    private DatePicker datePicker;
    private RadioButton yesRadio;
    /**
     * True only when the caller allows changes and the attribute itself is changeable. It decides
     * between the editor and the read-only view, and whether OK saves.
     */
    private boolean canChange;

    static AttributeValueDialog newInstance(
            ItemAttribute attribute, boolean canChange, boolean allowDelete, AttributeValueListener updateListener) {
        AttributeValueDialog list = new AttributeValueDialog();
        Bundle args = new Bundle();
        args.putSerializable("attribute", attribute);
        args.putBoolean("canChange", canChange);
        // Deletion is offered only if this flag and canChange are both true.
        args.putBoolean("showDelete", allowDelete);
        list.setArguments(args);

        // let us have a reference to the selection listener
        list.valueListener = updateListener;

        return list;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The dialog works on the attribute read back from the arguments. OK changes its value
        // before it is passed to the listener.
        attribute = (ItemAttribute) args.getSerializable("attribute");
        canChange = args.getBoolean("canChange") && attribute.canChange;
        boolean canDelete = args.getBoolean("showDelete") && canChange;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialogTheme)
                .setTitle(attribute.friendlyName);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_attribute_value, null);
        builder.setView(view);

        // text1 holds a per-type prompt, separate from the dialog title, which is set to the
        // friendly name.
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        valueInput = view.findViewById(R.id.quickText);
        RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        yesRadio = view.findViewById(android.R.id.button1);
        RadioButton noRadio = view.findViewById(android.R.id.button3);
        datePicker = view.findViewById(R.id.a2Box);
        View okButton = view.findViewById(android.R.id.button2);

        if (canChange) {
            // Each editable type shows one input. Types 3 and 4 get a date picker and yes/no
            // radios; every other type gets the text field, with a keyboard chosen by type.
            switch (attribute.type) {
                case 2:
                    title.setText("Enter Amount");
                    valueInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL |
                            InputType.TYPE_CLASS_NUMBER);
                    valueInput.setVisibility(View.VISIBLE);
                    valueInput.setText(attribute.value);
                    break;
                case 3:
                    title.setVisibility(View.GONE);
                    datePicker.setVisibility(View.VISIBLE);
                    Date date;
                    // Dates are stored as epoch milliseconds in a string; a missing or empty value
                    // starts the picker at today.
                    if (attribute.value == null || attribute.value.isEmpty())
                        date = new Date();
                    else
                        date = new Date(Long.parseLong(attribute.value));
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    datePicker.updateDate(
                            cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH));
                    break;
                case 4:
                    title.setText("Select Option");
                    radioGroup.setVisibility(View.VISIBLE);
                    // Yes/no values are stored as "1" and "0"; anything other than "1", including
                    // null, selects No.
                    if ("1".equals(attribute.value))
                        yesRadio.setChecked(true);
                    else
                        noRadio.setChecked(true);
                    break;
                case 5:
                    title.setText("Enter Contact Number");
                    valueInput.setInputType(InputType.TYPE_CLASS_PHONE);
                    valueInput.setVisibility(View.VISIBLE);
                    valueInput.setText(attribute.value);
                    break;
                case 6:
                    title.setText("Enter number value");
                    valueInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                            InputType.TYPE_CLASS_TEXT);
                    valueInput.setVisibility(View.VISIBLE);
                    valueInput.setText(attribute.value);
                    break;
                case 1:
                    title.setText("Enter Number");
                    valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    valueInput.setVisibility(View.VISIBLE);
                    valueInput.setText(attribute.value);
                    break;
                default:
                    valueInput.setVisibility(View.VISIBLE);
                    valueInput.setText(attribute.value);
                    break;
            }
        } else {
            title.setText("");
            valueInput.setVisibility(View.VISIBLE);
            FilePicker.makeSelectableReadOnly(valueInput);
            switch (attribute.type) {
                case 3:
                    if (attribute.value == null || attribute.value.isEmpty()) {
                        valueInput.setText("");
                        break;
                    }
                    // A stored millisecond value is shown in the default locale's date format.
                    Date date = new Date(Long.parseLong(attribute.value));
                    valueInput.setText(SimpleDateFormat.getDateInstance().format(date));
                    break;
                case 4:
                    // Shows "1" as TRUE and every other value as FALSE.
                    if ("1".equals(attribute.value))
                        valueInput.setText("TRUE");
                    else
                        valueInput.setText("FALSE");
                    break;
                default:
                    valueInput.setText(attribute.value);
                    break;
            }
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In a read-only dialog, OK just closes.
                if (canChange) {
                    String oldValue = attribute.value;
                    if (attribute.type == 3) {
                        // Only year, month and day come from the picker. The time of day stays
                        // that of the moment OK is pressed, so two saves of the same date store
                        // different milliseconds.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, datePicker.getYear());
                        cal.set(Calendar.MONTH, datePicker.getMonth());
                        cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                        attribute.value = "" + cal.getTimeInMillis();
                    } else if (attribute.type == 4) {
                        attribute.value = yesRadio.isChecked() ? "1" : "0";
                    } else {
                        attribute.value = valueInput.getText().toString().trim();
                        // An empty text value keeps the dialog open with an error and does not
                        // notify the listener.
                        if (attribute.value.isEmpty()) {
                            valueInput.setError(getString(R.string.error_field_required));
                            return;
                        }
                    }
                    // Notifies only on a real change: always when there was no old value,
                    // otherwise only when the strings differ.
                    if (oldValue == null || oldValue.compareTo(attribute.value) != 0)
                        valueListener.onAttributeUpdate(attribute);
                }
                dismiss();
            }
        });
        // canDelete already requires canChange, so read-only dialogs never show Delete.
        if (canDelete) {
            TextView deleteButton = view.findViewById(R.id.delete);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    valueListener.onAttributeDelete(attribute);
                    dismiss();
                }
            });
        }
        return builder.create();
    }

    /**
     * The caller implements this to persist a changed value or remove the attribute.
     */
    interface AttributeValueListener {
        void onAttributeUpdate(ItemAttribute attribute);
        void onAttributeDelete(ItemAttribute attribute);
    }
}
