package com.branenex.app;

class DigitUtils {
	/**
	 * Check if the string contains only digits
	 * @param src string to be checked
	 * @return true if string is non-zero length and contains only digits
	 */
	static boolean isDigitsOnly(String src) {
		char[] chars = src.toCharArray();
		for (char c : chars) {
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		// Reached only when every character is a digit; the length test is what rejects "".
		if (src.length() > 0) {
			return true;
		}
		return false;
	}
}
