// Stand-in for the country picker library, which no registry serves: told of the country the user picks.
package com.mukesh.countrypicker;

public interface OnCountryPickerListener {

    void onSelectCountry(Country country);
}
