/*
 * Holds one command client's socket, its CmdThread and its play status, with no accessors here.
 */
package com.jieli.multidevice.playctrl.metadata;

import com.jieli.multidevice.playctrl.thread.CmdThread;
import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.net.Socket;

public class CmdClientInfo {
	private Socket socket;
	private CmdThread cmdThread;
	private IPlayersCommon.PlayStatus playStatus;
}
