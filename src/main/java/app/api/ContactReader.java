/*
 * Reads one contact from the Android contacts provider into a ContactInfo and picks a preferred
 * phone number from it. readContact first queries the given contact URI for its id, display name
 * and photo URI. It then queries the Data table for that contact's rows and sorts them by MIME
 * type: phone numbers go into one list per phone type, and email rows set the email field.
 * primaryPhone reads only the phone lists, walking them in a fixed priority. A null URI, a null
 * cursor or an empty result each yield a ContactInfo with empty lists and null fields.
 */
package app.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactReader {
    /**
     * Both cursors are closed in finally blocks, so an exception while reading rows still releases
     * them, and the inner cursor closes before the outer one.
     */
    public static ContactInfo readContact(Context context, Uri contactUri) {
        final ContactInfo contactInfo = new ContactInfo();
        if(contactUri != null) {
            Cursor cursor = context.getContentResolver().query(contactUri, null, null,
                    null, null);
            if(cursor != null) {
                try {
                    // Only the first row of the contact query is read; any further rows are
                    // ignored.
                    if (cursor.moveToFirst()) {
                        int indexOfId = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                        // This _ID is the key that ties the second query's Data rows back to this
                        // contact.
                        final long contactId = cursor.getLong(indexOfId);
                        final Uri queryUri = ContactsContract.Data.CONTENT_URI;
                        final String MIMETYPE = ContactsContract.Data.MIMETYPE;
                        contactInfo.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String photoUriValue = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                        if(photoUriValue != null && !photoUriValue.isEmpty()) {
                            contactInfo.photoUri = Uri.parse(photoUriValue);
                        }
                        // The selection is built by concatenating the numeric id, for example
                        // contact_id = 42, with no selection arguments and no sort order. Rows
                        // therefore arrive in the provider's default order, which decides list
                        // order and which email is kept.
                        Cursor pCur = context.getContentResolver().query(
                                queryUri, null,
                                ContactsContract.Data.CONTACT_ID + " = " + contactId,
                                null,
                                null);
                        if(pCur != null) {
                            try {
                                // The do-while runs only after moveToFirst succeeds, so an empty
                                // Data result adds nothing.
                                if (pCur.moveToFirst()) {
                                    do {
                                        int indexOfMime = pCur.getColumnIndex(MIMETYPE);
                                        final String mime = pCur.getString(indexOfMime);
                                        // Each Data row holds one kind of detail, told apart by
                                        // its MIME type; rows of kinds not matched below are
                                        // skipped.
                                        if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                                            final int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                            // Phone types without a case here, such as fax or
                                            // pager, fall out of the switch and are dropped. Each
                                            // matched case adds only non-null numbers, so a list
                                            // keeps every number of its type in row order,
                                            // duplicates included.
                                            switch (type) {
                                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: {
                                                    String phoneNo = pCur.getString(pCur.getColumnIndex(
                                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                    if (phoneNo != null) {
                                                        contactInfo.homePhones.add(phoneNo);
                                                    }
                                                    break;
                                                }
                                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                                    //mark Work Phone
                                                {
                                                    String phoneNo = pCur.getString(pCur.getColumnIndex(
                                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                    if (phoneNo != null) {
                                                        contactInfo.workPhones.add(phoneNo);
                                                    }
                                                    break;
                                                }

                                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                                                    String phoneNo = pCur.getString(pCur.getColumnIndex(
                                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                    if (phoneNo != null) {
                                                        contactInfo.mobilePhones.add(phoneNo);
                                                    }
                                                    break;
                                                }

                                                // A TYPE_CUSTOM row carries its user-given label in
                                                // another column, which is not read; only the number
                                                // is kept.
                                                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: {
                                                    String phoneNo = pCur.getString(pCur.getColumnIndex(
                                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                    if (phoneNo != null) {
                                                        contactInfo.customPhones.add(phoneNo);
                                                    }
                                                    break;
                                                }

                                                case ContactsContract.CommonDataKinds.Phone.TYPE_CAR: {
                                                    String phoneNo = pCur.getString(pCur.getColumnIndex(
                                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                    if (phoneNo != null) {
                                                        contactInfo.carPhones.add(phoneNo);
                                                    }
                                                    break;
                                                }

                                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: {
                                                    String phoneNo = pCur.getString(pCur.getColumnIndex(
                                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                    if (phoneNo != null) {
                                                        contactInfo.otherPhones.add(phoneNo);
                                                    }
                                                    break;
                                                }

                                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: {
                                                    String phoneNo = pCur.getString(pCur.getColumnIndex(
                                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                    if (phoneNo != null) {
                                                        contactInfo.workMobilePhones.add(phoneNo);
                                                    }
                                                    break;
                                                }
                                            }
                                        } else if (mime.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                                            String organization = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                                        } else if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                                            // Each email row overwrites the previous value, so
                                            // with several addresses the last row's is kept, while
                                            // a null value leaves the earlier one in place.
                                            String email = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                            if (email != null) {
                                                contactInfo.email = email;
                                            }
                                        }
                                    } while (pCur.moveToNext());
                                }
                            } finally {
                                pCur.close();
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

        }
        // Always returns a ContactInfo and never null, even when nothing could be read.
        return contactInfo;
    }

    /**
     * Walks the lists in the order mobile, work mobile, home, work, car, other, custom and returns
     * the first entry of the first non-empty one, or null when every list is empty. For example,
     * with mobile empty, home holding 111 and work holding 222, it returns 111.
     */
    public static String primaryPhone(ContactInfo info) {
        List<String> choice;
        if(!info.mobilePhones.isEmpty()) {
            choice = info.mobilePhones;
        }else if(!info.workMobilePhones.isEmpty()) {
            choice = info.workMobilePhones;
        }else if(!info.homePhones.isEmpty()) {
            choice = info.homePhones;
        }else if(!info.workPhones.isEmpty()) {
            choice = info.workPhones;
        }else if(!info.carPhones.isEmpty()) {
            choice = info.carPhones;
        }else if(!info.otherPhones.isEmpty()) {
            choice = info.otherPhones;
        }else if(!info.customPhones.isEmpty()) {
            choice = info.customPhones;
        }else {
            choice = null;
        }
        if(choice != null) {
            return choice.get(0);
        }else {
            return null;
        }
    }

    /**
     * The phone lists start empty rather than null, so callers and primaryPhone can test isEmpty
     * without a null check. displayName, email and photoUri stay null when no value was found.
     */
    public static class ContactInfo {
        public String displayName;
        public List<String> mobilePhones = new ArrayList<>();
        public List<String> workMobilePhones = new ArrayList<>();
        public List<String> workPhones = new ArrayList<>();
        public List<String> homePhones = new ArrayList<>();
        public List<String> carPhones = new ArrayList<>();
        public List<String> otherPhones = new ArrayList<>();
        public List<String> customPhones = new ArrayList<>();
        public String email;
        /**
         * Set only when the contact's photo URI column holds a non-empty string.
         */
        public Uri photoUri;
    }
}
