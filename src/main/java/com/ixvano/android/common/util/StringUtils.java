/*
 * Converts between byte arrays and strings, passing null input through as null; only the form
 * taking a charset name can fail.
 */
package com.ixvano.android.common.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * 文字列変換のユーティリティ。
 */
public class StringUtils {

	/**
	 * バイト列を指定の文字コードで文字列にする。
	 * @param bytes バイト列(nullのときnull)
	 * @param charsetName 文字コード名
	 * @return 文字列。文字コードが使えないときnull
	 */
	public static String toString(byte[] bytes, String charsetName) {
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
			// The failure is logged and mapped to null, the same result as null input, so callers
			// cannot tell the two cases apart.
			LogMgr.error("unsupported charset. " + charsetName, e);
			return null;
		}
	}

	/**
	 * バイト列をUTF-8の文字列にする。
	 * @param bytes バイト列(nullのときnull)
	 * @return 文字列
	 */
	public static String toUtf8String(byte[] bytes) {
		// Bytes that are not valid UTF-8 become the replacement character instead of raising an
		// error.
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * 文字列をUTF-8のバイト列にする。
	 * @param str 文字列(nullのときnull)
	 * @return バイト列
	 */
	public static byte[] toUtf8ByteArray(String str) {
		return str == null ? null : str.getBytes(StandardCharsets.UTF_8);
	}
}
