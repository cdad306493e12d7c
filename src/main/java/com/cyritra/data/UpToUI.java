/*
 * Wraps an optional Handler so callers can send a Message carrying a what code plus some of arg1,
 * arg2 and obj. Each method sends nothing when its handler is null. Fields a method does not set
 * stay at their Message defaults.
 */
package com.cyritra.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class UpToUI {
	
	private Handler hand;
	private String TAG = "UpToUI";

	public UpToUI(Handler h, Context c){
		
		hand = h;
		
	}
	
	 public void setMsgArg(int what, int arg1, Object o) {
		 if(hand != null){
			 Message m = new Message();
			 m.what = what;
			 m.arg1 = arg1;
			 m.obj = o;
			 hand.sendMessage(m);
		 }
		
	}
	 
	 /**
	  * Sets arg2 rather than arg1, so arg1 stays 0.
	  */
	 public void setMsgArg2(int what, int arg2, Object o) {
		 if(hand != null){
			 Message m = new Message();
			 m.what = what;
			 m.arg2 = arg2;
			 m.obj = o;
			 hand.sendMessage(m);
		 }
	
	}
	 public void setMsgArg(int what, int arg) {
		 
		 if(hand != null){
			 Message m = new Message();
			 m.what = what;
			 m.arg1 = arg;
			 hand.sendMessage(m);
		 }
		
	}
	 /**
	  * Here arg1 and arg2 are left at 0.
	  */
	 public void setMsgArg(int what,Object o) {

		if(hand != null){
			 Message m = new Message();
			 m.what = what; 
			 m.obj = o;
			 hand.sendMessage(m);
		 }
	}
	 
	 /**
	  * Sends through the handler passed in, not the one given to the constructor, because the
	  * parameter shadows the field.
	  */
	 public void sendMsgToHandler(Handler hand, int w, int arg1, Object o){
			Message ipMsg = new Message();
			ipMsg.what = w;
			ipMsg.arg1 = arg1;
			ipMsg.obj = o;
			if(hand!=null){
				hand.sendMessage(ipMsg);

			}
		}
	 
}
