/*
 * Reports whether there is a connected active network, using the ConnectivityManager of the
 * context given at construction.
 */
package com.cyritra.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络验证类：手机是否有已连接的网络
 */
public class NetworkEnable {
	private Context ctx;

	public NetworkEnable(Context context) {
		ctx = context;
	}

	public boolean isNetWorkEnable() {
		ConnectivityManager manager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If there is no connectivity service, the result is no network.
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
