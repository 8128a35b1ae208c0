/*
 * Returns the MD5 of a string's default-charset bytes as 32 lowercase hex digits; any failure is
 * logged and gives null.
 */
package cl.sii.boletadehonorariosdigital.util;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;

public class HashUtils {

    public static String md5(String s) {

        String digest = null;
        try {

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(s.getBytes());
            byte[] result = md5.digest();
            BigInteger bigInt = new BigInteger(1, result);
            String hashText = bigInt.toString(16);
            // toString(16) drops leading zeros. A digest starting with byte 0x0a prints as 31
            // digits, and this loop puts one '0' back.
            while (hashText.length() < 32)
                hashText = "0" + hashText;

            digest = hashText;

        } catch (Exception e) {
            Log.v("Error", e.getMessage());
        }

        return digest;
    }
}
