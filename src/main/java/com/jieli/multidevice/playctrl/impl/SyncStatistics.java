/*
 * Gathers SyncInfo reports keyed by client address, so a newer report from the same address
 * replaces the older one. Once the number of stored reports matches CmdSocketManager's client
 * count and each report carries the round in gSyncNumber, startStatistics sends a slow command to
 * each client whose CNT is more than 5 above the smallest. getInstance creates the singleton
 * lazily, without locking.
 */
package com.jieli.multidevice.playctrl.impl;

import com.cyritra.debug.utils.Jlog;
import com.jieli.multidevice.playctrl.metadata.SyncInfo;
import com.jieli.multidevice.playctrl.socket.CmdSocketManager;
import com.jieli.multidevice.playctrl.socket.UDPSocket;
import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class SyncStatistics implements IPlayersCommon {
	private final String TAG = this.getClass().getSimpleName();

	private static SyncStatistics mSyncStatistics = null;
	private HashMap<String, SyncInfo> mSyncInfoList = new HashMap<String, SyncInfo>();
	
	public static int gSyncNumber;
	private UDPSocket mUDPSocket;
	private long mCurrentMusicLen;

	public static SyncStatistics getInstance() {
		if (mSyncStatistics == null) {
			mSyncStatistics = new SyncStatistics();
		}
		return mSyncStatistics;
	}

	public void putSyncInfo(String Ip, SyncInfo info) {
		if (mSyncInfoList != null) {
			mSyncInfoList.put(Ip, info);
		} else {
			Jlog.e(TAG, "putSyncInfo SyncInfoList is null");
		}
	}
	public int getClientNum() {
		if (mSyncInfoList != null) {
			return mSyncInfoList.size();
		}
		return -1;
	}
	/**
	 * Does a linear scan for the smallest value, starting from index 0, so the array must hold at
	 * least one element.
	 */
	private static int getMinArray(int[] intArray) {
		int min_i = intArray[0];  
        for (int i = 0; i < intArray.length; i++) {  
            if (intArray[i] < min_i) {  
            	min_i = intArray[i];  
            }
        }
        return min_i;
	}

	public synchronized void startStatistics() {
		String slowStr = null;
		if(mSyncInfoList.size() == CmdSocketManager.getInstence().getClientNum()) {
			int j = 0;
			int []arr = new int[mSyncInfoList.size()];
			SyncInfo infos;

			for (String currentKey : (mSyncInfoList.keySet())) {
				// A single report from another round ends the whole pass before anything is sent.
				if(gSyncNumber != mSyncInfoList.get(currentKey).getSyncNumber()){
					return;
				}else{
					arr[j++] = mSyncInfoList.get(currentKey).getCNT();
				}
			}
			int cntMin = getMinArray(arr);
			int cntMinBase = cntMin + 5; //毫秒为单位 , 以最差情况为基准，为了防止抖动
			int remain = 0;
			for (String currentKey : (mSyncInfoList.keySet())) {
				infos = mSyncInfoList.get(currentKey);
				
				if (infos.getCNT() == cntMin) {// 本身是最小，所以不用调整
				} else if (infos.getCNT() > cntMinBase){// 相差5ms以上才进行调整
					// Example: CNTs 10, 14 and 40 give a minimum of 10 and a base of 15. The
					// client at 14 is left alone, while 40 gets remain 30 and receives
					// CMD_SLOW+"30" followed by a NUL.
					remain = infos.getCNT() - cntMin;
					// A gap of 2000 or more ends the pass, so clients that come later in HashMap
					// iteration order get no command this round.
					if(remain >= 2000){
						return;
					}
					slowStr = CMD_SLOW+remain+"\0";
					Jlog.e(TAG, "slowStr="+remain+" to "+currentKey);
					try {
						OutputStream ostream = infos.getSocket()
								.getOutputStream();
						if (ostream != null) {
							ostream.write(slowStr.getBytes());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {// 相差不大,不处理
				}
			}
		}
	}
}
