/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex digits, or an empty
 * string if the MD5 algorithm is not available.
 */
package com.renralia.companion.taxi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	
	public static String md5(String str) {
        MessageDigest md;
        String md5 = new String();
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text can hash differently
            // on devices with different charsets.
            md.update(str.getBytes());
            byte b[] = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed, so adding 256 maps -1 to 255 and toHexString gives "ff".
                // Values below 16 get a leading zero so each byte gives two digits; 0x0a becomes
                // "0a".
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            md5 = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5;
	}
}
