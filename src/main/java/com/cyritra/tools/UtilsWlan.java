/*
 * Constants for local-network traffic: the UDP target address, read from the "wlan.server.ip"
 * system property with a broadcast default, a fixed port, message identifiers, debug log tags and
 * device command values. Nothing is computed apart from that one property lookup at class load.
 */
package com.cyritra.tools;

public class UtilsWlan {
	public static final String SERVER_IP = System.getProperty("wlan.server.ip", "255.255.255.255");
	public static final int SERVER_PORT= 1920;
	/**
	 * DEVICE_REV_SOCKET_MSG and INIT_VERSION share 0x100, so the context decides which one a value
	 * means.
	 */
	public static final int DEVICE_REV_SOCKET_MSG = 0x100;
	public static final int INIT_VERSION = 0x100;
	public static final int UDP_REV_MSG = 0;
	public static final byte U_TAG_FTP=0;
	public static final int DevClass_FtpSever = 0xFFFE;
	public static final short INIT_SHORT = 0;
	public static final int DEBUG = 0x9999;
    /**
     * These tags sit in a different number range from DEVS_MSG and the other message identifiers
     * below.
     */
    public static final int DEBUG_UDP_RCV= 0x115C;  //发送的UDP的日志查看
    public static final int DEBUG_WLAN_RCV= 0x457;  //发送的WLan的日志查看
    public static final int DEBUG_NET_RCV= 0x8AE;  //发送的Net的日志查看
    public static final int DEBUG_DERCV = 0xD05;   //接收的日志查看
    
    public static final int DEVS_MSG= 0x1002;   //刷新设备列表
    public static final int DEV_CMD_MSG= 0x1003;  //设备命令
    public static final int CONN_STATUS_MSG= 0x1004; 
    public static final int KEY_STATUS_MSG=0x1005;
    
    public static final short COOK_CMD = 3; 
    public static final short C_CMD = 12;
    
    public static final short LIGHT_ON = 0x0001;
    public static final short LIGHT_OFF = 0x0002;

}
