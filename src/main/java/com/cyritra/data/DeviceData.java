/*
 * Builds outgoing frames from a 20-byte SendPro header, an optional body and a 4-byte CRC32 over
 * header plus body, so a frame is 24 bytes plus the body. With tagNet the header is the network
 * form carrying source and destination ids, otherwise the TCP form. giveTheDataValue may
 * AES-encrypt user data and wraps it as a DATA charter. The confirm, heartbeat, addSidBaos and
 * error builders take a sequence id from the caller or from SidNumbers. The combindData overloads
 * assemble the inner payload. SidNumbers, head and valueEncode are instance fields that each call
 * overwrites or advances.
 */
package com.cyritra.data;

import com.cyritra.code.AESTest;
import com.cyritra.tools.SendPro;
import com.cyritra.tools.UtilsNet;

public class DeviceData {

	private SendPro sendp;

	public DeviceData(){

		sendp = new SendPro();
	}
	
	/**
	 * Sequence counter that starts at 1. giveTheDataValue post-increments it, so the first data
	 * frame carries 1, and heartBeatPackage reads it without advancing.
	 */
	int SidNumbers = 1;
	byte[] valueEncode = null;
	byte[] head = null;
	
	private String TAG = "DeviceData";

	private byte codeAndType;
	
	/**
	 * Returns null when encryption fails. Otherwise it returns the complete framed bytes.
	 */
	public byte[] giveTheDataValue(byte[] dataValue, 
									String uuid, byte[] enkey, boolean tagNet, 
									int version, int tmpSrid, int tmpDrid, boolean noEncode, boolean bigData) {
		// When noEncode is set the data goes out as given and enkey is not used. Both flags
		// together pick one of four frame codes.
		if(noEncode){
			valueEncode = dataValue;
			if(bigData){
				 codeAndType = UtilsNet.NOCO_BIGDATA_SEND;
			}else{
				 codeAndType = UtilsNet.NOCO_INITATIVE_SEND;
			}
		}else{
			if(bigData){
				 codeAndType = UtilsNet.CODE_BIGDATA_SEND;
			}else{
				 codeAndType = UtilsNet.CODE_INITATIVE_SEND;
			}

			try {
				valueEncode = AESTest.encryptTCP(dataValue, enkey);
			} catch (Exception e) {
		
				e.printStackTrace();
				return null;
			}
		}
		
		byte[] charter = sendp.proCharterByte(UtilsNet.DATA, valueEncode);

		// Counts 20 header bytes, the charter and 4 CRC bytes: a 16-byte charter gives 40.
		int sumBaosLen = 24 + charter.length;
		
		// Both header forms consume a sequence number through SidNumbers++. Only the network form
		// carries tmpSrid, tmpDrid and SEND_USER_DATA.
		if(tagNet){
			head = sendp.proNetSrSendHead(version, sumBaosLen, tmpSrid,
					tmpDrid, UtilsNet.SEND_USER_DATA, SidNumbers++, codeAndType);
		}else{
			head = sendp.proTCPHead(version, sumBaosLen, SidNumbers++, codeAndType);
		}

		// The CRC covers the first 20 header bytes and the charter, then goes in the last 4 bytes.
		byte[] dataExceptCrc = new byte[20 + charter.length];
		System.arraycopy(head, 0, dataExceptCrc, 0, 20);
		System.arraycopy(charter, 0, dataExceptCrc, 20, charter.length);
		byte[] crc32Bytes = sendp.proCrc32(dataExceptCrc);
	
		byte[] alldata = new byte[20 + charter.length + 4];
	
		System.arraycopy(dataExceptCrc, 0, alldata, 0, 20 + charter.length);
		System.arraycopy(crc32Bytes, 0, alldata, 20 + charter.length, 4);

		return alldata;
	}

	/**
	 * Returns null if either input is null. The buffer is sized by sendp.calu16(10 + data.length),
	 * with the prefix copied at 0 and data right after it, so both together must fit that size.
	 */
	public byte[] combindData(byte[] outofDATA, byte[] data) {
		if (outofDATA == null || data == null)
			return null;
		int sendTcpLen = sendp.calu16(10 + data.length);
		sendp.contructIntTo4B(data.length);
		byte[] tmpSendTcp = new byte[sendTcpLen];

		System.arraycopy(outofDATA, 0, tmpSendTcp, 0, outofDATA.length);

		System.arraycopy(data, 0, tmpSendTcp, outofDATA.length, data.length);

		return tmpSendTcp;
	}

	/**
	 * Layout: 2-byte class, 2-byte number, 2-byte command, 4-byte data length, then data.
	 * Remaining bytes up to the calu16 size stay zero. With null data the length field stays four
	 * zero bytes, and devClass and bNum need at least 2 bytes.
	 */
	public byte[] combindData(byte[] devClass, byte[] bNum, short devCmd,
			byte[] data) {

		int sendTcpLen = 0;
		byte[] blen = new byte[4];
		if (data == null) {
			sendTcpLen = sendp.calu16(10);
		} else {
			sendTcpLen = sendp.calu16(10 + data.length);

			blen = sendp.contructIntTo4B(data.length);
		}

		byte[] bCMD = sendp.contructShort(devCmd);
		byte[] tmpSendTcp = new byte[sendTcpLen];

		tmpSendTcp[0] = devClass[0];
		tmpSendTcp[1] = devClass[1];
		tmpSendTcp[2] = bNum[0];
		tmpSendTcp[3] = bNum[1];
		tmpSendTcp[4] = bCMD[0];
		tmpSendTcp[5] = bCMD[1];
		tmpSendTcp[6] = blen[0];
		tmpSendTcp[7] = blen[1];
		tmpSendTcp[8] = blen[2];
		tmpSendTcp[9] = blen[3];

		if (data != null) {

			System.arraycopy(data, 0, tmpSendTcp, 10, data.length);
		}

		return tmpSendTcp;
	}
	
	/**
	 * The top byte of SidBaos is a type and the low 24 bits a sequence number: 0x03000010 gives
	 * type 0x03 and sequence 0x10. Types 0x03 and 0x13 map to the confirm reply code and 0x04 to
	 * the heartbeat confirm. Any other type sends code 0 in a header-only 24-byte frame.
	 */
	public byte[] confirmBaos(boolean tagNet, int version, int tmpSrid, int tmpDrid, int SidBaos){
		
		int sumBaosLen = 24;
		int SidBaoOne = SidBaos & 0x00ffffff;
		byte theSideType = 0x00;
		byte SidType = (byte) ((SidBaos >> 24) & 0x000000ff);

		if (SidType == 0x03 || SidType == 0x13) {
			theSideType = UtilsNet.CODE_COMFIRM_REPLY;
		} else if (SidType == 0x04) {
			theSideType = UtilsNet.CODE_COMFIRM_HEARTBEAT_TAG;
		}
		
		if(tagNet){
			head = sendp.proNetSrSendHead(version, sumBaosLen, tmpSrid, tmpDrid, UtilsNet.SEND_USER_DATA, SidBaoOne, theSideType);
		}else{
			head = sendp.proTCPHead(version, sumBaosLen, SidBaoOne,theSideType);
		}

		byte[] dataExceptCrc = new byte[20];
		System.arraycopy(head, 0, dataExceptCrc, 0, 20);
		
		byte[] crc32Bytes = sendp.proCrc32(dataExceptCrc);
		
		byte[] alldata = new byte[24];

		System.arraycopy(dataExceptCrc, 0, alldata, 0, 20);
		System.arraycopy(crc32Bytes, 0, alldata, 20, 4);

		return alldata;
		
	}
	
	public byte[] heartBeatPackage(boolean tagNet, int version, int tmpSrid, int tmpDrid){
		
		int sumBaosLen = 24;
		// Uses the current counter without advancing it. The network form masks it to 24 bits,
		// while the TCP form passes it whole.
		int SidBaoOne = SidNumbers & 0x00ffffff;
		
		if(tagNet){
			head = sendp.proNetSrSendHead(version, sumBaosLen, tmpSrid, tmpDrid, UtilsNet.SEND_USER_DATA, SidBaoOne, UtilsNet.CODE_NET_HEARTBEAT_TAG);
		}else{
			head = sendp.proTCPHead(version, sumBaosLen, SidNumbers,UtilsNet.CODE_NET_HEARTBEAT_TAG);
		}

		byte[] dataExceptCrc = new byte[20];
		System.arraycopy(head, 0, dataExceptCrc, 0, 20);
		
		byte[] crc32Bytes = sendp.proCrc32(dataExceptCrc);
		
		byte[] alldata = new byte[24];

		System.arraycopy(dataExceptCrc, 0, alldata, 0, 20);
		System.arraycopy(crc32Bytes, 0, alldata, 20, 4);

		return alldata;
		
	}
	
	/**
	 * The top byte of SidBaos is used directly as the frame code. The network header gets the
	 * masked sequence number and the TCP header the full value, and charterdata must not be null.
	 */
	public byte[] addSidBaos(boolean tagNet, int version, int tmpSrid, int tmpDrid, int SidBaos, byte[] charterdata){
		int sumBaosLen = 24 + charterdata.length;
		byte TypeTag = (byte) ((SidBaos >> 24) & 0x000000ff);
		if (tagNet) {
			int SidBaoOne = SidBaos & 0x00ffffff;
			head = sendp.proNetSrSendHead(version, sumBaosLen, tmpSrid,
					tmpDrid, UtilsNet.SEND_USER_DATA, SidBaoOne, TypeTag);
		} else {
			head = sendp.proTCPHead(version, sumBaosLen, SidBaos, TypeTag);
		}
		
		byte[] dataExceptCrc = new byte[20 + charterdata.length];
		System.arraycopy(head, 0, dataExceptCrc, 0, 20);
		System.arraycopy(charterdata, 0, dataExceptCrc, 20, charterdata.length);
		byte[] crc32Bytes = sendp.proCrc32(dataExceptCrc);
	
		byte[] alldata = new byte[20 + charterdata.length + 4];
	
		System.arraycopy(dataExceptCrc, 0, alldata, 0, 20 + charterdata.length);
		System.arraycopy(crc32Bytes, 0, alldata, 20 + charterdata.length, 4);

		return alldata;
	}
	
	/**
	 * Always sends the confirm reply code, whatever the top byte of SidBaos holds.
	 */
	public byte[] sendErrorBaos(boolean tagNet, int version, int tmpSrid, int tmpDrid, int SidBaos, byte[] charterdata){

		int sumBaosLen = 24 + charterdata.length;
		int SidBaoOne = SidBaos & 0x00ffffff;
		if(tagNet){
			head = sendp.proNetSrSendHead(version, sumBaosLen, tmpSrid, tmpDrid, UtilsNet.SEND_USER_DATA, SidBaoOne, UtilsNet.CODE_COMFIRM_REPLY);
		}else{
			head = sendp.proTCPHead(version, sumBaosLen, SidBaos, UtilsNet.CODE_COMFIRM_REPLY);
		}
		
		byte[] dataExceptCrc = new byte[20 + charterdata.length];
		System.arraycopy(head, 0, dataExceptCrc, 0, 20);
		System.arraycopy(charterdata, 0, dataExceptCrc, 20, charterdata.length);
		byte[] crc32Bytes = sendp.proCrc32(dataExceptCrc);
	
		byte[] alldata = new byte[20 + charterdata.length + 4];
	
		System.arraycopy(dataExceptCrc, 0, alldata, 0, 20 + charterdata.length);
		System.arraycopy(crc32Bytes, 0, alldata, 20 + charterdata.length, 4);

		return alldata;
		
	}
	
}
