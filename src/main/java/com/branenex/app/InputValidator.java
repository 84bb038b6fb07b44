/*
 * Validates form input. On failure, each require method puts an error on the field, focuses it and
 * throws AppException with the same message, so a chain of checks stops at the first failing
 * field.
 */
package com.branenex.app;

import android.text.TextUtils;
import android.widget.TextView;

import java.util.regex.Pattern;

public class InputValidator {
    private static Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    public static void requireNotEmpty(String value, TextView view, String error) throws AppException {
        // Both null and empty values fail.
        if (TextUtils.isEmpty(value)) {
            view.setError(error);
            view.requestFocus();
            throw new AppException(error);
        }
    }

    public static void requireMobileNotEmpty(String value, MobileNumberControl control, String error) throws AppException {
        if (TextUtils.isEmpty(value)) {
            control.setError(error);
            control.requestFocus();
            throw new AppException(error);
        }
    }

    static void requireValidEmail(String value, TextView view, String error) throws AppException {
        if (!isValidEmail(value)) {
            view.setError(error);
            view.requestFocus();
            throw new AppException(error);
        }
    }

    static boolean isValidEmail(String value) {
        return emailPattern.matcher(value).matches();
    }
}
