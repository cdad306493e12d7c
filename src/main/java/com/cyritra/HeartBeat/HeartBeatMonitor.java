/*
 * Periodically sends heartbeat packages to a shared device list and reports failed sends to one
 * registered listener. Starting the thread posts the first check after mHeartBeatTimes, and each
 * check reposts itself with the same delay. Devices whose getTagNet() is false get a WLAN
 * heartbeat once mHeartBeatTimes has passed since getHeartExistTime(). Other devices get a net
 * heartbeat once NetHeartBeatTimes has passed since getNetHeartBeatTime(). All list access holds
 * mDevicelistLocker, so setDevList, getDevList and removeDevice wait while a check is running.
 */
package com.cyritra.HeartBeat;

import android.os.Handler;

import com.cyritra.device.DeviceFoo;

import java.util.Iterator;
import java.util.List;

public class HeartBeatMonitor extends Thread {

    private List<DeviceFoo> mDevList;
    private List<DeviceFoo> mOldDevList;

    /**
     * In milliseconds, this is both the delay between checks and the WLAN heartbeat age threshold.
     */
    private long mHeartBeatTimes;
    private long mInitHeartBeatTimes = 3000;

    /**
     * In milliseconds, this is the net heartbeat age threshold, which is independent of
     * mHeartBeatTimes.
     */
    private long NetHeartBeatTimes = 28000;

    private String TAG = "HeartBeatMonitor";

    private Handler mHeartBeatHander;

    private HeartBeatCallbackListener mHeartBeatCallbackListener;

    /**
     * Public lock shared by every method that reads or replaces mDevList.
     */
    public Object mDevicelistLocker = new Object();

    private boolean packageCode;

    private boolean VISTOR = true;

    public HeartBeatMonitor(){
        // Handler() binds to the looper of the thread that constructs the monitor, so the
        // heartbeat runnable runs there, not on this thread.
        mHeartBeatHander  = new Handler();
        mHeartBeatTimes = mInitHeartBeatTimes;
    }

    public HeartBeatMonitor(long HeartBeatTimes){
        mHeartBeatHander  = new Handler();
        mHeartBeatTimes = HeartBeatTimes;
    }

    public void setDevList(List<DeviceFoo> devList){
        synchronized (mDevicelistLocker){
            this.mDevList = devList;
        }
    }

    public List<DeviceFoo> getDevList(){
        synchronized (mDevicelistLocker) {
            return mDevList;
        }
    }

    public void removeDevice(DeviceFoo dev){
        synchronized (mDevicelistLocker){
            // Returns early on an empty list without calling remove.
            if(mDevList.size() <=0)return;
            mDevList.remove(dev);
        }
    }

    @Override
    public void run() {
        if(mHeartBeatHander!=null){
            // Schedules only the first check; later checks are rescheduled from HeartBeatFuntion.
            mHeartBeatHander.postDelayed(mHeartBeatRunnable, mHeartBeatTimes);
        }
        super.run();
    }

    public Runnable mHeartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            HeartBeatFuntion();
        }
    };

    public void HeartBeatFuntion() {

        synchronized (mDevicelistLocker) {
            if (mDevList != null && mDevList.size() > 0) {

                mOldDevList = mDevList;

                if (mOldDevList.size() != mDevList.size()) {
                    if (mHeartBeatHander != null) {
                        mHeartBeatHander.postDelayed(mHeartBeatRunnable, mHeartBeatTimes);
                    }
                }

                for (DeviceFoo devW : mDevList) {
                    if (devW.getTagNet() == false) {
                        // For example, with a heartExistTime of 1000, a current time of 4200 and
                        // the default 3000, the elapsed 3200 is at least 3000, so a heartbeat is
                        // sent.
                        if (System.currentTimeMillis() - devW.getHeartExistTime() >= mHeartBeatTimes) {
                            boolean isSuccess = devW.sendHeartBeatPackage();
                            if (!isSuccess) {
                                if (mHeartBeatCallbackListener != null) {
                                    mHeartBeatCallbackListener.onWlanDeviceHeartBeatStop(devW);
                                }
                            }
                        }
                    } else if (System.currentTimeMillis() - devW.getNetHeartBeatTime() >= NetHeartBeatTimes) {
                            devW.sendNetHeartBeatPackage(devW.getDversion(), devW.getDname(), devW.getDuuid());

                            boolean isSuccess = devW.sendNetHeartBeatPackage(devW.getDversion(), devW.getDname(), devW.getDuuid());

                            if (!isSuccess) {
                                if (mHeartBeatCallbackListener != null) {
                                    mHeartBeatCallbackListener.onNetDeviceHeartBeatStop(devW);
                                }
                            }
                    }

                    if (!mOldDevList.equals(mDevList)) {
                        break;
                    }
                }
            }

            // This repost runs even when the list is null or empty, so polling continues until
            // devices appear.
            if (mHeartBeatHander != null) {
                mHeartBeatHander.postDelayed(mHeartBeatRunnable, mHeartBeatTimes);
            }
        }
    }

    public void registerListener(HeartBeatCallbackListener listener){
        // Only one listener is kept, and a later call replaces it; with null, failures are not
        // reported.
        mHeartBeatCallbackListener = listener;
    }

}
