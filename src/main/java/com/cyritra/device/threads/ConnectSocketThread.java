/*
 * Connects a TCP socket to a given host and port on a background thread. It retries once per
 * second until a connect succeeds or the owner stops it. The two-argument constructor stores the
 * listener and starts the thread at once. The thread reads the listener from the outer field at
 * each callback, so setSocketListener also affects later attempts. On success the listener gets
 * the connected socket with a 30-second read timeout already set; each failure reports the failed
 * socket and the exception before a fresh socket is built.
 */
package com.cyritra.device.threads;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 
 * 连接Socket返回
 */
public class ConnectSocketThread {
    
    private ConnectThread mConnectThread;
    
    /**
     * <默认构造函数>
     */
    public ConnectSocketThread() {
        
    }
    
    /**
     * 创建并启动连接线程
     */
    public ConnectSocketThread(String ip,int port,SocketListener ls) {
        // The listener is set before the thread starts so the very first attempt can already
        // report to it.
        mSocketListener = ls;
        mConnectThread = new ConnectThread(ip,port);
        mConnectThread.start();
    }
    
    public class ConnectThread extends Thread{
        
        private String mIp;
        
        private int mPort;
        
        private Socket mSocket;
        
        private InetSocketAddress connectSocket;
        
        public boolean isConnected = false;
        
        public ConnectThread(String ip,int port){
            mIp = ip;
            mPort =port;
            mSocket = new Socket();
        }
        
        @Override
        public void run() {
             // isConnected is both the success flag and the stop flag; releaseConnThread sets it
             // to end the loop.
             while (!isConnected) {
                 if(mIp == null || mPort <=0){
                    continue; 
                 }
                
                 // The address is built once and reused on every retry, so the host name is
                 // resolved only on the first pass.
                 if(connectSocket==null){
                     connectSocket = new InetSocketAddress(mIp, mPort); 
                 }
                 
                 try {
                     if(mSocket!=null && connectSocket !=null){
                         // Without a timeout argument this call blocks until the connect succeeds
                         // or fails, so a stop request takes effect only after it returns.
                         mSocket.connect(connectSocket); 
                         /*读取超时*/
                         mSocket.setSoTimeout(30*1000);
                         if(null != mSocketListener)
                             mSocketListener.onSocketConnected(mSocket);
                         isConnected = true;
                     }
                } catch (IOException e) {
                     e.printStackTrace();
                     if(null != mSocketListener)
                         mSocketListener.onSocketDisconnected(mSocket, e);
                     // a failed connect closes the socket: the next try needs a new one
                     mSocket = new Socket();
                     SystemClock.sleep(1000);
                 }
            }
         }
    }
    
    /**
     * 返回监听的接口
     */
    public interface SocketListener{
        /**
         * 
         * Socket连接成功
         * @param socket 已连接的Socket
         */
        public abstract void onSocketConnected(Socket socket);
        
        public abstract void onSocketDisconnected(Socket socket,IOException mIoException);
    }
    private SocketListener mSocketListener;
    /**
    * 设置传输的接口
    */
   public void setSocketListener(SocketListener ls) {
       mSocketListener = ls;
   }
   
   /**
    * Stops retrying by marking the thread connected; it neither closes a socket nor interrupts a
    * connect in progress.
    */
   public void releaseConnThread(){
       if(null != mConnectThread){
           mConnectThread.isConnected = true;
           mConnectThread = null;
       }
   }
}
