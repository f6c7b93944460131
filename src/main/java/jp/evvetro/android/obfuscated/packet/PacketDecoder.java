package jp.evvetro.android.obfuscated.packet;

import android.content.Context;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.evvetro.android.obfuscated.model.PpBeacon;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Reads beacon advertisements from the raw scan record, a sequence of AD structures (length,
 * type, data).
 *
 * <p>Apple iBeacon: an AD structure of type 0xFF whose data starts 4C 00 02 15, followed by the
 * 16-byte proximity UUID, major and minor (2 bytes each, big-endian) and the measured power.
 *
 * <p>PP beacon, 31 bytes (offsets in the scan record):
 * <pre>
 *   [0..2]   02 01 06      flags
 *   [3..6]   03 03 0F 18   16-bit service UUID 0x180F
 *   [7..10]  17 16 0F 18   service data of 0x180F, 23 bytes with its type and UUID
 *   [11..30] 20 bytes, which BeaconAuthFetcher sends as "encrypted_packet":
 *     [11..14] beacon ID in clear; as 8 upper-case hex digits it is the list's "beaconkey"
 *     [15..30] one AES-128/ECB block, keyed with the MD5 digest of the beacon's "hashkey"
 *              (UTF-8), holding [0..3] the beacon ID again, [4] the count (remaining battery,
 *              0..100) and [5..15] filler that changes from frame to frame
 * </pre>
 * Decryption is tried once the beacon is authenticated ("server_date" set). A block whose beacon
 * ID differs from the clear one was made with other keys, and gives no payload.
 */
public final class PacketDecoder {
    private static final int ID_OFFSET = 11;
    private static final int ID_LENGTH = 4;
    private static final int BLOCK_OFFSET = 15;
    private static final int BLOCK_LENGTH = 16;
    private static final int COUNT_INDEX = 4;

    /**
     * Returns uuid (hyphenated, upper case), major and minor of an iBeacon frame, or null for any
     * other packet.
     */
    public static List<String> splitFields(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i < scanRecord.length) {
            // Masking keeps lengths of 128 to 255 positive instead of negative.
            int length = scanRecord[i] & 0xFF;
            // A zero length ends the significant data. A length running past the array stops the
            // scan so it never reads out of bounds.
            if (0 == length || i + 1 + length > scanRecord.length) {
                break;
            }
            // A length of at least 25 covers everything read below: type, prefix, UUID, major and
            // minor (1+4+16+2+2). The measured power is not read.
            if (25 <= length && (scanRecord[i + 1] & 0xFF) == 0xFF
                    && scanRecord[i + 2] == 0x4C && scanRecord[i + 3] == 0x00
                    && scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15) {
                int p = i + 6;
                StringBuilder uuid = new StringBuilder();
                for (int j = 0; j < 16; j++) {
                    // Hyphens before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 hex digit groups.
                    if (4 == j || 6 == j || 8 == j || 10 == j) {
                        uuid.append('-');
                    }
                    uuid.append(String.format(Locale.ENGLISH, "%02X", scanRecord[p + j] & 0xFF));
                }
                // Big-endian, e.g. bytes 01 02 give major 258.
                int major = ((scanRecord[p + 16] & 0xFF) << 8) | (scanRecord[p + 17] & 0xFF);
                int minor = ((scanRecord[p + 18] & 0xFF) << 8) | (scanRecord[p + 19] & 0xFF);
                return Arrays.asList(uuid.toString(), String.valueOf(major), String.valueOf(minor));
            }
            // Skips the length byte plus the type and data it counts.
            i += 1 + length;
        }
        return null;
    }

    /**
     * Returns the PP beacon's ID as stored in "_beaconkey", or null when the record is too short.
     */
    public static String extractId(byte[] scanRecord) {
        // Requires all 31 bytes, not just the ID, so an ID is only returned for records that also
        // hold the block.
        if (scanRecord == null || scanRecord.length < BLOCK_OFFSET + BLOCK_LENGTH) {
            return null;
        }
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < ID_LENGTH; i++) {
            id.append(String.format(Locale.ENGLISH, "%02X", scanRecord[ID_OFFSET + i] & 0xFF));
        }
        return id.toString();
    }

    /**
     * Decrypts the PP beacon's block with its hashkey. Returns null when the keys do not fit.
     */
    public static byte[] decryptPayload(Context context, byte[] scanRecord, PpBeacon beacon) {
        if (scanRecord == null || scanRecord.length < BLOCK_OFFSET + BLOCK_LENGTH
                || beacon == null || beacon.hashKey == null) {
            return null;
        }
        try {
            // MD5 yields exactly 16 bytes, the AES-128 key size.
            byte[] key = MessageDigest.getInstance("MD5").digest(beacon.hashKey.getBytes("UTF-8"));
            // NoPadding fits because exactly one 16-byte block is decrypted.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] plain = cipher.doFinal(scanRecord, BLOCK_OFFSET, BLOCK_LENGTH);
            // This ID match is the only test that the hashkey fits. A wrong key gives unrelated
            // bytes that pass with odds of 1 in 2^32.
            for (int i = 0; i < ID_LENGTH; i++) {
                if (plain[i] != scanRecord[ID_OFFSET + i]) {
                    return null;
                }
            }
            return plain;
        } catch (Exception e) {
            Logger.d();
            return null;
        }
    }

    /**
     * Returns the count (remaining battery) of a decrypted block.
     */
    public static int decodeCount(byte[] plain) {
        // The block must be non-null with at least 5 bytes, as decryptPayload returns. Masking
        // keeps values above 127 positive.
        return plain[COUNT_INDEX] & 0xFF;
    }
}
