// Stand-in for the multi contact picker library, which no registry serves: a contact the user picked, read from the contacts provider.
package com.wafflecopter.multicontactpicker;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** Name, photos, e-mail addresses and phone numbers of one picked contact. */
public class ContactResult implements Parcelable {

    private final String displayName;
    private final Uri thumbnail;
    private final Uri photo;
    private final List<String> emails;
    private final List<PhoneNumber> phoneNumbers;

    ContactResult(String displayName, Uri thumbnail, Uri photo, List<String> emails, List<PhoneNumber> phoneNumbers) {
        this.displayName = displayName;
        this.thumbnail = thumbnail;
        this.photo = photo;
        this.emails = emails;
        this.phoneNumbers = phoneNumbers;
    }

    private ContactResult(Parcel in) {
        displayName = in.readString();
        thumbnail = in.readParcelable(Uri.class.getClassLoader());
        photo = in.readParcelable(Uri.class.getClassLoader());
        emails = in.createStringArrayList();
        phoneNumbers = new ArrayList<>();
        for (String number : in.createStringArrayList()) {
            phoneNumbers.add(new PhoneNumber(number));
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Uri of the contact's thumbnail photo, or null. */
    public Uri getThumbnail() {
        return thumbnail;
    }

    /** Uri of the contact's full-size photo, or null. */
    public Uri getPhoto() {
        return photo;
    }

    public List<String> getEmails() {
        return emails;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(displayName);
        out.writeParcelable(thumbnail, flags);
        out.writeParcelable(photo, flags);
        out.writeStringList(emails);
        List<String> numbers = new ArrayList<>();
        for (PhoneNumber phoneNumber : phoneNumbers) {
            numbers.add(phoneNumber.getNumber());
        }
        out.writeStringList(numbers);
    }

    public static final Creator<ContactResult> CREATOR = new Creator<ContactResult>() {
        @Override
        public ContactResult createFromParcel(Parcel in) {
            return new ContactResult(in);
        }

        @Override
        public ContactResult[] newArray(int size) {
            return new ContactResult[size];
        }
    };
}
