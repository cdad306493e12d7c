/*
 * Reads fixed-length fields out of a received reply buffer at the offset the caller gives, and
 * compares command words. Every field goes through copyBytes, so a field that runs past the end of
 * the buffer throws IndexOutOfBoundsException.
 */
package com.cyritra.tools;

import com.cyritra.code.AESTest;

/**
 * 服务器应答的解析工具
 */
public class ComTools {

	// 应答的命令字与发送的命令字相同
	public boolean checkSrCMD(short rcvCmd, short sendCmd) {
		return rcvCmd == sendCmd;
	}

	// offset起的24字节uuid，小写十六进制
	public String calcuUUID(byte[] buf, int offset) {
		return RcvPro.byteToHexString(copyBytes(buf, offset, 24));
	}

	// offset起的4字节drid
	public byte[] calcuDrid(byte[] buf, int offset) {
		return copyBytes(buf, offset, 4);
	}

	// offset起的16字节key，用AESTest.decrypt解密后的字符串
	public String calcuKey(byte[] buf, int offset) {
		try {
			return new String(AESTest.decrypt(copyBytes(buf, offset, 16)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any decryption exception is printed, and null is returned.
		return null;
	}

	// 十六进制字符串还原为其表示的字符串
	public static String hex2Str(String hex) {
		// The bytes are turned into text with the platform default charset.
		return new String(new SendPro().hexStr2Bytes(hex));
	}

	private byte[] copyBytes(byte[] buf, int offset, int len) {
		byte[] ret = new byte[len];
		System.arraycopy(buf, offset, ret, 0, len);
		return ret;
	}
}
