/*
 * Rewrites each char of the text by XOR with a key that starts at shift plus 12 and falls by 11
 * per position, and returns the interned result.
 */
package com.ixvano.android.libdmclientengine;

public class StringInserter {

	// Decodes an obfuscated string by XOR-ing each char with a position-dependent key.
	public static String insert(String text, int shift) {
		String zero = "0";
		int step;
		int base;
		String alt;
		int exponentAdd;

		if (Integer.parseInt("0") != 0) {
			step = 15;
			base = 2;
			alt = "0";
			exponentAdd = 0;
		} else {
			base = 4;
			alt = "17";
			step = 7;
			exponentAdd = 1;
		}

		int exponent;
		int i;
		char[] chars;
		int counter;

		if (step != 0) {
			chars = text.toCharArray();
			shift += 12;
			exponent = base + exponentAdd;
			i = 0;
			counter = 0;
		} else {
			counter = step + 13;
			i = 1;
			exponent = base;
			zero = alt;
			chars = null;
		}

		int len;
		if (Integer.parseInt(zero) != 0) {
			counter += 12;
			len = 1;
		} else {
			len = chars.length;
			counter += 7;
		}

		if (counter != 0) {
			base <<= exponent;
		} else {
			i = 1;
			chars = null;
		}

		// Here base is 4 and exponent 5, so base is 4 << 5 = 128. Since - binds tighter than ^,
		// the mask is 127 ^ 32 = 95.
		int mask = base - 1 ^ 0x20;

		while (i != len) {
			// Even once shift turns negative, shift & 95 stays in 0..95, because & works on the
			// two's-complement bits.
			int tmp = chars[i] ^ shift & mask;
			shift -= 11;
			chars[i] = (char) tmp;
			
			i++;
		}
		
		return (String.valueOf(chars, 0, len)).intern();
	}
	  
}
