/*
 * Runs the command-port TCP server. startServer binds CMD_PORT and starts a thread that accepts
 * clients, gives each one a started CmdThread wired to the caller's callback, and registers the
 * socket with CmdSocketManager under its host address with Idle status. stopServer sets both stop
 * flags, calls closeSocket on the manager, closes the listener and drops the singleton.
 */
package com.jieli.multidevice.playctrl.socket;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.jieli.multidevice.playctrl.thread.CmdThread;
import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class CmdServersSocket implements IPlayersCommon {
	private final String TAG = this.getClass().getSimpleName();

	private static CmdServersSocket socketServer = null;
	private ServerSocket serverSocket = null;
	private CmdSocketManager mCmdSocketManager;
	private boolean allThreadStop = false;
	private boolean stopFlag = false;

	private CmdClientDataCallBack mCmdClientDataCallBack;

	public synchronized static CmdServersSocket getInstance() {
		if (socketServer == null) {
			socketServer = new CmdServersSocket();
		}
		return socketServer;
	}
	
	// Functional interface (callback) for data processing
	public interface CmdClientDataCallBack {
		void getClientData(Message msg, Socket client);
	}
	
	public void startServer(CmdClientDataCallBack callBack) {
		mCmdClientDataCallBack = callBack;
		try { 
			mCmdSocketManager = CmdSocketManager.getInstence();
			// If binding fails, the exception is only printed and the accept thread is never
			// started.
			serverSocket = new ServerSocket(CMD_PORT);
			Log.d(TAG, "Create CmdServerSocket success!");
			new Thread(waitClientConnection).start();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public void stopServer() {
		stopFlag = true;
		allThreadStop = true;
		// The flags are set before the listener is closed because the close makes a blocked accept
		// throw; the loop catches that, re-reads the flags and exits.
		clear();
	}
	
	private void clear() { 
		if (mCmdSocketManager != null) {
			mCmdSocketManager.closeSocket();
		}

		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// After this, getInstance returns a new object, while the old one keeps its closed
		// ServerSocket.
		socketServer = null;
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}
	
	private Runnable waitClientConnection = new Runnable() {
		@Override
		public void run() {
			while (stopFlag == false && allThreadStop == false) {
				if (serverSocket != null) {
					try {
						Log.d(TAG, "cmd serverSocket waiting!");
						// 阻塞直到有客户端连接
						Socket mSocket = serverSocket.accept();
						CmdThread thread = new CmdThread(mSocket, mCmdClientDataCallBack);
						thread.start();
						Log.i(TAG, "cmd serverSocket accept:"
								+ mSocket.toString());
						mCmdSocketManager.putSocket(mSocket.getInetAddress().getHostAddress(), mSocket, thread, PlayStatus.Idle);
						SystemClock.sleep(50);
						Log.i(TAG, "cmd Socket size:"+mCmdSocketManager.getClientNum());
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					Log.e(TAG, "cmd serverSocket is null!");
				}
			}
			Log.e(TAG, "Wating Thread is exit! and stopFlag:"+stopFlag);
		}
	};

}
