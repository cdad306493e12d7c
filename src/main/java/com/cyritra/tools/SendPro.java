/*
 * Builds binary request packets for a device protocol, sent over UDP and over TCP or the network.
 * Each packet is a 20-byte header, then zero or more tag-length-value fields, then a 4-byte CRC32
 * masked with UtilsNet.CRC32TOTAG. Every send/pro builder works the same way: it works out the
 * total length first (20 + fields + 4), writes that length into the header, joins the pieces, and
 * then takes the CRC over everything before it. Header text fields are kept as hex strings and
 * joined, then converted by hexStr2Bytes; numbers go through contructShort, contructIntTo2B and
 * contructIntTo4B, all big-endian. Instance fields such as StrVer, StrLen, SidBaos, crc32 and
 * encodeKey are scratch state that every build call overwrites.
 */
package com.cyritra.tools;

import com.cyritra.code.AESTest;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SendPro {
	/**
	 * Hex text for the first two header bytes of TCP and network headers; the UDP header takes
	 * UtilsNet.MODEJIELI instead.
	 */
	String StrMode="4a4c";//包头模式
	/**
	 * Eight hex digits, so it becomes 4 bytes after hexStr2Bytes; the same holds for StrDrrid.
	 */
	String StrSrrid="00000000";//源ID
	String StrDrrid="00000000";//目标ID
	/**
	 * Four hex digits, which become the 2-byte command word in UDP and TCP headers.
	 */
	String StrWlanCmd="0000";
	/**
	 * Written as the last 4 bytes of every header built by proNetSrHead.
	 */
	private String StrNetSid = "00000000";// 网络服务id
	/**
	 * Together with StrLen, holds the 4-digit hex of the last header built; constructIntHex also
	 * writes StrLen directly.
	 */
	private String StrVer;// 版本号
	private String StrLen;// 包长度
	/**
	 * Sequence number for UDP ask packets; it starts at 1 and proUdpASK raises it after each
	 * packet.
	 */
	private int SidBaos = 1;
	
	private String TAG = "SendPro";

	private byte[] SrBufLen;
	private byte[] SrTAG;
	private StringBuffer hexString;
	private CRC32 crc32;
	private byte[] ret;
	
	private byte[] charterVal;
	byte codeAndType;
	
	/**
	 * Holds the AES result of the last device key passed to constructKeySrCharter.
	 */
	private byte[] encodeKey;//加密后的设备key

	
	
	/*******************************************
	 * UDP部分协议
	 *********************************************/
	// 将devtype、devnum、cmd、dataLen依次写入16字节后进行aes加密
	private byte[] dataBytes(short devtype,short devnum,short cmd,int dataLen) throws Exception{
		// Only bytes 0 to 9 are filled below, so bytes 10 to 15 stay zero before encryption.
		// Passing (short) 0xffff writes FF FF.
		byte[] valueData = new byte[16];

		byte[] devtypeByte = contructShort(devtype);
		byte[] devnumByte = contructShort(devnum);
		byte[] cmdByte = contructShort(cmd);
		byte[] datalen = contructIntTo4B(dataLen);
		
		System.arraycopy(devtypeByte, 0, valueData, 0, 2);
		System.arraycopy(devnumByte, 0, valueData, 2, 2);
		System.arraycopy(cmdByte, 0, valueData, 4, 2);
		System.arraycopy(datalen, 0, valueData, 6, 4);
		
		return AESTest.encrypt(valueData);
	}
	/**
	 * 构造UDP查询包:20字节头 + 数据(tag 0x13) + 4字节crc32
	 * 
	 * @return 整个协议包!
	 */
	public byte[] proUdpASK(byte codeAndType) {
		int version = 0x1;
		byte[] value = null;
		byte[] UdpData = null;
		byte[] allUdpData = null;
		try {
			// Wraps the encrypted 16-byte block in a TLV whose value is zero-padded to a multiple
			// of 16.
			value = proCharterByte(UtilsNet.DATA, dataBytes((short) 0xffff,(short) 0xffff,(short) 0x0000,0));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the cipher result is 16 bytes, the TLV is 20 bytes and the finished packet is 20 + 20
		// + 4 = 44 bytes.
		UdpData = new byte[20 + value.length];
		allUdpData = new byte[20 + value.length + 4];
		// 长度为20字节头+数据+4字节crc32
		System.arraycopy(proUDPHead(version, 20 + value.length + 4,
				SidBaos, codeAndType), 0, UdpData, 0, 20);
		System.arraycopy(value, 0, UdpData, 20, value.length);

		System.arraycopy(UdpData, 0, allUdpData, 0, 20 + value.length);

		// The CRC covers the header plus the TLV and goes in the last 4 bytes.
		System.arraycopy(proCrc32(UdpData), 0, allUdpData, 20 + value.length,
				4);
		// Raised only after the header has used the current value, so the first packet carries
		// sequence 1.
		SidBaos++;
		return allUdpData;
	}

	// SidBaos大于0xffffff时归零,否则低3字节为序号,高字节为codeAndType
	public byte[] proUDPHead(int version, int len, int SidBaos, byte codeAndType) {
		// The parameter hides the field of the same name, so this reset or merge never changes the
		// instance counter. Example: 5 with codeAndType 0x02 becomes 0x02000005.
		if (SidBaos > 0x0ffffff) {
			SidBaos = 0;
		} else {
			SidBaos = (SidBaos & 0x0ffffff) | (codeAndType << 24);
		}
		byte[] modeByte = contructShort(UtilsNet.MODEJIELI);
		byte[] versionByte = contructIntTo2B(version);
		byte[] lenByte = contructIntTo2B(len);

		String outBaos = new StringBuilder(StrSrrid).append(StrDrrid)
				.append(StrWlanCmd).toString();
		// 8 + 8 + 4 hex digits give 10 bytes, placed at offsets 6 to 15 after mode, version and
		// length; the Sid fills 16 to 19.
		byte[] outBaosByte = hexStr2Bytes(outBaos);
		byte[] SidByte = contructIntTo4B(SidBaos);

		byte[] udpHead = new byte[20];
		System.arraycopy(modeByte, 0, udpHead, 0, 2);
		System.arraycopy(versionByte, 0, udpHead, 2, 2);
		System.arraycopy(lenByte, 0, udpHead, 4, 2);
		System.arraycopy(outBaosByte, 0, udpHead, 6, outBaosByte.length);
		System.arraycopy(SidByte, 0, udpHead, 6 + outBaosByte.length,
				SidByte.length);
		return udpHead;
	}

	// TCP头:SidNumber大于0xffffff时归零,否则低3字节为序号,高字节为codeAndType
	public byte[] proTCPHead(int version, int len, int SidNumber,
			byte codeAndType) {
		// The version and the length each become 4 hex digits, which is 2 bytes.
		StrVer = constructIntHex(version);
		StrLen = constructIntHex(len);

		if (SidNumber > 0x0ffffff) {
			SidNumber = 0;
		} else {
			SidNumber = (SidNumber & 0x0ffffff) | (codeAndType << 24);
		}

		// 4+4+4+8+8+4 hex digits give 16 bytes; the 4-byte Sid completes the 20.
		String outBaos = new StringBuilder(StrMode).append(StrVer)
				.append(StrLen).append(StrSrrid).append(StrDrrid)
				.append(StrWlanCmd).toString();

		byte[] outBaosByte = hexStr2Bytes(outBaos);
		byte[] SidByte = contructIntTo4B(SidNumber);
		byte[] tcpHead = new byte[20];

		System.arraycopy(outBaosByte, 0, tcpHead, 0, outBaosByte.length);
		System.arraycopy(SidByte, 0, tcpHead, outBaosByte.length,
				SidByte.length);
		return tcpHead;
	}

	/*************************************************************/
	/**
	 * 公网注册/登陆(tcp):
	 * 20字节头 + 用户名(tag+len+value) + HmacSHA256密码(tag+len+value) + 4字节crc32
	 */
	public byte[] sendRegisterLoginCmd(int version,short uname_tag,String username,short upwd_tag,String pwd,short netCmd){
		// The username TLV holds the trimmed string padded with '0' characters to a multiple of 4.
		// Example: "abcde" takes 12 bytes and has length field 0005.
		byte[] nameCharterister = constructBytesSrCharter(uname_tag, username);
		int nameCharterLen = nameCharterister.length;
		// The HMAC-SHA256 result is always 32 bytes, so this TLV is 36 bytes.
		byte[] pwdCharterister = constructPWDSrCharter(upwd_tag, pwd, username);
		int pwdCharterLen = pwdCharterister.length;
		// With "abcde", the total is 12 + 36 + 4 + 20 = 72, so the header length is 0048.
		int bufLen = nameCharterLen + pwdCharterLen + 4 + 20;//注意:4,20为公用部分的
		byte[]  SrHead = proNetSrHead(version, bufLen, netCmd);
		byte[] dataExceptCrc = new byte[SrHead.length + nameCharterLen + pwdCharterLen];
		System.arraycopy(SrHead, 0, dataExceptCrc,0, SrHead.length);
		System.arraycopy(nameCharterister, 0, dataExceptCrc,SrHead.length, nameCharterLen);
		System.arraycopy(pwdCharterister, 0, dataExceptCrc,SrHead.length + nameCharterLen, pwdCharterLen);

		// The CRC is taken over the header and both TLVs, and is then appended as the final 4
		// bytes.
		byte[] checkSrCrc = proCrc32(dataExceptCrc);
		byte[] allData = new byte[SrHead.length + nameCharterLen + pwdCharterLen + checkSrCrc.length];
		System.arraycopy(dataExceptCrc, 0, allData,0, SrHead.length + nameCharterLen + pwdCharterLen);
		System.arraycopy(checkSrCrc, 0, allData, SrHead.length + nameCharterLen + pwdCharterLen, checkSrCrc.length);

		return allData;
	}
	
	/**
	 * 绑定单个设备
	 */
	public byte[] sendBindOne(int version,short u_tag,String uuid,short netCmd){
		// The uuid is hex text packed into raw bytes with no padding. Example: "0123abcd" gives an
		// 8-byte TLV with length 0004.
		byte[] uuidCharterister = constructUUIDCharter(u_tag,uuid);
		int uuidCharterLen = uuidCharterister.length;
		int bufLen = uuidCharterLen + 4 + 20;//注意:4,20为公用部分的
		byte[] SrHead = proNetSrHead(version, bufLen, netCmd);
		
		byte[] dataExceptCrc = new byte[SrHead.length + uuidCharterLen];
		System.arraycopy(SrHead, 0, dataExceptCrc,0, SrHead.length);
		System.arraycopy(uuidCharterister, 0, dataExceptCrc,SrHead.length, uuidCharterLen);
		
		byte[] checkSrCrc = proCrc32(dataExceptCrc);
		byte[] allData = new byte[SrHead.length + uuidCharterLen + checkSrCrc.length];
		System.arraycopy(dataExceptCrc, 0, allData,0, SrHead.length + uuidCharterLen);
		System.arraycopy(checkSrCrc, 0, allData, SrHead.length + uuidCharterLen, checkSrCrc.length);
		
		return allData;
	}
	
	/**
	 * 绑定单个设备(带设备key)
	 */
	public byte[] sendBindOneKey(int version,short u_tag,String uuid,short pwdtag,String device_key,short netCmd){
		byte[] uuidCharterister = constructUUIDCharter(u_tag,uuid);
		int uuidCharterLen = uuidCharterister.length;
		
		// The device key is AES-encrypted before packing. For a 16-byte cipher result the TLV is
		// 20 bytes with length field 0010.
		byte[] keyCharterister = constructKeySrCharter(pwdtag,device_key);
		int keyCharterLen = keyCharterister.length;
		
		int bufLen = uuidCharterLen + keyCharterLen + 4 + 20;//注意:4,20为公用部分的
		byte[] SrHead = proNetSrHead(version, bufLen, netCmd);
		
		byte[] dataExceptCrc = new byte[SrHead.length + uuidCharterLen + keyCharterLen];
		System.arraycopy(SrHead, 0, dataExceptCrc,0, SrHead.length);
		System.arraycopy(uuidCharterister, 0, dataExceptCrc,SrHead.length, uuidCharterLen);
		System.arraycopy(keyCharterister, 0, dataExceptCrc,SrHead.length + uuidCharterLen, keyCharterLen);
		
		byte[] checkSrCrc = proCrc32(dataExceptCrc);
		byte[] allData = new byte[SrHead.length + uuidCharterLen + keyCharterLen + checkSrCrc.length];
		System.arraycopy(dataExceptCrc, 0, allData,0, SrHead.length + uuidCharterLen + keyCharterLen);
		System.arraycopy(checkSrCrc, 0, allData, SrHead.length + uuidCharterLen + keyCharterLen, checkSrCrc.length);
		
		return allData;
	}
	
	
	
	
	/**
	 * Sends every uuid as a single TLV; allUUIDs is one joined hex string, so each device takes as
	 * many bytes as it has hex digit pairs.
	 */
	public byte[] sendBindAllDevices(int version,short u_tag,String allUUIDs,short netCmd){
		byte[] sumUUIDCharterister = constructUUIDCharter(u_tag,allUUIDs);
		int uuidCharterLen = sumUUIDCharterister.length;
		int bufLen = uuidCharterLen + 4 + 20;//注意:4,20为公用部分的
		byte[] SrHead = proNetSrHead(version, bufLen, netCmd);
		
		byte[] dataExceptCrc = new byte[SrHead.length + uuidCharterLen];
		System.arraycopy(SrHead, 0, dataExceptCrc,0, SrHead.length);
		System.arraycopy(sumUUIDCharterister, 0, dataExceptCrc,SrHead.length, uuidCharterLen);
		
		byte[] checkSrCrc = proCrc32(dataExceptCrc);
		byte[] allData = new byte[SrHead.length + uuidCharterLen + checkSrCrc.length];
		System.arraycopy(dataExceptCrc, 0, allData,0, SrHead.length + uuidCharterLen);
		System.arraycopy(checkSrCrc, 0, allData, SrHead.length + uuidCharterLen, checkSrCrc.length);

		return allData;
	}

	// 生成4位的十六进制字符串(不足前面补0)
	private String constructIntHex(int hexInt) {
		// For values from 0 to 0xffff the result is exactly four lowercase hex digits. Example: 72
		// gives "48", which is padded to "0048".
		StrLen = Integer.toHexString(hexInt);
		int stl = StrLen.length();
		if (stl == 1) {
			StrLen = new StringBuilder("000")
					.append(Integer.toHexString(hexInt)).toString();
		} else if (stl == 2) {
			StrLen = new StringBuilder("00").append(Integer.toHexString(hexInt))
					.toString();
		} else if (stl == 3) {
			StrLen = new StringBuilder("0").append(Integer.toHexString(hexInt))
					.toString();
		} else if (stl == 4) {
			StrLen = Integer.toHexString(hexInt);
		}
		return StrLen;
	}
	
	/**
	 * 公网命令的20字节头:包头+版本+长度+srid+drid+命令字+网络服务id
	 */
	private byte[] proNetSrHead(int version, int len, short netCmd) {
		StrVer = constructIntHex(version);
		StrLen = constructIntHex(len);

		// 4+4+4+8+8 hex digits give 14 bytes; the command adds 2 and StrNetSid adds 4, which makes
		// 20.
		byte[] head1 = hexStr2Bytes(new StringBuilder(StrMode).append(StrVer)
				.append(StrLen).append(StrSrrid).append(StrDrrid).toString());
		byte[] headcmd = contructShort(netCmd);
		byte[] headSid = hexStr2Bytes(StrNetSid);

		byte[] Srhead = new byte[20];
		System.arraycopy(head1, 0, Srhead, 0, head1.length);
		System.arraycopy(headcmd, 0, Srhead, head1.length, headcmd.length);
		System.arraycopy(headSid, 0, Srhead, head1.length + headcmd.length,
				headSid.length);
		return Srhead;
	}
	
	
	/**
	 * 发送数据的20字节头:包头+版本+长度+srid+drid+命令字+Sid
	 */
	public byte[] proNetSrSendHead(int version,int len,int srid,int drid,short netCmd, int SidBaos, byte codeAndType) {
		StrVer = constructIntHex(version);
		StrLen = constructIntHex(len);
		
		// The same rule as the UDP and TCP headers: above 0xffffff the Sid is 0; otherwise
		// codeAndType fills the top byte and the sequence fills the low 3 bytes.
		if (SidBaos > 0x0ffffff) {
			SidBaos = 0;
		} else {
			SidBaos = (SidBaos & 0x0ffffff) | (codeAndType << 24);
		}

		String outBaos = new StringBuilder(StrMode).append(StrVer)
				.append(StrLen).toString();

		// Only mode, version and length come from hex text here (6 bytes); srid, drid, the command
		// and the Sid follow as big-endian numbers at offsets 6, 10, 14 and 16.
		byte[] outBaosByte = hexStr2Bytes(outBaos);// 头部
		byte[] sridBytes = contructIntTo4B(srid);
		byte[] dridBytes = contructIntTo4B(drid);
		byte[] netCmdBytes = contructShort(netCmd);
		byte[] SidByte = contructIntTo4B(SidBaos);

		byte[] netSendHead = new byte[20];
		
		System.arraycopy(outBaosByte, 0, netSendHead, 0, outBaosByte.length);
		System.arraycopy(sridBytes, 0, netSendHead, outBaosByte.length,sridBytes.length);
		System.arraycopy(dridBytes, 0, netSendHead, outBaosByte.length+ sridBytes.length,dridBytes.length);
		System.arraycopy(netCmdBytes,0,netSendHead,outBaosByte.length+sridBytes.length+dridBytes.length,netCmdBytes.length);
		System.arraycopy(SidByte, 0, netSendHead, outBaosByte.length+ sridBytes.length+dridBytes.length+netCmdBytes.length,SidByte.length);
		return netSendHead;
	}
	
	
	/**
	 * 把byte[]封装为tag&length&value格式
	 * 
	 * @param:value需要进行进位为16的倍数的填充!
	 * @return 2字节tag + 2字节实际长度 + 填充后的value
	 */
	public byte[] proCharterByte(short CharterTAG, byte[] CharterValue) {
		// A null value gives a null TLV, which callers pass on.
		if (CharterValue == null) {
			return null;
		}
		//实际长度
		int valueLen = CharterValue.length;
		//16的倍数
		int valueBytesLenFor16 = 0;
		byte[] valuesBytes = null;
		if (valueLen > 0) {
			// Padding is to a multiple of 16, and the new bytes are zero. Example: 20 value bytes
			// become 32, so the TLV is 36 bytes with length field 0014.
			valueBytesLenFor16 = calu16(valueLen);
			//16的倍数长度
			valuesBytes = new byte[valueBytesLenFor16];
			System.arraycopy(CharterValue, 0, valuesBytes, 0, valueLen);
		}
		//tag
		byte[] charterTag = contructShort(CharterTAG);
		//有效数据长度(2字节,需要bytes[])
		byte[] charterValLen = contructIntTo2B(valueLen);
		//总长度
		int ValueCharterLen = 4 + valueBytesLenFor16;

		byte[] valuesCharter = new byte[ValueCharterLen];
		
		System.arraycopy(charterTag, 0, valuesCharter, 0, 2);
		System.arraycopy(charterValLen, 0, valuesCharter, 2, 2);
        System.arraycopy(valuesBytes, 0, valuesCharter, 4, valueBytesLenFor16);
		
		
		return valuesCharter;
	}
	
	/**
	 * 把字符串封装为tag&length&value格式
	 * 
	 * @param:value末尾补'0'到4的倍数
	 * @return 有值部分　
	 */
	private byte[] constructBytesSrCharter(short CharterTAG,
			String CharterValue) {//string类型

		// The length is counted in bytes of the platform default charset after trim. An empty or
		// all-blank string gives a bare 4-byte TLV with length 0000.
		int valueLen = CharterValue.trim().getBytes().length;
		int valueBytesLenFor4B = 0;
		byte[] valuesBytes = new byte[0];
		if (valueLen > 0) {
			valueBytesLenFor4B = calu4(valueLen);
			// buString pads with the character '0', not a zero byte, so the padding is visible
			// text.
			valuesBytes = buString(CharterValue.trim());
		}
		byte[] charterTag = contructShort(CharterTAG);
		byte[] charterValLen = contructIntTo2B(valueLen);
		/***************** 有效数据总长度 ***********************/
		int ValueCharterLen = 4 + valueBytesLenFor4B;
		// 总数据量--4倍
		byte[] valuesCharter = new byte[ValueCharterLen];

		System.arraycopy(charterTag, 0, valuesCharter, 0, 2);
		System.arraycopy(charterValLen, 0, valuesCharter, 2, 2);
		System.arraycopy(valuesBytes, 0, valuesCharter, 4, valueBytesLenFor4B);

		return valuesCharter;
	}
	
	private byte[] constructKeySrCharter(short CharterTAG,
			String CharterValue) {//string类型
		try {
			// If encryption throws, the exception is only printed, and encodeKey keeps whatever
			// value it held before.
			encodeKey = AESTest.encrypt(CharterValue.getBytes());
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		int valueLen = encodeKey.length;
		int valueBytesLenFor4B = 0;
		byte[] valuesBytes = null;
		if (valueLen > 0) {
			valueBytesLenFor4B = calu4(valueLen);
		}
		byte[] charterTag = contructShort(CharterTAG);
		byte[] charterValLen = contructIntTo2B(valueLen);
		/***************** 有效数据总长度 ***********************/
		int ValueCharterLen = 4 + valueBytesLenFor4B;
		// 总数据量--4倍
		byte[] valuesCharter = new byte[ValueCharterLen];

		System.arraycopy(charterTag, 0, valuesCharter, 0, 2);
		System.arraycopy(charterValLen, 0, valuesCharter, 2, 2);
		System.arraycopy(encodeKey, 0, valuesCharter, 4, valueBytesLenFor4B);

		return valuesCharter;
	}
	
	
	private byte[] constructUUIDCharter(short CharterTAG,
			String CharterValue) {//string类型

		// The byte count is half the trimmed hex length, and no rounding is applied, so the TLV is
		// 4 + byte count long.
		int valueLen = CharterValue.trim().length()/2;
		int valueBytesLenFor4B = valueLen;
		byte[] valuesBytes = null;
		valuesBytes = hexStr2Bytes(CharterValue);
		
		byte[] charterTag = contructShort(CharterTAG);
		byte[] charterValLen = contructIntTo2B(valueLen);
		/***************** 有效数据总长度 ***********************/
		int ValueCharterLen = 4 + valueBytesLenFor4B;
		byte[] valuesCharter = new byte[ValueCharterLen];

		System.arraycopy(charterTag, 0, valuesCharter, 0, 2);
		System.arraycopy(charterValLen, 0, valuesCharter, 2, 2);
		System.arraycopy(valuesBytes, 0, valuesCharter, 4, valueBytesLenFor4B);

		return valuesCharter;
	}
	
	private byte[] constructPWDSrCharter(short pwdtag,String pwd,String username){
		byte[] pwdValueCharter = constructPWDValueSrCharter(pwd,username);
		byte[] pwdTag = contructShort(pwdtag);
		// The length field is the full HMAC length (32), which is already a multiple of 4.
		byte[] pwdLen = contructIntTo2B(pwdValueCharter.length);
		
		byte[] pwdSrCharter = new byte[4 + pwdValueCharter.length];
		System.arraycopy(pwdTag, 0, pwdSrCharter,0, 2);
		System.arraycopy(pwdLen, 0, pwdSrCharter,2, 2);
		System.arraycopy(pwdValueCharter, 0, pwdSrCharter,4, pwdValueCharter.length);

		return pwdSrCharter;
	}

	// 以用户名为key对密码做HmacSHA256
	private byte[] constructPWDValueSrCharter(String pwd,String username){
		// The username bytes are the HMAC key and the password bytes are the message.
		// SecretKeySpec throws IllegalArgumentException for an empty key array, and that exception
		// is not caught here.
		SecretKey secretKey = new SecretKeySpec(username.getBytes(),"HmacSHA256");
		Mac mac = null;
		byte[] mb = null;
		try {
			mac = Mac.getInstance(secretKey.getAlgorithm());
			mac.init(secretKey);
			mb = mac.doFinal(pwd.getBytes());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Returns null if the algorithm or key is rejected.
		return mb;
	}

	
	/**
	 * 计算crc32并与UtilsNet.CRC32TOTAG异或
	 * 
	 * @param:去除crc32的整个协议包
	 * @return　4字节的crc32
	 */
	
	public byte[] proCrc32(byte[] dataExceptCrc) {
		if (crc32 != null) {
			crc32 = null;
		}
		// A new CRC32 per call, so earlier data never leaks into this checksum.
		crc32 = new CRC32();
		crc32.update(dataExceptCrc);
		// The masked value is printed as eight hex digits and then turned into 4 big-endian bytes.
		return hexStr2Bytes(String.format("%08x", crc32.getValue() ^ UtilsNet.CRC32TOTAG));
	}
	
	// 大端字节数组(2或4字节)转int
	public static int bytesToInt(byte[] bytes) {
		int addr = 0;
		// Two bytes are read as a big-endian 16-bit value, for example {0x01,0x02} gives 258. Any
		// other length reads indices 0 to 3 as a 32-bit value.
		if (bytes.length == 2) {
			addr = bytes[1] & 0xFF | (bytes[0] << 8 & 0xFF00);
		} else {
			addr = bytes[3] & 0xFF| (bytes[2] << 8) & 0xFF00 |((bytes[1] << 16) & 0xFF0000) |bytes[0] << 24 & 0xFF000000;
		}
		return addr;
	}
	
	public short byteTOshort(byte[] verByte) {
		// Reads only the first two bytes, big-endian, so {0x00,0x14} gives 20.
		return (short) (verByte[1] & 0xFF | (verByte[0] << 8 & 0xFF00));
	}
    
	/**
	 * 把short转化为byte[]
	 * 
	 * @param:短整形占2位！
	 * @return Tag字段信息
	 */
	
	public byte[] contructShort(short TAG) {
		if (SrTAG != null) {
			SrTAG = null;
		}
		// A new array is made on each call, so arrays returned earlier keep their contents even
		// though the field is reused.
		SrTAG = new byte[2];
		SrTAG[1] = (byte) TAG;
		SrTAG[0] = (byte) (TAG >> 8);
		return SrTAG;
	}
	
	/**
	 *
	 * 
	 * @param: 请保证传来的是2位值！ 将Value的长度转化成Byte[]
	 */
	public byte[] contructIntTo2B(int bufLen) {
		if (SrBufLen != null) {
			SrBufLen = null;
		}
		SrBufLen = new byte[2];
		// Keeps only the low 16 bits. Example: 300 becomes {0x01,0x2C}.
		SrBufLen[1] = (byte) bufLen;
		SrBufLen[0] = (byte) (bufLen >> 8);
		return SrBufLen;
	}
	/**
	 *
	 * 
	 * @param: 请保证传来的是4位值！将Value的长度转化成Byte[]
	 */
	public byte[] contructIntTo4B(int bufLen) {
		if (SrBufLen != null) {
			SrBufLen = null;
		}
		// SrBufLen is shared with contructIntTo2B, but each call allocates a new array, so results
		// already returned stay intact.
		SrBufLen = new byte[4];
		SrBufLen[0] = (byte) (bufLen >> 24);
		SrBufLen[1] = (byte) (bufLen >> 16);
		SrBufLen[2] = (byte) (bufLen >> 8);
		SrBufLen[3] = (byte) (bufLen);
		return SrBufLen;
	}
	/**
	 * 将获取的字节转化为字符串
	 * 
	 * @param: 字节
	 * @return 按16进制转化成字符串　如：b[0]=1,b[1]=7 ---> 返回字符串：0107
	 */
	public String byteToHexString(byte[] b) {
		if (hexString == null) {
			hexString = new StringBuffer();
		}
		// The one StringBuffer is cleared and reused; the String returned is a separate copy.
		// Example: {0x0A,(byte)0xFF} gives "0AFF".
		hexString.setLength(0);
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);

			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			hexString.append(hex.toUpperCase());
		}
		return hexString.toString();
	}
	/**
	 * 将十六进制字符串转化为byte[]
	 */
	public byte[] hexStr2Bytes(String src) {
		// Spaces are removed and letters upper-cased before parsing. An odd trailing digit is
		// dropped by the division below, and a character that is not hex makes Integer.decode
		// throw NumberFormatException.
		src = src.trim().replace(" ", "").toUpperCase(Locale.US);
		int m = 0, n = 0;
		int iLen = src.length() / 2; // 两个字符表示一个字节,所以字节数组长度是字符串长度除以2
		byte[] ret = new byte[iLen];

		for (int i = 0; i < iLen; i++) {
			m = i * 2 + 1;
			n = m + 1;
			// Parses each pair of characters as one byte, so "4a4c" gives {0x4A,0x4C}.
			ret[i] = (byte) (Integer.decode("0x" + src.substring(i * 2, m)
					+ src.substring(m, n)) & 0xFF);
		}
		return ret;
	}
   
    /**
     * 向上取整到16的倍数
     * @param shu
     * @return
     */
	public int calu16(int shu) {//计算
		// Rounds up to a multiple of 16: 0 gives 0, 16 gives 16, and 17 gives 32.
		int new_shu = 0;
		int n = shu / 16;
		int m = shu % 16;// 余数
		if (m == 0) {
			new_shu = n * 16;
		} else {
			new_shu = 16 * (n + 1);
		}
		return new_shu;
	}

	/**
	 * Rounds up to a multiple of 4: 5 gives 8, and 0 gives 0.
	 */
	public int calu4(int shu) {//计算
		int new_shu = 0;
		int n = shu / 4;// 商
		int m = shu % 4;// 余数
		if (m == 0) {
			new_shu = n * 4;
		} else {
			new_shu = 4 * (n + 1);
		}
		return new_shu;
	}
	
	private byte[] buString(String str) {
		int byteLen = str.getBytes().length;
		// The shortfall is measured in encoded bytes, but it is filled with one-byte '0'
		// characters. Example: "abcde" becomes "abcde000".
		int bu0 = calu4(byteLen) - byteLen;
		for (int i = 0; i < bu0; i++) {
			str = str + "0";// 不够4的倍数时末尾填充'0'
		}
		return str.getBytes();
	}
	
	
	/*********************************************
	 * 下载数据库的命令包:20字节头 + 4字节crc32
	 ***************************************************/
	public byte[] sendDownloadCmd(int version, short doneDBCmd) {
		// The packet is only the header and the CRC, so its length is fixed at 20 + 4 = 24.
		int bufLen = 24;
		byte[] SrHead = proNetSrHead(version, bufLen, doneDBCmd);

		byte[] dataExceptCrc = new byte[SrHead.length];
		System.arraycopy(SrHead, 0, dataExceptCrc,0, SrHead.length);

		byte[] checkSrCrc = proCrc32(dataExceptCrc);
		byte[] allData = new byte[SrHead.length + checkSrCrc.length];
		System.arraycopy(dataExceptCrc, 0, allData,0, SrHead.length);
		System.arraycopy(checkSrCrc, 0, allData, SrHead.length, checkSrCrc.length);

		return allData;
	}
	
}
