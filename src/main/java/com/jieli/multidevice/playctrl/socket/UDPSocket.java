/*
 * Runs LAN discovery over one multicast socket bound to the discovery port. The singleton's
 * constructor opens the socket and starts three threads. A sender waits until startSearchUDP asks
 * for a search and then multicasts one ACTIVE packet. A receiver answers each DISCOVER_SEARCH
 * datagram with a REPLY packet, and setSyncInfo pauses or resumes a SyncThread. While the socket
 * is null, both socket threads keep retrying until createUDP succeeds. destroy closes the socket
 * and sets the stop flags so both loops end.
 */
package com.jieli.multidevice.playctrl.socket;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.jieli.multidevice.playctrl.thread.SyncThread;
import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * UDP广播：isSend=true时发送ACTIVE广播，收到MSSDP:SEARCH时回复REPLY
 */
public class UDPSocket implements IPlayersCommon {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * When the system property play.broadcast.ip is set, it replaces DISCOVER_IP as the group
     * address; it is read once when the class loads.
     */
    private static final String BROADCAST_IP = System.getProperty("play.broadcast.ip", DISCOVER_IP);
    private static final int BROADCAST_PORT = DISCOVER_PORT;
    private static byte[] sendBroadcastActiveData;
    private static byte[] sendBroadcastReplyData;
    private boolean isStop = false;
    private boolean isStopRcv = false;

    /**
     * Created when the class loads, so the socket and threads start the first time the class is
     * touched; getInstance rebuilds it only after destroy has cleared this field.
     */
    private static UDPSocket broadCast = new UDPSocket();
    private MulticastSocket mSocket = null;
    private InetAddress address = null;

    private boolean isSend = false;
    /**
     * The sender holds this monitor for its whole loop and releases it only while waiting;
     * startSearchUDP and destroy notify on it.
     */
    private byte[] mSendLock = new byte[0];
    /**
     * A datagram longer than these 256 bytes is cut to fit.
     */
    private byte[] mBuffer = new byte[256];
    private DatagramPacket mRcvDatagramPacket;
    private String mReceiveContent;
    private DatagramPacket mPacket;
    private SyncThread mSyncThread;

    /**
     * The socket is created before the threads start; if creation fails, the threads retry it
     * themselves.
     */
    private UDPSocket() {
        createUDP();
        new Thread(UDPBroadcastRunning).start();
        new Thread(UDPReceiveRunning).start();
        mSyncThread = new SyncThread();
        mSyncThread.start();
    }

    private byte[] combineActiveUDPData() {
        // The text concatenates the discovery tags with CMD_PORT and DATA_PORT and ends in
        // DISCOVER_ACTIVE_DEVICE; the reply payload below differs only in its DISCOVER_ACK_DEVICE
        // ending.
        return (DISCOVER_CMD_PORT + CMD_PORT + DISCOVER_DATA_PORT + DATA_PORT + DISCOVER_ACTIVE_DEVICE).getBytes();
    }

    private byte[] combineReplyUDPData() {
        return (DISCOVER_CMD_PORT + CMD_PORT + DISCOVER_DATA_PORT + DATA_PORT + DISCOVER_ACK_DEVICE).getBytes();
    }

    /**
     * 单一实例
     *
     * @return UDPSocket
     */
    public static UDPSocket getInstance() {
        if (broadCast == null) {
            broadCast = new UDPSocket();
        }
        return broadCast;
    }

    /**
     * 开始UDP搜索
     */
    public void startSearchUDP() {
        // isSend is set before the notify so the woken sender sends at once; taking mSendLock can
        // block this call for up to a second while the sender sleeps after a send.
        isStop = false;
        isSend = true;
        synchronized (mSendLock) {
            mSendLock.notifyAll();
        }
    }

    /**
     * 停止UDP搜索
     */
    public void stopSearchUDP() {
        isSend = false;
    }

    /**
     * 暂停或恢复同步线程
     *
     * @param isStop 是否停止同步
     */
    public synchronized void setSyncInfo(final boolean isStop) {
        if (mSyncThread != null) {
            Log.i(TAG, "setSyncInfo isStop:" + isStop);
            // SyncThread.setPause runs on a short-lived thread, so this synchronized method
            // returns without waiting for it.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    mSyncThread.setPause(isStop);
                }
            });
            t.start();
        } else {
            Log.e(TAG, "stopSyncInfo fail");
        }
    }

    /**
     * 释放UDP相关对象并停止线程
     */
    public void destroy() {
        // Clearing the singleton lets the next getInstance build a fresh instance with a new
        // socket and threads.
        broadCast = null;
        if (mSocket != null) {
            // Closing the socket makes a blocked receive throw, so the receiver loop reaches its
            // isStopRcv check.
            mSocket.close();
        }
        mSocket = null;
        address = null;
        sendBroadcastActiveData = null;
        sendBroadcastReplyData = null;
        mPacket = null;
        if (mSyncThread != null) {
            mSyncThread.stopRunning(true);
        }
        // The flags are set before the notify so the woken sender sees isStop and breaks instead
        // of sending.
        isStop = true;
        isStopRcv = true;
        synchronized (mSendLock) {
            mSendLock.notifyAll();
        }
    }

    /**
     * 创建UDP
     */
    private void createUDP() {
        Log.i(TAG, "CreateUDP");
        try {
            mSocket = new MulticastSocket(BROADCAST_PORT);
            mSocket.setTimeToLive(1);
            address = InetAddress.getByName(BROADCAST_IP);
            sendBroadcastActiveData = combineActiveUDPData();
            sendBroadcastReplyData = combineReplyUDPData();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送广播数据
     *
     * @param data 数据
     */
    public synchronized void sendBroadcastData(byte[] data) {
        try {
            // A null payload, as after destroy, builds no packet and only logs; with no socket,
            // this call recreates it and drops the packet.
            mPacket = data == null ? null : new DatagramPacket(data, data.length, address, BROADCAST_PORT);
            if (mPacket != null) {
                if (mSocket != null) {
                    mSocket.send(mPacket);
                } else {
                    Log.d(TAG, "mSocket is null...");
                    createUDP();
                }
            } else {
                Log.e(TAG, "mPacket is null");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Runnable UDPBroadcastRunning = new Runnable() {
        @Override
        public void run() {
            // Each wake-up sends one ACTIVE packet, sleeps a second while still holding the lock,
            // then clears isSend, so one startSearchUDP yields one broadcast.
            synchronized (mSendLock) {
                while (!isStop) {
                    if (mSocket != null) {
                        if (!isSend) {
                            try {
                                Log.d(TAG, "UDPBroadcastRunning= wait!!");
                                mSendLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isStop) {
                                break;
                            }
                        }
                        sendBroadcastData(sendBroadcastActiveData);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        stopSearchUDP();
                    } else {
                        Log.e(TAG, "mSocket is null");
                        try {
                            // While the socket is missing, the sender only waits; the receiver
                            // thread is the one that recreates it.
                            mSendLock.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };
    private Runnable UDPReceiveRunning = new Runnable() {
        @Override
        public void run() {
            while (!isStopRcv) {
                if (mSocket != null) {
                    mRcvDatagramPacket = new DatagramPacket(mBuffer, mBuffer.length);
                    if (mSocket == null || mRcvDatagramPacket == null) {
                        Log.e(TAG, "mSocket == null || mRcvDatagramPacket == null");
                        SystemClock.sleep(3000);
                        continue;
                    }
                    try {
                        // This blocks until a datagram arrives; on failure, the length is set to 0
                        // so nothing is handled this pass.
                        mSocket.receive(mRcvDatagramPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mRcvDatagramPacket.setLength(0);
                    }
                    if (mRcvDatagramPacket.getLength() > 0) {
                        byte[] recbuffer = mRcvDatagramPacket.getData();
                        // only the bytes of this packet, the buffer is reused
                        mReceiveContent = new String(recbuffer, 0, mRcvDatagramPacket.getLength()).trim();
                        if (!TextUtils.isEmpty(mReceiveContent)) {
                            // Only the exact DISCOVER_SEARCH text, after trimming, triggers a
                            // REPLY; anything else is dropped.
                            if (mReceiveContent.equals(DISCOVER_SEARCH)) {
                                sendBroadcastData(sendBroadcastReplyData);
                            }
                        }
                    }
                    SystemClock.sleep(500);
                } else {
                    Log.w(TAG, "UDPReceiveRunning=");
                    // Socket creation is retried once a second until it succeeds or destroy sets
                    // isStopRcv.
                    createUDP();
                    SystemClock.sleep(1000);
                }
            }
        }
    };
}
