/*
 * Static helpers that format phone numbers with a dial code and mask all but the last four
 * characters.
 */
package com.branenex.app;

import com.branenex.model.User;

class PhoneNumbers {

    static String formatWithDialCode(int dialCode, String number) {
        // Null or empty numbers become "", and numbers that start with "+" are returned unchanged.
        // Otherwise 91 and "98765" give "+91 98765".
        if (number == null || number.isEmpty()) {
            return "";
        } else if (number.startsWith("+")) {
            return number;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("+").append(dialCode).append(" ").append(number);
        return sb.toString();
    }

    static String formatMobile(User user) {
        return formatWithDialCode(user.dialCode, user.mobile);
    }

    static String maskDigits(String number) {
        if (number == null || number.isEmpty()) {
            return number;
        }

        int length = number.length();
        if (length <= 4) {
            return number;
        }

        String start = number.substring(length - 4);
        // Right-aligns the last four characters to the full length and turns the padding into '*',
        // so "9876543210" becomes "******3210". A space inside those last four characters also
        // becomes '*'.
        number = String.format("%1$" + length + "s", start).replace(' ', '*');
        return number;
    }
}
