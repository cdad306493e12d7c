/*
 * Watches one stored package on a background thread and reports it as due for resending once it
 * has gone unrefreshed for the retry interval. The interval is 3000 ms unless set otherwise. The
 * constructor starts the thread, setRepeatClass picks the package, and the check runs every 100
 * ms. The thread never updates the package, so the failure callback repeats on each check until
 * the package's refresh time is advanced or another package is set.
 */
package com.cyritra.device.threads;

import com.cyritra.db.data.StorePkg;

/**
 * 
 * 重复发送指令
 */
public class RepeatLastPkg {

    private RepeatPkgThread mRepeatPkgThread;

    private Object mLocker = new Object();

    /**
     * <默认构造函数>
     */
    public RepeatLastPkg() {
        mRepeatPkgThread = new RepeatPkgThread();
        mRepeatPkgThread.start();
    }
    
    /**
     * 指定重试时间的构造函数
     */
    public RepeatLastPkg(long mRepeatPkgtime) {
        mRepeatPkgThread = new RepeatPkgThread(mRepeatPkgtime);
        mRepeatPkgThread.start();
        // Sets the interval a second time after start, with the same value the constructor already
        // stored.
        mRepeatPkgThread.setRepeatPkgTime(mRepeatPkgtime);
    }

    public class RepeatPkgThread extends Thread {

        /**
         * 运行重试时间
         */
        private long initRepeatTime = 3 * 1000;

        private boolean isRun = true;

        private int repeatTime;
        
        private int failedtt;

        private String TAG = "RepeatPkgThread";

        private StorePkg pkg;

        public RepeatPkgThread() {
        }
        
        public RepeatPkgThread(long time) {
            this.initRepeatTime = time;
        }

        public void setRepeatPkgTime(long time) {
            this.initRepeatTime = time;
        }

        public void setRepeatPkg(StorePkg mStorePkg) {
            pkg = mStorePkg;
        }

        @Override
        public void run() {

            while (isRun) {
                if (pkg != null) {
                    // Example: a package refreshed at 10000 ms with the default interval is first
                    // reported on the first check at or after 13000 ms.
                    if (System.currentTimeMillis() - pkg.getRefreshTime() >= initRepeatTime) {
                        repeatTime = pkg.getRepeatTime();
                        // Passes the stored count plus one without writing it back, so a stored
                        // count of 2 is reported as 3.
                        mRepeatPkgListener.onRepeatFailed(pkg,++repeatTime);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 
     * 存储指令回调
     */
    public interface onStorePkgListener {
        public abstract void onRepeatSuccessed(StorePkg pkg,int reTime);

        public abstract void onRepeatFailed(StorePkg pkg,int reTime);
    }

    private onStorePkgListener mRepeatPkgListener;

    public void setOnRepeatPkgListener(onStorePkgListener ls) {
        mRepeatPkgListener = ls;
    }

    /**
     * @param time
     */
    public void setRepeatPkgtime(long time) {
        mRepeatPkgThread.setRepeatPkgTime(time);
    }

    /**
     * @param mStorePkg
     */
    public void setRepeatClass(StorePkg mStorePkg) {
        mRepeatPkgThread.setRepeatPkg(mStorePkg);
    }
    
}
