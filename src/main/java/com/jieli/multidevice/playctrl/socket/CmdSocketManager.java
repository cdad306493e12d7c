/*
 * Keeps a registry of command clients keyed by an address string, holding each client's socket,
 * CmdThread, play status and device name in parallel maps. One shared instance is created lazily
 * by getInstence. putSocket registers a client, removeSocket and closeClient close and drop one
 * client, and closeSocket shuts down all of them. After closeSocket the socket and thread maps of
 * that instance are null, so its later calls return false, null or -1, while the next getInstence
 * builds a fresh manager.
 */
package com.jieli.multidevice.playctrl.socket;

import com.cyritra.debug.utils.Jlog;
import com.jieli.multidevice.playctrl.thread.CmdThread;
import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmdSocketManager implements IPlayersCommon {
	private final String TAG = this.getClass().getSimpleName();
		
	private static CmdSocketManager mSocketManager = null;
	//All client's CMD socket
	private HashMap<String, Socket> socketList = new HashMap<String, Socket>();
	//All client's CMD thread
	private HashMap<String, CmdThread> mCmdThreadList = new HashMap<String, CmdThread>();
	//All client's play status
	private HashMap<String, PlayStatus> playStatusList = new HashMap<String, PlayStatus>();
	//All client's device name
	private HashMap<String, String> clientNameList = new HashMap<String, String>();

	/**
	 * Creates the shared instance on the first call, or again after closeSocket has cleared it.
	 */
	public static CmdSocketManager getInstence() {
		if (mSocketManager == null) {
			mSocketManager = new CmdSocketManager();
		}
		return mSocketManager;
	}

	/**
	 * Returns false only on an instance whose maps closeSocket has nulled; otherwise it stores
	 * whichever of socket, thread and status are non-null under Ip.
	 */
	public synchronized boolean putSocket(String Ip, Socket mSocket,
			CmdThread mThread, PlayStatus status) {
		Jlog.d(TAG, "CmdSocketManager add client:" + Ip);
		if (socketList != null && mCmdThreadList != null && playStatusList != null) {
			addItem(Ip, mSocket, mThread, status);
			return true;
		}
		return false;
	}
	
	public synchronized void putClientName(String Ip, String Name) {
		if (clientNameList != null) {
			clientNameList.put(Ip, Name);
		}
	}
	
	public synchronized String getClientName(String Ip) {
		if (clientNameList != null && clientNameList.get(Ip) != null) {
			return clientNameList.get(Ip);
		}
		return null;
	}
	/**
	 * Only putSocket calls this, while holding the lock. Null arguments are skipped, so an
	 * existing entry for that address is kept rather than overwritten.
	 */
	private void addItem(String tcpAdress, Socket socket, CmdThread mThread,
			PlayStatus status) {
		if (socket != null) {
			socketList.put(tcpAdress, socket);
			Jlog.d(TAG,"addItem:"+socketList.size());
		}
		Jlog.d(TAG,"addItem:::"+socketList.size());
		if (mThread != null) {
			mCmdThreadList.put(tcpAdress, mThread);
		}
		if (status != null) {
			playStatusList.put(tcpAdress, status);
		}
	}

	private synchronized void removeItem(String tcpAdress) {
		socketList.remove(tcpAdress);
		mCmdThreadList.remove(tcpAdress);
		playStatusList.remove(tcpAdress);
	}

	/**
	 * Closes the socket first, then stops and interrupts the thread. If close throws an
	 * IOException, the thread is not stopped, but removeItem still drops all three entries.
	 */
	public synchronized boolean removeSocket(String tcpAdress) {
		Jlog.d(TAG, "Cmd ClientSocketManager remove client:" + tcpAdress);
		if (socketList != null && mCmdThreadList != null && playStatusList != null) {
			try {
				if (socketList.get(tcpAdress) != null) {
					socketList.get(tcpAdress).close();
				}
				if (mCmdThreadList.get(tcpAdress) != null) {
					mCmdThreadList.get(tcpAdress).stopRunning(true);
					mCmdThreadList.get(tcpAdress).interrupt();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			removeItem(tcpAdress);
			return true;
		}
		return false;
	}

	/**
	 * Stops the thread before closing the socket, the reverse of removeSocket. If close fails,
	 * this returns false with the thread entry already removed but the socket and play-status
	 * entries still present.
	 */
	public synchronized boolean closeClient(String tcpAdress) {
		Jlog.d(TAG, "Cmd ClientSocketManager close Client:" + tcpAdress);
		if (mCmdThreadList != null) {
			if (mCmdThreadList.get(tcpAdress) != null) {
				mCmdThreadList.get(tcpAdress).stopRunning(true);
				mCmdThreadList.get(tcpAdress).interrupt();
				mCmdThreadList.remove(tcpAdress);
			}
		}
		if (socketList != null) {
			Jlog.d(TAG, "00 closeClient="+tcpAdress);
			if (socketList.get(tcpAdress) != null) {
				try {
					Jlog.d(TAG, "closeClient="+tcpAdress);
					socketList.get(tcpAdress).close();
					socketList.remove(tcpAdress);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		if (playStatusList != null) {
			playStatusList.remove(tcpAdress);
		}
		return true;
	}
	
	/**
	 * Closes every socket, then interrupts and stops each thread that is still alive.
	 */
	public synchronized void closeSocket() {
		if (socketList != null && mCmdThreadList != null && playStatusList != null) {
			for (Map.Entry<String, Socket> map : socketList.entrySet()) {
				try {
					if(map.getValue() != null){
						map.getValue().close();
					}
				} catch (IOException e) {	
					e.printStackTrace();
				}
			}
			
			for (Map.Entry<String, CmdThread> map : mCmdThreadList.entrySet()) {
				if(map.getValue() != null && map.getValue().isAlive() == true) {
					map.getValue().interrupt();
					map.getValue().stopRunning(true);
				}
			} 
			
			// Nulling the maps makes later calls on this instance return false, null or -1.
			// Clearing mSocketManager makes getInstence build a new manager. clientNameList is
			// left untouched.
			socketList = null;
			mCmdThreadList = null;
			mSocketManager = null;
			playStatusList.clear();
		}
	}
	public synchronized Socket getSocket(String tcpAddress) {
		// The mSocketManager check makes this return null after closeSocket, even through a
		// reference that was kept.
		if (mSocketManager != null && socketList != null) {
			return socketList.get(tcpAddress);
		}
		return null;
	}

	public synchronized CmdThread getThread(String tcpAddress) {
		if (mCmdThreadList != null && mSocketManager != null) {
			return mCmdThreadList.get(tcpAddress);
		}
		return null;
	}

	/**
	 * A result of -1 tells a shut-down manager apart from one with 0 clients.
	 */
	public synchronized int getClientNum() {
		if(socketList != null) {
			return socketList.size();
		}
		return -1;
	}

	/**
	 * Returns null rather than an empty list after closeSocket. The order follows HashMap
	 * iteration, so it is unspecified.
	 */
	public synchronized List<String> getSocketIPList() {
		List<String> list = new ArrayList<String>();
		Jlog.d(TAG, "socketList="+(socketList != null ? socketList.size() : -1));
		if (socketList != null) {
			for (Map.Entry<String, Socket> map : socketList.entrySet()) {
				list.add(map.getKey());
			}
		} else {
			return null;
		}
		return list;
	}

	/**
	 * A null status is stored as is, so getPlayStatus then returns null, just as for an unknown
	 * address.
	 */
	public synchronized void setPlayStatus(String tcpAddress, PlayStatus status) {
		if (playStatusList != null && mSocketManager != null) {
			playStatusList.put(tcpAddress, status);
		}
	}

	public synchronized PlayStatus getPlayStatus(String tcpAdress) {
		if (playStatusList != null && mSocketManager != null) {
			return playStatusList.get(tcpAdress);
		}
		return null;
	}

}
