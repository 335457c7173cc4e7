/*
 * Rewrites each char of the text by XOR with a key that starts at offset plus 3 and grows by 13
 * per position, and returns the interned result.
 */
package com.ixvano.android.libdmclientengine;

/**
 * Decodes an obfuscated string by XOR-ing each char with a position-dependent key.
 */
public class CharsGetter {
    public static String getChars(int offset, String text) {
        String zero = "0";
        int parsed = Integer.parseInt("0");
        int bits = 4;
        String alt;
        int step;
        int shift;
        if (parsed != 0) {
            alt = "0";
            step = 9;
            shift = 4;
        } else {
            shift = 5;
            step = 11;
            alt = "37";
        }
        char[] chars;
        int counter;
        int i;
        if (step != 0) {
            chars = text.toCharArray();
            offset += 3;
            counter = 0;
            i = 0;
        } else {
            counter = step + 12;
            zero = alt;
            i = 1;
            chars = null;
        }
        int len;
        if (Integer.parseInt(zero) != 0) {
            counter += 9;
            len = 1;
        } else {
            len = chars.length;
            counter += 3;
        }
        if (counter != 0) {
            bits = 4 << shift;
        } else {
            chars = null;
            i = 1;
        }
        // Integer.parseInt("0") is 0, so shift is 5, step 11, len the text length and counter 3.
        // bits is then 4 << 5 = 128, reduced to 127, and the mask is 127 ^ 32 = 95.
        bits -= 1;
        int mask = bits ^ ' ';
        while (i != len) {
            // & binds tighter than ^, so each char is XORed with offset & 95.
            int c = chars[i] ^ offset & mask;
            offset += 13;
            chars[i] = (char)c;
            i++;
        }
        return (String.valueOf(chars, 0, len)).intern();
    }
}
