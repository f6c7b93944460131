package jp.evvetro.android.obfuscated.codec;

/**
 * バイト列に関する機能を提供します。
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * バイト列を2桁の16進数文字列へ変換します。nullの場合は空文字列を返却します。
     * @param data バイト列
     * @return 16進数文字列 (例: {0x0a, (byte) 0xff} は "0aff")
     */
    public static String format(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xff keeps negative bytes from sign-extending, so (byte) 0xff gives
            // "ff" and not "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
