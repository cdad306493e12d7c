package com.jieli.multidevice.playctrl.metadata;

import java.net.Socket;

public class SyncInfo {
	private Socket mSocket;
	private int mSyncNumber;
	private int mCNT;
	private long mTime;
	
	public SyncInfo(Socket mSocket, int mSyN, int mCNT, long mTime) {
		this.setSocket(mSocket);
		this.setSyncNumber(mSyN);
		this.setCNT(mCNT);
		this.setTime(mTime);
	}

	/**
	 * @return the mTime
	 */
	public long getTime() {
		return mTime;
	}

	/**
	 * @param mTime the mTime to set
	 */
	public void setTime(long mTime) {
		this.mTime = mTime;
	}

	/**
	 * @return the mCNT
	 */
	public int getCNT() {
		return mCNT;
	}

	/**
	 * @param mCNT the mCNT to set
	 */
	public void setCNT(int mCNT) {
		this.mCNT = mCNT;
	}

	/**
	 * @return the mSyncNumber
	 */
	public int getSyncNumber() {
		return mSyncNumber;
	}

	/**
	 * @param mSyncNumber the mSyncNumber to set
	 */
	public void setSyncNumber(int mSyncNumber) {
		this.mSyncNumber = mSyncNumber;
	}

	/**
	 * @return the mSocket
	 */
	public Socket getSocket() {
		return mSocket;
	}

	/**
	 * @param mSocket the mSocket to set
	 */
	public void setSocket(Socket mSocket) {
		this.mSocket = mSocket;
	}
}
