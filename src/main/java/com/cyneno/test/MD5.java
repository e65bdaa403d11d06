/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters. The checked
 * exceptions cannot occur on a standard Java platform and are rethrown unchecked.
 */
package com.cyneno.test;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5签名(UTF-8，32位小写十六进制)
 */
public class MD5 {

	public static String encode(String string) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < md5.length; i++) {
				int val = md5[i] & 0xff;
				// toHexString drops leading zeros, so a byte value below 16, such as 10, would
				// print as the single digit a; this padding keeps every byte at two digits.
				if (val < 16) {
					hex.append('0');
				}
				hex.append(Integer.toHexString(val));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
