/*
 * Turns a mode byte and an application name into a short mode key plus Chinese and English display
 * names, all fixed at construction. The constructor tests the name for known substrings in a fixed
 * order and takes the first hit; a name matching none is used for all three names. Only
 * updateNavigationFlag can change afterwards.
 */
package com.jieli.transport.hub;

/**
 * 卡模式名字封装
 */
public class PlayModeInfo {
	/**
	 * 卡模式
	 */
	public final byte mMode;
	/**
	 * APP模式内部使用的唯一名字
	 */
	public final String mAppName;
	/**
	 * APP卡模式名字
	 */
	public final String mModeName;
	/**
	 * APP卡模式中文名字
	 */
	public final String mModeNameCn;
	/**
	 * APP卡模式英文名字
	 */
	public final String mModeNameEn;
	
	/**
	 * Not set by the constructor, so it starts false; nothing in this class reads it.
	 */
	public boolean updateNavigationFlag;
	
	/**
	 * appname must not be null, since calling contains() on it would throw NullPointerException.
	 */
	public PlayModeInfo(byte mode, String appname) {
		mMode = mode;
		mAppName = appname;
		// Order decides overlaps: "main_music" contains both substrings but gets "main" because
		// that test runs first.
		if(mAppName.contains("main")) {
			mModeName = "main";
			mModeNameCn = "HOME\u04e6\ufffd\ufffd";
			mModeNameEn = "HOME MODE";
		}
		else if(mAppName.contains("network")) {
			mModeName = "network";
			mModeNameCn = "\ufffd\ufffd\ufffd\ufffd\u0123\u02bd";
			mModeNameEn = "Net MODE";
		}
		else if(mAppName.contains("rtc")) {
			mModeName = "rtc";
			mModeNameCn = "\u02b1\ufffd\ufffd\u0123\u02bd";
			mModeNameEn = "RTC MODE";
		} 
		else if(mAppName.contains("music")) {
			mModeName = "music";
			mModeNameCn = "\ufffd\ufffd\ufffd\ufffd\u0123\u02bd";
			mModeNameEn = "MUS MODE";
		}
		else if(mAppName.contains("record")) {
			mModeName = "record";
			mModeNameCn = "\u00bc\ufffd\ufffd\u0123\u02bd";
			mModeNameEn = "REC MODE";
		}
		else if(mAppName.contains("radio")) {
			mModeName = "radio";
			mModeNameCn = "\ufffd\ufffd\ufffd\ufffd\u0123\u02bd";
			mModeNameEn = "FM MODE";
		}
		else if(mAppName.contains("linein")) {
			mModeName = "linein";
			mModeNameCn = "LINEIN\u0123\u02bd";
			mModeNameEn = "LIN MODE";
		}
		else if(mAppName.contains("udisk")) {
			mModeName = "udisk";
			mModeNameCn = "U\ufffd\ufffd\u0123\u02bd";
			mModeNameEn = "U MODE";
		}
		else if(mAppName.contains("bluetooth")) {
			mModeName = "bluetooth";
			mModeNameCn = "\ufffd\ufffd\ufffd\ufffd\u0123\u02bd";
			mModeNameEn = "BT MODE";
		}
		else {
			// An unknown name such as "clock" makes mModeName, mModeNameCn and mModeNameEn all
			// equal to "clock".
			mModeName = mModeNameCn = mModeNameEn = appname;
		}
	} 
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("mMode=").append(mMode).append(",mAppName=").append(mAppName).append(",mModeName=").append(mModeName).append(",")
		  .append("mModeNameCn=").append(mModeNameCn).append("+")
		  .append("mModeNameEn=").append(mModeNameEn);
		sb.append("]");
		return sb.toString(); 
		
	}
}
