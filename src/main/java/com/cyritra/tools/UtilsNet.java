/*
 * Constants shared by the network client code: the remote server endpoint, one-byte frame type
 * codes, int message identifiers, short command and attribute codes, and the error codes. The
 * server address comes from the "net.server.ip" system property at class load, with a built-in
 * default, while the port is fixed. Nothing here has behaviour; callers compare against these
 * values or write them into packets.
 */
package com.cyritra.tools;

public class UtilsNet {
	/**
	 * Read once when the class initializes, so setting the property afterwards does not change
	 * this value.
	 */
	public static final String NET_SERVER_IP = System.getProperty("net.server.ip", "192.168.25.100");
	public static final int NET_SERVER_PORT = 3478;
	/**
	 * These byte codes are not final, so any caller can reassign them at runtime. Each NOCO_ code
	 * below equals its CODE_ partner plus 0x10, for example 0x01 and 0x11; the heartbeat confirm
	 * code 0x05 has no NOCO_ partner.
	 */
	public static byte CODE_BROADCAST_UDP = 0x01;
	public static byte CODE_COMFIRM_REPLY = 0x02;
	public static byte CODE_INITATIVE_SEND = 0x03;
	public static byte CODE_NET_HEARTBEAT_TAG = 0x04;
	public static byte CODE_COMFIRM_HEARTBEAT_TAG = 0x05;
	public static byte CODE_BIGDATA_SEND = 0x09;
	
	public static byte NOCO_BROADCAST_UDP = 0x11;
	public static byte NOCO_COMFIRM_REPLY = 0x12;
	public static byte NOCO_INITATIVE_SEND = 0x13;
	public static byte NOCO_NET_HEARTBEAT_TAG = 0x14;
	public static byte NOCO_BIGDATA_SEND = 0x19;
	
	public static String GUESTUSER = "guest";
	public static String GUESTPWD = "<GUEST_PASSWORD>";
	/**
	 * Also non-final and public, unlike the fixed command codes further down.
	 */
	public static int CRC32TOTAG = 1398035790;
	public static short MODEJIELI = 19020;
	
	public static final int CAN_CONN_TAG =  0x2000;
	public static final int LOGIN_USER= 0x2001;
	public static final int REGISTER_USER = 0x2002;
	public static final int BIND_DEVICE = 0x2003;
	public static final int Sr_DATA = 0x2004;
	public static final int CONN_ERROR = 0x2005;
	public static final int Sr_INFORM=0x2006;
	public static final int DOWN_FINISH = 0x2007;
	public static final int SEND_ANSWER=0x64;
	
	/**
	 * Several of these short codes share values with attribute codes below: SEND_USER_DATA and
	 * USERNAME are both 0x0006, INFORM and PWD 0x0008, BIND_DEV and ERROR 0x0009. A single switch
	 * holding both sets could therefore not tell them apart.
	 */
	public static final short REGISTER		= 0x000F;
	public static final short LOGIN         = 0x0001;
	public static final short SEND_USER_DATA = 0x0006;
	public static final short SEND_DEV_DATA = 0x0007;
	public static final short INFORM=0x0008;
	public static final short REFRESH_TIME = 0x0004;
	
	public static final short BIND_DEV  	= 0x0009;
	public static final short UPDATEBIND  	= 0x0010;
	public static final short DELETEBIND    = 0x0011;
	public static final short DOWNFILE    = 0x0012;
	/**
	 * Values above 0x7FFF need the cast and become negative shorts, so 0x8001 is stored as -32767;
	 * compare against the constant, not a positive literal.
	 */
	public static final short UUID			= (short)(0x8001);
	public static final short USERNAME      = 0x0006;
	public static final short PWD			=0x0008;
	public static final short ERROR = 0x0009;
	
	public static final short RUUID = (short)(0x8002);
	public static final short MUUID = (short)(0x8004);
	public static final short MRUUID= (short)(0x8005);
	
	public static final short LIFETIME = 0x000D;
	
	public static final short SOCKET_STATE = (short)(0x8003);
	
	public static final short DATA			 = 0x0013;
	
	/**
	 * The short codes 0x0401 to 0x0409 are protocol error values, while the int ERR_ values from
	 * ERR_SENDBUFCMD on are a separate local set that mixes 0, negatives and positive 12 and 16.
	 */
	public static final short ERR_UNKOWN_ATTR	=	0x0401;  //未知属性，必须应答的属性
	public static final short ERR_HEAD			= 0x0402;  //帧头错误
	public static final short ERR_UNKOWN_CMD	=	0x0403;  //未知命令字
	public static final short ERR_UNKOWN_DATA_PACKAGE = 0x0404 ; //未知数据包
	public static final short ERR_USERNAME_EXISTED = 0x0405 ;    //用户名已存在
	public static final short ERR_CERTIFICATE_NOT_OK = 0x0406 ;  //用户名或密码错误
	public static final short ERR_DEVICE_OFFLINE     = 0x0407 ;  //设备不在线
	public static final short ERR_FORMAT_ATTR		 = 0x0408;  //属性格式错误
	public static final short ERR_KEY_ATTR			 = 0x0409;  //密钥格式错误
	public static final int ERR_SENDBUFCMD			=  0;	//发送不成功
	public static final int ERR_PACKAGE			     = -1; // 数据包解析错误
    public static final int ERR_SEND				 = -2; //数据包发送错误
    public static final int ERR_REGISTER			     = -3; // 注册账号出现错误
    public static final int ERR_BIND 				 = -4;	//绑定设备出现错误
    public static final int ERR_LOGIN				 = -5; //登陆账号出现错误
    public static final int ERR_CONNTED   		     = 12; //用户已连接
    public static final int ERR_INPUT				 = 16; //用户输入数据不正确
    
    

	
}
