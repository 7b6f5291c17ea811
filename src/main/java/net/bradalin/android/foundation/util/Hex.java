/*
 * Turns bytes into an uppercase hexadecimal string, two characters per byte.
 */
package net.bradalin.android.foundation.util;

public class Hex {
    private static final char[] digits = "0123456789ABCDEF".toCharArray();

    private Hex() {}

    public static String encode(byte[] data) {
        char[] r = new char[2 * data.length];
        for (int i = 0; i < data.length; ++i) {
            // Masking stops sign extension: byte -1 becomes 255 and encodes as "FF", and byte 10
            // as "0A".
            int v = data[i] & 0xFF;
            r[2*i] = digits[v >>> 4];
            r[2*i+1] = digits[v & 0xF];
        }
        return new String(r);
    }
}
