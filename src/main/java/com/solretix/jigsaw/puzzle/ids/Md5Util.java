/*
 * Computes the MD5 of a string and returns it as lowercase hex, left-padded with zeros to 32
 * characters.
 */
package com.solretix.jigsaw.puzzle.ids;

import androidx.annotation.NonNull;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    @NonNull
    private static String toHex(final MessageDigest mdInst) {
        // Signum 1 treats the digest as positive. toString(16) drops leading zeros, so a digest
        // starting with byte 0x0a gives 31 digits and needs one '0' prepended.
        final BigInteger bigInt = new BigInteger(1, mdInst.digest());
        final String res = bigInt.toString(16);
        final StringBuilder zerosSb = new StringBuilder();
        for (int i = 0; i < 32 - res.length(); ++i) {
            zerosSb.append('0');
        }
        return zerosSb.append(res).toString();
    }

    public static String md5(final String value) {
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
            md5.update(value.getBytes());
            return toHex(md5);
        } catch (final NoSuchAlgorithmException ignored) {
            return "";
        }
    }
}
