/*
 * Turns bytes into uppercase hex text, two characters per byte; a null array gives an empty
 * string.
 */
package com.cyritra.tools;

/**
 * 字节数组转十六进制字符串(调试信息用)
 */
public class BufChangeHex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String encodeHexStr(byte[] data) {
		if (data == null) {
			return "";
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking after the shift removes sign extension, so byte -1 becomes "FF".
			out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
			out[2 * i + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}
}
