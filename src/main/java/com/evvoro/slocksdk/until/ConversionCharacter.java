/*
 * Converts between byte arrays and lowercase hex strings, two characters per byte.
 */
package com.evvoro.slocksdk.until;

public class ConversionCharacter {
	
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		// Null or empty input gives null, not an empty string.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (byte aSrc : src) {
			// The mask keeps sign extension out, so byte -1 gives "ff" rather than "ffffffff".
			int v = aSrc & 0xFF;
			String hv = Integer.toHexString(v);
			// Pads one-digit values, for example 10 gives "a" and is written as "0a".
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	public static byte[] hexStringToByte(String hexString) {
		// An odd-length string drops its last character, so "abc" yields one byte.
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		char[] achar = hexString.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
		// Shifts the high nibble up four bits, for example "1f" gives 1<<4 | 15 = 31.
		result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
	   }
	 return result;
	}





	private static byte toByte(char c) {
		// Hex digits in either case. indexOf returns -1 for anything else.
		return (byte) "0123456789ABCDEF".indexOf(Character.toUpperCase(c));
	}



}
