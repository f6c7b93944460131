/*
 * Encrypts a byte array with AES in ECB mode with PKCS5 padding, using a key made from the UTF-8
 * bytes of a fixed string. Any checked failure while building the key, finding the cipher or
 * encrypting is caught, and the caller gets null instead of an exception.
 */
package jp.evvetro.android.obfuscated.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * AES暗号
 *
 * AES暗号を行う機能を提供します。<br>
 *
 */
public final class AesCrypto {
    // エラー発生時は常に null を返す
    // AES暗号化
    public static byte[] encryptAes(byte[] plain) {
        try {
            // AES accepts only 16, 24 or 32 byte keys; a key of any other length makes init throw
            // InvalidKeyException, which ends in the null return.
            SecretKeySpec sksSpec = new SecretKeySpec("AES_KEY_16_BYTES".getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
            return cipher.doFinal(plain);
        } catch (UnsupportedEncodingException ae) {
        } catch (NoSuchAlgorithmException me) {
        } catch (NoSuchPaddingException nse) {
        } catch (InvalidKeyException ke) {
        } catch (IllegalBlockSizeException ie) {
        } catch (BadPaddingException bpe) {
        }
        return null;
    }
}
