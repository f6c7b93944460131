/*
 * Part of the stand-in for the SDK vendor's servers (see VendorServer): answers api/ppbeaconauth
 * by finding the PP beacon that a packet names among the data folder's PP beacon entries, and
 * builds the scan record a PP beacon sends (for tests and the example).
 *
 * PP beacon packet layout, as stated at the top of the SDK's obfuscated/packet/PacketDecoder
 * (31-byte scan record):
 *   [0..2]   02 01 06      flags
 *   [3..6]   03 03 0F 18   16-bit service UUID 0x180F
 *   [7..10]  17 16 0F 18   service data of 0x180F
 *   [11..14] beacon ID in clear; as 8 upper-case hex digits it is the entry's "beaconkey"
 *   [15..30] one AES-128/ECB block, keyed with the MD5 digest of the entry's "hashkey" (UTF-8),
 *            holding [0..3] the beacon ID again, [4] the count (remaining battery, 0..100) and
 *            [5..15] filler that changes from frame to frame
 * The SDK sends bytes 11..30 as encrypted_packet.
 */
package jp.evvetro.android.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PpBeaconAuth {

    private PpBeaconAuth() {
    }

    /**
     * @param encryptedId the bytes the SDK sends Base64-encoded as encrypted_packet: the scan
     *                    record's 20 bytes at offsets 11..30 (BeaconAuthFetcher)
     * @param beacons     the "data" entries of the data folder's s3/beacon/ppbeacon_list.json
     *                    (product_no, beaconkey, hashkey, beacon_date, server_date, ...)
     * @return the answer for the beacon the packet names, with every key the SDK reads at top
     *         level: product_no, beaconkey, hashkey, beacon_date, server_date (status_code is
     *         added by the server); null when no entry matches or the block was not made with the
     *         entry's hashkey
     */
    public static JSONObject authenticate(byte[] encryptedId, JSONArray beacons) throws JSONException {
        if (encryptedId == null || encryptedId.length != 20) {
            return null;
        }
        String id = hex(Arrays.copyOfRange(encryptedId, 0, 4));
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject entry = beacons.getJSONObject(i);
            if (!id.equalsIgnoreCase(entry.optString("beaconkey"))) {
                continue;
            }
            byte[] plain = aes(Cipher.DECRYPT_MODE, entry.optString("hashkey"), Arrays.copyOfRange(encryptedId, 4, 20));
            if (!Arrays.equals(Arrays.copyOfRange(plain, 0, 4), Arrays.copyOfRange(encryptedId, 0, 4))) {
                return null;
            }
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
            JSONObject answer = new JSONObject();
            answer.put("product_no", entry.getString("product_no"));
            answer.put("beaconkey", entry.getString("beaconkey"));
            answer.put("hashkey", entry.getString("hashkey"));
            answer.put("beacon_date", entry.isNull("beacon_date") ? now : entry.getString("beacon_date"));
            answer.put("server_date", now);
            return answer;
        }
        return null;
    }

    /**
     * Builds the 31-byte scan record a PP beacon advertises.
     *
     * @param beaconKey the beacon's "beaconkey": 8 hex digits
     * @param hashKey   the beacon's "hashkey"
     * @param count     the count (remaining battery), 0..100
     */
    public static byte[] buildScanRecord(String beaconKey, String hashKey, int count) {
        byte[] id = new byte[4];
        for (int i = 0; i < 4; i++) {
            id[i] = (byte) Integer.parseInt(beaconKey.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] block = new byte[16];
        new SecureRandom().nextBytes(block);
        System.arraycopy(id, 0, block, 0, 4);
        block[4] = (byte) count;
        byte[] record = new byte[31];
        System.arraycopy(new byte[] {0x02, 0x01, 0x06, 0x03, 0x03, 0x0F, 0x18, 0x17, 0x16, 0x0F, 0x18}, 0, record, 0, 11);
        System.arraycopy(id, 0, record, 11, 4);
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, hashKey, block), 0, record, 15, 16);
        return record;
    }

    private static byte[] aes(int mode, String hashKey, byte[] block) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(hashKey.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ENGLISH, "%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
