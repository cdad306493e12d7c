/*
 * Holds one device's TCP link: ConnectSocketThread opens the socket, then onSocketConnected hands
 * its streams to the RcvSocket and SendSocket threads. Received buffers starting with the two
 * header bytes go through mRcvAllHanlder to PackageAnlays, whose verdict comes back as a code in
 * mRcvHandler; that handler confirms packages, forwards data to the DeviceFoo and resets the
 * no-reply counter. Outgoing buffers are queued by sendWlanData and sorted by the top byte of
 * their SID. Packages with SID 0x03 or 0x13 are kept in one StorePkg and resent through
 * RepeatLastPkg until a matching reply arrives or the retry count passes three.
 */
package com.cyritra.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cyritra.data.DeviceData;
import com.cyritra.data.UpToUI;
import com.cyritra.db.OrmLiteDbOP;
import com.cyritra.db.data.PackageAnlays;
import com.cyritra.db.data.StorePkg;
import com.cyritra.debug.utils.Jlog;
import com.cyritra.device.threads.ConnectSocketThread;
import com.cyritra.device.threads.RcvSocket;
import com.cyritra.device.threads.RepeatLastPkg;
import com.cyritra.device.threads.SendSocket;
import com.cyritra.tools.BufChangeHex;
import com.cyritra.tools.RcvPro;
import com.cyritra.tools.SendPro;
import com.cyritra.tools.UtilsNet;
import com.cyritra.tools.UtilsWlan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * 设备的WLAN(TCP)连接，负责连接、数据的收发与重发
 */
public class TcpWlan implements ConnectSocketThread.SocketListener,
		SendSocket.onDataListener, RcvSocket.onDataListener ,RepeatLastPkg.onStorePkgListener{
	private DeviceFoo mJDevice; // JLDevice context
	private Socket dSocket;
	/**
	 * Passed as arg1 in connect and disconnect notices, both to the UI and to devConnectedHandler.
	 */
	private int CONNECT_SOCKET = 3; // UI设备通知，连接设备正常
	private int DISCONN_SOCKET = 4; // UI设备通知，没有连接
	private boolean DBG = false;
	private String TAG = "TcpWlan";
	/**
	 * Set only by onSocketConnected and cleared by onSocketDisconnected and releaseThreads; the
	 * send and receive paths read it.
	 */
	private boolean isConnected; // 设备是否正确连接

	private String d_name;
	private String d_ip;
	private int d_port;
	private String d_uuid;
	private int d_version;
	private Handler devConnectedHandler;// 连接设备使用本Handler

	// 控制使用
	private SendPro sendpro;
	private PackageAnlays anlys; // 判断包的类
	private OrmLiteDbOP operate; // Orm数据库工具类
	private UpToUI toUI; // Another UI helper
	private RcvPro rc; // 解析接收的数据

	// 线程
	private RcvSocket mRcvBufSo; // 接收数据处理
	private SendSocket mSendBufSo; // 发送数据处理*插流线程
	private ConnectSocketThread mConnectSocketThread; // 连接Socket线程

	// 重复包保存机制
	private StorePkg mStorePkg; // 保存当前包
	private RepeatLastPkg mRepeatLastPkg; // 重新发送包的类
	private ArrayList<StorePkg> storePkglist; // 预留多个缓冲区
	/**
	 * Top byte of the SID of the last package passed to sendWlanData; it picks which branch
	 * handles that package.
	 */
	private int comfirmSid;
	/**
	 * Counts sends with SID 0x04 or 0x05 since the last reply; an 0x05 reply or any confirm sent
	 * back resets it to 0.
	 */
	private int existSendPkg = 0; // 发送后未收到回应的次数

	// 数据的发送与接收
	private OutputStream outs;
	private InputStream ins;
	private int lens;

	private rcvSendThread recSend; // 数据接收，发送
	/**
	 * Runs once per accepted receive buffer, so the dispatch and the hex debug text are produced
	 * off the socket's receive thread.
	 */
	private class rcvSendThread extends Thread {
		private int what;
		private byte[] revData;

		public rcvSendThread(int what, byte[] data) {
			this.what = what;
			this.revData = data;
		}

		@Override
		public void run() {

			// 接收到的数据都转发到mRcvAllHanlder中
			sendMsgToHandler(mRcvAllHanlder, 1, 0, revData);

			// 以下代码需要发送往UI上显示
			toUI.setMsgArg(UtilsWlan.DEBUG, UtilsWlan.DEBUG_WLAN_RCV,
					BufChangeHex.encodeHexStr(revData));
		}
	}

	/**
	 * 接收到的数据是否正确 匹配成功，返回WHAT的参数<br/>
	 */
	public Handler mRcvAllHanlder = new Handler() {
		// Runs on the looper of the thread that built this TcpWlan, because a no-argument Handler
		// binds to the current thread's Looper.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				if (anlys != null)
					anlys.comparePkg((byte[]) msg.obj);
			}
		};
	};

	/**
	 * 通过消息来知道SID
	 */
	public Handler mRcvHandler = new Handler() {
		// Each what value is a result code from PackageAnlays.comparePkg; codes 3 and 0x67 are
		// confirmed before the data goes to the device, codes 9 and 0x6D are forwarded
		// unconfirmed, and 2 clears the pending resend.
		public void handleMessage(Message msg) {
			int tmpAnly = msg.what;
			byte[] new_revData = (byte[]) msg.obj;

			// A malformed package only produces a UI error; nothing is confirmed or forwarded.
			if (-15 == tmpAnly) {
				toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_PACKAGE,
						"Packets  error");
			} else if (2 == tmpAnly) {
				cancleSendLastBuf(new_revData);
			} else if (0x5C == tmpAnly) {
				sendComfirmBaos(new_revData);
				Jlog.i("error", BufChangeHex.encodeHexStr(new_revData));
				toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_SEND, "send error");
			} else if (3 == tmpAnly) {
				// 必须回复confirm
				sendComfirmBaos(new_revData);
				// mJDevice becomes null after releaseThreads, so late messages after a close are
				// dropped here.
				if (mJDevice == null)
					return;
				mJDevice.receiveJData(new_revData, d_uuid, false);
			} else if (0x67 == tmpAnly) {
				sendComfirmBaos(new_revData);
				if (mJDevice == null)
					return;
				mJDevice.receiveJData(new_revData, d_uuid, true);
			} else if (9 == tmpAnly) {
				if (mJDevice == null)
					return;
				mJDevice.receiveJData(new_revData, d_uuid, false);
			} else if (0x6D == tmpAnly) {
				if (mJDevice == null)
					return;
				mJDevice.receiveJData(new_revData, d_uuid, true);
			} else if (0x05 == tmpAnly) {
				// 统计发送出去的包是否有回应
				existSendPkg = 0;
			} else if (4 == tmpAnly) {
				sendComfirmBaos(new_revData);
			}
		};
	};
	int bigData = 0;

	/**
	 * 当硬件连接上后，创建连接方法实例，并为解析命令做好准备
	 * 
	 * @param jlDevice
	 *            DeviceFoo宿主设备，
	 * @param mJCtx
	 *            同一个Context,为ORM数据库服务
	 * @param h
	 *            本UI的Handler
	 * @param devStatusHandler
	 *            设备连接Handler Context,本设备需要连接
	 */
	public TcpWlan(DeviceFoo jlDevice, Context mJCtx, Handler h,
			Handler devStatusHandler) {
		// 将所需参数设定
		this.mJDevice = jlDevice;
		// PackageAnlays gets both handlers and must exist before any data arrives, because the
		// receive path posts to mRcvAllHanlder, which calls it.
		this.toUI = new UpToUI(h, mJCtx);
		this.sendpro = new SendPro();
		anlys = new PackageAnlays(mRcvAllHanlder, mRcvHandler);
		operate = new OrmLiteDbOP(mJCtx);

		this.devConnectedHandler = devStatusHandler;
		// Order matters: initThreads reads d_ip and d_port, so initDevice must run first, and
		// listeners can only be set once the threads exist.
		initDevice();
		initThreads();
		setThreadsListener();
	}

	private void initDevice() {
		// 将设备属性提出来
		d_ip = mJDevice.getDip();
		d_port = mJDevice.getDport();
		d_uuid = mJDevice.getDuuid();
		d_name = mJDevice.getDname();
		d_version = mJDevice.getDversion();
	}

	private void initThreads() {
		/**
		 * 初始线程对象，主要分收，发，连接三块
		 */
		mSendBufSo = new SendSocket();
		mRcvBufSo = new RcvSocket();

		mConnectSocketThread = new ConnectSocketThread(d_ip, d_port, this);
	}

	private void setThreadsListener() {
		// 关联线程的Listener
		mConnectSocketThread.setSocketListener(this);
		mSendBufSo.setDataSendListener(this);
		mRcvBufSo.setDataRcvListener(this);
	}

	/**
	 * 接收数据，并断定数据是否正常<br/>
	 * 是否符合JL的协议
	 */
	private void rcvWlanData(byte[] revData) {
		// Buffers of at least two bytes are assumed; a one-byte buffer would fail on the header
		// check.
		if (dSocket == null || isConnected == false || revData == null)
			return;

		// 验证开头是否带有JL字样
		if (revData[0] == 0x4a && revData[1] == 0x4c) {
			if (recSend != null)
				recSend = null;
		} else {
			return;
		}

		// 新建并启动线程来处理接到的数据
		recSend = new rcvSendThread(1, revData);
		// A new thread starts for every buffer; dropping the old reference does not stop a thread
		// that is still running.
		recSend.start();

	}

	/**
	 * 向远程服务器发送数据，没有连接时返回false，否则将数据放入发送队列中
	 * 
	 * @param value
	 *            要发送的数据 若是BAOS SID==3、0x13的数据，会保存到LASTPKG中 若是CONFIRM
	 *            SID==9、0x19或SID==2的数据，直接返回true，其他未知SID返回false
	 */
	public boolean sendWlanData(byte[] value) {
		// The package is always queued first; the SID checks below only decide whether it is
		// stored for resending and what is returned.
		if (isConnected || dSocket != null) {
			if (mSendBufSo != null) {
				mSendBufSo.addBuf(value); // 将要发送的数据加入到发送的队列中

				rc = RcvPro.createRcvSrPro(value); // 验证发送的数据包

				// Only the top byte selects the branch; for example SrSid 0x03000010 gives
				// comfirmSid 0x03, and the stored SID keeps the low 24 bits, 0x000010.
				comfirmSid = rc.SrSid >> 24;

				if (comfirmSid == 0x03 || comfirmSid == 0x13) {
					storeLastBaos(value, rc.SrSid & 0x00FFFFFF, 0);// 储存最近一个BAOS包
				} else if (comfirmSid == 0x09 || comfirmSid == 0x19) {
					// 确认包，无需保存
				} else if (comfirmSid == 0x02) {
					return true;
				} else if (comfirmSid == 0x04 || comfirmSid == 0x05) {
					// 连续三次没有回应则返回false
					existSendPkg++;
					// With no reply between them, the third 0x04/0x05 send takes the counter from
					// 2 to 3 and returns false, even though that package was still queued.
					if (existSendPkg >= 3) {
						return false;
					}
				} else {
					return false;
				}
				return true;

			}

		}
		return false;
	}

	/**
	 * 添加一个带有Time参数的发送方法<br/>
	 * 发送队列不存在时会重新创建，保存的BAOS包带上已失败的次数
	 * */
	public boolean sendWlanData(byte[] value, int failedTimes) {
		// Unlike the one-argument version, a missing send queue is recreated here, and the failure
		// count is stored with the package.
		if (!isConnected && dSocket == null)
			return false;

		if (mSendBufSo == null)
			mSendBufSo = new SendSocket();
		mSendBufSo.addBuf(value); // 将要发送的数据加入到发送的队列中

		rc = RcvPro.createRcvSrPro(value); // 验证发送的数据包

		comfirmSid = rc.SrSid >> 24;

		if (comfirmSid == 0x03 || comfirmSid == 0x13) {
			storeLastBaos(value, rc.SrSid & 0x00FFFFFF, failedTimes);// 储存最近一个BAOS包
		} else if (comfirmSid == 0x09 || comfirmSid == 0x19) {
			// 确认包，无需保存
		} else if (comfirmSid == 0x02) {
			return true;
		} else if (comfirmSid == 0x04 || comfirmSid == 0x05) {
			// 连续三次没有回应则返回false
			existSendPkg++;
			if (existSendPkg >= 3) {
				return false;
			}
		} else {
			return false;
		}
		return true;

	}

	/**
	 * 判断SID是否相同，相同则取消重新转发 <br/>
	 */
	protected void cancleSendLastBuf(byte[] buf) {
		rc = RcvPro.createRcvSrPro(buf);

		// Only the low 24 bits are compared, the same part that storeLastBaos saved, so the top
		// type byte of the reply may differ.
		int comfirmSid = rc.SrSid & 0x00ffffff;

		// 判断SID是否相同，是同一个包则停止重发
		if (mStorePkg != null && mStorePkg.getPkgSid() == comfirmSid
				&& mRepeatLastPkg != null) {
			// Detaching the stored package from the repeater ends the resend cycle for it; a reply
			// for another SID leaves it running.
			mRepeatLastPkg.setRepeatClass(null);
		}
		// The UI is told of the answer whether or not the SID matched.
		toUI.setMsgArg(UtilsWlan.DEV_CMD_MSG, UtilsNet.SEND_ANSWER);
	}

	// ======================================TCP重复刚才包的机制=================================//
	/**
	 * 保存最近发送BAOS的包，方便重发。<br/>
	 * */
	private void storeLastBaos(byte[] value, int otherSid, int times) {
		// The repeater, the single StorePkg and the list are made lazily on the first stored
		// package; later packages overwrite the same StorePkg.
		if (mRepeatLastPkg == null) {
			// The repeater is built with 3000 ms (1000 * 3).
			mRepeatLastPkg = new RepeatLastPkg(1000l * 3);
			mRepeatLastPkg.setOnRepeatPkgListener(this);
		}
		if (mStorePkg == null)
			mStorePkg = new StorePkg();
		if (storePkglist == null) {
			storePkglist = new ArrayList<StorePkg>();
		}

		// times is 0 for a first send and the failure count when storeRepeatTimes resends, which
		// keeps the count across retries.
		mStorePkg.setRepeatTime(times);
		mStorePkg.setRefreshTime(System.currentTimeMillis());
		mStorePkg.setPkg(value, otherSid);

		// Handing the refreshed package to the repeater replaces whatever it held before.
		mRepeatLastPkg.setRepeatClass(mStorePkg);
	}

	private void debugSid(byte[] value, boolean isSend) {
		byte[] mSid = new byte[4];
		// Takes the four SID bytes at offsets 16 to 19, so value must be at least 20 bytes long.
		System.arraycopy(value, 16, mSid, 0, 4);
		if (isSend) {
			Jlog.i(TAG, "wlan==mSid====send======> "
					+ BufChangeHex.encodeHexStr(mSid));
		} else {
			Jlog.e(TAG, "wlan==mSid====rcv======> "
					+ BufChangeHex.encodeHexStr(mSid));
		}
	}

	/**
	 * 每当有数据来临的时候，就要返回ConfirmBaos<br/>
	 * */
	private void sendComfirmBaos(byte[] new_revData) {
		// Receiving any package that needs a confirm counts as a reply, so the unanswered-send
		// counter starts again from zero.
		existSendPkg = 0; // 收到回应，清零这个标记
		if (mJDevice == null)
			return;

		mJDevice.setHeartExistTime(System.currentTimeMillis());
		RcvPro rcvData = RcvPro.createRcvSrPro(new_revData);
		DeviceData mDeviceData = new DeviceData();
		// The confirm echoes the version, the two ids and the SID of the received package, so the
		// peer can match it.
		byte[] confirmBaos = mDeviceData.confirmBaos(false, rcvData.SrVersion,
				rcvData.SrDrid, rcvData.SrSrid, rcvData.SrSid);
		// The confirm goes through the normal send path; SID 0x09 or 0x19 confirms are queued but
		// not stored for resending.
		sendWlanData(confirmBaos);
	}

	/** 通过此方法关闭设备连接，1、通知设备断开 2、关闭数据流并释放线程 */
	public void close(String uuid) {
		try {
			if (dSocket != null) {
				if (DBG)
					Jlog.e(TAG, "close in" + d_uuid);
				this.mJDevice.setDconned(false);
				// The disconnect notice is sent before the streams close, while mJDevice is still
				// set.
				sendMsgToHandler(devConnectedHandler, 0,
						DISCONN_SOCKET, mJDevice);
				// Flushing before closing pushes out bytes still buffered; any exception skips the
				// remaining closes and releaseThreads.
				outs.flush();
				ins.close();
				outs.close();
			}
			// Runs even without a socket, so a pending connect attempt is also stopped.
			releaseThreads(); // 尚未连上时也停止重连
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 释放本类中的所有线程相关，为新GC做准备
	 * */
	public void releaseThreads() {
		isConnected = false;

		// mJDevice is cleared only when a socket existed, so a device that never connected keeps
		// its reference.
		if (dSocket != null) {
			dSocket = null;
			mJDevice = null;
		}
		if (mConnectSocketThread != null) {
			mConnectSocketThread.releaseConnThread();
			// After a successful connect this field is already null, so only a still-pending
			// connect thread is released here.
			mConnectSocketThread = null;
		}
		if (recSend != null) {
			recSend = null;
		}
		if (mSendBufSo != null) {
			mSendBufSo.releaseSendSocket();
			mSendBufSo = null;
		}
		if (mRcvBufSo != null) {
			mRcvBufSo.releaseRcvThread();
			mRcvBufSo = null;
		}
		if (mRepeatLastPkg != null) {
			mRepeatLastPkg.setRepeatClass(null);
			mRepeatLastPkg = null;
		}

	}

	/**
	 * 将内容快速转载到消息中，并发送到外面
	 * 
	 * @param hand
	 *            接口传过来的参数，直接赋值
	 * @param w
	 *            提供Message 的 what值
	 * @param arg1
	 *            状态值
	 * @param o
	 *            数据
	 * */
	public void sendMsgToHandler(Handler hand, int w, int arg1, Object o) {
		Message ipMsg = new Message();
		ipMsg.what = w;
		ipMsg.arg1 = arg1;
		ipMsg.obj = o;
		// A null handler simply discards the message.
		if (hand != null) {
			hand.sendMessage(ipMsg);
		}
	}

	// =============================Socket的监听处理==============================//

	@Override
	public void onDataReceived(boolean isHandleOK, byte[] buf) {
		if (isHandleOK) {
			// Every received buffer refreshes the heartbeat, even one that later fails the header
			// check.
			mJDevice.setHeartExistTime(System.currentTimeMillis());
			rcvWlanData(buf);
		}
	}

	@Override
	public void onDataSended(boolean mSendFlag, byte[] buf) {
	}

	// 硬件连接完毕，启动接收
	@Override
	public void onSocketConnected(Socket mSocket) {
		// Set before the streams are fetched, so the stream block below always runs once
		// connected.
		isConnected = true;
		dSocket = mSocket;
		// Dropping the connect thread here keeps releaseThreads from releasing it after it has
		// already succeeded.
		mConnectSocketThread = null;

		// 所有连接，就是代表设备活着 此时初始此时间
		mJDevice.setHeartExistTime(System.currentTimeMillis());
		toUI.setMsgArg(UtilsWlan.CONN_STATUS_MSG, CONNECT_SOCKET, d_uuid);

		sendMsgToHandler(devConnectedHandler, 10,
				CONNECT_SOCKET, mJDevice);

		if (isConnected) {
			try {
				ins = mSocket.getInputStream();
				outs = mSocket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If getInputStream or getOutputStream failed, that direction is never given to its
		// thread.
		if (dSocket != null && ins != null) {
			mRcvBufSo.addIns(ins);
		}
		if (dSocket != null && outs != null) {
			mSendBufSo.addOuts(outs);
		}
	}

	@Override
	public void onSocketDisconnected(Socket mSocket, IOException error) {
		// Only the flag changes here; threads and streams stay until close or releaseThreads is
		// called.
		isConnected = false;
		toUI.setMsgArg2(UtilsWlan.CONN_STATUS_MSG, DISCONN_SOCKET, error);
	}

	/** 重新发送失败，发送重发命令后，重发失败 */
	@Override
	public void onRepeatFailed(StorePkg lastPkg, int failedTimes) {
		 // The failure count from the repeater goes to storeRepeatTimes, which resends or gives
		 // up.
		 storeRepeatTimes(lastPkg, failedTimes);
	}

	/** 重新发送成功 */
	@Override
	public void onRepeatSuccessed(StorePkg lastPkg, int success) {
		
	}

	private void storeRepeatTimes(StorePkg lastPkg, int repeatTimes) {
		// Counts 0 to 3 resend the package; at 4 the stored package is detached and resending
		// stops.
		if (repeatTimes > 3) { // 累加三次还是发送不成功，就停止

			mRepeatLastPkg.setRepeatClass(null);
		} else {
			sendWlanData(lastPkg.getPkg(), repeatTimes);
		}
	}
}
