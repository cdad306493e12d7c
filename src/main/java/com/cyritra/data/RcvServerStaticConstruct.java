/*
 * Parses a charter made of a 2-byte tag, a 2-byte length and then that many data bytes into a new
 * object. deviceTag is static, so it keeps the last parsed tag across all instances. Input shorter
 * than 4 bytes, or a length past the end, leaves the data fields null. An ERROR tag gives a hex
 * string in valueData, and any other tag gives deviceData decoded with the default charset.
 */
package com.cyritra.data;

import com.cyritra.tools.SendPro;
import com.cyritra.tools.UtilsNet;

public class RcvServerStaticConstruct {
	public int XXX;

	public static short deviceTag;// Device Tag
	public String valueData;
	public String deviceData;
	public byte[] SrDevData;

	public int deviceVer;
	public static RcvServerStaticConstruct createNetSrCharterBuf(
			byte[] allCharter) {
		RcvServerStaticConstruct mSrData = new RcvServerStaticConstruct();
		SendPro cs = new SendPro();

		if (allCharter != null && allCharter.length >= 4) {
			byte[] SrDataTAG = new byte[2];
			System.arraycopy(allCharter, 0, SrDataTAG, 0, 2);
			deviceTag = cs.byteTOshort(SrDataTAG);
			byte[] SrDataLen = new byte[2];
			System.arraycopy(allCharter, 2, SrDataLen, 0, 2);
			int deviceDataLen = SendPro.bytesToInt(SrDataLen);
			if (deviceDataLen > allCharter.length - 4) {
				return mSrData;
			}
			mSrData.SrDevData = new byte[deviceDataLen];
			System.arraycopy(allCharter, 4, mSrData.SrDevData, 0, deviceDataLen);
			if (deviceTag == UtilsNet.ERROR) {

				mSrData.valueData = cs.byteToHexString(mSrData.SrDevData);
			}else{
				
				mSrData.deviceData = new String(mSrData.SrDevData);
			}
	
		}

		return mSrData;
	}

	/**
	 * Rounds up to a multiple of 4: 5 gives 8, while 8 stays 8.
	 */
	private static int calu4(int shu) {
		int new_shu = 0;
		int n = shu / 4;
		int m = shu % 4;
		if (m == 0) {
			new_shu = n * 4;
		} else {
			new_shu = 4 * (n + 1);
		}
		return new_shu;
	}

}
