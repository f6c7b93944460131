/*
 * Accepts a notice ID only when it is non-null, non-empty, at most 11 characters long and passes
 * TextUtils.isDigitsOnly.
 */
package jp.evvetro.android.obfuscated.util;

import android.text.TextUtils;

/**
 * Notice id validation utility.
 */
public final class NoticeIdValidator {

    private NoticeIdValidator() {
    }

    public static boolean isValidNoticeId(final String noticeId) {
        if (null == noticeId || noticeId.isEmpty()) {
            return false;
        } else if (11 < noticeId.length()) {
            return false;
        } else {
            return TextUtils.isDigitsOnly(noticeId);
        }
    }

}
