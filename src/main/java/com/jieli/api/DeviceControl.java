/*
 * Checks the arguments of account, binding, device and key commands and hands valid ones to a
 * WlanDeviceControl built from the same Context and Handler. Invalid input never reaches that
 * controller; an UpToUI on the same Handler posts a CONN_ERROR message instead, so callers learn
 * of rejected input only through the Handler. clearProgress drops the controller, after which only
 * stopSearchDevices tolerates the null field and the other delegating methods throw
 * NullPointerException.
 */
package com.jieli.api;

import android.content.Context;
import android.os.Handler;

import com.cyritra.data.UpToUI;
import com.cyritra.tools.NetworkEnable;
import com.cyritra.tools.UtilsNet;

public class DeviceControl {
	/**
	 * Set to null by clearProgress; stopSearchDevices is the only method that checks for that.
	 */
	private WlanDeviceControl wlanControl;
	private UpToUI toUI;
	private NetworkEnable mNetworkEnable;
	private Context context;

	/**
	 * Same wiring as the two-argument constructor, except HeartBeatTimes is passed on to
	 * WlanDeviceControl.
	 */
	public DeviceControl(Context c, Handler devHandler, long HeartBeatTimes) {
		wlanControl = new WlanDeviceControl(c, devHandler, HeartBeatTimes);
		toUI = new UpToUI(devHandler, c);
		mNetworkEnable = new NetworkEnable(c);
		this.context = c;
	}

	public DeviceControl(Context c, Handler devHandler) {
		wlanControl = new WlanDeviceControl(c, devHandler);
		toUI = new UpToUI(devHandler, c);
		mNetworkEnable = new NetworkEnable(c);
		this.context = c;
	}

	/**
	 * 搜索wifi设备
	 */
	public void startSearchDevices() {
		wlanControl.startSearchDevices();
	}

	public void stopSearchDevices() {
		// Lets stopSearchDevices run after clearProgress without throwing.
		if (wlanControl != null) {
			wlanControl.stopSearchDevices();
		}
	}

	/*
	 * wifi数据指令相关函数
	 */
	public void sendRegisterCmd(int version, String username, String pwd) {
		// The guest account is rejected before any length check, with argument 24 rather than
		// ERR_INPUT; equals is called on the constant, so a null username passes here and is
		// caught by the null check below.
		if (UtilsNet.GUESTUSER.equals(username)) {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, 24);
			return;
		}
		// Accepts version of at least 1 and username and pwd of 1 to 254 characters; pwd has no
		// null check, so a null pwd throws NullPointerException at pwd.length().
		if (version > 0 && username != null && username.length() > 0
				&& username.length() < 255 && pwd.length() > 0
				&& pwd.length() < 255) {
			wlanControl.sendRegisterCmd(version, username, pwd);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT); // 提示错误类型
		}
	}

	public void sendLoginCmd(int version, String username, String pwd) {
		if (UtilsNet.GUESTUSER.equals(username)) {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, 24);
			return;
		}
		if (version > 0 && username != null && username.length() > 0
				&& username.length() < 255 && pwd.length() > 0
				&& pwd.length() < 255) {
			wlanControl.sendLoginCmd(version, username, pwd);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	public void sendDownloadCmd(int version, String username, String pwd) {
		if (UtilsNet.GUESTUSER.equals(username)) {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, 24);
			return;
		}
		if (version > 0 && username != null && username.length() > 0
				&& username.length() < 255 && pwd.length() > 0
				&& pwd.length() < 255) {
			wlanControl.sendDownloadCmd(version, username, pwd);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	public void sendBindCmd(int version, String username, String uuid) {
		if (UtilsNet.GUESTUSER.equals(username)) {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, 24);
			return;
		}
		// The bind commands require uuid to be non-null but put no limit on its length, so an
		// empty uuid is forwarded.
		if (version > 0 && username != null && username.length() > 0
				&& username.length() < 255 && uuid != null) {
			wlanControl.sendBindCmd(version, username, uuid);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	public void sendBindUpdateCmd(int version, String username, String uuid) {
		if (UtilsNet.GUESTUSER.equals(username)) {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, 24);
			return;
		}
		if (version > 0 && username != null && username.length() > 0
				&& username.length() < 255 && uuid != null) {
			wlanControl.sendBindUpdateCmd(version, username, uuid);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	public void sendBindDelCmd(int version, String username, String uuid) {
		if (UtilsNet.GUESTUSER.equals(username)) {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, 24);
			return;
		}
		if (version > 0 && username != null && username.length() > 0
				&& username.length() < 255 && uuid != null) {
			wlanControl.sendBindDelCmd(version, username, uuid);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	public void bindDevices(int version, String username) {
		if (UtilsNet.GUESTUSER.equals(username)) {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, 24);
			return;
		}
		if (version > 0 && username != null && username.length() > 0
				&& username.length() < 255) {
			wlanControl.bindDevices(version, username);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	/*
	 * 添加设备UUIDaddDevice操作
	 */
	public void addDevice(int version, String username, String uuid, String ip,
			int port) {
		// The guest account is not refused here, unlike the account and bind commands; note the
		// call below takes username before version.
		if (username != null && username.length() > 0
				&& username.length() < 255 && version > 0 && ip != null
				&& port > 0 && uuid != null) {
			wlanControl.addDevice(username, version, uuid, ip, port);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	/*
	 * 删除设备操作
	 */

	public void disconnDevice(int version, String username, String uuid) {
		// username is read without a null check, so null throws NullPointerException instead of
		// posting ERR_INPUT.
		if (version > 0 && username.length() > 0 && uuid != null) {
			wlanControl.disConnectDevice(version, username, uuid);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	public void disconnAllDevices() {
		wlanControl.disConnectAllDevices();
	}

	public void deleteAllDevices(int version, String username) {
		// Only version and a non-empty username are checked; there is no upper length bound here.
		if (version > 0 && username.length() > 0) {
			wlanControl.deleteAllDevices(version, username);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	public void deleteDevice(int version, String username, String uuid) {
		if (uuid != null && version > 0 && username.length() > 0) {
			wlanControl.deleteDevice(version, username, uuid);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	/*
	 * 密钥操作
	 */
	public void sendActKeyCmd(int version, String username, String uuid,
			String init_codekey) {
		// Eight '0' characters are appended before the length test, so the caller's key must be
		// exactly 8 characters: "12345678" becomes "1234567800000000" (16) and passes, a
		// 7-character key gives 15 and is rejected, and null becomes "null00000000" (12) and is
		// rejected. version is not checked.
		init_codekey += "00000000";
		if (username.length() > 0 && username.length() < 255
				&& init_codekey.length() > 0 && init_codekey.length() == 16
				&& uuid != null) {
			wlanControl.sendActKeyCmd(version, username, uuid, init_codekey);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	public void sendChangeKeyCmd(int version, String username, String uuid,
			String new_codekey) {
		// Same padding rule as sendActKeyCmd: only an 8-character new key reaches length 16.
		new_codekey += "00000000";
		if (username.length() > 0 && username.length() < 255
				&& new_codekey.length() > 0 && new_codekey.length() == 16
				&& uuid != null) {
			wlanControl.sendChangeKeyCmd(version, username, uuid, new_codekey);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	/*
	 * 设备命令下发
	 */
	public void sendCmdBuf(int version, String username, String uuid,
			int devClass, int num, short devCmd, byte[] data) {
		// version, num, devCmd and data are forwarded unchecked; this overload sends both
		// bufNoEncode and bigDataCode as false.
		if (username.length() > 0 && username.length() < 255 && uuid != null
				&& devClass > 0) {
			wlanControl.sendCmdBuf(version, username, uuid, devClass, num,
					devCmd, data, false, false);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	/**
	 * Like the basic overload, but lets the caller choose bufNoEncode; bigDataCode stays false.
	 */
	public void sendCmdBuf(int version, String username, String uuid,
			int devClass, int num, short devCmd, byte[] data,
			boolean bufNoEncode) {
		if (username.length() > 0 && username.length() < 255 && uuid != null
				&& devClass > 0) {
			wlanControl.sendCmdBuf(version, username, uuid, devClass, num,
					devCmd, data, bufNoEncode, false);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	public void sendCmdBuf(int version, String username, String uuid,
			int devClass, int num, short devCmd, byte[] data,
			boolean bufNoEncode, boolean bigDataCode) {
		// The only overload that lets the caller set both flags; the validation matches the other
		// two.
		if (username.length() > 0 && username.length() < 255 && uuid != null
				&& devClass > 0) {
			wlanControl.sendCmdBuf(version, username, uuid, devClass, num,
					devCmd, data, bufNoEncode, bigDataCode);
		} else {
			toUI.setMsgArg(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT);
		}
	}

	/*
	 * 查询DB数据
	 */
	public void queryDB() {
		// Forwards with no validation, and would throw if called after clearProgress.
		wlanControl.queryDeviceUser();
	}

	public void clearProgress() {
		// The controller's own clearProgress runs while the reference is still held; the field is
		// nulled only afterwards.
		wlanControl.clearProgress();
		wlanControl = null;
	}
}
