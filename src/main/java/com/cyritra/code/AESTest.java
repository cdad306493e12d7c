/*
 * Encrypts and decrypts byte arrays with AES in ECB mode and no padding, under either the class's
 * fixed 16-byte key or a key the caller passes. Every public method only picks the mode and key,
 * then calls one private helper that builds a new Cipher on each call.
 */
package com.cyritra.code;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/NoPadding加解密，调用者自己把数据补齐到16字节的倍数
 */
public class AESTest {

	// 库内固定的16字节密钥(广播包与上传服务器的设备key使用)
	private static final byte[] FIXED_KEY = "JL-WiFi-SDK-Key1".getBytes();

	public static byte[] encrypt(byte[] data) throws Exception {
		return encryptTCP(data, FIXED_KEY);
	}

	public static byte[] decrypt(byte[] data) throws Exception {
		return decryptTCP(data, FIXED_KEY);
	}

	// 用设备自己的16字节key加密
	public static byte[] encryptTCP(byte[] data, byte[] key) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decryptTCP(byte[] data, byte[] key) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] cipher(int mode, byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		// init throws InvalidKeyException for any key that is not 16, 24 or 32 bytes long.
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		// With NoPadding, doFinal throws IllegalBlockSizeException when the data length is not a
		// multiple of 16. When the length fits, the output is the same length, so a 32-byte input
		// returns 32 bytes.
		return cipher.doFinal(data);
	}
}
