/*
 * Checks raw incoming packets and passes them on as Android Handler messages. comparePkg sends
 * buffers under 24 bytes to upHandler as what -15. It parses the header with RcvPro and requires
 * the mode to equal UtilsNet.MODEJIELI. A buffer whose length equals the header length must pass
 * the CRC32 check before packageDepart routes it by command byte. A longer buffer is split at the
 * header length, and both pieces go back to dataHandler as what 1 for another pass. The byte-array
 * fields are scratch space, overwritten on each call.
 */
package com.cyritra.db.data;

import android.os.Handler;
import android.os.Message;

import com.cyritra.tools.RcvPro;
import com.cyritra.tools.SendPro;
import com.cyritra.tools.UtilsNet;

import java.util.Arrays;
import java.util.Timer;

//归类 包进入
public class PackageAnlays {
	private static final String TAG = "PackageAnlays";
	private SendPro sendpro;						//数据转换跟处理
	private RcvPro Srpro;
	private Handler dataHandler;						//如果多个包数据送自己解析的handler		(还没发)
	private Handler upHandler;							//送processHandler去处理				(已发)
	private Timer timer;								//计时
	
	//包检查部分
	private byte[] dataExceptCrc;							//剔出4个byte build的包
	private byte[] dataCrc32;								//build包自己带的crc32码
	private byte[] departOnePackage;						//分出来的第一个完整包
	private byte[] departOtherPackage;						//剩下的包
	
	/**
	 * allHandler gets split pieces for re-analysis; doHandler gets routed packets and the
	 * too-short signal.
	 */
	public PackageAnlays (Handler allHandler, Handler doHandler){
		sendpro = new SendPro();
		this.dataHandler = allHandler;
		this.upHandler = doHandler;
	}
	
	//检查模式
	private int checkMode(short mode){
		if(UtilsNet.MODEJIELI == mode)
			return 13;
		return -13;
	}
	//crc32
	private int checkCrc32(int baoLen, byte[] dataBao){
		dataExceptCrc = new byte[dataBao.length-4];
		System.arraycopy(dataBao, 0, dataExceptCrc, 0, dataBao.length-4);
		byte[] datacrc = sendpro.proCrc32(dataExceptCrc);
		
		dataCrc32 = new byte[4];
		System.arraycopy(dataBao, (dataBao.length-4), dataCrc32, 0, 4);
		if(Arrays.equals(dataCrc32, datacrc)){
			return 14;
		}
		return -14;
	}
	public void comparePkg(byte[] packg){
		//小于24个字节
		if((packg == null) || (packg.length < 24)){
			sendMsgToHandler(upHandler, -15, 0, packg);
			return;
		}
		
		//不小于24个字节		
		Srpro = RcvPro.createRcvSrPro(packg);  	    //解析包头
		// An unparsable header drops the packet without any message.
		if(Srpro == null)
		    return;
		short mode = Srpro.SrMode;
		int pkgMsgLen = Srpro.SrLen;
              
		// A wrong mode, a CRC mismatch, or a buffer shorter than the header length drops the
		// packet without any message.
		if((checkMode(mode) == 13) && (packg.length == pkgMsgLen)){										//正确无多余包
			if(checkCrc32(packg.length, packg) == 14)
				packageDepart(packg);
		} else if((checkMode(mode) == 13) && (pkgMsgLen >= 24) && (packg.length > pkgMsgLen)){									//表示含有多余的包
			departOnePackage = new byte[pkgMsgLen];							//所分出来的包为计算出的数组长度
			departOtherPackage = new byte[packg.length-pkgMsgLen];
			System.arraycopy(packg, 0, departOnePackage, 0, pkgMsgLen);
			System.arraycopy(packg, pkgMsgLen, departOtherPackage, 0, (packg.length - pkgMsgLen));
			sendMsgToHandler(dataHandler, 1, 0, departOnePackage);
			sendMsgToHandler(dataHandler, 1, 0, departOtherPackage);
		}
	}
	
	/*
	 * 根据命令字节分出各类
	 */
	private void packageDepart(byte[] packg){
		byte tagPkg;									//命令字节
		// Byte 16 selects the message code; for commands 0x03, 0x09, 0x13 and 0x19, byte 21 equal
		// to 0x09 overrides the code to 92. Unlisted commands are dropped.
		tagPkg = packg[16];
		switch(tagPkg){
		case 0x00:
			sendMsgToHandler(upHandler, 0, 0, packg);                               
			break;
		case 0x02:
			sendMsgToHandler(upHandler, 2, 0, packg);
			break;
		case 0x03:
			if(packg[21] == 0x09)
				sendMsgToHandler(upHandler, 92, 0, packg);
			else
				sendMsgToHandler(upHandler, 3, 0, packg);
			break;
		case 0x04:
			sendMsgToHandler(upHandler, 4, 0, packg);
			break;
		case 0x05:
			sendMsgToHandler(upHandler, 5, 0, packg);
			break;
		case 0x06:
			sendMsgToHandler(upHandler, 6, 0, packg);
			break;
		case 0x07:
			sendMsgToHandler(upHandler, 7, 0, packg);
			break;
		case 0x09:
			if(packg[21] == 0x09)
				sendMsgToHandler(upHandler, 92, 0, packg);
			else
				sendMsgToHandler(upHandler, 9, 0, packg);
			break;
		case 0x13:
			if(packg[21] == 0x09)
				sendMsgToHandler(upHandler, 92, 0, packg);
			else
				sendMsgToHandler(upHandler, 103, 0, packg);
			break;
		case 0x19:
			if(packg[21] == 0x09)
				sendMsgToHandler(upHandler, 92, 0, packg);
			else
				sendMsgToHandler(upHandler, 109, 0, packg);
			break;	
		default:
			break;
		}
	}
	
	/**
	 * A null handler discards the built message.
	 */
	public void sendMsgToHandler( Handler hand, int w, int arg1, Object o){    //construct Message to handler
		Message ipMsg = new Message();
		ipMsg.what = w;
		ipMsg.arg1 = arg1;
		ipMsg.obj = o;
		if(hand != null)
			hand.sendMessage(ipMsg);
	}
}
