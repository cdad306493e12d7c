/*
 * Thread base class whose stop and heartbeat hooks do nothing here, with getHeartBeatTime
 * returning -1.
 */
package com.jieli.multidevice.playctrl.base;

public class BaseThread extends Thread {
	
	public void stopRunning(boolean isStop) {
		
	}
	
	public int getHeartBeatTime() {
		return -1;
	}
	
	public void setHeartBeatTime(int count) {
		
	}

}
