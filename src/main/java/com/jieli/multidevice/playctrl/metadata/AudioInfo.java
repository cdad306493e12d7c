package com.jieli.multidevice.playctrl.metadata;

public class AudioInfo {
	private String mKey;
	private int mVolume;

	public AudioInfo() {
		super();
	}

	/**
	 * @return the mKey
	 */
	public String getKey() {
		return mKey;
	}

	/**
	 * @param mKey the mKey to set
	 */
	public void setKey(String mKey) {
		this.mKey = mKey;
	}

	/**
	 * @return the mVolume
	 */
	public int getVolume() {
		return mVolume;
	}

	/**
	 * @param mVolume the mVolume to set
	 */
	public void setVolume(int mVolume) {
		this.mVolume = mVolume;
	}

	@Override
	public String toString() {
		return "mKey:" + mKey + ", mVolume:" + mVolume;
	}
}
