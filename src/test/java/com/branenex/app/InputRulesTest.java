/*
 * Plain JUnit tests, with no Robolectric runner, of the input helpers: email format, dial-code
 * prefixing, masking and the digits-only check, each tested on boundary examples.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputRulesTest {

    @Test
    public void emailNeedsNameAtDomainAndALetterTopLevelOfTwoOrMore() {
        // Dots in the local part, plus signs, underscores and several domain labels are accepted.
        assertTrue(InputValidator.isValidEmail("first.last@example.com"));
        assertTrue(InputValidator.isValidEmail("a+tag_1@mail.example.co.in"));
        // Rejected in turn: no dot in the domain, a one-letter top level, a digit in the top
        // level, a double dot, an empty local part, a space, and the empty string.
        assertFalse(InputValidator.isValidEmail("a@example"));
        assertFalse(InputValidator.isValidEmail("a@example.c"));
        assertFalse(InputValidator.isValidEmail("a@example.c0m"));
        assertFalse(InputValidator.isValidEmail("a..b@example.com"));
        assertFalse(InputValidator.isValidEmail("@example.com"));
        assertFalse(InputValidator.isValidEmail("a b@example.com"));
        assertFalse(InputValidator.isValidEmail(""));
    }

    @Test
    public void dialCodeIsPrefixedOnlyToLocalNumbers() {
        assertEquals("+91 98765", PhoneNumbers.formatWithDialCode(91, "98765"));
        // A number already starting with + is kept as it is; empty and null both give the empty
        // string.
        assertEquals("+44 20 7946", PhoneNumbers.formatWithDialCode(91, "+44 20 7946"));
        assertEquals("", PhoneNumbers.formatWithDialCode(91, ""));
        assertEquals("", PhoneNumbers.formatWithDialCode(91, null));
    }

    @Test
    public void maskKeepsOnlyTheLastFourCharacters() {
        // All but the last four characters become *. Ten digits give 6 stars plus 3210, and four
        // or fewer are returned unchanged.
        assertEquals("******3210", PhoneNumbers.maskDigits("9876543210"));
        assertEquals("*2345", PhoneNumbers.maskDigits("12345"));
        assertEquals("1234", PhoneNumbers.maskDigits("1234"));
        assertEquals("", PhoneNumbers.maskDigits(""));
        // null comes back as null, unlike formatWithDialCode, which gives the empty string.
        assertNull(PhoneNumbers.maskDigits(null));
    }

    @Test
    public void digitsOnlyRejectsEmptyAndAnyNonDigit() {
        assertTrue(DigitUtils.isDigitsOnly("0123456789"));
        // Empty is not digits only, and a sign or a space counts as a non-digit.
        assertFalse(DigitUtils.isDigitsOnly(""));
        assertFalse(DigitUtils.isDigitsOnly("12a4"));
        assertFalse(DigitUtils.isDigitsOnly("-12"));
        assertFalse(DigitUtils.isDigitsOnly("1 2"));
    }
}
