/*
 * Holds a device clock reading and the current mode's alarm setting as public fields that callers
 * fill and read directly, each starting at -1 to mark it unset. toString renders every field for
 * logging, and clone copies each one into a new instance; as all fields are primitives, the copy
 * shares nothing with the original. A field added here must also be added to clone, or copies keep
 * it at -1.
 */
package com.jieli.transport.hub;

/**
 * 卡时钟信息封装
 */
public class RtcInfo {
	/**
	 * The year is a short because a byte tops out at 127, too small for a four-digit year; the
	 * other parts fit in a byte.
	 */
	public short mYear = -1; // 卡片时间:年
	public byte mMonth = -1; // 卡片时间:月
	public byte mDay = -1; // 卡片时间:日
	public byte mHour = -1; // 卡片时间:时
	public byte mMinute = -1; // 卡片时间:分
	public byte mSecond = -1; // 卡片时间:秒

	public short mAlarmYear = -1; // 当前卡模式的闹钟时间:年
	public byte mAlarmMonth = -1; // 当前卡模式的闹钟时间:月
	public byte mAlarmDay = -1; // 当前卡模式的闹钟时间:日
	public byte mAlarmHour = -1; // 当前卡模式的闹钟时间:时
	public byte mAlarmMinute = -1; // 当前卡模式的闹钟时间:分

	public byte mAlarmMode = -1; // 当前卡模式的闹钟模式
	/** 表示闹钟状态 */
	public byte mAlarmOnOff = -1; // 当前卡模式的闹钟开关

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("mYear=").append(mYear).append(",")
		.append("mMonth==").append(mMonth).append(",")
		.append("mDay=").append(mDay).append(",")
		
		.append("mHour=").append(mHour).append(",")
		.append("mMinute=").append(mMinute).append(",")
		.append("mSecond=").append(mSecond).append(",")
		
		.append("mAlarmYear=").append(mAlarmYear).append(",")
		.append("mAlarmMonth=").append(mAlarmMonth).append(",")
		.append("mAlarmDay=").append(mAlarmDay).append(",")
		
		.append("mAlarmHour=").append(mAlarmHour).append(",")
		.append("mAlarmMinute=").append(mAlarmMinute).append(",")
		.append("mAlarmMode=").append(mAlarmMode).append(",")
		.append("mAlarmOnOff=").append(mAlarmOnOff);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * 深度拷贝
	 */
	@Override
	public RtcInfo clone() {
		// Builds a fresh instance rather than calling super.clone(), so the class needs no
		// Cloneable; each default -1 is then overwritten below.
		RtcInfo rtcinfo = new RtcInfo();
		rtcinfo.mYear = mYear; // 卡片时间:年
		rtcinfo.mMonth = mMonth; // 卡片时间:月
		rtcinfo.mDay = mDay; // 卡片时间:日
		rtcinfo.mHour = mHour; // 卡片时间:时
		rtcinfo.mMinute = mMinute; // 卡片时间:分
		rtcinfo.mSecond = mSecond; // 卡片时间:秒

		rtcinfo.mAlarmYear = mAlarmYear; // 当前卡模式的闹钟时间:年
		rtcinfo.mAlarmMonth = mAlarmMonth; // 当前卡模式的闹钟时间:月
		rtcinfo.mAlarmDay = mAlarmDay; // 当前卡模式的闹钟时间:日
		rtcinfo.mAlarmHour = mAlarmHour; // 当前卡模式的闹钟时间:时
		rtcinfo.mAlarmMinute = mAlarmMinute; // 当前卡模式的闹钟时间:分
		
		rtcinfo.mAlarmMode = mAlarmMode; // 当前卡模式的闹钟模式
		rtcinfo.mAlarmOnOff = mAlarmOnOff; // 当前卡模式的闹钟开关
		return rtcinfo;
	}
}
