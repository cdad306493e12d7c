/*
 * Runs a background loop that, while not paused, broadcasts a sync command over UDP about every
 * 1.5 seconds. Each broadcast carries a fresh random number, which is also stored in
 * SyncStatistics.gSyncNumber. Other threads steer the loop through setPause and stopRunning via
 * volatile flags, and mPauseLock is the monitor the loop waits on while paused.
 */
package com.jieli.multidevice.playctrl.thread;

import android.os.SystemClock;

import com.cyritra.debug.utils.Jlog;
import com.jieli.multidevice.playctrl.base.BaseThread;
import com.jieli.multidevice.playctrl.impl.SyncStatistics;
import com.jieli.multidevice.playctrl.socket.UDPSocket;
import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.util.Random;

/**
 * 分组播放同步时钟线程。
 */

public class SyncThread extends BaseThread implements IPlayersCommon {
    private final String TAG = this.getClass().getSimpleName();
    private volatile boolean isStop = false;
    private byte[] mPauseLock;
    private volatile boolean isPause;// 播放器是否处于暂停状态

    public SyncThread() {
        mPauseLock = new byte[0];
        // Starts paused, so run blocks on mPauseLock until setPause(false) is called.
        isPause = true;//初始的时候是暂停播放
    }

    @Override
    public void stopRunning(boolean isStop) {
        this.isStop = isStop;
        Jlog.e(TAG, "stopRunning=" + isStop);
        if (isStop) {
            interrupt();
        }
    }

    public void setPause(boolean pause) {
        Jlog.d(TAG, "pause=" + pause + ", isPause=" + isPause);
        isPause = pause;
        //唤醒线程
        if (!isPause) {
            // Only resuming needs a wake-up; pausing takes effect when the loop next checks
            // isPause.
            synchronized (mPauseLock) {
                mPauseLock.notifyAll();
            }
        }
    }

    public synchronized boolean isPaused() {
        return isPause;
    }

    @Override
    public void run() {
        super.run();
        Random random = new Random();
        Jlog.d(TAG, "SyncThread is running...isStop=" + isStop);
        synchronized (mPauseLock) {
            while (!isStop) {
                if (isPause) {
                    try {
                        // wait releases mPauseLock, which run otherwise holds for its whole loop,
                        // so setPause can take the lock to notify; an interrupt here ends the
                        // thread.
                        mPauseLock.wait();//暂停时等待唤醒
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                //产生随机数
                SyncStatistics.gSyncNumber = random.nextInt(Integer.MAX_VALUE);

                UDPSocket.getInstance().sendBroadcastData((CMD_SYNC + SyncStatistics.gSyncNumber).getBytes());
                // SystemClock.sleep ignores interrupts, so a stop requested during the sleep ends
                // the loop only at the next isStop check.
                SystemClock.sleep(1500);
            }
        }
    }
}
