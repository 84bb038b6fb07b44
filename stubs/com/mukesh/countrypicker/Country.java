// Stand-in for the country picker library, which no registry serves: one country with its calling code.
package com.mukesh.countrypicker;

/**
 * A country of the JDK's locale list: ISO code, display name, calling code as "+91" and the id of
 * its flag drawable (0 when the app has none).
 */
public class Country {

    private final String code;
    private final String name;
    private final String dialCode;
    private final int flag;

    Country(String code, String name, String dialCode, int flag) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
        this.flag = flag;
    }

    String getCode() {
        return code;
    }

    /** The calling code with a leading "+", for example "+91". */
    public String getDialCode() {
        return dialCode;
    }

    /** Drawable id of the flag, or 0 when the app has no flag for this country. */
    public int getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return name + " (" + dialCode + ")";
    }
}
