/*
 * Runs the data-port TCP server. startServer binds DATA_PORT and starts an accept thread.
 * stopServer sets the stop flags, calls closeAllClients on DataSocketManager, closes the listener
 * and drops the singleton. For each accepted connection it removes any socket already held for
 * that address and stores the new one, building a DataThread only when the address has none. It
 * then reports the connection to the callback with an ACTION_NEW_DATA_SOCKET message.
 */
package com.jieli.multidevice.playctrl.socket;

import android.os.Message;

import com.cyritra.debug.utils.Jlog;
import com.jieli.multidevice.playctrl.thread.DataThread;
import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class DataServersSocket implements IPlayersCommon {
	private final String TAG = this.getClass().getSimpleName();

	private static DataServersSocket socketServer = null;
	private ServerSocket serverSocket = null;
	private DataSocketManager mDataSocketManager;
	private boolean allThreadStop = false;
	private boolean stopFlag = false;

	private DataClientDataCallBack mDataClientDataCallBack;

	public synchronized static DataServersSocket getInstance() {
		if (socketServer == null) {
			socketServer = new DataServersSocket();
		}
		return socketServer;
	}
	
	// Functional interface (callback) for data processing
	public interface DataClientDataCallBack {
		void getClientData(Message msg, Socket client);
	}
	
	public void startServer(DataClientDataCallBack callBack) {
		mDataClientDataCallBack = callBack;
		try { 
			mDataSocketManager = DataSocketManager.getInstence();
			serverSocket = new ServerSocket(DATA_PORT);
			Jlog.d(TAG, "Create DataServerSocket success!");
			new Thread(waitClientConnection).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void stopServer() {
		stopFlag = true;
		allThreadStop = true;
		// The flags are set before clear so that the accept which fails when the listener closes
		// ends the loop instead of waiting again.
		clear();
	}
	
	private void clear() { 
		if (mDataSocketManager != null) {
			mDataSocketManager.closeAllClients();
		}

		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		socketServer = null;
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}
	
	/**
	 * Logs the port of the socket being replaced, then removes it from the manager; an address
	 * with no stored socket is left untouched.
	 */
	private void removeExistSocket(String ipAddress) {
		if (mDataSocketManager.getSocket(ipAddress) != null) {
			Jlog.w(TAG, "removeExist! " + ipAddress + ", result="
					+ mDataSocketManager.getSocket(ipAddress).getPort());
			mDataSocketManager.removeSocket(ipAddress);
		}
	}
	
	private Runnable waitClientConnection = new Runnable() {
		@Override
		public void run() {
			while (stopFlag == false && allThreadStop == false) {
				if (serverSocket != null) {
					try {
						Jlog.d(TAG, "DataServerSocket waiting...");
						// 阻塞直到有客户端连接
						Socket mSocket = serverSocket.accept();
						String ip = mSocket.getInetAddress().getHostAddress();
						Jlog.v(TAG, "Data Server accept new socket----------->"+ mSocket.toString());

						// 先把旧的清理掉
						removeExistSocket(ip);

						// 该ip已有数据线程时只更新socket
						if (mDataSocketManager.getThread(ip) != null) {
							Jlog.d(TAG, "socket exist." + ip
										+ " getPort="
										+ mSocket.getPort());
							mDataSocketManager.putSocket(ip, mSocket, null);
						} else {
							// The new DataThread gets the same callback, so data from every data
							// client reaches one handler.
							DataThread thread = new DataThread(mSocket, mDataClientDataCallBack);
							mDataSocketManager.putSocket(ip, mSocket, thread);
						}
						
						// 通知有新的数据连接
						Message handleMsg = Message.obtain();
						handleMsg.what = ACTION_NEW_DATA_SOCKET;
						// The callback runs on this accept thread and receives both the message
						// and the new socket, so a slow handler delays accepting the next client.
						mDataClientDataCallBack.getClientData(handleMsg, mSocket);
						
					} catch (IOException e) {
						e.printStackTrace();
					}
		
				} else {
					Jlog.e(TAG, "data serverSocket is null!");
				}
			}
			Jlog.e(TAG, "Stop Flag:"+stopFlag);
		}
	};

}
