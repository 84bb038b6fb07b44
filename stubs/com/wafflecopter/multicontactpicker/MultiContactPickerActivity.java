// Stand-in for the multi contact picker library, which no registry serves: lists the device's contacts and returns the ones the user checks.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the contacts of the contacts provider by name. Done returns the checked contacts, each
 * with its phone numbers and e-mail addresses, as {@link MultiContactPicker#obtainResult} reads
 * them. Needs READ_CONTACTS; must be declared in the app's manifest.
 */
public class MultiContactPickerActivity extends Activity {

    private final List<Long> contactIds = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<Uri> thumbnails = new ArrayList<>();
    private final List<Uri> photos = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean multiple = getIntent().getIntExtra(MultiContactPicker.EXTRA_CHOICE_MODE,
                MultiContactPicker.CHOICE_MODE_MULTIPLE) == MultiContactPicker.CHOICE_MODE_MULTIPLE;
        loadContacts();

        listView = new ListView(this);
        listView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, multiple ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, names));

        Button cancelButton = new Button(this);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button doneButton = new Button(this);
        doneButton.setText(android.R.string.ok);
        doneButton.setOnClickListener(v -> returnSelection());

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        buttons.addView(cancelButton);
        buttons.addView(doneButton);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void loadContacts() {
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.PHOTO_URI};
        try (Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                null, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " ASC")) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                contactIds.add(cursor.getLong(0));
                names.add(cursor.isNull(1) ? "" : cursor.getString(1));
                thumbnails.add(cursor.isNull(2) ? null : Uri.parse(cursor.getString(2)));
                photos.add(cursor.isNull(3) ? null : Uri.parse(cursor.getString(3)));
            }
        }
    }

    /** Reads the numbers and addresses of the checked contacts and returns them. */
    private void returnSelection() {
        ArrayList<ContactResult> selection = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < names.size(); i++) {
            if (!checked.get(i)) {
                continue;
            }
            String contactId = String.valueOf(contactIds.get(i));
            List<PhoneNumber> phoneNumbers = new ArrayList<>();
            for (String number : readColumn(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId)) {
                phoneNumbers.add(new PhoneNumber(number));
            }
            List<String> emails = readColumn(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId);
            selection.add(new ContactResult(names.get(i), thumbnails.get(i), photos.get(i), emails, phoneNumbers));
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra(MultiContactPicker.EXTRA_RESULT_SELECTION, selection);
        setResult(RESULT_OK, result);
        finish();
    }

    /** The non-empty values of one column in the data rows of a contact. */
    private List<String> readColumn(Uri uri, String column, String contactIdColumn, String contactId) {
        List<String> values = new ArrayList<>();
        ContentResolver resolver = getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{column}, contactIdColumn + " = ?",
                new String[]{contactId}, null)) {
            if (cursor == null) {
                return values;
            }
            while (cursor.moveToNext()) {
                String value = cursor.getString(0);
                if (value != null && !value.isEmpty()) {
                    values.add(value);
                }
            }
        }
        return values;
    }
}
