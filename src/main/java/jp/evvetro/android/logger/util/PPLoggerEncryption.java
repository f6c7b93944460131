package jp.evvetro.android.logger.util;

/**
 * 暗号機能のユーティリティクラス
 */
public class PPLoggerEncryption {

    private static final int HEX_DECIMAL = 16;
    private static final int HEX_SINGLE_MAX = 15;
    private static final int ENCRIPTION_KEY_NUM = 7;

    /**
     * 暗号化アルゴリズム<br>
     *
     * @param source (String)暗号化文字列<br>
     * @return (String)暗号化結果<br>
     * @throws Exception 例外
     */
    public static String encryptionStr(final String source) throws Exception {

        /*******************************************************************************
         * 暗号化アルゴリズム 16進数の先頭1桁を以下の様に変換する
         * パターン0～8 → 7~f (+7)
         * パターン9～f → 0~6 (-9)
         * 変換例は以下の通り<br>
         * a0 → 10
         * 3f → af
         * 先頭1桁をずらすだけなので、変換結果は一意となる<br>
         ******************************************************************************/
        final int src = Integer.parseInt(source.substring(0, 1), HEX_DECIMAL);
        // Only the first hex digit moves, by +7 mod 16: "3f" is 3+7=10, giving "af", and "a0" is
        // (10+7)&15=1, giving "10". The output digit is always lowercase.
        int dest = (src + ENCRIPTION_KEY_NUM) & HEX_SINGLE_MAX;
        return Integer.toHexString(dest) + source.substring(1);
    }

    /**
     * 復号化アルゴリズム<br>
     *
     * @param source (String)暗号化文字列<br>
     * @return (String)復号化結果<br>
     * @throws Exception 例外
     */
    public static String decryptionStr(final String source) throws Exception {

        /*******************************************************************************
         * 復号化アルゴリズム 16進数の先頭1桁を以下の様に変換する
         * パターン7～f → 0~8 (-7)
         * パターン0～6 → 9~f (+9)
         * 変換例は以下の通り<br>
         * 10 → a0
         * af → 3f
         * 先頭1桁をずらすだけなので、変換結果は一意となる<br>
         ******************************************************************************/
        final int src = Integer.parseInt(source.substring(0, 1), HEX_DECIMAL);
        // This is the inverse of encryption: (1-7)&15 = -6&15 = 10, so "10" becomes "a0". A
        // non-hex first character throws NumberFormatException, and an empty string fails at
        // substring.
        int dest = (src - ENCRIPTION_KEY_NUM) & HEX_SINGLE_MAX;
        return Integer.toHexString(dest) + source.substring(1);
    }
}
