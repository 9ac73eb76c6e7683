/*
 * Encrypts and decrypts bytes and strings with AES in ECB mode with PKCS5 padding, using a key
 * built from a caller's string. buildKey pads or cuts that string to 32 characters and 32 bytes,
 * giving a 256-bit key. The string helpers wrap the byte methods: on the way in they turn UTF-8
 * text into uppercase hex, and on the way out they turn hex back into UTF-8 text. Failures inside
 * encrypt and decrypt are printed and reported as null rather than thrown.
 */
package com.kk.xx.encode;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * A null key string is treated like an empty one, and short keys are padded with the character
     * '0', because append(0) appends the digit. Example: "abc" becomes "abc" followed by 29 '0'
     * characters.
     */
    private static SecretKeySpec buildKey(String keyExtend){
        String key = "";
        if ( keyExtend == null ){
            key = "";
        }else{
            key = keyExtend;
        }

        StringBuffer sb = new StringBuffer(32);
        sb.append(key);
        while (sb.length() < 32){
            sb.append(0);
        }
        if ( sb.length() > 32 ){
            sb.setLength(32);
        }

        byte[] raw = null;
        try {
            // Copying to exactly 32 bytes keeps the key length fixed even when non-ASCII
            // characters make the UTF-8 encoding longer than 32 bytes.
            raw = Arrays.copyOf(sb.toString().getBytes("UTF-8"), 32);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new SecretKeySpec(raw, "AES");
    }

    /**
     * encrypt and decrypt build the key the same way, so the same key string must be passed to
     * both for a round trip.
     */
    public static byte[] encrypt(byte[] clear, String keyExtend) {

        try {
            SecretKeySpec skeySpec = buildKey(keyExtend);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(clear);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String encryptString(String secret, String key) {
        byte[] secretByte = null;
        try {
            secretByte = secret.getBytes("UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        byte[] encrypted = encrypt(secretByte, key);
        if (encrypted == null) {
            return null;
        }
        // Produces two uppercase hex digits per ciphertext byte, so one 16-byte AES block becomes
        // 32 characters; decryptString expects this format.
        return toHex(encrypted);
    }

    public static byte[] decrypt(byte[] encrypted, String keyExtend) {

        try {
            SecretKeySpec skeySpec = buildKey(keyExtend);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String decryptString(String encryptedString, String key) {

        byte[] strBytes = null;
        try {
            strBytes = hexToBytes(encryptedString);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        byte[] decrypted = decrypt(strBytes, key);
        if (decrypted == null) {
            return null;
        }

        String ret = null;
        try {
            ret = new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static String toHex(byte[] buf) {
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xff turns a negative byte such as -1 into 255 ("ff") instead of a
            // sign-extended int. Single-digit results get a leading 0, so 10 ends up as "0A" after
            // uppercasing.
            String hex = Integer.toHexString(buf[i] & 0xff);
            if (hex.length() == 1) {
                result.append("0");
            }
            result.append(hex);
        }
        return result.toString().toUpperCase();
    }

    //将16进制的字符串转化为byte[],如果原字符串长度小于2，则返回空数组
    private static byte[] hexToBytes(String strIn) {
        if (null == strIn || strIn.length() < 2) {
            return new byte[0];
        }

        strIn = strIn.toLowerCase();
        int len = strIn.length();
        // len / 2 rounds down, so a trailing odd character is dropped; for example, "abc" yields
        // the single byte 0xab.
        byte retBytes[] = new byte[len / 2];
        for (int i = 0; i < len / 2; ++i) {
            String twoStr = strIn.substring(i * 2, i * 2 + 2);
            // A non-hex pair throws NumberFormatException, which decryptString catches; the bytes
            // then stay null and decrypt returns null.
            int i1 = Integer.parseInt(twoStr, 16);
            retBytes[i] = (byte) (i1 & 0xff);
        }

        return retBytes;
    }
}
