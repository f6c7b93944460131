/*
 * Formats the current time and parses date strings with SimpleDateFormat patterns fixed to the US
 * locale, and resets the time-of-day fields of a Calendar. Null or empty inputs give null instead
 * of an exception. The three constants hold patterns that can be passed as the pattern argument.
 */
package jp.evvetro.android.logger.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PPLoggerDateUtil {

    // yyyyMMdd形式
    public static final String PP_DATE_FORMAT_YYYYMMDD = "yyyyMMdd";

    // HHmmss形式
    public static final String PP_DATE_FORMAT_HHMMSS = "HHmmss";

    // yyyy/MM/dd HH:mm:ss形式
    public static final String PP_DATE_FORMAT_YYYYMMDDHHMMSS_SLASH = "yyyy/MM/dd HH:mm:ss";

    /**
     * 現在日時を指定したformatの文字列形式で取得する。
     *
     * @param pattern タイムスタンプパターン
     * @return 文字列形式の日時
     * @throws Exception 現在日時の取得に失敗した時
     */
    public static String getFormattedStringCurrentDate(final String pattern) throws Exception {

        // A null or empty pattern yields null, so callers must null-check the result.
        if (TextUtils.isEmpty(pattern)) {
            return null;
        }

        // Locale.US keeps digits and month names the same whatever the device locale is. A new
        // formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared.
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        return sdf.format(new Date());
    }

    /**
     * 日付文字列を指定したformatのDate型に変換
     * 
     * @param stringDate
     * @param pattern
     * @return
     * @throws ParseException
     */
    public static Date getFormattedDate(final String stringDate, final String pattern)throws ParseException {
    	
        // Either argument being null or empty returns null without parsing.
        if (TextUtils.isEmpty(stringDate) || TextUtils.isEmpty(pattern)) {
        	return null;
        }
    	
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        // This throws ParseException when the text does not match the pattern. With yyyyMMdd the
        // result is midnight local time on that day.
        return sdf.parse(stringDate);
    }

    /**
     * 渡されたCalendarオブジェクトの時分秒情報を全てクリアする。
     *
     * @param cal 対象のCalendar
     * @return 対象のCalendar（0クリア済み）
     */
    public static Calendar getZeroClearCalendar(final Calendar cal) {


        if (cal == null) {
            return null;
        }

        // AM_PM, HOUR and HOUR_OF_DAY are all cleared because Calendar may resolve the hour from
        // any of them. The unset fields then take their default of zero, giving midnight.
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        // The same instance that was passed in is returned, now changed in place.
        return cal;
    }
}
