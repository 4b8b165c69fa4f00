/*
 * Computes the MD5 of a file's bytes and renders it as a 32-character lowercase hex string; md5Hex
 * gets the raw digest from digestFile, which streams the file through the digest in 1024-byte
 * reads.
 */
package com.renralia.companion.ota;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileMd5 {
    private static byte[] digestFile(String apkPath) throws IOException, NoSuchAlgorithmException {
        InputStream inputStream = new FileInputStream(apkPath);
        byte[] buf = new byte[1024];
        MessageDigest digest = MessageDigest.getInstance("MD5");
        while (true) {
            int len = inputStream.read(buf);
            // A zero-length read adds nothing and does not end the loop; only -1, the end of the
            // file, does.
            if (len > 0) {
                digest.update(buf, 0, len);
            }
            if (len == -1) {
                break;
            }
        }
        inputStream.close();
        return digest.digest();
    }

    public static String md5Hex(String apkPath) throws IOException, NoSuchAlgorithmException {
        byte[] digest = digestFile(apkPath);
        String md5Str = "";
        int i = 0;
        while (i < digest.length) {
            // Masking with 255 turns a signed byte into 0..255, and adding 256 forces three hex
            // digits whose leading "1" is dropped, keeping the zero pad: 0x0A gives 266, "10a",
            // then "0a"; a byte of -1 gives 511, "1ff", then "ff".
            int temp = digest[i] & 255;
            StringBuilder append = new StringBuilder().append(md5Str);
            temp += 256;
            String hexString = Integer.toHexString(temp);
            md5Str = append.append(hexString.substring(1)).toString();
            i++;
        }
        return md5Str;
    }
}
