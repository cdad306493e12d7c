package com.jieli.multidevice.playctrl.metadata;

public class PlayInfo {
	private String mFilePath;
	private long mFileSize;
	private long mFileDuration;
	private String mMasterIP;
	
	public PlayInfo() {
		super();
	}

	/**
	 * @return the mFilePath
	 */
	public String getFilePath() {
		return mFilePath;
	}

	/**
	 * @param mFilePath the mFilePath to set
	 */
	public void setFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	/**
	 * @return the mFileSize
	 */
	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * @param mFileSize the mFileSize to set
	 */
	public void setFileSize(long mFileSize) {
		this.mFileSize = mFileSize;
	}

	/**
	 * @return the mFileDuration
	 */
	public long getFileDuration() {
		return mFileDuration;
	}

	/**
	 * @param mFileDuration the mFileDuration to set
	 */
	public void setFileDuration(long mFileDuration) {
		this.mFileDuration = mFileDuration;
	}

	/**
	 * @return the mMasterIP
	 */
	public String getMasterIP() {
		return mMasterIP;
	}

	/**
	 * @param mMasterIP the mMasterIP to set
	 */
	public void setMasterIP(String mMasterIP) {
		this.mMasterIP = mMasterIP;
	}
	
	@Override
	public String toString() {
		return "mFilePath:"+mFilePath+", mFileSize:"+mFileSize+", mFileDuration:"+mFileDuration+ ", mMasterIP"+mMasterIP;
	}
	
}
