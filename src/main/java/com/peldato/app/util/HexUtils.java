/*
 * Encodes bytes as uppercase hexadecimal, two characters per byte.
 */
package com.peldato.app.util;

public class HexUtils
{
    static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] buffer)
    {
        char[] hexChars = new char[buffer.length * 2];
        for(int j = 0; j < buffer.length; ++j)
        {
            // Masking maps negative bytes into 0–255; e.g. -1 becomes 255, written "FF".
            int v = buffer[j] & 0xFF;

            hexChars[j*2]   = HEX_DIGITS[v >>> 4];
            hexChars[1+j*2] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }
}
