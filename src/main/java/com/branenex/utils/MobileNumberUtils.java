/*
 * Builds the display form of a user's mobile number from the user's stored dial code and mobile
 * fields.
 */
package com.branenex.utils;

import com.branenex.model.User;

/**
 * Mobile number helpers shared by the model and the screens.
 */
public class MobileNumberUtils {
	/**
	 * The number in international form, "+" dial code and the stored mobile, e.g. 91 and
	 * "9800000000" give "+919800000000". Without a dial code the mobile is returned as stored.
	 */
	public static String getFullMobileNumber(User user) {
		// A dial code of zero or below counts as absent, and a null mobile comes back as null
		// instead of being joined to the dial code.
		if (user.mobile == null || user.dialCode <= 0)
			return user.mobile;
		return "+" + user.dialCode + user.mobile;
	}
}
