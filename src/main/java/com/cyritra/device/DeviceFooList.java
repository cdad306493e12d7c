/*
 * Keeps a list of DeviceFoo and tells the HeartBeatMonitor about changes: adding passes the whole
 * list, and removing names the single device. A separately set current DeviceFoo sits alongside
 * the list.
 */
package com.cyritra.device;

import com.cyritra.HeartBeat.HeartBeatMonitor;

import java.util.ArrayList;
import java.util.List;

public class DeviceFooList {
	private DeviceFoo devicefoo;
	private List<DeviceFoo> mDevFooList = new ArrayList<DeviceFoo>();
    private int id;
    private HeartBeatMonitor mHeartBeatMonitor;	//monitor
    public DeviceFooList(HeartBeatMonitor heartBeatMonitor){
    	mHeartBeatMonitor = heartBeatMonitor;
    }
	public void setDeviceFoo(DeviceFoo devfoo){
		this.devicefoo = devfoo;
	}
	
	public DeviceFoo getDeviceFoo(){
		return devicefoo;
	}
	
	/**
	 * Returns the live list, so edits made through it bypass the monitor.
	 */
	public List<DeviceFoo> deviceFoosList(){
		return mDevFooList;
	}
	
	public void removeDevFoo(DeviceFoo devfoo){
		mDevFooList.remove(devfoo);
		mHeartBeatMonitor.removeDevice(devfoo);
	}
	public void addDevFoo(DeviceFoo devfoo){
		mDevFooList.add(devfoo);
		mHeartBeatMonitor.setDevList(mDevFooList);
	}
	public void searchDevice(DeviceFoo devfoo){
		
	}
	/**
	 * Removes every element equal to one in the argument; the monitor is not called here.
	 */
	public void removeDevFooList(List<DeviceFoo> deviceFoosList) {
		mDevFooList.removeAll(deviceFoosList);
		
	}
}
