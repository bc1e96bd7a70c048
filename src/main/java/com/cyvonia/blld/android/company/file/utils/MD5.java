/*
 * Computes lowercase hex MD5 digests of a string's UTF-8 bytes or of a file's contents. Both paths
 * hand the raw 16-byte digest to byteArrayToHex, and both return null instead of throwing on any
 * error, such as a null string or an unreadable file.
 */
package com.cyvonia.blld.android.company.file.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 摘要（十六进制小写）
 */
public class MD5 {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encode(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return byteArrayToHex(md.digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    public static String fileToMD5(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
                return byteArrayToHex(md.digest());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each byte becomes two characters, high nibble first; masking with 0xf undoes sign extension,
     * so the byte 0xA3 (-93) gives "a3". An empty array gives an empty string.
     */
    public static String byteArrayToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
