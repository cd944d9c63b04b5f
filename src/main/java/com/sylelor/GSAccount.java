/*
 * Stores the device UUID in SharedPreferences and encrypts or decrypts local strings with AES-CBC,
 * using a key hashed from that UUID. encryptString and decryptString share getKey and the same
 * IV-then-ciphertext layout, so each reads the other's output only while the UUID stays the same.
 */
package com.sylelor;

import android.content.SharedPreferences;
import android.util.Base64;

import com.zentefen.ToolBox.Base64Coder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 帳號與裝置資料: 保存裝置UUID, 加解密本機保存的資料, 取得遊戲的session key
 */
public class GSAccount {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * 將getUUID()的結果以Base64Coder(map type true)存入SP_KEY_UUID, getUUID()之後由此讀回
     */
    public static void loadDeviceAndAccountInfo() {
        SharedPreferences sharedPreferences = GSDeviceInfo.getSharedPreferences();
        String uuid = GSDeviceInfo.getUUID();
        String storeUUID = sharedPreferences.getString(GSDeviceInfo.SP_KEY_UUID, null);
        // Writes only when nothing is stored yet, so an existing stored value is never replaced.
        if (storeUUID == null || storeUUID.length() == 0) {
            if (uuid.length() > 0) {
                Base64Coder.setMapType(true);
                String encoded = Base64Coder.encodeString(uuid);
                // The map type is set back to false right after encoding, so later Base64Coder
                // calls get the default mapping.
                Base64Coder.setMapType(false);
                sharedPreferences.edit().putString(GSDeviceInfo.SP_KEY_UUID, encoded).commit();
            }
        }
    }

    public static String encryptString(String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Output is the 16-byte IV followed by the ciphertext; for example, a 5-byte UTF-8 text
        // pads to 16 bytes, which gives 32 bytes and 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decryptString(String encrypted) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The first 16 decoded bytes are the IV and the rest is ciphertext, matching
        // encryptString; input shorter than 16 bytes throws here.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * 金鑰由裝置UUID產生, 保存的資料只在本裝置可解開
     */
    private static SecretKeySpec getKey() throws Exception {
        // Keeps the first 16 of the 32 SHA-256 bytes, which makes an AES-128 key; a changed UUID
        // gives a different key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(GSDeviceInfo.getUUID().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    // native method
    public static native String getSessionKey();
}
