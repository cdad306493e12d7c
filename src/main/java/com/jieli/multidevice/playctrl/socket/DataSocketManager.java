/*
 * Keeps a registry of data connections keyed by client address, holding each client's socket and
 * DataThread, with one shared instance created lazily by getInstence. putSocket registers a client
 * and closeClient stops its thread and closes its socket. removeSocket closes and drops only the
 * socket, and closeAllClients shuts everything down. closeAllClients clears the maps rather than
 * nulling them and clears the shared instance, so on the old instance getSocket and getThread
 * return null while putSocket and getClientNum still work.
 */
package com.jieli.multidevice.playctrl.socket;

import android.util.Log;

import com.jieli.multidevice.playctrl.base.BaseThread;
import com.jieli.multidevice.playctrl.thread.DataThread;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSocketManager{
	private final String TAG = this.getClass().getSimpleName();
		
	private static DataSocketManager mSocketManager = null;
	//All client's data socket
	private HashMap<String, Socket> socketList = new HashMap<String, Socket>();
	//All client's DataThread 
	private HashMap<String, DataThread> threadList = new HashMap<String, DataThread>();

	public static DataSocketManager getInstence() {
		if (mSocketManager == null) {
			mSocketManager = new DataSocketManager();
		}
		return mSocketManager;
	}

	public synchronized boolean putSocket(String Ip, Socket mSocket, DataThread mThread) {
		Log.d(TAG, "DataSocketManager add client:" + Ip);
		if (socketList != null && threadList != null ) {
			addItem(Ip, mSocket, mThread);
			return true;
		}
		return false;
	}
	
	private synchronized void addItem(String tcpAdress, Socket socket, DataThread thread) {
		Log.d(TAG,"addItem=");
		if (socket != null) {
			socketList.put(tcpAdress, socket);
		}
		if (thread != null) {
			threadList.put(tcpAdress, thread);
		}
	}


	/**
	 * The thread entry is removed even when it is absent. The socket entry is removed only after a
	 * successful close, so an IOException leaves it registered.
	 */
	public synchronized void closeClient(String tcpAdress) {
		if (threadList != null) {
			if (threadList.get(tcpAdress) != null) {
				threadList.get(tcpAdress).stopRunning(true);
				threadList.get(tcpAdress).interrupt();
			}
			threadList.remove(tcpAdress);
		}
		if (socketList != null) {
			try {
				if (socketList.get(tcpAdress) != null) {
					socketList.get(tcpAdress).close();
					socketList.remove(tcpAdress);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Leaves the DataThread registered and running. The socket entry is removed even if close
	 * throws.
	 */
	public synchronized boolean removeSocket(String tcpAdress) {
		Log.d(TAG, "DataSocketManager remove socket:" + tcpAdress);
		if (socketList != null ) {
			try {
				if (socketList.get(tcpAdress) != null) {
					socketList.get(tcpAdress).close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			socketList.remove(tcpAdress);
			return true;
		}
		return false;
	}
	
	/**
	 * Closes the sockets before stopping the threads, the reverse of closeClient. Threads that are
	 * no longer alive are not touched, but the clear below still drops them.
	 */
	public synchronized void closeAllClients() {
		if (socketList != null && socketList.isEmpty() == false) {
			for (Map.Entry<String, Socket> map : socketList.entrySet()) {
				try {
					if(map.getValue() != null){
						map.getValue().close();
					}
				} catch (IOException e) {	
					e.printStackTrace();
				}
			}
		}	
		
		if (socketList != null && threadList.isEmpty() == false) {
			for (Map.Entry<String, DataThread> map : threadList.entrySet()) {
				if(map.getValue() != null && map.getValue().isAlive() == true) {
					map.getValue().stopRunning(true);
					map.getValue().interrupt();
				}
			} 
		}
		
		// Because the maps are cleared and not nulled, getClientNum returns 0 afterwards. The null
		// mSocketManager makes getSocket and getThread on this instance return null until
		// getInstence is called again.
		socketList.clear();
		threadList.clear();
		mSocketManager = null;
	}
	
	public synchronized Socket getSocket(String tcpAddress) {
		if (mSocketManager != null && socketList != null) {
			return socketList.get(tcpAddress);
		}
		return null;
	}

	/**
	 * The thread is returned as a BaseThread, so callers get the stop and heartbeat hooks and the
	 * Thread methods without casting.
	 */
	public synchronized BaseThread getThread(String tcpAddress) {
		if (threadList != null && mSocketManager != null) {
			return threadList.get(tcpAddress);
		}
		return null;
	}

	public synchronized int getClientNum() {
		if(socketList != null) {
			return socketList.size();
		}
		return -1;
	}

	public synchronized List<String> getSocketIPList() {
		List<String> list = new ArrayList<String>();
		if (socketList != null) {
			for (Map.Entry<String, Socket> map : socketList.entrySet()) {
				list.add(map.getKey());
			}
		} else {
			return null;
		}
		return list;
	}

}
