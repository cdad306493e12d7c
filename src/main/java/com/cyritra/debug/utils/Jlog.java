/*
 * Static methods that pass each tag and message unchanged to the android.util.Log method of the
 * same level.
 */
package com.cyritra.debug.utils;

import android.util.Log;

/**
 * 日志输出，转发到android.util.Log
 */
public class Jlog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
