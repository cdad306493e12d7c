/*
 * Finds devices over UDP: one thread keeps broadcasting an ASK package every 100 ms while
 * searching is enabled, and another keeps reading datagrams on the same bound port. Datagrams that
 * begin with the two header bytes are posted to srDataHandler, whose PackageAnlays reports a
 * result code to srRcvHandler, and codes 6 and 7 are forwarded to DepartPlaintext for display. The
 * sender starts paused and only runs after startSearchThread; stopSearchThread pauses it again.
 * udpClose ends both loops and wakes the sender so it can exit.
 */
package com.cyritra.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.cyritra.data.DepartPlaintext;
import com.cyritra.data.UpToUI;
import com.cyritra.db.data.PackageAnlays;
import com.cyritra.debug.utils.Jlog;
import com.cyritra.tools.BufChangeHex;
import com.cyritra.tools.NetworkEnable;
import com.cyritra.tools.SendPro;
import com.cyritra.tools.UtilsNet;
import com.cyritra.tools.UtilsWlan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * 此类为UDP枚举，接收线程不停止 <br/>
 * 1、发送ASK包 2、接收数据UDP .....释放 <br/>
 */

public class UdpWlanServer {
	private final String TAG = getClass().getSimpleName();
	private boolean D = false;

	/**
	 * Static, so the target address and port are shared by every instance and a later constructor
	 * overwrites them.
	 */
	private static InetAddress sBroadcastAddress;
	private DatagramPacket askDewInfoPack;
	private DatagramPacket mRcvDatagramPacket;
	private DatagramSocket mDatagramSocket; // 接收数据的Socket通道
	private byte[] message;

	private UpToUI toUI;
	private SendPro sendpro;
	private NetworkEnable mNetworkEnable; // 网络验证类

	private static int sPort;
	private DepartPlaintext departMsg;

	private PackageAnlays anlysSrConstruct; // 服务器端判断包是否正确的主要处理类

	/**
	 * sdp_discover construct!
	 * 
	 * @param c
	 *            ICtx, UI Fragment or Activity context
	 * @param iHandler
	 *            Handler from UI Fragment or activity
	 * @param ip
	 *            Remote SDP ip address
	 * @param port
	 *            Remote or multicast port of localhost
	 * */
	public UdpWlanServer(Context c, Handler iHandler, String ip, int port) {
		mNetworkEnable = new NetworkEnable(c);

		try {
			// If the name cannot be resolved the address is left as before, and ASK packets go to
			// whatever it then holds.
			sBroadcastAddress = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		sPort = port;
		sendpro = new SendPro();
		toUI = new UpToUI(iHandler, c);
		departMsg = new DepartPlaintext(c, iHandler);
		// The analyzer is built with both handlers, so parsed results come back to srRcvHandler
		// without further wiring.
		anlysSrConstruct = new PackageAnlays(srDataHandler, srRcvHandler);

		// The socket must be bound before the threads start, since both loops use mDatagramSocket.
		initUDP();

		// 开启接收和发送线程
		Thread thread = new Thread(RcvMsgRun);
		thread.start();
		Thread sendThread = new Thread(askRun);
		sendThread.start();
	}

	private boolean mRcvRunning = true;
	private boolean mSendRunning = true;
	/**
	 * Zero-length array used only as a monitor for wait and notify between the send thread and the
	 * start and close calls.
	 */
	private byte[] mSendLock = new byte[0];
	/**
	 * Starts true so that no ASK packets go out until searching is requested.
	 */
	private boolean isSendPaused = true;

	private void initUDP() {
		try {
			if (mDatagramSocket == null) {
				// Creating it unbound lets SO_REUSEADDR be set first, which must happen before
				// bind to allow other sockets on the same port.
				mDatagramSocket = new DatagramSocket(null);
				mDatagramSocket.setReuseAddress(true);
				mDatagramSocket.bind(new InetSocketAddress(sPort));
			}
		} catch (IOException e) {
			e.printStackTrace();
			// On failure the socket is dropped, and the receive loop then sleeps 500 ms per pass
			// until it is stopped.
			mDatagramSocket.close();
			mDatagramSocket = null;
			toUI.setMsgArg(UtilsNet.CONN_ERROR, -2, "udp port " + sPort + " error !");
		}
		// One 1024-byte buffer is reused for every datagram; under standard DatagramSocket rules a
		// longer datagram is cut to that size.
		message = new byte[1024]; // 初始化缓存
	}

	/**
	 * UDP分线程接收个命令MSG包，并不停接受
	 */
	public Runnable RcvMsgRun = new Runnable() {

		public void run() {
			dataRcvRun();
		}
	};

	private void dataRcvRun() {

		Jlog.d(TAG, "==RcvMsgRun=mRcvRunning..." + mRcvRunning);
		while (mRcvRunning) {

			// A new packet each pass resets its length to the full buffer, since receive shrinks
			// it to the last datagram's size.
			mRcvDatagramPacket = new DatagramPacket(message, message.length);
			if (mDatagramSocket == null || mRcvDatagramPacket == null) {
				if (mDatagramSocket == null) {
					Jlog.e(TAG, "mDatagramSocket is null");
				} else {
					Jlog.e(TAG, "==mRcvDatagramPacket==null");
				}

				SystemClock.sleep(500);
				continue;
			}

			try {
				// Blocks until a datagram arrives; closing the socket in udpClose makes it throw,
				// and the loop then sees mRcvRunning false and exits.
				mDatagramSocket.receive(mRcvDatagramPacket);
			} catch (IOException e1) {
				e1.printStackTrace();
				continue;
			}
			Jlog.i(TAG, "==receive-----------------");
			// 在此处取得接收的长度
			int msgLen = mRcvDatagramPacket.getLength();
			// The bytes are copied out because the shared buffer is overwritten by the next
			// receive.
			byte[] recbuffer = new byte[msgLen];
			System.arraycopy(mRcvDatagramPacket.getData(), 0, recbuffer, 0,
					msgLen);

			toUI.setMsgArg(UtilsWlan.DEBUG, UtilsWlan.DEBUG_UDP_RCV,
					BufChangeHex.encodeHexStr(recbuffer));
			// The length check lets a datagram shorter than two bytes be rejected instead of
			// failing on the index.
			if (recbuffer.length >= 2 && recbuffer[0] == 0x4a && recbuffer[1] == 0x4c) {

			} else {
				toUI.setMsgArg(UtilsNet.CONN_ERROR, -2,
						"rcv error msg ! please send again");
				continue;
			}

			if (anlysSrConstruct != null) {
				// 交给分析处理
				toUI.sendMsgToHandler(srDataHandler, 1, 0, recbuffer);
				mRcvDatagramPacket = null;
				try {
					// Pauses 200 ms after each accepted datagram before reading the next.
					Thread.sleep(200);// 增加等待
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				Jlog.w(TAG, "anlysSrConstruct is null");
				break;
			}
		}

	}

	/**
	 * 接收UDPClien来的rcvSrData,交给anlysSrConstruct判断包是否正确
	 */
	public Handler srDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Runs on the looper of the thread that built this object, because a no-argument
				// Handler binds to the current thread's Looper.
				anlysSrConstruct.comparePkg((byte[]) msg.obj);
			}
		};
	};
	
	public Handler srRcvHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Other result codes from the analyzer are ignored here.
			int tmpAnly = msg.what;
			byte[] new_revData = (byte[]) msg.obj;
			if (-15 == tmpAnly) {
				toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_PACKAGE, "Package error");
			}
			else if (6 == tmpAnly) {
				// 递交到页面显示状态
				departMsg.sendBroadcastUIMessage(false, new_revData);
			} else if (7 == tmpAnly) {
				// 递交到页面显示状态
				departMsg.sendBroadcastUIMessage(true, new_revData);
			}
		}
	};

	/**
	 * SEND UDP BROADCAST TO ASK
	 */
	public void sendUdp() {
		try {
			sendUdpMessage(sendpro.proUdpASK(UtilsNet.CODE_BROADCAST_UDP));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 唤醒刷新设备的发送线程，INIT阶段使用<br/>
	 */
	public void startSearchThread() {
		// The flag is cleared before notify so the woken thread does not wait again.
		isSendPaused = false;
		synchronized (mSendLock) {
			mSendLock.notify();
		}
	}

	/**
	 * 如果连接上就停止刷新UMP设备
	 */
	public void stopSearchThread() {
		// Takes effect at the send loop's next check; an ASK package already being sent still goes
		// out.
		isSendPaused = true;
	}

	/**
	 * 发送UDP命令包
	 * */
	public Runnable askRun = new Runnable() {
		@Override
		public void run() {

			Jlog.i(TAG, "===mSendRunning=");
			if (mNetworkEnable.isNetWorkEnable() == false) {
				String ErrorStr = "Please and open your device  wifi !";
				toUI.setMsgArg(UtilsNet.CONN_ERROR,-6, ErrorStr);
			}
			while (mSendRunning) {
				synchronized (mSendLock) {
					if (isSendPaused) {
						try {
							// Waits only while paused; after a wake-up the loop sends at least
							// once before checking the flag again.
							mSendLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				try {
					Jlog.v(TAG, "--sending.............");
					// Every ASK package goes to the resolved address on the same port the socket
					// is bound to.
					sendUdpMessage(sendpro
							.proUdpASK(UtilsNet.CODE_BROADCAST_UDP));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 每次发送后加一次延时
				SystemClock.sleep(100);
			}
		}
	};

	private void sendUdpMessage(byte[] askUdp) {
		// Requires mDatagramSocket to be set; it is null after udpClose or a failed bind.
		askDewInfoPack = new DatagramPacket(askUdp, askUdp.length,
				sBroadcastAddress, sPort);
		if (D)
			Jlog.d(TAG, "UDP SEND \n"
					+ BufChangeHex.encodeHexStr(sendpro.proUdpASK(UtilsNet.CODE_BROADCAST_UDP)));
		if (askDewInfoPack != null) {
			try {
				mDatagramSocket.send(askDewInfoPack);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 关闭Socket，并停止接收和发送线程 */
	public void udpClose() {
		if (mDatagramSocket != null) {
			mDatagramSocket.close();
			mDatagramSocket = null;
		}
		mRcvRunning = false;
		mSendRunning = false;
		// Wakes a paused sender so it can see mSendRunning false and leave its loop.
		synchronized (mSendLock) {
			mSendLock.notify();
		}
	}
}
