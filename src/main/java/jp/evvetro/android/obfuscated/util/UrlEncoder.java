package jp.evvetro.android.obfuscated.util;

import java.nio.charset.Charset;

/**
 * Encodes a query string built by Uri.Builder once more.
 */
public final class UrlEncoder {

    private UrlEncoder() {
    }

    /**
     * Keeps letters, digits, "-", "_", "." and the query structure ("?", "=", "&" and existing
     * "%XX" escapes) as they are, and percent-encodes every other character as UTF-8. On the output
     * of Uri.Builder this escapes the characters it leaves raw ("!", "'", "(", ")", "*", "~"), so
     * "?a=b(c)" gives "?a=b%28c%29" and the first character stays the "?". Returns null for null.
     */
    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        Charset utf8 = Charset.forName("UTF-8");
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ) {
            // Reads whole code points, so a surrogate pair becomes one 4-byte UTF-8 sequence of
            // four %XX groups.
            int cp = value.codePointAt(i);
            i += Character.charCount(cp);
            if ((cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z') || (cp >= '0' && cp <= '9')
                    || "-_.?=&%".indexOf(cp) >= 0) {
                // Only ASCII code points reach this line, so the cast loses nothing.
                sb.append((char) cp);
                continue;
            }
            for (byte b : new String(Character.toChars(cp)).getBytes(utf8)) {
                sb.append('%');
                // Masking keeps bytes above 0x7F positive, e.g. 'é' gives %C3%A9.
                sb.append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
