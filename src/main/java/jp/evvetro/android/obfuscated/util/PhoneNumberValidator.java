package jp.evvetro.android.obfuscated.util;

import android.text.TextUtils;

/**
 * Phone number validation utility.
 */
public final class PhoneNumberValidator {

    private PhoneNumberValidator() {
    }

    /**
     * Accepts 1 to 11 characters, all digits. No "+", spaces or dashes are allowed.
     */
    public static boolean isValidPhoneNumber(final String phoneNumber) {
        if (null == phoneNumber || phoneNumber.isEmpty()) {
            return false;
        } else if (11 < phoneNumber.length()) {
            return false;
        } else {
            return TextUtils.isDigitsOnly(phoneNumber);
        }
    }

}
