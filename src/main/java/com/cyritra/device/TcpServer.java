/*
 * Runs a TCP client thread that connects to one configured server, reads raw packets and hands
 * them to Android Handlers for parsing, confirmation and device or UI messages. run() starts a
 * connRun thread to connect, while this thread stays in revSrData. revSrData polls every 100 ms
 * until the socket and input stream exist, then posts each read starting with 0x4a 0x4c to
 * srDataHandler. PackageAnlays reports results back on srRcvHandler as numeric codes. Outgoing
 * packets go through ServerSend, which writes at once when connected or else starts connRun to
 * connect first; some packets are stored and resent by a timer.
 */
package com.cyritra.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.cyritra.data.DeviceData;
import com.cyritra.data.UpToUI;
import com.cyritra.db.OrmLiteDbOP;
import com.cyritra.db.bean.DDevices;
import com.cyritra.db.bean.DbDevices;
import com.cyritra.db.data.PackageAnlays;
import com.cyritra.tools.BufChangeHex;
import com.cyritra.tools.RcvPro;
import com.cyritra.tools.SendPro;
import com.cyritra.tools.UtilsNet;
import com.cyritra.tools.UtilsWlan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class TcpServer extends Thread {

	private String TAG = "TcpServer";

	public Socket dSocket;

	private InputStream ins;

	private OutputStream out;

	private InetSocketAddress socketAddr;

	private UpToUI toUI;

	/**
	 * Status codes posted with CONN_STATUS_MSG to report a connected or disconnected socket.
	 */
	private int CONNECT_SOCKET = 5;

	private int DISCONN_SOCKET = 6;

	/**
	 * In the shown code this is only ever reset to 0, by close().
	 */
	public int thread_status;

	private int NET_SERVER_PORT;

	private String NET_SERVER_IP;

	private boolean DBG = false;

	private int lens;

	public int thread_connect;

	private Handler netDevicesStatus;

	private int Nversion;

	private String Nname;

	private String Npwd;

	private int sSrid;

	public SocketAddress local_socket;

	/**
	 * Static, so these hold the local address of whichever instance connected most recently.
	 */
	public static InetAddress slocal_ip;

	public static int slocal_port;

	private Timer timer;
	private MyTask myTaskWait;
	private int sendSid;
	private int comfirmSid;
	private RcvPro rc;
	private SendPro sendpro;
	/**
	 * Counts sends whose sid top byte is 0x04 or 0x05; reset to 0 by result code 5 and by each
	 * heartbeat refresh, and sendSrData returns false once it reaches 3.
	 */
	private int existSrSendPkg;

	/**
	 * Command of the last written packet, copied into each DDevices sent to netDevicesStatus.
	 */
	private short SRcmd;

	private PackageAnlays anlysSrConstruct;
	/**
	 * Copy of the last packet whose sid top byte is 0x03 or 0x13; MyTask resends it.
	 */
	private byte[] sendTheBaos;
	private String[] allBaos;
	private InetSocketAddress localAddr;
	private InetSocketAddress slocalAddr;

	private OrmLiteDbOP operate;

	public TcpServer(Handler dev_toUIHandler, Handler netDeviceStatusHandler,
			Context context, String ip, int port) {

		toUI = new UpToUI(dev_toUIHandler, context);
		sendpro = new SendPro();

		NET_SERVER_IP = ip;
		NET_SERVER_PORT = port;
		netDevicesStatus = netDeviceStatusHandler;
		operate = new OrmLiteDbOP(context);
		toUI.setMsgArg(UtilsNet.CAN_CONN_TAG, 13000);

		// Both handlers are field initializers, so they already exist here; the no-argument
		// Handler binds to the constructing thread's Looper, so parsing runs on that thread and
		// not on the reader thread.
		anlysSrConstruct = new PackageAnlays(srDataHandler, srRcvHandler);
	}

	public Handler srDataHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				// comparePkg reports its result through srRcvHandler.
				anlysSrConstruct.comparePkg((byte[]) msg.obj);
			}
		};
	};

	public Handler srRcvHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			int tmpAnly = msg.what;
			byte[] baoData = (byte[]) msg.obj;
			if (-15 == tmpAnly) {
				toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_PACKAGE, "Package error");
			} else if (92 == tmpAnly) {
				sendSrconfirmBaos(baoData);
				toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_SEND, "send error");
			} else if (3 == tmpAnly) {
				sendSrconfirmBaos(baoData);
				DDevices devNetDevice = new DDevices(Nversion, Nname, Npwd,
						SRcmd, baoData, TcpServer.this);
				sendMsgToHandler(netDevicesStatus, 26, 0, devNetDevice);
				return;
			} else if (2 == tmpAnly) {
				// Code 2 acknowledges a stored packet, so the pending resend task is cancelled.
				sendToRefreshHeartBeatTime(baoData);
				cancleTimerSchudle();
			} else if (0 == tmpAnly) {

				DDevices devNetDevice = new DDevices(Nversion, Nname, Npwd,
						SRcmd, baoData, TcpServer.this);
				sendMsgToHandler(netDevicesStatus, 26, 0, devNetDevice);

			} else if (5 == tmpAnly) {
				// Code 5 clears the 0x04/0x05 send counter so sendSrData returns true again.
				existSrSendPkg = 0;
			} else if (4 == tmpAnly) {
				sendSrconfirmBaos(baoData);
			}
		}

	};
	private connRun mConnRun;

	/**
	 * Looks up the stored device by the user's version, name and the packet's srid; a zero srid or
	 * no matching row reports bind error 23, otherwise what 24 carries the stored uuid to
	 * netDevicesStatus.
	 */
	private void sendToRefreshHeartBeatTime(byte[] baoData) {
		existSrSendPkg = 0;
		RcvPro rcvPr = RcvPro.createRcvSrPro(baoData);
		DbDevices dev = operate.queryDevice(Nversion, Nname, rcvPr.SrSrid);
		if (dev != null && rcvPr.SrSrid != 0) {
			String refresh_net_uuid = dev.getDBuuid();
			DDevices tmpDevice = new DDevices(rcvPr.SrVersion, Nname,
					refresh_net_uuid, rcvPr.SrDrid, rcvPr.SrSrid);
			sendMsgToHandler(netDevicesStatus, 24, 0, tmpDevice);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, 23, "bind error !");
		}
	}

	public void run() {

		if (null == dSocket || !dSocket.isConnected()) {
			connRun socketThread = new connRun();
			socketThread.start();
		}

		revSrData();

	}

	private synchronized void revSrData() {
		// Each successful read is treated as one packet, so one packet is at most 1500 bytes.
		byte[] revData = new byte[1500];
		byte[] new_revData;

		while (true) {
			try {

				if (dSocket == null || !isSocketConnected() || ins == null) {
					SystemClock.sleep(100);
					continue;
				}

				lens = ins.read(revData);

				// End of stream closes and nulls the socket; the loop then polls until a later
				// ServerSend starts a connRun that reconnects.
				if (lens < 0) {
					close();
					continue;
				}
				new_revData = new byte[lens];
				System.arraycopy(revData, 0, new_revData, 0, lens);
				toUI.setMsgArg(UtilsWlan.DEBUG, UtilsWlan.DEBUG_NET_RCV, BufChangeHex
						.encodeHexStr(new_revData));
				if (!(new_revData[0] == (byte) 0x4a && new_revData[1] == (byte) 0x4c)) {
					toUI.setMsgArg(UtilsNet.CONN_ERROR, -2, "rcv error msg ! please send again");
					continue;
				}
				if (null != anlysSrConstruct) {
					sendMsgToHandler(srDataHandler, 1, 0, new_revData);
				} else {
					continue;
				}

			} catch (Exception e) {
				// Any failure closes the socket and the loop keeps polling instead of ending the
				// thread.
				e.printStackTrace();
				close();
			}
		}

	}

	/**
	 * The timer is created once and reused; each call schedules one single-shot task 3000 ms
	 * ahead.
	 */
	private void calcuTimerSchudle() {

		if (timer == null)
			timer = new Timer();
		myTaskWait = new MyTask();
		timer.schedule(myTaskWait, 3000);
	}

	public void cancleTimerSchudle() {
		myTaskWait.cancel();
	}

	/**
	 * The resend goes through sendSrData, which stores a 0x03/0x13 packet again and schedules a
	 * new task, so resends repeat about every 3 s until code 2 cancels the newest task.
	 */
	public class MyTask extends TimerTask {
		private int sendTimes = 0;

		@Override
		public void run() {
			byte[] mSid;
			if (sendTimes < 3) {
				ServerSend(sendTheBaos, UtilsNet.SEND_USER_DATA);
				SystemClock.sleep(1000);
				sendTimes += 1;
				mSid = new byte[4];
				// Bytes 16 to 19 of the packet hold the sid, logged as hex.
				System.arraycopy(sendTheBaos, 16, mSid, 0, 4);
				Log.v(TAG, "net rcv data=====mSid==========> "
						+ BufChangeHex.encodeHexStr(mSid));
			}

		}

		/**
		 * Returns null for null input or fewer than 24 bytes; otherwise parses the header and
		 * rebuilds the packet through DeviceData.addSidBaos.
		 */
		private byte[] addSidBao(byte[] sendTheBaos) {
			if (null == sendTheBaos || sendTheBaos.length < 24) {
				return null;
			}
			RcvPro rcvPr = RcvPro.createRcvSrPro(sendTheBaos);
			return new DeviceData().addSidBaos(true, rcvPr.SrVersion,
						rcvPr.SrSrid, rcvPr.SrDrid, rcvPr.SrSid,
						rcvPr.SrCharterBuf);
		}
	}

	/**
	 * A missing IP or non-positive port reports disconnected without trying to connect.
	 */
	private void connSocket() {

		if (NET_SERVER_IP == null || NET_SERVER_PORT <= 0) {
			toUI.setMsgArg(UtilsWlan.CONN_STATUS_MSG, DISCONN_SOCKET);
			return;
		}
		if (null == dSocket) {
			dSocket = new Socket();
			try {
				dSocket.setReuseAddress(true);
				socketAddr = new InetSocketAddress(NET_SERVER_IP,
						NET_SERVER_PORT);
				try {
					// connect without a timeout blocks until the connection succeeds or the system
					// reports failure.
					dSocket.connect(socketAddr);
				} catch (IOException e) {
					e.printStackTrace();
					dSocket = null;
					toUI.setMsgArg2(UtilsWlan.CONN_STATUS_MSG, DISCONN_SOCKET, e);
					return;
				}
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
			local_socket = dSocket.getLocalSocketAddress();
			slocal_ip = dSocket.getLocalAddress();
			slocal_port = dSocket.getLocalPort();
			sendMsgToHandler(netDevicesStatus, 20, 5, null);
			toUI.setMsgArg(UtilsWlan.CONN_STATUS_MSG, CONNECT_SOCKET);
		}

		try {
			// Streams are fetched even when the socket already existed; revSrData waits until ins
			// is set.
			ins = dSocket.getInputStream();
			out = dSocket.getOutputStream();
		} catch (IOException e) {
			toUI.setMsgArg2(UtilsWlan.CONN_STATUS_MSG, DISCONN_SOCKET, e);
			e.printStackTrace();
		}
	}

	/**
	 * The no-argument form only connects; the other form also sends its data once connected.
	 */
	private class connRun extends Thread {
		private byte[] data;
		private short datacmd;

		public connRun(byte[] data, short datacmd) {
			this.data = data;
			this.datacmd = datacmd;
		}

		public connRun() {

		}

		@Override
		public void run() {
			connSocket();
			if (data != null && isSocketConnected()) {
				sendSrData(data, datacmd);
			}
		}

	}

	public boolean isSocketConnected() {
		if (dSocket != null && dSocket.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the heartbeat first (database lookup plus message), then sends a confirmation
	 * built from the received packet's header fields.
	 */
	private void sendSrconfirmBaos(byte[] new_revData) {
		sendToRefreshHeartBeatTime(new_revData);
		RcvPro rcvPr = RcvPro.createRcvSrPro(new_revData);
		ServerSend(new DeviceData().confirmBaos(true, rcvPr.SrVersion,
				rcvPr.SrDrid, rcvPr.SrSrid, rcvPr.SrSid), UtilsNet.SEND_USER_DATA);
	}

	/**
	 * Returns false whenever a connect must happen first, even though connRun will still send the
	 * data after connecting.
	 */
	public boolean ServerSend(byte[] data, short cmd) {

		// 判断socket的状态
		if (null != dSocket && dSocket.isConnected()) {
			return sendSrData(data, cmd);

		} else {
			if (null != mConnRun) {
				mConnRun = null;
			}
			mConnRun = new connRun(data, cmd);
			mConnRun.start();

		}
		return false;
	}

	private boolean sendSrData(byte[] data, short cmd) {

		if (null != dSocket) {
			SRcmd = cmd;
			// payload may carry the user's password, so only its length is logged
			Log.i(TAG, "send ==" + data.length);

			try {
				out.write(data);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			rc = RcvPro.createRcvSrPro(data);
			// The sid's top byte selects the result; for example SrSid 0x03000007 gives 3, so the
			// packet is stored and a resend is scheduled. A top byte of 0x80 or more gives a
			// negative value that matches no branch.
			comfirmSid = (rc.SrSid >> 24);
			if (comfirmSid == 0x03 || comfirmSid == 0x13) {

				storeLastBaos(data);
				return true;
			} else if (comfirmSid == 0x02) {
				return true;
			} else if (comfirmSid == 0x04 || comfirmSid == 0x05) {
				// The data was written either way; the third such send without a reset returns
				// false.
				existSrSendPkg += 1;
				if (existSrSendPkg >= 3) {
					return false;
				} else {
					return true;
				}
			} else if ((rc.SrSrid == rc.SrDrid) && (rc.SrSrid == -1)) {

				return true;
			}

		}
		return false;
	}

	/**
	 * If any step throws, the remaining steps are skipped and dSocket stays set, so the next read
	 * fails and calls close again.
	 */
	public void close() {
		try {
			if (null != dSocket) {
				toUI.setMsgArg(UtilsWlan.CONN_STATUS_MSG, DISCONN_SOCKET);
				thread_status = 0;
				out.flush();
				ins.close();
				out.close();
				dSocket.close();
				dSocket = null;
				ins = null; // the read loop waits until a reconnect sets the new stream
				if (DBG)
					Log.v(TAG, "close in");

			}
		} catch (Exception e1) {
			if (DBG)
				Log.i(TAG, "close err");
			e1.printStackTrace();
		}
	}

	private void storeLastBaos(byte[] value) {
		sendTheBaos = new byte[value.length];
		System.arraycopy(value, 0, sendTheBaos, 0, value.length);
		// Keeps only the low 24 bits; 0x03000007 gives 7.
		sendSid = (rc.SrSid & 0x00ffffff);

		calcuTimerSchudle();
	}

	/**
	 * A null handler drops the message without notice.
	 */
	public void sendMsgToHandler(Handler hand, int w, int arg, Object o) {
		Message ipMsg = new Message();
		ipMsg.what = w;
		ipMsg.arg1 = arg;
		ipMsg.obj = o;
		if (null != hand) {
			hand.sendMessage(ipMsg);
		}
	}

	public void setNetName(String name) {
		this.Nname = name;
	}

	public String getNetName() {
		return Nname;
	}

	public void setNetPwd(String password) {
		this.Npwd = password;
	}

	public String getNetPwd() {
		return Npwd;
	}

	public void setUserVersion(int version) {
		Nversion = version;
	}

	public int getUserVersion() {
		return Nversion;
	}

	public void setTmpSrid(int srid) {
		sSrid = srid;
	}

	public int getTmpSrid() {
		return sSrid;
	}

	public void setDataFromUI(int version, String name, String password) {
		setNetName(name);
		setNetPwd(password);
		setUserVersion(version);
	}

	/**
	 * Forwards to ServerSend and discards its boolean result.
	 */
	public void sendtoSr(int version, byte[] value, short cmd) {
		ServerSend(value, cmd);
	}

	/**
	 * Unlike sendLoginCmd, this does not store the name and password, so later lookups use the
	 * values from the last login.
	 */
	public void sendRegisterCmd(int version, String name, String pwd) {
		sendtoSr(version, sendpro.sendRegisterLoginCmd(version, UtilsNet.USERNAME,
				name, UtilsNet.PWD, pwd, UtilsNet.REGISTER), UtilsNet.REGISTER);

	}

	public void sendLoginCmd(int version, String name, String pwd) {
		setDataFromUI(version, name, pwd);
		sendtoSr(version, sendpro.sendRegisterLoginCmd(version, UtilsNet.USERNAME,
				name, UtilsNet.PWD, pwd, UtilsNet.LOGIN), UtilsNet.LOGIN);
	}

	public void sendBindDelCmd(int version, String name, String uuid) {
		sendtoSr(version, sendpro.sendBindOne(version, UtilsNet.UUID, uuid,
				UtilsNet.DELETEBIND), UtilsNet.DELETEBIND);

	}

	public void sendBindKeyCmd(int version, String nuuid, String dkey) {

		sendtoSr(version, sendpro.sendBindOneKey(version, UtilsNet.UUID,
				nuuid, UtilsNet.PWD, dkey, UtilsNet.BIND_DEV), UtilsNet.BIND_DEV);
	}

	/**
	 * allUUIDs goes to SendPro as one string in a single BIND_DEV packet.
	 */
	public void sendBindAllDevices(int version, String allUUIDs) {

		sendtoSr(version, sendpro.sendBindAllDevices(version, UtilsNet.UUID,
				allUUIDs, UtilsNet.BIND_DEV), UtilsNet.BIND_DEV);
	}

	public void sendBindUpdateKeyCmd(int version, String nuuid, String dkey) {

		sendtoSr(version, sendpro.sendBindOneKey(version, UtilsNet.UUID,
				nuuid, UtilsNet.PWD, dkey, UtilsNet.UPDATEBIND), UtilsNet.UPDATEBIND);
	}

	/**
	 * Only the version and DOWNFILE command go into the packet.
	 */
	public void sendDownloadCmd(int version, String name, String pwd) {

		sendtoSr(version, sendpro.sendDownloadCmd(version,
				UtilsNet.DOWNFILE), UtilsNet.DOWNFILE);

	}

}
