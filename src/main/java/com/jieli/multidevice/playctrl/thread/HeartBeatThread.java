/*
 * Sends keep-alives on one client's command socket every three seconds while playback is off, and
 * reports a timeout through CmdClientDataCallBack when they pile up. setPlaying(true) parks the
 * loop on mPlayLock until setPlaying or stopRunning notifies it. Each keep-alive sent raises a
 * counter that setHeartBeatTime can reset. A failed write, an interrupted play wait, or the
 * counter passing HEART_BEAT_TIME_OUT sends ACTION_HEART_BEAT_TIME_OUT and ends the thread.
 */
package com.jieli.multidevice.playctrl.thread;

import android.content.Context;
import android.os.Message;

import com.cyritra.debug.utils.Jlog;
import com.jieli.multidevice.playctrl.base.BaseThread;
import com.jieli.multidevice.playctrl.socket.CmdServersSocket;
import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class HeartBeatThread extends BaseThread implements IPlayersCommon {
    private final String TAG = this.getClass().getSimpleName();

    private Socket mSocket;
    private boolean mIsStop = false;
    private boolean isPlaying = false;
    private static final int SLEEP_SECOND = 3 * 1000;
    private byte[] mPlayLock = new byte[0];
    private OutputStream mOutputStream;
    private int mReceiveHeartBeatTime = 0;//3s heart
    private final int HEART_BEAT_TIME_OUT = 3;
    private CmdServersSocket.CmdClientDataCallBack mCmdClientDataCallBack = null;

    public HeartBeatThread(Socket socket, CmdServersSocket.CmdClientDataCallBack callBack) {
        this.mSocket = socket;
        this.mCmdClientDataCallBack = callBack;
    }

    public HeartBeatThread(Context context, Socket socket) {
        this.mSocket = socket;
    }

    @Override
    public void stopRunning(boolean isStop) {
        Jlog.e(TAG, "stopRunning===" + isStop);
        mIsStop = isStop;
        synchronized (mPlayLock) {
            // The notify wakes run from its play wait or its three-second wait so it rechecks
            // mIsStop.
            mPlayLock.notify();
        }
    }

    /**
     * 设置播放状态
     *
     * @param b 是否正在播放
     */
    public synchronized void setPlaying(boolean b) {
        // The notify cuts short the current wait so the new play state takes effect at once.
        isPlaying = b;
        synchronized (mPlayLock) {
            mPlayLock.notify();
        }
    }

    /**
     * 获取心跳次数
     *
     * @return 心跳次数
     */
    @Override
    public int getHeartBeatTime() {
        return mReceiveHeartBeatTime;
    }

    /**
     * 设置心跳次数
     *
     * @param time time
     */
    @Override
    public void setHeartBeatTime(int time) {
        // Setting 0 restarts the count, so the timeout fires only after four sends with no reset
        // in between.
        mReceiveHeartBeatTime = time;
    }

    @Override
    public void run() {
        super.run();
        Jlog.i(TAG, "HeartBeatThread running..." + isPlaying);
        while (!mIsStop) {
            synchronized (mPlayLock) {
                // While playing, no keep-alives are sent; this wait has no timeout and ends only
                // on a notify.
                if (isPlaying) {
                    try {
                        mPlayLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Jlog.e(TAG, "HeartBeatThread error 00.");
                        Message msg = Message.obtain();
                        msg.what = ACTION_HEART_BEAT_TIME_OUT;// keep alive timeout
                        mCmdClientDataCallBack.getClientData(msg, mSocket);
                        mIsStop = true;
                        e.printStackTrace();
                        return;
                    }
                }
                if (mSocket != null) {
                    try {
                        mOutputStream = mSocket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        mOutputStream.write(CMD_KEEP_ALIVE.getBytes());
                    } catch (IOException e) {
                        Jlog.w(TAG, "Maybe socket is closed.");
                        Message msg = Message.obtain();
                        msg.what = ACTION_HEART_BEAT_TIME_OUT;// keep alive timeout
                        mCmdClientDataCallBack.getClientData(msg, mSocket);
                        mIsStop = true;
                        e.printStackTrace();
                        return;
                    }
                    // Example: with no reset, sends at 0, 3, 6 and 9 seconds bring the count to 4,
                    // which exceeds 3 and ends the thread.
                    mReceiveHeartBeatTime++;
                    if (mReceiveHeartBeatTime > HEART_BEAT_TIME_OUT) {
                        Message msg = Message.obtain();
                        msg.what = ACTION_HEART_BEAT_TIME_OUT;// keep alive timeout
                        mCmdClientDataCallBack.getClientData(msg, mSocket);
                        mIsStop = true;
                        return;
                    }
                }
                try {
                    // A timed wait rather than sleep releases the lock, so setPlaying or
                    // stopRunning can wake the loop early.
                    mPlayLock.wait(SLEEP_SECOND);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
