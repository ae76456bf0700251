/*
 * Hashes bytes with MessageDigest and renders the first 16 bytes of the digest as 32 characters,
 * two per byte, looked up in HEX_DIGITS. Any exception is printed and turned into a null result.
 */
package com.velraria.util;

import java.security.MessageDigest;

public class DigestUtil {

	private static final char HEX_DIGITS[] = { };

	public static String digest(String s) {
		String result = null;
		try {
			// getBytes uses the platform default charset, so the same text can hash differently
			// where the default differs.
			result = digestToHex(s.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String digestToHex(byte[] bytes) {
		String rtn = null;
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("");
			messagedigest.update(bytes);
			byte[] md = messagedigest.digest();
			char str[] = new char[32];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = md[i];
				// The byte is promoted to int with sign extension before the shift, and & 0xf
				// keeps 0 to 15; for example, 0xA7 gives index 10 here and 7 on the next line.
				str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
				str[k++] = HEX_DIGITS[byte0 & 0xf];
			}
			rtn = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	public static void main(String args[]) {
		System.out.println(DigestUtil.digest(""));
	}
}
