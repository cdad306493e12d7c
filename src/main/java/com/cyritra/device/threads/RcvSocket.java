/*
 * Reads raw bytes from a stream on a background thread, started by the constructor, and hands each
 * usable read to a listener as its own array. Until addIns supplies a stream the thread polls
 * every 200 ms. It then reads up to 5 KB per call, drops reads under 24 bytes and pauses 10 ms
 * between reads. End of stream sends a failure callback and ends the thread, while an IOException
 * reports failure and keeps reading.
 */
package com.cyritra.device.threads;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

/**
*接收Socket数据
 */
public class RcvSocket {

    private RecviveDataThread mRecviveDataThread;

    private String TAG = "RcvSocketBufThread";

    /**
     * <默认构造函数>
     */
    public RcvSocket() {
        mRecviveDataThread = new RecviveDataThread();
        mRecviveDataThread.start();
    }

    public class RecviveDataThread extends Thread {

        private InputStream mInputStream;

        private int lens;

        /**
         * Checked only at the top of the loop, so a read already blocked must return before the
         * thread stops.
         */
        public boolean isBreakRun = false;

        /**
         * Returns whether a stream was set; a null argument also clears any earlier stream and
         * puts the thread back to polling.
         */
        public boolean addIns(InputStream in) {
            mInputStream = in;
            if (mInputStream == null) {
                return false;
            }
            return true;
        }

        @Override
        public void run() {

            byte[] buf = new byte[5 * 1024];

            while (true) {
                if (mInputStream == null && !isBreakRun) {
                    SystemClock.sleep(200);
                    continue;
                } else if (isBreakRun) {
                    return;
                }
                try {
                    // One read may hold part of a message or several, since no framing is applied
                    // here.
                    lens = mInputStream.read(buf);
                    if (lens < 0) { // 对方已关闭连接
                        if (null != mListener)
                            mListener.onDataReceived(false, null);
                        return;
                    }
                    // 数据
                    if (lens < 3 * 8) { // 包头至少需要24个字节
                        continue;
                    }
                    // Copies just the bytes read, because buf is overwritten by the next read.
                    byte[] values = new byte[lens];
                    System.arraycopy(buf, 0, values, 0, values.length);
                    if (null != mListener)
                        mListener.onDataReceived(true, values);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (null != mListener)
                        mListener.onDataReceived(false, null);
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * 返回监听的接口
     */
    public interface onDataListener {
        /**
         * 
         * 接收到数据或读取失败
         * 
         * @param isOk
         *            是否读取成功
         * @param Buf
         *            接收到的数据，失败时为null
         */
        public abstract void onDataReceived(boolean isOk, byte[] Buf);
    }

    private onDataListener mListener;

    /**
     * 设置传输的接口
     */
    public void setDataRcvListener(onDataListener ls) {
        mListener = ls;
    }

    public void addIns(InputStream ins) {
        mRecviveDataThread.addIns(ins);
    }
    
    /**
     * Only asks the thread to stop; the stream itself is left open.
     */
    public void releaseRcvThread(){
        if(mRecviveDataThread !=null){
            mRecviveDataThread.isBreakRun = true;
            mRecviveDataThread = null;
        }
    }
}
