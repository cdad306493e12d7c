/*
 * Writes byte arrays to an output stream in the order they were queued, on a background thread
 * started by the constructor. Callers attach the stream with addOuts, then queue data with addBuf.
 * The thread sleeps on the queue's monitor until data or a stop request arrives, then writes and
 * flushes one array, reports the result to the listener and pauses 10 ms. A write failure or
 * releaseSendSocket ends the thread, and arrays still queued are not written.
 */
package com.cyritra.device.threads;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 发送Socket数据
 */

public class SendSocket {

    private SendDataThread mSendDataThread;

    private String TAG = "SendSocketBufThread";

    /**
     * <默认构造函数>
     */
    public SendSocket() {
        mSendDataThread = new SendDataThread();
        mSendDataThread.start();
    }
    
    public class SendDataThread extends Thread {
        
        private OutputStream os;
        
        private ArrayList<byte[]> mBufList = null;
        
        private byte[] buf;
        
        /**
         * Volatile so a stop set from another thread is seen by the sender loop.
         */
        private volatile boolean mBreakFlag = false;

        public SendDataThread() {
            if (null == mBufList) {
                mBufList = new ArrayList<byte[]>();
            }
        }
        
        public void addOuts(OutputStream out){
            os = out;
        }
        
        /**
         * Data queued before a stream is attached is dropped and false is returned; otherwise the
         * array is queued and a waiting sender is woken.
         */
        public boolean addData(byte[] value) {
            buf = value;
            if (os == null) {
                return false;
            }
            synchronized (mBufList) {
                mBufList.add(buf);
                mBufList.notify();
            }
            return true;
        }
        
        /**
         * Drops the oldest queued array; on an empty queue ArrayList.get throws
         * IndexOutOfBoundsException.
         */
        public void removeLastBuf(){
            buf = mBufList.get(0);
            mBufList.remove(0);
        }
        
        public void run() {
            
            while (true) {
                byte[] buf;
                synchronized (mBufList) {
                    // A single if, not a loop: a wake-up with an empty queue leaves buf null, and
                    // that pass writes nothing.
                    if (mBufList.size() <= 0 && !mBreakFlag) {
                        try {
                            mBufList.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (mBufList.size() > 0) {
                        buf = mBufList.get(0);
                        mBufList.remove(0);
                    } else {
                        buf = null;
                    }

                }
                // Checked after taking an item, so an array dequeued in the same pass as a stop is
                // dropped unwritten.
                if (mBreakFlag) {
                    return;
                }

                if (os != null && buf != null) {

                    try {
                        
                        os.write(buf);
                        os.flush();
                        if (null != mListener)
                            mListener.onDataSended(true, buf);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (null != mListener)
                            mListener.onDataSended(false, buf);
                        
                        // After a failed write the flag is set, so the next pass skips the wait
                        // and the thread returns.
                        cancel();
                    }
                    
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        public void cancel() {
            mBreakFlag = true;
        }

    }
    
    /**
     * 返回监听的接口
     */
    public interface onDataListener {
        /**
         * 
         * 数据发送完成或发送失败
         * 
         * @param isOk
         *            是否发送成功
         * @param Buf
         *            发送的数据
         */
        public abstract void onDataSended(boolean isOk, byte[] Buf);
    }
    
    private onDataListener mListener;
    
    /**
     * 设置传输的接口
     */
    public void setDataSendListener(onDataListener ls) {
        mListener = ls;
    }
    
    public void addOuts(OutputStream out){

        mSendDataThread.addOuts(out);
    }
    
    public void addBuf(byte[] value){
        
        mSendDataThread.addData(value);
    }
    
    /**
     * Sets the flag and notifies under the queue lock so a sender blocked in wait wakes up and
     * exits.
     */
    public void releaseSendSocket(){
        if(mSendDataThread !=null){
            mSendDataThread.mBreakFlag = true;
            synchronized (mSendDataThread.mBufList) {
                mSendDataThread.mBufList.notify();
            }
            mSendDataThread = null;
        }
    }
    
}
