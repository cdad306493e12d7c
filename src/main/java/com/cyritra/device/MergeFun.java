/*
 * Builds a DeviceFoo from the stored Context and starts its connection at once; the getter returns
 * the latest one, or null before any call.
 */
package com.cyritra.device;

import android.content.Context;
import android.os.Handler;

import com.cyritra.debug.utils.Jlog;

public class MergeFun {
	private DeviceFoo deviceThread;
	private Context ctx;
	private Handler tHandler;
	
	
	public MergeFun(Context context){
		ctx = context;
	}
	
	
	/**
	 * Each call replaces the previously held DeviceFoo.
	 */
	public void setNewDeviceThread(int dVer, String Name, String dno, String Dip, int port, Handler deviceClientHandler, Handler devStatusHandler){
		deviceThread = new DeviceFoo(ctx, deviceClientHandler);
		Jlog.d("XVXVXV", "  active--> 009  uuid: " + dno);
		deviceThread.connect(dVer, Name, dno, Dip, port, deviceClientHandler, devStatusHandler);
	}
	
	public DeviceFoo getNewDeviceThread(){
		return deviceThread;
	}
}
