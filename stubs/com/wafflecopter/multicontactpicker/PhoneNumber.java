// Stand-in for the multi contact picker library, which no registry serves: one phone number of a picked contact.
package com.wafflecopter.multicontactpicker;

public class PhoneNumber {

    private final String number;

    PhoneNumber(String number) {
        this.number = number;
    }

    /** The number as stored in the contacts provider. */
    public String getNumber() {
        return number;
    }
}
