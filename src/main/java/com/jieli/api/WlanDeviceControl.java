/*
 * Coordinates Wi-Fi devices and devices reached through a server for an Android app. The
 * constructors start a heartbeat monitor and post the server address to ipHandler, which then
 * builds and starts the TcpServer. Device events, heartbeat losses and server packets all pass
 * through deviceExistHandler as message codes. Those codes add DeviceFoo entries to foosList or
 * remove them, and hand decoded server replies to upToUIMsg or srToUIMsg. Public methods look
 * devices up in foosList or the database helper and send commands either to the device or through
 * tcpSr, which needs code 20 to have set netConnected first. Results and errors reach the UI
 * through UpToUI on the caller's handler.
 */
package com.jieli.api;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.cyritra.HeartBeat.HeartBeatCallbackListener;
import com.cyritra.HeartBeat.HeartBeatMonitor;
import com.cyritra.code.AESTest;
import com.cyritra.data.DepartPlaintext;
import com.cyritra.data.RcvServerStaticConstruct;
import com.cyritra.data.UpToUI;
import com.cyritra.db.OrmLiteDbOP;
import com.cyritra.db.bean.DDevices;
import com.cyritra.db.bean.DbDevices;
import com.cyritra.db.bean.DbUsers;
import com.cyritra.debug.utils.Jlog;
import com.cyritra.device.DeviceFoo;
import com.cyritra.device.DeviceFooList;
import com.cyritra.device.MergeFun;
import com.cyritra.device.TcpServer;
import com.cyritra.device.UdpWlanServer;
import com.cyritra.tools.ComTools;
import com.cyritra.tools.NetworkEnable;
import com.cyritra.tools.RcvPro;
import com.cyritra.tools.SendPro;
import com.cyritra.tools.UtilsNet;
import com.cyritra.tools.UtilsWlan;
import com.og.tracerouteping.ui.TraceWebIP;

import java.util.Arrays;
import java.util.List;

/**
 * Must be constructed on a thread with a Looper, because its handlers use the no-argument Handler
 * constructor, which binds to the current thread's looper.
 */
public class WlanDeviceControl {
	private String TAG = "WlanDeviceControl";
	private Context ctx;
	private Handler h;
	private Handler iportHandler;
	/**
	 * addDevice returns -1 when it rejects a device or finds a duplicate, and 1 when it has
	 * requested a connection thread.
	 */
	private int ERROR_CODE = -1;
	private int DEV_ADD_SUSS = 1;
	private NetworkEnable mNetworkEnable;
	private UpToUI toUI;

    private DepartPlaintext departMsg;
	private OrmLiteDbOP operate;
	private DeviceFooList foosList;
	private MergeFun mergeThr;
	private TcpServer tcpSr;
	private HeartBeatMonitor mHeartBeatMonitor;
	private UdpWlanServer mWlanServer;
	private boolean WLAN_SERVER = false;
	private TraceWebIP mTraceWebIP;
	private ComTools tools;

	/**
	 * Field initializers, including ipHandler and mHeartBeatCallbackListener, run before this
	 * body, so both are non-null when they are registered or posted here.
	 */
	public WlanDeviceControl(Context c, Handler handler) {
		ctx = c;
		h = handler;
		tools = new ComTools();
		mNetworkEnable = new NetworkEnable(ctx);
		departMsg = new DepartPlaintext(ctx,h);
		mWlanServer = new UdpWlanServer(c, h, UtilsWlan.SERVER_IP, UtilsWlan.SERVER_PORT);
		toUI = new UpToUI(h, c);
		operate = new OrmLiteDbOP(ctx);
		mergeThr = new MergeFun(ctx);
		mHeartBeatMonitor = new HeartBeatMonitor();
		mHeartBeatMonitor.registerListener(mHeartBeatCallbackListener);
		mHeartBeatMonitor.start();
		foosList = new DeviceFooList(mHeartBeatMonitor);
		// Posting the address defers TcpServer creation to the looper, so tcpSr is still null when
		// the constructor returns.
		sendMsgToHandler(ipHandler, 1, UtilsNet.NET_SERVER_PORT, UtilsNet.NET_SERVER_IP);
	}
	
	/**
	 * Same setup as the two-argument constructor, except that the heartbeat monitor gets the
	 * caller's HeartBeatTimes.
	 */
	public WlanDeviceControl(Context c, Handler handler, long HeartBeatTimes) {
		ctx = c;
		h = handler;
		tools = new ComTools();
		mNetworkEnable = new NetworkEnable(ctx);
		departMsg = new DepartPlaintext(ctx,h);
		mWlanServer = new UdpWlanServer(c, h, UtilsWlan.SERVER_IP, UtilsWlan.SERVER_PORT);
		toUI = new UpToUI(h, c);
		operate = new OrmLiteDbOP(ctx);
		mergeThr = new MergeFun(ctx);
		mHeartBeatMonitor = new HeartBeatMonitor(HeartBeatTimes);
		mHeartBeatMonitor.registerListener(mHeartBeatCallbackListener);
		mHeartBeatMonitor.start();
		foosList = new DeviceFooList(mHeartBeatMonitor);
		sendMsgToHandler(ipHandler, 1, UtilsNet.NET_SERVER_PORT, UtilsNet.NET_SERVER_IP);
	}
	
	/**
	 * Calls setWifiEnabled only when the requested state differs from the current one; asking for
	 * the current state does nothing.
	 */
	public void toggleWiFi(boolean status) {  
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);    
        if (status && !wifiManager.isWifiEnabled()) {    
            wifiManager.setWifiEnabled(true);    
        } else if (!status && wifiManager.isWifiEnabled()) {    
            wifiManager.setWifiEnabled(false);    
        }    
    } 
	
	/**
	 * Reposts heartbeat timeouts to deviceExistHandler as what 0, with arg1 4 for Wi-Fi devices
	 * and 8 for server devices, so removal runs on the handler's thread rather than inside the
	 * monitor callback.
	 */
	private HeartBeatCallbackListener mHeartBeatCallbackListener = new HeartBeatCallbackListener() {
		@Override
		public void onWlanDeviceHeartBeatStop(DeviceFoo Device) {
			sendMsgToHandler(deviceExistHandler, 0,
					4, Device);
		}

		@Override
		public void onNetDeviceHeartBeatStop(DeviceFoo Device) {
			sendMsgToHandler(deviceExistHandler, 0,
					8, Device);
		}
	};

	/**
	 * Receives the server address as obj and the port as arg1. What 1 and 2 act the same except
	 * for the code forwarded to iportHandler, and sendMsgToHandler skips that forward when
	 * iportHandler is null.
	 */
	private Handler ipHandler = new Handler() {
		private boolean DBG = false;

		public void handleMessage(Message iMsg) {
			switch (iMsg.what) {
			case 1:
				sendMsgToHandler(iportHandler, 1, iMsg.arg1,
						iMsg.obj);
				if (DBG)
					Jlog.d(TAG, "iHandler Ip = " + iMsg.obj + ":" + iMsg.arg1);
				// Each message replaces tcpSr with a newly started server that reports to both the
				// caller's handler and deviceExistHandler.
				tcpSr = new TcpServer(h, deviceExistHandler, ctx,
						(String) iMsg.obj, iMsg.arg1);
				tcpSr.start();
				break;
			case 2:
				sendMsgToHandler(iportHandler, 2,
						iMsg.arg1, iMsg.obj);
				if (DBG)
					Jlog.d(TAG, "iHandler 2 Ip = " + iMsg.obj + ":" + iMsg.arg1);
				tcpSr = new TcpServer(h, deviceExistHandler, ctx,
						(String) iMsg.obj, iMsg.arg1);
				tcpSr.start();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Set only by deviceExistHandler code 20; every server command method checks it before using
	 * tcpSr.
	 */
	private boolean netConnected = false;
	/**
	 * Holds the AES-decrypted key from the most recent UPDATEBIND reply.
	 */
	private byte[] decodeDeviceKey;
	/**
	 * Dispatches device and server events by what: 0 heartbeat lost, 10 Wi-Fi device ready, 12
	 * server device bound, 20 server connected, 23 device data, 24 server heartbeat, 26 server
	 * reply. In this class only codes 10 and 12 add entries to foosList.
	 */
	private Handler deviceExistHandler = new Handler() {
        public void handleMessage(Message dMsg) {
        	DeviceFoo device;
        	switch (dMsg.what) {
			// heartbeat lost: arg1 8 = net device, 4 = wlan device
			case 0:
				// foosList was built around the monitor, so removal holds the same lock object
				// that the monitor exposes for its device list.
				synchronized (mHeartBeatMonitor.mDevicelistLocker) {
					if (dMsg.arg1 == 8) {
						DeviceFoo tmpDevice = (DeviceFoo) dMsg.obj;
						
						if(tmpDevice!=null){
							toUI.setMsgArg(UtilsWlan.CONN_STATUS_MSG, 8, tmpDevice.getDuuid());
						}
						// A server device is only dropped from the in-memory list here; its
						// database row stays.
						foosList.removeDevFoo(tmpDevice);
						
					} else if (dMsg.arg1 == 4) {
						DeviceFoo tmpDevice = (DeviceFoo) dMsg.obj;
						toUI.setMsgArg(UtilsWlan.CONN_STATUS_MSG, 4, tmpDevice.getDuuid());
						// A Wi-Fi device is also disconnected: disConnectDevice closes its thread
						// and then removes it from foosList.
						disConnectDevice(tmpDevice.getDversion(),tmpDevice.getDname(), tmpDevice.getDuuid());
					}
				}
				break;
			case 10:
				device = (DeviceFoo) dMsg.obj;
				device.setTagNet(false);
				foosList.addDevFoo(device);
				// A Wi-Fi device is written to the database on first sight, and a row that already
				// matches its version, name and uuid is not duplicated. Code 12 writes nothing;
				// for server devices BIND_DEV updates the stored drid instead.
				if(false ==isExistDB(device))
					operate.addDeviceWlan(device.getDname(), device.getDuuid(), device.getDversion());
				break;
			case 12:
				device = (DeviceFoo) dMsg.obj;
				device.setTagNet(true);
				foosList.addDevFoo(device);
				break;
			case 20:
				netConnected = true;
				break;
        	case 23:
				// Only SEND_DEV_DATA payloads are decoded; any other arg1 leaves the message
				// unhandled.
				if (dMsg.arg1 == UtilsNet.SEND_DEV_DATA) {
					RcvPro mTranData = RcvPro.createRcvSrPro((byte[])dMsg.obj);
					srToUIMsg(mTranData.SrVersion, mTranData.SrDrid,
							mTranData.SrSrid, mTranData.SrCharterBuf, UtilsNet.SEND_DEV_DATA);
				} else {
					return;
				}
       			break;
			// net heartbeat: refresh the matching device's time
			case 24:
				DDevices mNetDevice = (DDevices) dMsg.obj;
				// Every list entry that matches name, version and uuid gets the current time, not
				// only the first, because the loop never breaks.
				for(DeviceFoo netRefreshTimeDev:foosList.deviceFoosList()){
					if(netRefreshTimeDev.getDname().equals(mNetDevice.getDBname())&&
					   netRefreshTimeDev.getDversion()==mNetDevice.getDBversion()&&
					   netRefreshTimeDev.getDuuid().equals(mNetDevice.getDBuuid()))
					{
						netRefreshTimeDev.setNetHeartBeatTime(System.currentTimeMillis());
					}
				}
				break;
        	case 26:
				revFromServer((DDevices) dMsg.obj);
				break;

			default:
				break;
			}
        }

		// Returns true when any stored row for this version and name has the device's uuid; a null
		// query result counts as absent.
		private boolean isExistDB(DeviceFoo device) {
			List<DbDevices> devlist = operate.queryDevices(device.getDversion(), device.getDname());
			if(devlist == null)		return false;
			for(DbDevices dev : devlist){
				if(dev!=null)
					if(dev.getDBuuid().equals(device.getDuuid()))
						return true;
			}
			return false;
		}
	};

	/**
	 * Parses a server packet and routes it. A reply whose command equals the device's pending
	 * command goes to upToUIMsg with that command. An unsolicited SEND_DEV_DATA is reposted as
	 * code 23, and an INFORM push goes to upToUIMsg as INFORM. Any other command is dropped, and
	 * the pending command is tested before the two push types.
	 */
	public void revFromServer(DDevices netDevice) {
		RcvPro ser = RcvPro.createRcvSrPro(netDevice.getDeviceData());

		RcvServerStaticConstruct charterSer = RcvServerStaticConstruct
				.createNetSrCharterBuf(ser.SrCharterBuf);
		// deviceTag is a static field read right after createNetSrCharterBuf. An error stops all
		// further routing and reports code 22 with the server's value text.
		if (RcvServerStaticConstruct.deviceTag == UtilsNet.ERROR) {
			toUI.setMsgArg(UtilsNet.CONN_ERROR,
					22, charterSer.valueData);
			return;
		}

		if (tools.checkSrCMD(ser.SrCmd, netDevice.getDevCMD())) {
			upToUIMsg(ser.SrVersion, ser.SrDrid, ser.SrSrid,
					netDevice.getDevCMD(), ser.SrCharterBuf, netDevice);
		} else if (UtilsNet.SEND_DEV_DATA == ser.SrCmd )
		{
			sendMsgToHandler(deviceExistHandler, 23,
					UtilsNet.SEND_DEV_DATA,
					netDevice.getDeviceData());
		}else if (tools.checkSrCMD(ser.SrCmd, UtilsNet.INFORM)) {
			upToUIMsg(ser.SrVersion, ser.SrDrid, ser.SrSrid,
					UtilsNet.INFORM, ser.SrCharterBuf, netDevice);
		}
	}

	/**
	 * Decodes the tag-length-value body of one server reply. The fields loginName, strUUID and
	 * bindsDrid are shared across calls, so BIND_DEV, UPDATEBIND and DOWNFILE file their results
	 * under whatever name the last LOGIN reply stored.
	 */
	private void upToUIMsg(int version, int srid, int drid, short cmd, byte[] charterData, DDevices netDevice){
		
		switch (cmd) {
			case UtilsNet.LOGIN:
				DbDevices dev;
				RcvPro mRcv = RcvPro.createRcvSr2Values(charterData);
				// Kept in fields for later replies, which store devices and keys under this name.
				loginName = mRcv.NetloginName;
				loginSrid = mRcv.NetValues_srid;
				Jlog.d(TAG, loginName+":"+loginSrid);
				operate.addUserInform(loginName,netDevice.getDBpwd(),version);		
				operate.UpDateUserRID(version, loginName, loginSrid);
				// Copies the server-assigned srid and the stored password onto the device's server
				// connection object.
				netDevice.getTser().setTmpSrid(loginSrid);
				netDevice.getTser().setNetPwd(netDevice.getDBpwd());
				toUI.setMsgArg(UtilsNet.LOGIN_USER,
						12, loginName);
				break;
				
			case UtilsNet.INFORM:
				DDevices userBindsDev;
				// Needs 12 bytes: a 2-byte tag, a 2-byte length, a 4-byte drid at offset 4 and a
				// 4-byte status at offset 8.
				if (!hasBytes(charterData, 0, 12)) {
					return;
				}
				byte[] inform_tag = new byte[2];
				System.arraycopy(charterData, 0, inform_tag, 0, 2);
				byte[] inform_Len = new byte[2];
				System.arraycopy(charterData, 2, inform_Len, 0, 2);
				SendPro.bytesToInt(inform_Len);
				byte[] inform_value = new byte[4];
				System.arraycopy(charterData, 4, inform_value, 0, 4);
				int inform_drid = SendPro.bytesToInt(inform_value);
				
				byte[] status_value = new byte[4];
				System.arraycopy(charterData, 8, status_value, 0, 4);
				int  inform_status = SendPro.bytesToInt(status_value);
				
				// Status 1 only notifies the UI; any other status treats the device as offline.
				if(1 == inform_status)
				{
					toUI.setMsgArg(UtilsNet.Sr_INFORM, 7, "device online");
					break;
				}
				
				dev = operate.queryDevice(version, netDevice.getDBname(), inform_drid);
				if(dev == null){
					toUI.setMsgArg(UtilsNet.CONN_ERROR, 23, " no exist device !");
					return;
				}
				String off_net_uuid = dev.getDBuuid();
				int sSrid = operate.queryUserSrid(version, netDevice.getDBname());
				userBindsDev = new DDevices(version, netDevice.getDBname(),
						off_net_uuid, sSrid, inform_drid);
				// Going offline reuses the heartbeat-lost path (what 0, arg1 8). If the device is
				// not in foosList, the posted object is null and only the removal call runs.
				DeviceFoo deviceNet = getTmpDevice(version, netDevice.getDBname(), off_net_uuid);
				sendMsgToHandler(deviceExistHandler, 0, 8,
						deviceNet);
				break;
			case UtilsNet.BIND_DEV:
				// Layout is a 2-byte tag, a 2-byte length n, then n bytes of entries; n is checked
				// against the buffer before copying.
				if (!hasBytes(charterData, 0, 4)) {
					return;
				}
				byte[] bindtag = new byte[2];
				System.arraycopy(charterData, 0, bindtag, 0, 2);
				byte[] bindLen = new byte[2];
				System.arraycopy(charterData, 2, bindLen, 0, 2);
				int bindforlen = SendPro.bytesToInt(bindLen);
				if (!hasBytes(charterData, 4, bindforlen)) {
					return;
				}
				byte[] charterAllUUID = new byte[bindforlen];
				System.arraycopy(charterData, 4, charterAllUUID, 0,
						bindforlen);

				// each entry: 24-byte uuid followed by a 4-byte drid
				int nUUID = bindforlen / 28;
				// Example: n = 60 gives two entries, with uuids at 0 and 28 and drids at 24 and
				// 52; the 4 leftover bytes are ignored.
				for (int i = 0; i < nUUID; i++) {
					strUUID = tools.calcuUUID(charterAllUUID, 0 + i * 28);
					bindsDrid = tools.calcuDrid(charterAllUUID, 24 + i * 28);
					byte[] errorDridBytes = new byte[]{(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
					// A drid of four 0xff bytes means the server has no such device, and continue
					// skips the status message below for that entry.
					if(Arrays.equals(bindsDrid, errorDridBytes)){
						String charterbindStr = "not exist this devices on server!";
						toUI.setMsgArg(UtilsNet.CONN_ERROR, 23, charterbindStr);
						continue;
					}
					else{
						DeviceFoo bindNetDevice = new DeviceFoo(ctx, h,
								deviceExistHandler, netDevice.getTser());
						DeviceFoo tmpDev = getTmpDevice(version,
								netDevice.getDBname(), strUUID);
						// Only a uuid not yet in foosList gets a new server device, which is added
						// through code 12 and has its drid stored; an entry already present only
						// gets the status message.
						if (null != bindNetDevice && null == tmpDev) {
							bindNetDevice.setNetDevice(version, loginName,
									strUUID, SendPro.bytesToInt(bindsDrid));
							sendMsgToHandler(
									deviceExistHandler,
									12,
									7,
									bindNetDevice);
						
							operate.UpDateDeviceDRID(version, netDevice.getDBname(), strUUID,SendPro.bytesToInt(bindsDrid));	
						}
					}
					toUI.setMsgArg(UtilsWlan.CONN_STATUS_MSG,
							7, strUUID);
				}
				break;

			case UtilsNet.UPDATEBIND:
				if (!hasBytes(charterData, 0, 4)) {
					return;
				}
				byte[] updateltag = new byte[2];
				System.arraycopy(charterData, 0, updateltag, 0, 2);
				byte[] updateLen = new byte[2];
				System.arraycopy(charterData, 2, updateLen, 0, 2);
				int updateforlen = SendPro.bytesToInt(updateLen);
				// The second tag-length-value starts right after the uuid. Example: n = 12 puts
				// its tag at 16, its length at 18 and the key at 20, and both header fields are
				// checked before they are read.
				if (!hasBytes(charterData, 4, updateforlen) || !hasBytes(charterData, 4 + updateforlen, 4)) {
					return;
				}
				byte[] charterUpdateUUID = new byte[updateforlen];
				System.arraycopy(charterData, 4, charterUpdateUUID, 0, updateforlen);
				
				// The uuid is kept as a hex string of the raw bytes, the same form DELETEBIND uses
				// for its lookup.
				String update_net_uuid = RcvPro.byteToHexString(charterUpdateUUID);
				
				byte[] updateCodeltag=new byte[2];
				System.arraycopy(charterData, 4+updateforlen, updateCodeltag, 0, 2);
				byte[] updateCodeLen=new byte[2];
				System.arraycopy(charterData, 4+updateforlen+2, updateCodeLen, 0, 2);
				int updateCodeforlen = SendPro.bytesToInt(updateCodeLen);
				if (!hasBytes(charterData, 4+updateforlen+2+2, updateCodeforlen)) {
					return;
				}
				byte[] charterUpdateKey = new byte[updateCodeforlen];
				System.arraycopy(charterData, 4+updateforlen+2+2, charterUpdateKey, 0, updateCodeforlen);
				// A failed decryption abandons the reply without touching the database or the UI.
				try {
					decodeDeviceKey = AESTest.decrypt(charterUpdateKey);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// Turns the decrypted bytes into hex and then back into a string, which is stored
				// as the device key.
				String update_key = ComTools.hex2Str(RcvPro.byteToHexString(decodeDeviceKey));
			
					
				operate.UpDateDevice(version, loginName, update_net_uuid, update_key);
				
				toUI.setMsgArg(UtilsNet.BIND_DEVICE,
						2, update_net_uuid);
				break;

			case UtilsNet.DELETEBIND:
				DbDevices delDevice;
				if (!hasBytes(charterData, 0, 4)) {
					return;
				}
				byte[] deltag = new byte[2];
				System.arraycopy(charterData, 0, deltag, 0, 2);
				byte[] delLen = new byte[2];
				System.arraycopy(charterData, 2, delLen, 0, 2);
				int delforlen = SendPro.bytesToInt(delLen);
				if (!hasBytes(charterData, 4, delforlen)) {
					return;
				}
				byte[] charterDelUUID = new byte[delforlen];
				System.arraycopy(charterData, 4, charterDelUUID, 0, delforlen);
				String del_net_uuid = RcvPro.byteToHexString(charterDelUUID);
				
				// The device row must exist for this uuid and user. The row is not deleted here;
				// only the in-memory device is dropped through the heartbeat-lost path.
				delDevice = operate.queryDevice(version, del_net_uuid, netDevice.getDBname());
				if(delDevice == null){
					toUI.setMsgArg(UtilsNet.CONN_ERROR, 23, " no exist device !");
					return;
				}
				DeviceFoo device = getTmpDevice(version, netDevice.getDBname(), del_net_uuid);

				sendMsgToHandler(deviceExistHandler, 0, 8,
						device);
				break;

			case UtilsNet.DOWNFILE:
				if (!hasBytes(charterData, 0, 4)) {
					return;
				}
				byte[] downtag = new byte[2];
				System.arraycopy(charterData, 0, downtag, 0, 2);
				byte[] downLen = new byte[2];
				System.arraycopy(charterData, 2, downLen, 0, 2);
				int downforlen = SendPro.bytesToInt(downLen);
				if (!hasBytes(charterData, 4, downforlen)) {
					return;
				}
				byte[] charterAllUUIDKeys = new byte[downforlen];
				System.arraycopy(charterData, 4, charterAllUUIDKeys, 0,
						downforlen);
				
				// each entry: 24-byte uuid followed by a 16-byte key
				int nUUIDkey = downforlen/40;
				// The user's devices are cleared before the download is applied, so the server
				// list replaces the local one, and an n below 40 leaves none. Example: n = 80
				// gives two entries, with uuids at 0 and 40 and keys at 24 and 64.
				operate.delDevsOfUser(version, loginName);			
				for(int i=0;i<nUUIDkey;i++){
					strUUID = tools.calcuUUID(charterAllUUIDKeys, 0+i*40);
					bindKey = tools.calcuKey(charterAllUUIDKeys, 24+i*40);
					operate.addDownloadDevice(version, loginName, strUUID, bindKey);
				}

				toUI.setMsgArg(UtilsNet.DOWN_FINISH,
						1, "download ok");
				break;

			case UtilsNet.REGISTER:
				RcvPro registerRcv = RcvPro.createRcvSrValues(charterData);
				// A body that fails to parse is ignored.
				if (registerRcv == null)	return;
				String charterStr = registerRcv.NetValuesString;
				toUI.setMsgArg(UtilsNet.REGISTER_USER,
						11, charterStr);
				break;

			default:
				break;

		}
		
	}
	/**
	 * Handles device data relayed by the server. It checks the tag-length-value bounds, finds the
	 * database row by version, srid and drid, then the in-memory device by user id and uuid. It
	 * decrypts the value with that device's key string and hands the plaintext to departMsg.
	 * Bodies of 4 bytes or fewer are ignored.
	 */
	private void srToUIMsg(int srVersion, int srSrid, int srDrid,
			byte[] charterData, short cmd) {
		if (UtilsNet.SEND_DEV_DATA == cmd && charterData != null && charterData.length > 4){
			
			byte[] rcvdata = new byte[2];
			System.arraycopy(charterData, 0, rcvdata, 0, 2);
			byte[] rcvdataLen = new byte[2];
			System.arraycopy(charterData, 2, rcvdataLen, 0, 2);
			int rcvdataforlen = SendPro.bytesToInt(rcvdataLen);
			if (!hasBytes(charterData, 4, rcvdataforlen)) {
				return;
			}
			byte[] rcvdatavalue = new byte[rcvdataforlen];
			System.arraycopy(charterData, 4, rcvdatavalue, 0, rcvdataforlen);
			
			DbDevices onlineDev = operate.queryDevice(srVersion, srSrid, srDrid);
			if (onlineDev == null) {
				return;
			}
			DeviceFoo devFoo = getTmpDevice(srVersion, onlineDev.getUserid(),onlineDev.getDBuuid());
			try {
				valuedecode = AESTest.decryptTCP(rcvdatavalue,devFoo.getDdekey().getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			if (devFoo == null) {
				return;
			}
			departMsg.setAppTCPUIMessage(valuedecode, devFoo);
		}
	}


	/**
	 * Holds the last decrypted device payload passed to departMsg.
	 */
	private byte[] valuedecode;
	private byte[] bindsDrid;
	private String loginName;
	private String strUUID;
	private String bindKey;
	private int loginSrid;

	/**
	 * True when buf holds len bytes starting at offset. Comparing len with buf.length - offset
	 * avoids int overflow from offset + len. Example: with length 10 and offset 4, len may be at
	 * most 6, and offset 10 with len 0 is allowed.
	 */
	private static boolean hasBytes(byte[] buf, int offset, int len) {
		return buf != null && offset >= 0 && len >= 0 && offset <= buf.length
				&& len <= buf.length - offset;
	}

	/**
	 * Builds a message from what, arg1 and obj and posts it; with a null handler the message is
	 * silently discarded.
	 */
	private void sendMsgToHandler(Handler hand, int w, int arg1, Object o) {
		Message ipMsg = new Message();
		ipMsg.what = w;
		ipMsg.arg1 = arg1;
		ipMsg.obj = o;
		if (hand != null) {
			hand.sendMessage(ipMsg);
		}
	}
	
	int i = 0;
	private List<DeviceFoo> mOldDevList;
	private Thread sendUdp;
	private Thread rcvUdp;

	/**
	 * Linear scan of foosList that returns the first device matching version, user name and uuid,
	 * or null. username must not be null, because equals is called on it.
	 */
	private DeviceFoo getTmpDevice(int version, String username, String uuid) {
		if(foosList.deviceFoosList().size()>0){
			for (DeviceFoo d : foosList.deviceFoosList()) {
				if ((version == d.getDversion()) && username.equals(d.getDname())
						&& uuid.equals(d.getDuuid())) {
					return d;
				}
			}
		}

		return null;
	}
	/**
	 * Boolean form of getTmpDevice, used by addDevice for its duplicate check.
	 */
	private boolean getTmplistDevice(int version, String username, String uuid) {
		if(foosList.deviceFoosList().size()>0){
			for (DeviceFoo d : foosList.deviceFoosList()) {
				if ((version == d.getDversion()) && username.equals(d.getDname())
						&& uuid.equals(d.getDuuid())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Matches on the numeric user id instead of the name and is used for server-relayed data.
	 */
	private DeviceFoo getTmpDevice(int srVersion, int userid, String uuid) {
		if(foosList.deviceFoosList().size()>0){
			for (DeviceFoo d : foosList.deviceFoosList()) {
				if ((srVersion == d.getDversion()) && (userid == d.getUserID())
						&& uuid.equals(d.getDuuid())) {
					return d;
				}
			}
		}

		return null;
	}
	

	/**
	 * Closes every device's Wi-Fi thread, then empties foosList. Returns true only if the list was
	 * non-empty and ends empty; an already empty list returns false.
	 */
	private boolean disConnectAllTmpDevices() {
		if(foosList.deviceFoosList().size()>0) {
			for (DeviceFoo d : foosList.deviceFoosList()) {
				d.closeWlanThread(d.getDuuid());
			}
			foosList.removeDevFooList(foosList.deviceFoosList());
			if(foosList.deviceFoosList().size() == 0) return true;
			else return false;

		} else {
			return false;
		}
	}

	public void queryDeviceUser() {
		operate.queryallTBDevice();
		operate.queryallUser();

	}

	private boolean closeUdp() {
		mWlanServer.udpClose();
		return true;

	}

	public void startSearchDevices() {
		mWlanServer.startSearchThread();
	}

	public void stopSearchDevices() {
		mWlanServer.stopSearchThread();
	}

	/**
	 * Message sent to the UI when addDevice is called for an unknown user who is not the guest.
	 */
	String strUname = "please login !";
	
	/**
	 * An unknown guest user is created with the guest password, while any other unknown user gets
	 * error -3 and ERROR_CODE. A device already in foosList with the same version, user and uuid
	 * reports status 3. Otherwise a connection thread is requested and DEV_ADD_SUSS returned, and
	 * the device enters foosList only later through deviceExistHandler.
	 */
	public int addDevice(String username, int version,
			String uuid, String ip, int port) {
		DbUsers duser = operate.queryUser(version, username);
		if (duser == null) {
			if (username.compareTo(UtilsNet.GUESTUSER) != 0) {
				Jlog.d("XVXVXV", "  active--> 006  uuid: "+uuid);
				toUI.setMsgArg(UtilsNet.CONN_ERROR, -3,
						strUname);
				return ERROR_CODE;
			} else {
				Jlog.d("XVXVXV", "  active--> 005  uuid: "+uuid);
				operate.addUserInform(username, UtilsNet.GUESTPWD, version);
			}
		}
		if(foosList.deviceFoosList().size()>0){
			// Both branches inside the loop return, so its body runs once; getTmplistDevice itself
			// scans the whole list.
			for (DeviceFoo d : foosList.deviceFoosList()) {
				if (getTmplistDevice(version,username,uuid)) {
					toUI.setMsgArg(UtilsWlan.CONN_STATUS_MSG, 3, uuid);
					return ERROR_CODE;
				}
				mergeThr.setNewDeviceThread(version, username, uuid, ip, port,h,deviceExistHandler);				
				return DEV_ADD_SUSS;
			}
		}
		else{
			mergeThr.setNewDeviceThread(version, username, uuid, ip, port,h,deviceExistHandler);				
			return DEV_ADD_SUSS;
		}
		return ERROR_CODE;
	}

	/**
	 * Only devices currently in foosList are deleted; an offline device returns false and its
	 * database row is kept.
	 */
	public boolean deleteDevice(int version, String username, String uuid) {
		DeviceFoo d = getTmpDevice(version, username, uuid);
		if (d != null) {
			disConnectDevice(version, username, uuid);
			operate.delDevices(version, username, uuid);
			return true;
		}
		return false;
	}
	
	/**
	 * Disconnects and clears every in-memory device, then calls delallDevices before the per-user
	 * delete.
	 */
	public void deleteAllDevices(int version, String username) {
		disConnectAllTmpDevices();
		operate.delallDevices();
		foosList.removeDevFooList(foosList.deviceFoosList());
		operate.delDevsOfUser(version, username);
		return;
	}

	/**
	 * Closes the device's thread and removes it from foosList; returns false when no in-memory
	 * device matches.
	 */
	public boolean disConnectDevice(int version, String username, String uuid) {
		DeviceFoo d = getTmpDevice(version, username, uuid);
		if (d != null) {
			d.closeWlanThread(uuid);
			foosList.removeDevFoo(d);
			return true;
		}
		return false;
	}

	public void disConnectAllDevices() {
		disConnectAllTmpDevices();
		foosList.removeDevFooList(foosList.deviceFoosList());
	}


	/**
	 * Stores the activation input on the device, then takes the local path for Wi-Fi devices and
	 * the server path for devices tagged as net; an unknown device reports ERR_SENDBUFCMD.
	 */
	public void sendActKeyCmd(int version, String username, String uuid,
			String init_codekey) {

		DeviceFoo dev = getTmpDevice(version, username, uuid);
		if (dev != null) {
			dev.setInputActData(version, username, uuid, init_codekey);
			if (!dev.getTagNet())
				dev.actKeyFun(uuid);
			else
				dev.actSrKeyFun(version, username, uuid, init_codekey);
		} else {

			toUI.setMsgArg(UtilsNet.CONN_ERROR,
					UtilsNet.ERR_SENDBUFCMD);
		}

	}
	
	public void sendChangeKeyCmd(int version, String username, String uuid,
			String new_codekey) {

		DeviceFoo dev = getTmpDevice(version, username, uuid);
		if (dev != null) {
			dev.setInputChangeData(version, username, uuid,
					new_codekey);
			if (!dev.getTagNet())
				dev.changeKeyFun(uuid);
			else
				dev.changeSrKeyFun(version, username, uuid, new_codekey);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR,
					UtilsNet.ERR_SENDBUFCMD);
		}

	}
	

	/**
	 * Same routing as sendActKeyCmd, but the net path takes no bigDataCode flag.
	 */
	public void sendCmdBuf(int version, String username, String uuid,
			int devClass, int num, short devCmd, byte[] data, boolean pkgCode, boolean bigDataCode) {
        DeviceFoo dev = getTmpDevice(version, username, uuid);
        if (dev != null) {
            if(!dev.getTagNet())
                dev.listenJData(version, username, uuid, devClass, num, devCmd, data,pkgCode,bigDataCode);
            else
                dev.listenNetData(version, username, uuid, devClass, num, devCmd, data,pkgCode);
        }else{
            toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_SENDBUFCMD);
        }
	}

	/**
	 * The server commands below require netConnected and use whichever TcpServer ipHandler created
	 * last; a missing connection or device row reports -3.
	 */
	public void sendBindCmd(int version, String username, String uuid){
		DbDevices dev = operate.queryDevice(version, uuid, username);
		if (netConnected && dev != null){
			
			tcpSr.sendBindKeyCmd(version, uuid, dev.getDBekey());
		}
        else
			toUI.setMsgArg(UtilsNet.CONN_ERROR,-3);
	}
	
	/**
	 * UUIDs are joined with no separator into one string, so an empty device list sends an empty
	 * string.
	 */
	public void bindDevices(int version, String username){
		List<DbDevices> devices = operate.queryDevices(version, username);
		if (netConnected && devices != null) {
			StringBuilder allUUIDs = new StringBuilder();
			for (DbDevices device : devices)
				allUUIDs.append(device.getDBuuid());
			tcpSr.sendBindAllDevices(version, allUUIDs.toString());
		} else
			toUI.setMsgArg(UtilsNet.CONN_ERROR,-3);
	}

	public void sendBindUpdateCmd(int version, String username, String uuid){
		
		DbDevices device = operate.queryDevice(version, uuid, username);
		// The stored uuid must equal the requested one exactly before the update is sent.
		if (netConnected && device != null && uuid.equals(device.getDBuuid()))
			tcpSr.sendBindUpdateKeyCmd(version, uuid, device.getDBekey());	
		else
			toUI.setMsgArg(UtilsNet.CONN_ERROR,-3);

	}
	

	
public void sendBindDelCmd(int version, String username, String uuid){
		
		DbDevices device = operate.queryDevice(version, uuid, username);
		DeviceFoo tmpNetDev=getTmpDevice(version, username, uuid);
		// Unbinding also requires the device to be live in foosList.
		if (netConnected && device != null && uuid.equals(device.getDBuuid()) && tmpNetDev!=null)
			tcpSr.sendBindDelCmd(version, username, uuid);	
		else
			toUI.setMsgArg(UtilsNet.CONN_ERROR,-3);

	}
	
	public void sendLoginCmd(int version, String username, String pwd){
		// Clears the stored srid and drid values before the connection check, so they are cleared
		// even when no login is sent.
		operate.clearSridDrid();
		if (netConnected){
			// Hands the credentials to the server object before sending the login request.
			tcpSr.setDataFromUI(version, username, pwd);
			tcpSr.sendLoginCmd(version, username, pwd);
		}else
			toUI.setMsgArg(UtilsNet.CONN_ERROR, -3); 
	}

	public void sendRegisterCmd(int version, String username, String pwd){
		if (netConnected)
			tcpSr.sendRegisterCmd(version, username, pwd);  
		else
			toUI.setMsgArg(UtilsNet.CONN_ERROR, -3); 
	}
	
	public void sendDownloadCmd(int version, String username, String pwd){
        if (netConnected)
            tcpSr.sendDownloadCmd(version, username, pwd);
        else
            toUI.setMsgArg(UtilsNet.CONN_ERROR, -3);
    }

	/**
	 * Closes UDP, detaches from heartbeat callbacks by registering null, drops the thread
	 * references and closes the TCP server when one exists.
	 */
	public void clearProgress() {
		if (mWlanServer != null)
			mWlanServer.udpClose();
		mHeartBeatMonitor.registerListener(null);
		if (rcvUdp != null) {
			rcvUdp = null;
		}
		if (sendUdp != null) {
			sendUdp = null;
		}
		if (tcpSr != null)
			tcpSr.close();
	}

}
