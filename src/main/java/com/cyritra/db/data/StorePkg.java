/*
 * Holds one packet buffer with its Sid, a refresh timestamp and a repeat count; the buffer is
 * stored by reference, not copied.
 */
package com.cyritra.db.data;

public class StorePkg {
	private int otherSid;
	private byte[] pkgBuf;
	private long time;
	private int reTimes;
	public StorePkg(){
		
	}
	public void setPkg(byte[] buf, int Sid){
		pkgBuf = buf;
		otherSid = Sid;
	}
	public void setRefreshTime(long t){
		time = t;
	}
	public void setRepeatTime(int i){
		reTimes = i;
	}
	public int getRepeatTime(){
		return reTimes;
	}
	public long getRefreshTime(){
		return time;
	}
	public int getPkgSid(){
		return otherSid;
	}
	public byte[] getPkg(){
		return pkgBuf;
	}
}
