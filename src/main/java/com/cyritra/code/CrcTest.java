/*
 * Computes a 16-bit checksum over the first Len bytes, shifting right bitwise and XORing in the
 * polynomial whenever the shifted-out bit is set.
 */
package com.cyritra.code;

public class CrcTest {

	public static int CRC16(byte[] Buf, int Len) {
		int CRC = 0x6363;
		int polynomial = 0x1021;

		for (int i = 0; i < Len; i++) {
			CRC ^= (byteToInteger(Buf[i]));
			for (int Temp = 0; Temp < 8; Temp++) {
				if ((CRC & 0x0001) == 0x0001) {
					CRC = (CRC >> 1) ^ polynomial;
				} else {
					CRC = CRC >> 1;
				}

			}
		}
		return CRC;
	}

	// 把8位整数转化成32字整数
	private static int byteToInteger(byte b) {
		return b & 255;
	}

}
