/*
 * Holds one device's identity and keys (version, user name, UUID, IP, port, encryption and
 * decryption key) and exchanges framed packets with it over two transports: a local TcpWlan thread
 * created by connect, and a wide-area TcpServer passed to the second constructor. Outgoing
 * payloads are assembled by DeviceData.combindData and wrapped by giveTheDataValue with a key
 * taken from the fields or from OrmLiteDbOP, and each send stamps a time used for heartbeats.
 * Incoming packets enter through receiveJData, which reads the 24-byte header, decrypts with
 * D_dekey unless told not to, and passes non-error payloads to DepartPlaintext. The first
 * constructor sets only deviceWlandata and the second only deviceNetData and netThread, so the LAN
 * and WAN methods each need their matching constructor.
 */
package com.cyritra.device;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.cyritra.code.AESTest;
import com.cyritra.data.DepartPlaintext;
import com.cyritra.data.DeviceData;
import com.cyritra.db.OrmLiteDbOP;
import com.cyritra.db.bean.DbDevices;
import com.cyritra.debug.utils.Jlog;
import com.cyritra.tools.BufChangeHex;
import com.cyritra.tools.SendPro;
import com.cyritra.tools.UtilsNet;

public class DeviceFoo {
	private boolean DBG = false;
	private String TAG = "DeviceFoo";
	private int Dversion;
	private String Dname;
	private String Dip;
	private int Dport;
	private String Duuid;
	/**
	 * Encryption key used for LAN activation packets; speakJData resets it to the decryption key.
	 */
	private String D_enkey;
	/**
	 * Decryption key for incoming LAN packets; changeKeyFun also sends it as the new key.
	 */
	private String D_dekey;
	private int userid;
	private int DdevClass;

	private int DdNum;
	public int foolistID;
	private boolean Dconned = false;
	private DepartPlaintext departDevMsg;
	private TcpWlan dev_thread;
	private Context context;
	private Handler deviceConnectedHandler;
	private DhcpInfo dhcpInfo;
	private WifiManager my_wifiManager;
	private OrmLiteDbOP operate;// 数据库操作对象

	// ------------------------------

	private SendPro sendp;
	private long sendTime;
	/**
	 * Kept behind synchronized accessors so a read from another thread sees the whole 64-bit
	 * value.
	 */
	private long sendDataTime;

	// -------------------------------------
	private DbDevices devChange;
	private DeviceData deviceWlandata;

	/**
	 * LAN-only setup: deviceNetData and netThread stay null, so the WAN send methods cannot be
	 * used on this instance.
	 */
	public DeviceFoo(Context context, Handler deviceClientHandler) {
		this.context = context;
		sendp = new SendPro();
		departDevMsg = new DepartPlaintext(context, deviceClientHandler);
		operate = new OrmLiteDbOP(context);
		deviceWlandata = new DeviceData();
	}

	/**
	 * WAN setup: deviceWlandata stays null, so sendHeartBeatPackage builds nothing and returns
	 * false, and the other LAN packet builders cannot run.
	 */
	public DeviceFoo(Context context, Handler deviceClientHandler,
			Handler devStatusHandler, TcpServer mynetThread) {
		this.context = context;
		sendp = new SendPro();
		departDevMsg = new DepartPlaintext(context, deviceClientHandler);
		operate = new OrmLiteDbOP(context);
		deviceNetData = new DeviceData();
		deviceConnectedHandler = devStatusHandler;
		netThread = mynetThread;
	}

	/**
	 * add(激活)时连接网络前设置数据，在线程中获取
	 * 
	 * @param userVersion
	 * @param NetName
	 *            用户名
	 * @param strUUID
	 *            设备特征码
	 * @param ipAdress
	 *            设备地址
	 * @param module
	 *            端口号
	 */
	private void setInputAddData(int userVersion, String NetName,
			String strUUID, String ipAdress, int module) {
		// 从数据库中查询设备
		devChange = operate.queryDevice(userVersion, strUUID, NetName);
		// A device already in the database gets its stored key as both encryption and decryption
		// key; otherwise both keys keep their earlier values.
		if (devChange != null)
			setEnkeyFromData(userVersion, NetName, strUUID, devChange.getDBdkey());
		// 设置UUID
		setDuuid(strUUID);
		// 版本（短整型）
		setDversion(userVersion);
		// 设置设备IP地址
		setDipn(ipAdress);
		// 设置设备端口号
		setDport(module);
		// 设置用户名
		setDname(NetName);
	}

	/*
	 * 激活时设置信息，包含激活时的钥匙
	 */
	public void setInputActData(int userVersion, String NetName,
			String strUUID, String key) {
		int UserId = operate.queryUserId(userVersion, NetName);// 获取用户ID
		setUserID(UserId);
		setDuuid(strUUID);// 设备特征码
		setDversion(userVersion);// 版（短整型）本
		setDname(NetName);// 设备名称
		// Activation uses one key in both directions.
		setDdekey(key);// 解密钥匙
		setDenkey(key);// 加密钥匙
	}

	/*
	 * 修改钥匙时设置信息，设备不在数据库中时同时设置加密钥匙
	 */
	public void setInputChangeData(int userVersion, String NetName,
			String strUUID, String key) {
		devChange = operate.queryDevice(userVersion, strUUID, NetName);
		// A device not yet stored also takes the key for encryption; for a stored device only the
		// decryption key changes, so changeKeyFun can send the new key under the old stored one.
		if (devChange == null)
			setDenkey(key);
		int UserId = operate.queryUserId(userVersion, NetName);
		setUserID(UserId);
		setDuuid(strUUID);
		setDversion(userVersion);
		setDname(NetName);
		setDdekey(key);
	}

	/*
	 * 用给定的钥匙同时设置加密和解密钥匙
	 */
	private void setEnkeyFromData(int userVersion, String NetName,
			String strUUID, String key) {
		setDdekey(key);
		setDenkey(key);
	}

	// 从数据库中获取钥匙
	private byte[] getEnKeyFromDB(int userVersion, String NetName,
			String strUUID) {
		devChange = operate.queryDevice(userVersion, strUUID, NetName);
		// Overwrites devChange and requires the device row to exist.
		return devChange.getDBekey().getBytes();
	}

	public void setDconned(boolean conned) {
		this.Dconned = conned;
	}

	public boolean getDconned() {
		return Dconned;
	}

	// -----------------------------------------
	public void setDversion(int version) {
		this.Dversion = version;
	}

	public int getDversion() {
		return Dversion;
	}

	public void setUserID(int userID) {
		this.userid = userID;
	}

	public int getUserID() {
		return userid;
	}

	public void setDname(String DevName) {
		this.Dname = DevName;
	}

	public String getDname() {
		return Dname;
	}

	// 设备唯一编码
	public void setDuuid(String DevId) {
		this.Duuid = DevId;
	}

	public String getDuuid() {
		return Duuid;
	}

	public void setDdekey(String DevKey) {
		this.D_dekey = DevKey;
	}

	public String getDdekey() {
		return D_dekey;
	}

	public void setDenkey(String DevKey) {
		this.D_enkey = DevKey;
	}

	public String getDenkey() {
		return D_enkey;
	}

	public void setDipn(String DevIp) {
		this.Dip = DevIp;
	}

	public String getDip() {
		return Dip;
	}

	public void setDport(int Module) {
		this.Dport = Module;
	}

	public int getDport() {
		return Dport;
	}

	public void setDdevClass(int devClass) {
		this.DdevClass = devClass;
	}

	public int getDdevClass() {
		return DdevClass;
	}

	public void setDNum(int devNum) {
		this.DdNum = devNum;
	}

	public int getDNum() {
		return DdNum;
	}

	// -----------------------------------------
	public void connect(int userVersion, String NetName, String strUUID,
			String ipAdress, int module, Handler deviceClientHandler,
			Handler devStatusHandler) {
		// Invalid input returns silently; NetName and userVersion are not checked.
		if ((strUUID == null) || (ipAdress == null) || (module <= 0)
				|| (deviceClientHandler == null)
				|| (devStatusHandler == null)) {
			return;
		}
		Jlog.d("XVXVXV", "  active--> 010  uuid: " + strUUID);
		// Identity and keys are filled in before the TcpWlan is built around this object.
		setInputAddData(userVersion, NetName, strUUID, ipAdress, module);
		dev_thread = new TcpWlan(this, context, deviceClientHandler,
				devStatusHandler);
		return;
	}

	public void closeWlanThread(String uuid) {
		if (dev_thread != null) {
			dev_thread.close(uuid);
		}
	}

	// 转换成两个字节的版本号
	private byte[] getVerBytes(int verNum) {
		return sendp.contructIntTo2B(verNum);
	}

	// 转换成两个字节的设备类型
	private byte[] getDevClassBytes(int verNum) {
		return sendp.contructIntTo2B(verNum);
	}

	private byte[] getDnum(int devNum) {
		return sendp.contructIntTo2B(devNum);
	}

	// 发送数据包
	private boolean sendJData(byte[] jsonData) {
		if (dev_thread != null && jsonData != null) {
			// The time is stamped before the send, so a failed send still updates it.
			setHeartExistTime(System.currentTimeMillis());// 记录数据发送时间
			return dev_thread.sendWlanData(jsonData);
		}
		return false;
	}

	// 记录数据发送时间
	public synchronized void setHeartExistTime(long sT) {
		this.sendDataTime = sT;
	}

	// 读取数据发送时间
	public synchronized long getHeartExistTime() {
		return sendDataTime;
	}

	// 收到socket消息
	public void receiveJData(byte[] data, String uuid, boolean noEncode) {
		// Header layout: bytes 20–21 hold the tag, bytes 22–23 the payload length (big-endian),
		// and the payload starts at byte 24.
		if ((data == null) || (data.length < 24)) {
			return;
		}
		byte[] datatag = new byte[2];
		System.arraycopy(data, 20, datatag, 0, 2);
		short datatagshort = sendp.byteTOshort(datatag);

		byte[] datacontent = new byte[2];
		System.arraycopy(data, 22, datacontent, 0, 2);
		// The masks undo sign extension, giving 0–65535; bytes 0x01, 0x2C give 256 + 44 = 300, and
		// a high byte of 0x80 gives 32768, not a negative number.
		int datalen = datacontent[1] & 0xff | datacontent[0] << 8
				& 0xff00;
		// A payload longer than the bytes present drops the packet; extra trailing bytes are
		// ignored.
		if (datalen > data.length - 24) {
			return;
		}
		/** 需要TCP含密数据转发的字节 */
		byte[] d_Plaintext = null;
		byte[] datavalueCipher = new byte[datalen];
		System.arraycopy(data, 24, datavalueCipher, 0, datalen);
		// 判断包是否含密，并分别做不同的处理
		if (noEncode) {
			d_Plaintext = datavalueCipher;
		} else {
			try {
				// A null D_dekey or a failed decryption is caught by the same handler, and the
				// packet is dropped.
				d_Plaintext = AESTest.decryptTCP(datavalueCipher,
						D_dekey.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		// Error-tagged packets are only logged, never handed on.
		if (UtilsNet.ERROR == datatagshort) {
			Jlog.d(TAG, "error  = "
					+ BufChangeHex.encodeHexStr(d_Plaintext));
		} else {
			speakJData(d_Plaintext);
		}

	}

	// *我们是客户端监听的时候
	private boolean tagWlan = false;// 设注册为假
	private int Srid = 0;
	private int Drid = 0;

	public void actKeyFun(String uuid) {
		// The fixed hex prefix and the current encryption key form the payload, which is wrapped
		// under that same key.
		outofStr = "00000000000000000010";
		byte[] outofDATA = sendp.hexStr2Bytes(outofStr);
		dataValue = deviceWlandata.combindData(outofDATA,
				D_enkey.getBytes());
		sendJData(deviceWlandata.giveTheDataValue(dataValue, uuid,
				D_enkey.getBytes(), tagWlan, Dversion, Srid, Drid, false, false));
	}

	public void changeKeyFun(String uuid) {
		String outofStr = "00000000000000000010";
		byte[] outofDATA = sendp.hexStr2Bytes(outofStr);
		// The packet is encrypted with the key stored in the database while the payload carries
		// D_dekey, so the new key travels under the old one.
		byte[] keyBytes = operate.queryDeviceEnkey(Dversion, Dname, Duuid)
				.getBytes();
		byte[] dataValue = deviceWlandata.combindData(outofDATA,
				D_dekey.getBytes());
		sendJData(deviceWlandata.giveTheDataValue(dataValue, uuid, keyBytes,
				tagWlan, Dversion, Srid, Drid, false, false));
	}

	private byte[] heartBeatPkg;

	public boolean sendHeartBeatPackage() {
		// With the WAN constructor deviceWlandata is null, so heartBeatPkg keeps whatever value it
		// already had.
		if (deviceWlandata != null)
			heartBeatPkg = deviceWlandata.heartBeatPackage(false, Dversion, 0,
					0);
		if (heartBeatPkg != null)
			return sendJData(heartBeatPkg);
		else
			return false;
	}

	/** 设备控制  */
	private byte[] keyBytes;
	private byte[] dataValue;

	public void listenJData(int dVer, String Name, String dno, int devClass,
			int num, short cmNum, byte[] ctData, boolean noEncode,
			boolean bigDataCode) {
		if (noEncode) {
			keyBytes = null;
		} else {
			// The stored decryption key from the database encrypts the outgoing command; with
			// noEncode the key is null and the flag is passed on too.
			keyBytes = operate.queryDeviceDekey(dVer, Name, dno).getBytes();
		}
		// The payload is the two-byte device class, the two-byte number, the command number and
		// the command data; a null result sends nothing.
		byte[] dataValueforListen = deviceWlandata.combindData(
				getDevClassBytes(devClass), getDnum(num), cmNum, ctData);
		if (dataValueforListen != null) {
			sendJData(deviceWlandata.giveTheDataValue(dataValueforListen, dno,
					keyBytes, tagWlan, Dversion, Srid, Drid, noEncode,
					bigDataCode));
		}
	}

	private void speakJData(byte[] data) {
		// Whichever branch runs, the decryption key is copied into both key fields before the
		// payload is handed to DepartPlaintext.
		if ((D_enkey != null) && (D_dekey != null)) {
			setEnkeyFromData(Dversion, Dname, Duuid, D_dekey);
		} else {
			setEnkeyFromData(Dversion, Dname, Duuid, D_dekey);
		}
		departDevMsg.setAppTCPUIMessage(data, this);
	}

	// **************************************超远程TCPAPP******************************************************
	private TcpServer netThread;// 广域网程序
	private DeviceData deviceNetData;
	private DbDevices srDevChange;

	// 发送数据
	private boolean sendNetData(int myversion, byte[] jsonData) {
		if (netThread != null && jsonData != null) {
			setNetHeartBeatTime(System.currentTimeMillis());
			// Every WAN packet is sent as UtilsNet.SEND_USER_DATA.
			return netThread.ServerSend(jsonData, UtilsNet.SEND_USER_DATA);
		}
		return false;
	}

	/**
	 * false until setTagNet changes it; passed into every WAN packet and heartbeat.
	 */
	private boolean tagNet;// 设注册为假
	/**
	 * TmpSrid and TmpDrid are reloaded from the database by setNetDridSrid before each WAN packet.
	 */
	private int TmpSrid;
	private int TmpDrid;
	private byte[] TmpEnkey;

	public void setTagNet(boolean data) {
		tagNet = data;
	}

	public boolean getTagNet() {
		return tagNet;
	}

	// 注册开始密钥的交换工作
	String outofStr;

	public void actSrKeyFun(int version, String netName, String netCode,
			String init_codekey) {
		// An unknown device sends nothing and leaves the keys unchanged.
		srDevChange = operate.queryDevice(version, netCode, netName);
		if (srDevChange == null)
			return;
		// Both key fields and the packet's key become the initial key, and the ids are refreshed
		// before the packet is built.
		setDenkey(init_codekey);
		setDdekey(init_codekey);
		setNetDridSrid(version, netName, netCode);// 设备同步开始啦
		// 加入对所有的信息，都加密
		outofStr = "00000000000000000010";
		byte[] outofDATA = sendp.hexStr2Bytes(outofStr);
		byte[] dataValue = deviceNetData.combindData(outofDATA,
				init_codekey.getBytes());
		sendNetData(version, deviceNetData.giveTheDataValue(dataValue, netCode,
				init_codekey.getBytes(), tagNet, version, TmpSrid, TmpDrid,
				false, false));
	}

	public void changeSrKeyFun(int version, String netName, String netCode,
			String new_codekey) {
		srDevChange = operate.queryDevice(version, netCode, netName);
		if (srDevChange == null)
			return;
		setNetDridSrid(version, netName, netCode);
		// The packet is encrypted with the stored old encryption key, the payload carries the new
		// key, and only the decryption key field is updated.
		TmpEnkey = operate.queryDeviceEnkey(version, netName, netCode)
				.getBytes();
		setDdekey(new_codekey);
		String outofStr = "00000000000000000010";
		byte[] outofDATA = sendp.hexStr2Bytes(outofStr);
		byte[] dataValue = deviceNetData.combindData(outofDATA,
				new_codekey.getBytes());
		sendNetData(version, deviceNetData.giveTheDataValue(dataValue, netCode,
				TmpEnkey, tagNet, version, TmpSrid, TmpDrid, false, false));
	}

	// 广域网监听
	public void listenNetData(int myversion, String netName, String netCode,
			int devClass, int Num, short device_cmd_num, byte[] cmd_data,
			boolean noEncode) {
		// No device lookup comes first here; the encryption key is read directly through
		// queryDeviceEnkey.
		byte[] dataValue = deviceNetData.combindData(
				sendp.contructIntTo2B(devClass), sendp.contructIntTo2B(Num),
				device_cmd_num, cmd_data);
		TmpEnkey = operate.queryDeviceEnkey(myversion, netName, netCode)
				.getBytes();
		setNetDridSrid(myversion, netName, netCode);// 用户与设备的DRID SRID
		sendNetData(
				myversion,
				deviceNetData.giveTheDataValue(dataValue, netCode, TmpEnkey,
						tagNet, myversion, TmpSrid, TmpDrid, noEncode, false));
	}

	// 记录数据发送时间
	public void setNetHeartBeatTime(long sT) {
		this.mNetHeartBeatTime = sT;
	}

	// 读取数据发送时间
	public long getNetHeartBeatTime() {
		return mNetHeartBeatTime;
	}

	private long mNetHeartBeatTime;

	public boolean sendNetHeartBeatPackage(int myversion, String netName,
			String netCode) {
		// The ids are reloaded from the database for every heartbeat.
		setNetDridSrid(myversion, netName, netCode);
		return sendNetData(myversion, deviceNetData.heartBeatPackage(tagNet,
				myversion, TmpSrid, TmpDrid));
	}

	/**
	 * SRID comes from the user row and DRID from the device row; each call overwrites both fields.
	 */
	private void setNetDridSrid(int version, String netName, String netCode) {
		TmpSrid = operate.queryUserSrid(version, netName);
		TmpDrid = operate.queryDeviceDrid(version, netCode, netName);
	}

	/**
	 * Set through setNetDevice; WAN packets use TmpDrid from the database, not this field.
	 */
	private int ndrid;

	public void setDdrid(int data) {
		ndrid = data;
	}

	public int getDdrid() {
		return ndrid;
	}

	/**
	 * Records identity only; keys, IP and port are left unchanged.
	 */
	public void setNetDevice(int userVersion, String NetName, String strUUID,
			int netDdrid) {
		setDversion(userVersion);
		setDname(NetName);
		setDuuid(strUUID);
		setDdrid(netDdrid);
	}
	// **************************************超远程TCPAPP******************************************************
}
