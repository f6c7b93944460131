package jp.evvetro.android.obfuscated.helper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** String utility methods. */
public final class StringUtil {

    /**
     * Compute the MD5 hash of the given string.
     *
     * @return lowercase hex MD5 digest, or null if the algorithm is not available
     */
    public static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently across devices.
            digest.update(input.getBytes());
            byte[] hash = digest.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xFF turns the signed byte into 0..255; without it a byte such as
                // -1 would print as ffffffff.
                String part = Integer.toHexString(0xFF & b);
                // Pads single-digit values so each byte is two characters, e.g. 0x0a gives "0a"
                // rather than "a", keeping the digest 32 characters.
                if (part.length() == 1) hex.append("0");
                hex.append(part);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    /**
     * Returns true if the given string looks like a URL
     * (i.e. starts with a scheme like "https://" or "myapp://").
     */
    public static Boolean isValidUrl(String url) {
        if (url == null) return false;
        // Only checks for a scheme of letters, digits, hyphens or dots followed by "://"; the rest
        // of the string is not validated.
        return url.matches("^[0-9a-zA-Z\\-.]+://.*$");
    }
}
