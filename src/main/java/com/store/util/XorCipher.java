/*
 * Encrypt turns a string into UTF-8 bytes, XORs them with the key's UTF-8 bytes and Base64-encodes
 * the result; decrypt undoes these steps in reverse. XOR is its own inverse, so the same
 * xorWithKey works in both directions. Errors are printed and null is returned.
 */
package com.store.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 异或操作
 */
public class XorCipher {
	public static final byte[] KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };

	/**
	 * 对字符串进行加密操作 使用utf-8转换为字节后，然后转换为base64编码
	 * 
	 * @return base64编码字符串
	 */
	public static String encrypt(String str, String key) {
		try {
			byte[] enc = str.getBytes("utf-8");
			return encryptToBase64(enc, key);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String encryptToBase64(byte[] eb, String key) {
		try {
			byte[] enc = xorWithKey(eb, key.getBytes("utf-8"));
			byte[] base64 = Base64.encode(enc, Base64.DEFAULT);
			return new String(base64, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 解密操作 对base64编码字符串进行解码，然后解密
	 * 
	 * @return utf-8编码字符串
	 */
	public static String decrypt(String estr, String key) {
		try {
			byte[] enc = Base64.decode(estr, Base64.DEFAULT);
			byte[] plain = xorWithKey(enc, key.getBytes("utf-8"));
			return new String(plain, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 对一个字节数组 使用特定的key 进行异或操作
	 */
	public static byte[] xorWithKey(byte[] bytes, byte[] key) {
		// 异或
		byte[] result = bytes;
		// Each key byte is applied to the whole array in turn, so the net effect is one XOR with
		// all key bytes combined, e.g. key bytes 0x0F then 0x03 act like 0x0C. An empty key
		// returns the input array itself.
		for (byte k : key) {
			// 进行n次异或操作
			result = xorBytes(result, k);
		}
		return result;
	}

	/**
	 * 对字节数组中每个字节与key进行异或，输出一个新的等长字节数组
	 */
	public static byte[] xorBytes(byte[] bytes, byte key) {
		try {
			// A null array throws here; that is caught and null is returned.
			byte[] result = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				byte b = bytes[i];
				result[i] = (byte) (b ^ key);
			}
			return result;
		} catch (Exception e) {
		}
		return null;
	}
}
