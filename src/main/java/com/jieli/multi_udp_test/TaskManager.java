/*
 * Runs a repeating multicast send of the encoded credentials on a background thread and reports
 * progress to registered listeners. The public send and stop methods only post messages to
 * mHandler; the handler, on the thread whose looper it bound to at construction, runs do_send or
 * do_stop and turns the worker's START, SENT and STOP messages into listener callbacks, so every
 * callback arrives on that thread. do_send builds a DataFormat from mSSID, mPWD and mCheckType and
 * starts a MyThread, which cycles through the rows until isRun is cleared. The timing and payload
 * settings are plain fields that the worker reads on each pass.
 */
package com.jieli.multi_udp_test;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {
	
		private UDPManager mUDPManager;
		/**
		 * Local port the socket binds to; DISCOVERY_PORT is the destination port for every packet.
		 */
		public int PORT = 8000;
		protected int DISCOVERY_PORT = 9000;
		private MyThread mMyThread;
		private enum BUSYFLAGS{
			E_FREE,E_BUSY,E_OTHER
		}
		public static final String TAG = "TESTMainActivity";
		/**
		 * Set to busy and back to free within a single do_send or do_stop call, and both run on
		 * the handler thread.
		 */
		private BUSYFLAGS busyFlags = BUSYFLAGS.E_FREE;
		
		private Context mContext;
		
		/**
		 * Message codes for mHandler; the ON_ codes below choose which listener method do_callback
		 * calls.
		 */
		protected static final int SENT_MSG = 1;
		private static final int DO_SEND_MSG = 2;
		private static final int DO_STOP_MSG = 3;
		public static final int START_MSG = 4;
		public static final int STOP_MSG = 5;
		
		
		private static final int ON_START = 32;
		private static final int ON_SENT = 33;
		private static final int ON_STOPPED = 34;
		private static final int ON_ERROR = 35;
		
		/**
		 * Created with no explicit Looper, so the constructing thread must have one, and messages
		 * are handled there in the order they were posted.
		 */
		private Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				int err;
				switch (msg.what) {
				case SENT_MSG:
					do_callback(ON_SENT,0, (String)msg.obj);
					break;
				case DO_SEND_MSG:
					if((err = do_send()) != 0){
						do_callback(ON_ERROR, err, null);
					}
					break;
				case START_MSG:
					do_callback(ON_START,0,null);
					break;
				case DO_STOP_MSG:
					if((err = do_stop()) != 0){
						do_callback(ON_ERROR, err, null);
					}
					break;
				case STOP_MSG:
					do_callback(ON_STOPPED,0,null);
					break;
				default:
					break;
				}
			}
		};
		
		private List<TaskCallbackListener> mCallback = new ArrayList<TaskCallbackListener>();
		
		private String send_content = null;
		/**
		 * Both default to 0: no pause between packets, and the 200 ms fallback between passes.
		 */
		private long per_pkg_time;
		private long per_group_time;
		
		public String mSSID;
		public String mPWD;
		private int mCheckType = DataFormat.CHECKTYPE_CRC;
		
		public TaskManager(Context context){
			mContext = context;
			this.mUDPManager = new UDPManager(mContext, PORT);
		}
		
		public TaskManager(Context context,int local_port,int dst_port){
			mContext = context;
			this.PORT = local_port;
			this.DISCOVERY_PORT = dst_port;
			this.mUDPManager = new UDPManager(mContext, PORT);
		}
		
		/**
		 * Returns 0 or a negative ERROR_CODE, which the handler forwards as OnTaskError; ERR_NET
		 * also covers a null or empty SSID.
		 */
		private int do_send(){
			if(this.busyFlags != BUSYFLAGS.E_FREE){
				return ERROR_CODE.ERR_SEND_BUSY;
			}
			if(!UDPManager.checkNetworkConnection(this.mContext)){
				return ERROR_CODE.ERR_NET;
			}
			this.busyFlags = BUSYFLAGS.E_BUSY;
			
			DataFormat mFormat = new DataFormat(this.mSSID, this.mPWD, this.mCheckType);
			List<String> raws =  mFormat.getFormatedRaws();
			
			//mSSID can not be null
			if(raws != null && mSSID != null && !mSSID.isEmpty()){
			
				// A running worker is stopped and joined first, which blocks the handler thread;
				// its STOP message is queued before the new worker's START, so listeners see
				// stopped, then started.
				if(mMyThread != null && mMyThread.isRun){
					mMyThread.isRun = false;
					// Interrupting wakes the worker from its sleep so it sees isRun sooner.
					mMyThread.interrupt();
					mMyThread.interrupt();
					try {
						mMyThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				mMyThread = new MyThread(mFormat);
				mMyThread.setData(raws);
				mMyThread.isRun = true;
				mMyThread.start();
				
				this.busyFlags = BUSYFLAGS.E_FREE;
				return 0;
			}else{
			
				this.busyFlags = BUSYFLAGS.E_FREE;
				return ERROR_CODE.ERR_NET;
			}
		}
		/**
		 * Unlike do_send, it does not join; the worker exits after its current send or interrupted
		 * sleep and then posts STOP_MSG.
		 */
		private int do_stop(){
			
			if(this.busyFlags != BUSYFLAGS.E_FREE){
				return ERROR_CODE.ERR_STOP_BUSY;
			}
			this.busyFlags = BUSYFLAGS.E_BUSY;

			if(mMyThread != null && mMyThread.isRun){
				mMyThread.isRun = false;
				mMyThread.interrupt();
				mMyThread.interrupt();
			}
			mMyThread = null;
			
			this.busyFlags = BUSYFLAGS.E_FREE;
			return 0;
		}
		/**
		 * Sender loop: posts START, then walks all rows again and again, one packet per row, until
		 * isRun is false, then posts STOP.
		 */
		private class MyThread extends Thread{
			public boolean isRun = false;
			private int pkg_count = 0;
			private String content = "F";
			private List<String> raws;
			private DataFormat mFormater;
			
			public void setData(List<String> l){
				this.raws = l;
			}
			
			public MyThread(DataFormat formater){
				this.mFormater = formater;
			}
			
			public void run() {
				mHandler.obtainMessage(START_MSG).sendToTarget();
				
				// The random payload is chosen once per run, so every packet carries the same one
				// unless send_content is set.
				String randomCtn = this.mFormater.getRandomContent();
				while(this.isRun && raws != null) {
					for(String addr : raws){
						// send_content is read for each packet, so setContent takes effect during
						// a run.
						this.content = (send_content != null)?send_content:randomCtn;
						mHandler.obtainMessage(SENT_MSG, 
								new StringBuilder()
								.append("ssid: ").append(mSSID)
								.append("\npwd: ").append(mPWD)
								.append("\npkg: ").append(this.pkg_count++)
								.append("\nsendto: ").append(addr).append("\n")
								.append("\ncontent:").append(this.content).append("\n")
								.toString()).sendToTarget();
						mUDPManager.sendMulticast(this.content.getBytes(), addr, DISCOVERY_PORT);
						// Checked after each send so that a stop does not wait for the rest of the
						// pass.
						if(!this.isRun)
							break;
						try {
							if(per_pkg_time > 0)
								Thread.sleep(per_pkg_time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(!this.isRun)
						break;
					try {
						Thread.sleep((per_group_time > 0)?per_group_time:200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				mHandler.obtainMessage(STOP_MSG).sendToTarget();
				
			}
		}

		/**
		 * Negative codes delivered through OnTaskError.
		 */
		public static final class ERROR_CODE{
			public static final int ERR_SEND_BUSY = -1;
			public static final int ERR_STOP_BUSY = -2;
			public static final int ERR_NET = -3;
			public static final int ERR_SEND_OTHER = -4;
			public static final int ERR_STOP_OTHER = -5;
			public static final int ERR_UNKNOW_OTHER = -6;
		}
		
		public interface TaskCallbackListener{
			
			public void OnTaskStart();

			public void OnTaskSent(String info);

			public void OnTaskStopped();

			public void OnTaskError(int err);
		}
		
		/**
		 * Sends one event to every registered listener in registration order.
		 */
		private void do_callback(int callback,int arg,String msg){
			for(TaskCallbackListener tcl : mCallback){
				switch (callback) {
				case ON_START:
					tcl.OnTaskStart();
					break;
				case ON_SENT:
					tcl.OnTaskSent(msg);
					break;
				case ON_STOPPED:
					tcl.OnTaskStopped();
					break;
				case ON_ERROR:
					tcl.OnTaskError(arg);
					break;
				default:
					break;
				}
			}
		}

		public void setCheckType(int type){
			this.mCheckType = type;
		}
		/**
		 * Uses the connected Wi-Fi SSID and the password from the last send(String, String) call,
		 * if there was one.
		 */
		public void send(){
			this.mSSID = mUDPManager.getSSID();
			if(this.mSSID != null && !this.mSSID.isEmpty() &&
					this.mSSID.startsWith("\"") && this.mSSID.endsWith("\"")){
				// Strips the surrounding quotes: "\"home\"" becomes "home"; a lone quote character
				// gives substring(1, 1), the empty string, which do_send then rejects.
				this.mSSID = this.mSSID.substring(1, Math.max(1, this.mSSID.length() - 1));
			}
			mHandler.obtainMessage(DO_SEND_MSG).sendToTarget();
		}
		
		/**
		 * A null or empty SSID falls back to the connected network's SSID; mPWD keeps its previous
		 * value.
		 */
		public void send(String SSID){
			if(SSID != null && !SSID.isEmpty() && SSID.length() > 0){
				this.mSSID = SSID;
			}else{
				this.mSSID = mUDPManager.getSSID();
			}
			
			if(this.mSSID != null && !this.mSSID.isEmpty() &&
					this.mSSID.startsWith("\"") && this.mSSID.endsWith("\"")){
				this.mSSID = this.mSSID.substring(1, Math.max(1, this.mSSID.length() - 1));
			}
			
			mHandler.obtainMessage(DO_SEND_MSG).sendToTarget();

		}
		
		public void send(String SSID,String password){
			if(SSID != null && !SSID.isEmpty() && SSID.length() > 0){
				this.mSSID = SSID;
			}else{
				this.mSSID = mUDPManager.getSSID();
			}
			
			if(this.mSSID != null && !this.mSSID.isEmpty() &&
					this.mSSID.startsWith("\"") && this.mSSID.endsWith("\"")){
				this.mSSID = this.mSSID.substring(1, Math.max(1, this.mSSID.length() - 1));
			}
			this.mPWD = password;
			
			mHandler.obtainMessage(DO_SEND_MSG).sendToTarget();
		}
		
		/**
		 * Values of zero or less keep the previous setting, so this method cannot reset a delay to
		 * 0.
		 */
		public void setTime(long per_pkg_time,long per_group_time){
			if(per_pkg_time > 0)
				this.per_pkg_time = per_pkg_time;
			if(per_group_time > 0)
				this.per_group_time = per_group_time;
		}
		
		/**
		 * Null or empty content is ignored, so once content is set, this method cannot bring back
		 * the random payload.
		 */
		public void setContent(String content){
			if(content != null && !content.isEmpty() && content.length() > 0)
				this.send_content = content;
		}
		
		public void stop(){
			mHandler.obtainMessage(DO_STOP_MSG).sendToTarget();
		}
		
		/**
		 * Listeners are compared with equals, so a duplicate registration is ignored.
		 */
		public void register(TaskCallbackListener callback){
			for(TaskCallbackListener cb : mCallback){
				if(cb.equals(callback)){
					return ;
				}
			}
					
			mCallback.add(callback);
		}
		
		public void unregister(TaskCallbackListener callback){
			for(TaskCallbackListener cb : mCallback){
				if(cb.equals(callback)){
					mCallback.remove(cb);
					// register() keeps entries unique; stop before the iterator is invalidated
					break;
				}
			}
		}

		
}
