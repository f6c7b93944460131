/*
 * Static helpers that format the current time or a given Date, parse strings into Dates and
 * millis, measure clamped differences between two instants, and test whether now falls inside a
 * daily hours-and-minutes window. Each call builds its own SimpleDateFormat with Locale.US, so no
 * formatter is shared between threads. Formats use the device's default time zone unless the
 * method sets UTC itself. The elapsed-time helpers feed parseDate results into diffMillis, so a
 * negative gap always comes back as 0.
 */
package jp.evvetro.android.obfuscated.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 日付フォーマットの処理を行う機能を提供します。<br>
 */
public final class DateUtils {

    /**
     * 現在時間をフォーマットして返却します。
     * 引数に指定された形式(パターン)で現在時間のフォーマットを行います。
     * @param pattern パターン形式
     * @return フォーマット済み文字列
     */
    public static String formatNow(String pattern) {
        // An empty or null pattern yields null, not an exception; the caller must handle that.
        if (TextUtils.isEmpty(pattern)) {
            return null;
        }
        SimpleDateFormat smpl = new SimpleDateFormat(pattern, Locale.US);
        return smpl.format(new Date());
    }

    /**
     * 現在時間をUTC時間で指定のフォーマットにフォーマットして返却します。
     * 引数に指定された形式(パターン)で現在時間のフォーマットを行います。
     * @param pattern 出力形式
     * @return フォーマット済み文字列
     */
    public static String formatUtc(String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            return null;
        }
        SimpleDateFormat smpl = new SimpleDateFormat(pattern, Locale.US);
        // Only the output time zone changes; the instant formatted is still the current system
        // time.
        smpl.setTimeZone(TimeZone.getTimeZone("UTC"));
        return smpl.format(new Date());
    }

    /**
     * 指定フォーマット形式(文字列)で表されている日時をDate型に変換します。
     * 
     * @param dateString フォーマット形式で表されている日時
     * @param format フォーマット形式
     * @return Date型の日時
     * @throws ParseException Date型への変換に失敗した場合に発生
     */
    public static Date parseDate(String dateString, String format) 
            throws ParseException {
       
        // Empty input gives null, but a non-empty string that cannot be read makes
        // SimpleDateFormat.parse throw ParseException.
        if (TextUtils.isEmpty(dateString) || TextUtils.isEmpty(format)) {
            return null;
        } 
        SimpleDateFormat smpl = new SimpleDateFormat(format, Locale.US);
        return smpl.parse(dateString);
    }

    /**
     * 指定のDate型日時を、指定フォーマット形式にフォーマットして返却します。
     * @param date Date型日時
     * @param pattern フォーマット形式
     * @return フォーマット済み文字列
     */
    public static String formatDate(Date date, String pattern) {
        // A null date falls back to the current time, but an empty pattern still returns null
        // whatever the date.
        Date mDate = date;
        if (mDate == null) {
            mDate = new Date();
        }

        if (TextUtils.isEmpty(pattern)) {
            return null;
        }

        SimpleDateFormat smpl = new SimpleDateFormat(pattern, Locale.US);
        return smpl.format(mDate);
    }

    /**
     * 指定のDate型日時を、Millis値に変換して返却します。<br>
     * 1970年1月1日00:00:00を基準とした経過時間をミリ秒単位で返します。<br>
     * @param date Date型日時
     * @return millis値
     */
    public static long toMillis(Date date) {
        // A null date gives 0, so callers cannot tell it apart from the epoch itself.
        if (date == null) {
            return 0L;
        }
        return date.getTime();
    }

    /**
     * 指定の日付フォーマットで表されている文字列をで表されている日時をMillis値に変換して返却します。<br>
     * 1970年1月1日00:00:00を基準とした経過時間をミリ秒単位で返します。<br>
     * @param dateString 日付形式文字列
     * @param format 日付フォーマット
     * @return millis値
     * @throws ParseException 変換に失敗した場合に発生
     */
    public static long parseMillis(String dateString, String format) 
            throws ParseException {
        if (TextUtils.isEmpty(dateString) || TextUtils.isEmpty(format)) {
            return 0L;
        } 

        // ParseException from parseDate is not caught here and reaches the caller.
        Date date = parseDate(dateString, format);
        if (date == null) {
            return 0L;
        }
        return date.getTime();
    }

    /**
     *　現在時間をRFC1123方式でフォーマットした文字列を返却します。
     * 
     * @return RFC1123形式文字列
     */
    public static String rfc1123Now() {
        
        // The pattern ends in Z, so the default time zone is written as a numeric offset such as
        // +0900 rather than as GMT.
        SimpleDateFormat smpl = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return smpl.format(new Date());
    }
    
    /**
     * 指定の日付時間とそのミリ秒時間の差分を計算します。
     * @param startDate 開始日付
     * @param endDate 終了日付
     * @return 差分
     */
    public static long diffMillis(Date startDate, Date endDate) {

        if (startDate == null || endDate == null) {
            return 0L;
        }
        long startMillis = startDate.getTime();
        long endMillis = endDate.getTime();
        // The result is start minus end: start 5000 and end 2000 give 3000, while start 2000 and
        // end 5000 give -3000, which becomes 0 below.
        long result = startMillis - endMillis;

        if (0L > result) {
            return 0L; //差分マイナス、0を返却
        }
        return result; // ミリ秒差分
    }

    /**
     * 指定の日付時間とその秒時間の差分を計算します。<br>
     * @param startDate 開始日付
     * @param endDate 終了日付
     * @return 差分
     */
    public static long diffSeconds(Date startDate, Date endDate) {

        if (startDate == null || endDate == null) {
            return 0L;
        }

        long startMillis = startDate.getTime();
        long endMillis = endDate.getTime();
        // Same clamped subtraction as diffMillis; the conversion below truncates, so 2999 ms
        // becomes 2 seconds.
        long result = startMillis - endMillis;

        if (0L > result) {
            return 0L; //差分マイナスの場合0を返却
        }
        //差分のミリ秒を秒に変換
        return TimeUnit.MILLISECONDS.toSeconds(result);
    }

    /**
     * 現在時刻と指定の日付時間とのミリ秒差分を計算します。
     * @param targetDateString 終了日付
     * @return 差分
     * @throws ParseException 引数の変換に失敗した場合に発生
     */
    public static long elapsedSinceMillis(String targetDateString)
            throws ParseException {

        if (TextUtils.isEmpty(targetDateString)) {
            return 0L;
        }
        // The target must be written in this pattern and in local time, since parseDate uses the
        // default time zone.
        String format = "yyyy/MM/dd HH:mm:ss.SSS";
        Date targetDate = parseDate(targetDateString, format);       
        // Now comes first, so a target in the past gives the elapsed time and a target in the
        // future gives 0.
        return diffMillis(new Date(), targetDate);
    }

    /**
     * 現在時刻と指定の日付時間とのミリ秒差分を UTC 時間を利用して計算します。
     * @param targetDateString 終了日付
     * @return 差分
     * @throws ParseException 現在時刻が変換できなかった場合、または
     *        引数の変換に失敗した場合に発生
     */
    public static long elapsedSinceUtcMillis(String targetDateString)
            throws ParseException {

        String format = "yyyy/MM/dd HH:mm:ss.SSS";
        if (TextUtils.isEmpty(targetDateString) || TextUtils.isEmpty(format)) {
            return 0L;
        }

        // 現在の時間をUTC時間で取得
        SimpleDateFormat smpl = new SimpleDateFormat(format, Locale.US);
        smpl.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The current instant is written as UTC wall-clock text, then parsed back with the default
        // time zone. The target is parsed the same way, so it must also be given as UTC wall-clock
        // time for the difference to be right.
        String utcDate = smpl.format(new Date());

        // Date変換後に差分を計算
        return diffMillis(parseDate(utcDate, format), parseDate(targetDateString, format));
    }

    /**
     * 指定の日付と現在時間の差分を計算します。
     * @param targetDateString 終了日付
     * @param format 文字列日付のフォーマット
     * @return 差分
     * @throws ParseException 引数の変換に失敗した場合に発生
     */
    public static long elapsedSinceParsed(String targetDateString, String format)
            throws ParseException {
        // A null or empty format is not checked here; parseDate then returns null and diffMillis
        // turns that into 0.
        if (TextUtils.isEmpty(targetDateString)) {
            return 0L;
        }
        Date targetDate = parseDate(targetDateString, format);       
        // The target comes first, so this gives how far the target lies after now, and 0 once it
        // has passed.
        return diffMillis(targetDate, new Date());
    }

    /**
     * 現在時刻に指定秒数の秒経過後のミリ秒時刻を返却します。
     * <p>
     * 引数に指定された秒数を現在時刻に加算した時刻のミリ秒を返却します。<br>
     * @param seconds 経過後の秒数
     * @return 指定された秒数経過後時刻のミリ秒
     * @throws IllegalArgumentException 時刻の計算に失敗した場合
     */
    public static long millisFromNowPlusSeconds(int seconds) throws IllegalArgumentException {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // A negative value moves the time back by that many seconds.
        calendar.add(Calendar.SECOND, seconds);
        return calendar.getTimeInMillis();
    }

    /**
     * 現在時間が指定の時間範囲内にあるかを判定します。
     * @param strStartTime <p>
     *        開始時間(時:分) 例）00:00 <br>
     *        null又は空文字が指定された場合は常にfalseを返却
     *        </p>
     * @param strEndTime <p>
     *        終了時間(時:分) 例）23:59 <br>
     *        null又は空文字が指定された場合は常にfalseを返却
     *        </p>
     * @return <p>
     *        範囲外の場合は false <br>
     *        範囲内の場合は true <br>
     *        </p>
     */
    public static boolean isInTimeRange(String strStartTime, String strEndTime) {
        
        if (TextUtils.isEmpty(strStartTime) || TextUtils.isEmpty(strEndTime)) {
            return false; //時間範囲がnull又は空文字の場合は常にfalseを返却
        }
        // 開始・終了ともに 00:00 の場合は範囲外とする
        if ("00:00".equals(strStartTime) && "00:00".equals(strEndTime)) {
            // Both ends at 00:00 count as no window. Without this check the pair would become a
            // one-minute window from 00:00 to 00:01.
            return false;
        }
        try {
            Calendar calNow = Calendar.getInstance();
            Calendar calStart = Calendar.getInstance();
            // Start and end are set on today's date from the H:mm parts. Text that is not a number
            // throws NumberFormatException, which the catch below turns into false.
            String[] startInfos = strStartTime.split(":");
            calStart.setTimeInMillis(calNow.getTimeInMillis());
            calStart.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startInfos[0]));
            calStart.set(Calendar.MINUTE, Integer.valueOf(startInfos[1]));
            calStart.set(Calendar.SECOND, 0);

            Calendar calEnd = Calendar.getInstance();
            String[] endInfos = strEndTime.split(":");
            calEnd.setTimeInMillis(calNow.getTimeInMillis());
            calEnd.set(Calendar.HOUR_OF_DAY, Integer.valueOf(endInfos[0]));
            // One is added to the end minute so that the whole end minute counts. For 17:30 the
            // end becomes 17:31:00; for 23:59 the lenient Calendar rolls over to 00:00 of the next
            // day.
            calEnd.set(Calendar.MINUTE, Integer.valueOf(endInfos[1]) + 1);
            calEnd.set(Calendar.SECOND, 0);

            boolean changeDate = false;
            // A start later than the end means the window crosses midnight, for example 22:00 to
            // 06:00 (end 06:01).
            if (calStart.after(calEnd)) {
                changeDate = true;
            }

            if (changeDate) { // 日付またがり
                // For 22:00 to 06:00, a time of 03:00 is not after 06:01, so it is in the window;
                // 12:00 lies between 06:01 and 22:00, so it is outside.
                if (calNow.after(calEnd) && calNow.before(calStart)) {
                    return false;
                }
                return true;
            } else {
                // Both bounds are strict: for 09:00 to 17:30, a time of 17:30:45 is before
                // 17:31:00 and so counts as inside.
                if (calNow.after(calStart) && calNow.before(calEnd)) {
                    return true;
                }
                return false;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
     }

    /**
     * UTCからの時差を取得します。
     * @return 時差文字列 (例: +0900)。取得に失敗した場合は空文字
     */
    public static String timezoneOffset() {
        // The empty default is what callers get if formatting fails.
        String offset = "";

        try {
            SimpleDateFormat timezoneOffset = new SimpleDateFormat("Z", Locale.US);
            Date date = new Date();
            // Z gives the default time zone's current offset from UTC as sign, hours and minutes,
            // for example +0900.
            offset = timezoneOffset.format(date);
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.warn();
        }

        return offset;
    }
}
