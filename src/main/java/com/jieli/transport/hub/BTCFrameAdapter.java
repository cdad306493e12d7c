/*
 * Converts between the app's requests and the binary command/status frames exchanged with a
 * device. Builders fill a fresh BTCBW for control, data-read, directory-read and clock requests
 * and return its serialized bytes. Parsers check incoming BTCSW and BTCBW buffers and decode
 * directory listings, station lists, play state, file titles and clock or alarm values. Two pieces
 * of state persist between calls: the mode list, saved from a mode-info frame, and the package
 * flag, saved from the last directory listing. Music, radio and network fields of a later status
 * frame are decoded only when that mode list names the frame's mode.
 */
package com.jieli.transport.hub;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Package-private; apart from the saved mode list and package flag, each call works only on its
 * own arguments and a new frame object.
 */
class BTCFrameAdapter{

	private static final String TAG = "BTCFrameAdapter";
	/**
	 * Not final, so it can be switched off at run time; it gates only the mode-name log lines.
	 */
	private static boolean DBG = true;
	private static final int BTC_CMD_CONTROL = 0x0001;
	private static final int BTC_CMD_READ_DATA = 0x0002;
	private static final int BTC_CMD_WRITE_DATA = 0x0003;
	private static final int BTC_CMD_READ_DIR = 0x0004;
	private static final int BTC_CMD_SEND_FM_INFO = 0x0005;
	private static final int BTC_CMD_SEND_MODE_INFO = 0x0006;
	private static final int BTC_CMD_SEND_MUSIC_FILE_INFO = 0x0007;
	private static final int BTC_CMD_SEND_ID3V2_APIC_INFO = 0x0008;
	private static final int BTC_CMD_GET_RTC_TIME = 0x0008;
	private static final int BTC_CMD_SET_RTC_TIME = 0x0009;
	private static final int BTC_CMD_GET_RTC_ALARM = 0x000a;
	private static final int BTC_CMD_SET_RTC_ALARM = 0x000b;
	private static final int BTC_CMD_SET_SDK_VERSION = 0x000c;
	private static final int BTC_SD_DIR_ADDRESS = 0x5334;
	private static final int BTC_USB_DIR_ADDRESS = 0x555342;
	private static final int mStoreAddress = BTC_SD_DIR_ADDRESS;
	
	/**
	 * Linear search of the mode list saved by getDevicePlayInfoFromBTCBW; returns "" both before
	 * any mode-info frame has arrived and when no entry has this mode number, so callers cannot
	 * tell those cases apart.
	 */
	public String getPlayModeName(int mode){
		if(mPlayModeInfoList != null){
			for(int i = 0; i < mPlayModeInfoList.size() ; i++){
				PlayModeInfo info = mPlayModeInfoList.get(i);
				if(info.mMode == mode){
					return info.mModeName;
				}
			}
			return "";
		}else{
			return "";
		}
	}
	
	/**
	 * Written from bytes 2–3 of each directory listing parsed by getFilePathItemListFromBuf.
	 */
	private short mCurrentPackageFlag = 0;
	private short mCurrentCRC = 0;
	
	/**
	 * Supplies a new random tag for every outgoing command frame.
	 */
	private Random mRandom = new Random();
	private Context mContext;
	
	/**
	 * Stays null until a valid mode-info frame is decoded, then is replaced wholesale by each
	 * later one.
	 */
	private List<PlayModeInfo> mPlayModeInfoList;
	
	public BTCFrameAdapter(Context ctx){
		this.mContext = ctx;
	}

	/**
	 * The path is encoded with the platform default charset. The CRC text is read as a decimal
	 * number; null or unparsable text falls back to 0.
	 */
	public byte[] getReadDirCmdFrame(String virtual_path,String crc_str,boolean ispath){
		byte[] buf = virtual_path.getBytes();
		
		int crc = 0;
		try{
			crc = Integer.valueOf(crc_str);
		}catch(NumberFormatException ex){
			
		}
		return getReadDirCmdFrame(buf, crc, ispath);
	}
	
	public byte[] getReadDirCmdFrame(byte[] pathbuf,String crc_str,boolean ispath){
	
		int crc = 0;
		try{
			crc = Integer.valueOf(crc_str);
		}catch(NumberFormatException ex){
			
		}
		return getReadDirCmdFrame(pathbuf, crc, ispath);
	}
	
	
	/**
	 * The payload is one flag byte (0 for a path, 1 otherwise) followed by the path bytes, so both
	 * length fields are path length + 1. Only the low 16 bits of crc are sent, big-endian in
	 * reserve[0..1]; for example, 0x1234 gives 0x12 then 0x34, and 70000 (0x11170) gives 0x11 then
	 * 0x70.
	 */
	public byte[] getReadDirCmdFrame(byte[] pathbuf,int crc,boolean ispath){
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		
		//path[0] is a 8 bits param
		mBTCBW.BTCBW_DataTransferLength = pathbuf.length+1;
		mBTCBW.BTCBW_CB.OP = (byte)BTC_CMD_READ_DIR;
		
		mBTCBW.BTCBW_CB.Address = BTC_SD_DIR_ADDRESS;
		mBTCBW.BTCBW_CB.Length = pathbuf.length+1;

		mBTCBW.BTCBW_CB.Status = 0;
		mBTCBW.BTCBW_CB.reserve[0] = (byte)(crc >> 8);
		mBTCBW.BTCBW_CB.reserve[1] = (byte)(crc);
		
		byte[] buf = new byte[pathbuf.length + 1];
		buf[0] = (byte)((ispath)?0:1);
		System.arraycopy(pathbuf, 0, buf, 1, pathbuf.length);
		mBTCBW.data = buf;
		
		return mBTCBW.getBtcBWFrame();
	}
	
	/**
	 * Needs at least 16 bytes. The first four bytes, read big-endian, must equal a fixed
	 * signature; the tag is then bytes 4–7 read big-endian. It returns -1 on a short buffer or a
	 * wrong signature, which cannot be told apart from a real tag of -1.
	 */
	public int getBTCFrameTag(byte[] buf){
		if(buf.length > 15){
			int signature = (buf[0]<<24)|((buf[1])<<16)&0xFF0000 | ((buf[2])<<8)&0xFF00 | (buf[3])&0x00FF;
			
			if(signature  == 1246511700 ){
				return (buf[4]<<24)|(buf[5]<<16)&0xFF0000 | (buf[6]<<8)&0xFF00 | (buf[7])&0x00FF;
			}
			else
				return -1;
			
		}else{
			return -1;
		}
	}
	
	/**
	 * Address and Length are set to -1 and the operation goes into Status. Only bits 8–15 of param
	 * are sent, in reserve[0]. For example, param 0x0305 sends 0x03, and any param below 256 sends
	 * 0.
	 */
	public byte[] getControlCmdFrame(short operation,int param){
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		
		mBTCBW.BTCBW_CB.OP = (byte)BTC_CMD_CONTROL;
		
		mBTCBW.BTCBW_CB.Address = -1;
		mBTCBW.BTCBW_CB.Length = -1;
		mBTCBW.BTCBW_reserved = (byte)0x00;
		mBTCBW.BTCBW_CB.Status = operation;
		mBTCBW.BTCBW_CB.reserve[0] = (byte)(param >> 8);
		mBTCBW.data = null;
		return mBTCBW.getBtcBWFrame();
	}
	
	/**
	 * Same as the overload above, except the reserved byte carries the current mode instead of 0.
	 */
	public byte[] getControlCmdFrame(short operation,int param,byte currMode){
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		
		mBTCBW.BTCBW_CB.OP = (byte)BTC_CMD_CONTROL;
		
		mBTCBW.BTCBW_CB.Address = -1;
		mBTCBW.BTCBW_CB.Length = -1;
		mBTCBW.BTCBW_reserved = currMode;
		mBTCBW.BTCBW_CB.Status = operation;
		mBTCBW.BTCBW_CB.reserve[0] = (byte)(param >> 8);
		mBTCBW.data = null;
		return mBTCBW.getBtcBWFrame();
	}
	
	/**
	 * Copies at most five bytes of param into reserve, and a null param leaves reserve at its
	 * defaults. The reserved byte is not set here.
	 */
	public byte[] getControlCmdFrame(short operation,byte[] param){
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		
		mBTCBW.BTCBW_CB.OP = (byte)BTC_CMD_CONTROL;
		
		mBTCBW.BTCBW_CB.Address = -1;
		mBTCBW.BTCBW_CB.Length = -1;
		mBTCBW.BTCBW_CB.Status = operation;
		if(param != null){
			System.arraycopy(param, 0, mBTCBW.BTCBW_CB.reserve, 0,param.length>5?5:param.length);
		}
		mBTCBW.data = null;
		return mBTCBW.getBtcBWFrame();
	}
	
	/**
	 * Same as the byte-array overload above, plus the current mode in the reserved byte.
	 */
	public byte[] getControlCmdFrame(short operation,byte[] param,byte currMode){
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		
		mBTCBW.BTCBW_CB.OP = (byte)BTC_CMD_CONTROL;
		
		mBTCBW.BTCBW_CB.Address = -1;
		mBTCBW.BTCBW_CB.Length = -1;
		mBTCBW.BTCBW_CB.Status = operation;
		mBTCBW.BTCBW_reserved = currMode;
		if(param != null){
			System.arraycopy(param, 0, mBTCBW.BTCBW_CB.reserve, 0,param.length>5?5:param.length);
		}
		mBTCBW.data = null;
		return mBTCBW.getBtcBWFrame();
	}
	
	public byte[] getReadCmd(int address,int length){
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		mBTCBW.BTCBW_CB.OP = (byte)BTC_CMD_READ_DATA;
		mBTCBW.BTCBW_CB.Address = address;
		mBTCBW.BTCBW_CB.Length = length;
		mBTCBW.data = null;
		return mBTCBW.getBtcBWFrame();
	}

	/**
	 * Checks a listing against the requested path. Byte 7 selects the encoding (0 means UTF-16LE,
	 * anything else GBK), and the parent name runs from byte 12 up to the first CR LF. The listing
	 * matches if the name equals path ignoring case, or if path contains '/' and ends with "/" +
	 * name (case-sensitive). For example, path "/music/rock" and name "rock" match. If no CR LF is
	 * found, the name stays "", so any path ending in '/' is accepted.
	 */
	boolean isReceiveBufCurrect(final String path,byte[] buf){
		if(path == null || buf == null || buf.length < 14)
			return false;
		String parent = "";
		int next_index = 12;
		byte codeflag = buf[7];
		for(int i = 12 ; i < buf.length - 1 ;i++){
			if(buf[i] == 0x0D && buf[i+1] == 0x0A){
				try {
					parent = new String(buf,next_index,i - next_index,(codeflag == 0)?"UTF-16LE":"GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			}			
		}

		if(!parent.equalsIgnoreCase(path)){
			if(path.lastIndexOf('/') == -1 || !path.endsWith("/"+parent)){
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Compares raw bytes instead of decoded text. Bytes 6 up to the first CR LF (searched from 12)
	 * are handed to FilePathItem.isFileItemEqual; returns false when no CR LF exists.
	 */
	boolean isReceiveBufCurrect(final byte[] parent_raw,byte[] buf){
		if(parent_raw == null || parent_raw.length < 7 || buf == null || buf.length < 14)
			return false;
		for(int i = 12 ; i < buf.length - 1 ;i++){
			if(buf[i] == 0x0D && buf[i+1] == 0x0A){
				byte[] tempbuf = new byte[i-6];
				System.arraycopy(buf, 6, tempbuf, 0, i-6);
				return FilePathItem.isFileItemEqual(parent_raw,tempbuf);
			}			
		}

		return false;
	}
	
	/**
	 * The 6-byte header holds three big-endian shorts: item count, package flag and name CRC.
	 * Items follow, each ending at CR LF or at the last byte, and each is parsed by
	 * FilePathItem.create, which may reject it. For example, with CR LF at 14, bytes 6–13 form the
	 * first item and the next starts at 16. Returns null below 6 bytes but an empty list for a
	 * header with no items.
	 */
	public List<FilePathItem> getFilePathItemListFromBuf(byte[] buf) throws UnsupportedEncodingException{
		List<FilePathItem> list = new ArrayList<FilePathItem>();
		if(buf == null || buf.length < 6)
			return null;
		
		short total_item = (short)((short)(buf[0])<<8|  ((short)(buf[1]))&0x00FF);
		short pakage_flag = (short)((short)(buf[2])<<8 | ((short)( buf[3]))&0x00FF);
		short all_name_crc = (short)((short)(buf[4])<<8 | ((short) buf[5])&0x00FF);
		int next_index = 6;
		// items are separated by CR LF; each item is at least 6 bytes long
		for(int i = next_index + 6 ; i < buf.length;i++){
			if((i + 1 < buf.length && buf[i] == 0x0D && buf[i+1] == 0x0A) || i == (buf.length-1)){
				// The last item has no trailing CR LF, so its end is the buffer length and the
				// final byte is kept.
				int end = (i == buf.length - 1) ? buf.length : i;
				byte[] tempbuf = new byte[end - next_index];
				System.arraycopy(buf, next_index, tempbuf, 0, end - next_index);
				FilePathItem item = FilePathItem.create(tempbuf);
				if(item != null)
					list.add(item);
				
				next_index = i +2;
				// The loop's i++ follows this, so later searches begin seven bytes after the new
				// item start.
				i = next_index + 6;
			}						
		}

		mCurrentPackageFlag = pakage_flag;
		return list;
	}	
	
	/**
	 * Reads the same bytes 2–3 as the listing parser without parsing items; a real flag of 0xFFFF
	 * also reads as -1.
	 */
	public short getReceivePackageFlag(byte[] buf){
		if(buf == null || buf.length < 4)
			return (short)-1;
		short pakage_flag = (short)((short)(buf[2])<<8 | ((short)( buf[3]))&0x00FF);
		return pakage_flag;
	}
	
	/**
	 * Reads the name CRC from bytes 4–5 big-endian, with the same -1 for short input.
	 */
	public short getReceivePackageCRC(byte[] buf){
		if(buf == null || buf.length < 6)
			return (short)-1;
		short all_name_crc = (short)((short)(buf[4])<<8 | ((short) buf[5])&0x00FF);
		return all_name_crc;		
	}
	
	/**
	 * Builds a status frame whose tag field carries the given value and whose status byte is the
	 * given status.
	 */
	public byte[] getReadDirCSWFrame(int data_residue,byte status){
		BTCSW mBTCSW = new BTCSW();
		mBTCSW.BTCSW_Tag = data_residue;
		mBTCSW.BTCSW_status = status;
		return mBTCSW.getBtcSwFrame();
	}
	
	/**
	 * A null result from createFromBuf counts as "not a status frame"; otherwise the tag must
	 * equal the given tag exactly.
	 */
	public boolean isRightBTCSWFrame(byte[] buf,int tag){
		BTCSW mBTCSW = BTCSW.createFromBuf(buf);
		if(mBTCSW != null && mBTCSW.BTCSW_Tag == tag){
			return true;
		}
		return false;
	}
	
	public boolean isBTCSWFrame(byte[] buf){
		BTCSW mBTCSW = BTCSW.createFromBuf(buf);
		if(mBTCSW != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns -1 for an unparsable frame or a tag mismatch, which a device status of 0xFF also
	 * produces.
	 */
	public byte getBTCSWFrameStatus(byte[] buf,int tag){
		BTCSW mBTCSW = BTCSW.createFromBuf(buf);
		if(mBTCSW != null && mBTCSW.BTCSW_Tag == tag){
			return mBTCSW.BTCSW_status;
		}
		return -1;
	}
	
	public short getDeviceModeStatusFromBTCSWFrame(byte[] buf,int tag){
		BTCSW mBTCSW = BTCSW.createFromBuf(buf);
		if(mBTCSW != null && mBTCSW.BTCSW_Tag == tag){
			return mBTCSW.BTCSW_Mode;
		}	
		return -1;
	}
	
	public BTCSW getBTCSWStructFromBuf(byte[] buf){
		return BTCSW.createFromBuf(buf);
	}
	
	public BTCBW getBTCBWStructFromBuf(byte[] buf){
		return BTCBW.createFromBuf(buf);
	}
	
	public boolean isRightBTCBWFrameFromDevice(byte[] buf){
		BTCBW mBTCBW = BTCBW.createFromBuf(buf);
		if(null != mBTCBW){
		    return true;
		}
		return false;
	}
	
	/**
	 * Returns the full 16-bit Status; getDevicePlayInfoFromBTCBW treats its high byte as the mode
	 * and its low byte as the mode status.
	 */
	public short getStatusFromBTCBWFrameBuf(byte[] buf){
		BTCBW mBTCBW = BTCBW.createFromBuf(buf);
		if(mBTCBW != null){
			return mBTCBW.BTCBW_CB.Status;
		}
		return -1;
	}
	
	public short getDeviceModeStatusFromBTCBWFrame(byte[] buf){
		BTCBW mBTCBW = BTCBW.createFromBuf(buf);
		if(mBTCBW != null){
			return mBTCBW.BTCBW_CB.Status;
		}
		return -1;
	}
	
	/**
	 * Requires the declared transfer length to equal the payload length and more than 31 payload
	 * bytes. Entries are triples from byte 1 (index, then big-endian frequency) over the whole
	 * payload, and byte 31 holds the expected count. For a 32-byte payload there are ten triples
	 * (starting at 1, 4 … 28), so the list is returned only when byte 31 is 10, otherwise null.
	 */
	public List<Map<String, Integer>> getRadioStationListFromBTCBWFrame(byte[] buf){
		BTCBW mBTCBW = BTCBW.createFromBuf(buf);
		if(mBTCBW != null && mBTCBW.data != null && mBTCBW.BTCBW_DataTransferLength == mBTCBW.data.length && mBTCBW.data.length > 31){
		    List<Map<String, Integer>> list = new ArrayList<Map<String, Integer>>();
		    int index = 0;
		    int frequency = 0;
		    byte count_s = mBTCBW.data[31]; //expected count
		    byte count_d = 0; //actual count
		    for (int i = 1; i < mBTCBW.data.length - 2; i+=3) {
		        index = mBTCBW.data[i];
                frequency = ((mBTCBW.data[i+1]<<8)&0xFF00) | (mBTCBW.data[i+2]&0xFF);
                Map<String, Integer> map = new HashMap<String, Integer>();
                map.put("station_index", index);
                map.put("station_frequency", frequency);
                list.add(map);
                count_d ++;
            }
		    
		    return (count_s ==count_d) ?list:null;
		}
		return null;
	}
	/**
	 * The mode list is parsed before any getPlayModeName call, so a frame that carries both a mode
	 * list and a status uses the new list. Each optional block is keyed by the op code and payload
	 * checks. Fields whose block does not apply keep DevicePlayInfo's defaults.
	 */
	public DevicePlayInfo getDevicePlayInfoFromBTCBW(BTCBW cbw){
		if(cbw == null)
			return null;		
		DevicePlayInfo info = new DevicePlayInfo();
		
		// mode list: 1 count byte, then 17 bytes per mode (1 mode byte + 16 name bytes)
		if(cbw.BTCBW_CB.OP == (byte)BTC_CMD_SEND_MODE_INFO && cbw.data != null){
			int count = cbw.data[0];
			// Example: a count of 2 needs a 35-byte payload, with modes at bytes 1 and 18 and
			// names at 2–17 and 19–34. A negative count byte never satisfies this check.
			if(cbw.data.length == count * 17 + 1){
				List<PlayModeInfo> list = new ArrayList<PlayModeInfo>();
				for(int i = 0 ; i < count ;i ++){
					byte mode = cbw.data[i*17 + 1];
					String name = "";

					int len = 0;
					// The name ends at the first zero byte or after 16 bytes, whichever comes
					// first.
					for(len = 0; len < 16  ;len++){
						if(cbw.data[i*17 + 2 + len] != 0)
							continue;
						else
							break;
					}
					
					
					try {
						name = new String(cbw.data,i*17 + 2 ,len,"GBK");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					PlayModeInfo modeinfo = new PlayModeInfo(mode,name);
					if(DBG) Log.e(TAG, "===================================================");
					if(DBG) Log.e(TAG, "mode=" + mode + ", name=" + name );
					if(DBG) Log.e(TAG, "===================================================");
					list.add(modeinfo);
				}
				info.mPlayModeInfoList = list;
				// Saved on the adapter so later status-only frames can still map mode numbers to
				// names.
				mPlayModeInfoList = list;
			}
		}
		
		//device mode status and device mode info;
		
		info.mMode = (byte)((cbw.BTCBW_CB.Status >>> 8));
		info.mStatus = (byte)(cbw.BTCBW_CB.Status);
		Log.d(TAG, "info.mStatus "+info.mStatus);
		// A status of 0 or 0xFF leaves mNeedId3Info at its default; any other status clears it.
		if(info.mStatus == 0 || info.mStatus == -1){
		    
		}else {
		    info.mNeedId3Info = false;
        }
		
		info.mVolume = cbw.BTCBW_CB.reserve[0];

		if(getPlayModeName(info.mMode).equals("network")){
			info.mApOrSp = cbw.BTCBW_CB.reserve[2];
			info.mNetPlayMode = cbw.BTCBW_CB.reserve[3];
		}else if(getPlayModeName(info.mMode).equals("music")){
			info.mEqMode = cbw.BTCBW_CB.reserve[1];
			info.mCycleMode = cbw.BTCBW_CB.reserve[2];
			info.mUsbSdMode = cbw.BTCBW_CB.reserve[3];
			// The CRC's high byte is reserve[3], the same byte stored as the USB/SD mode just
			// above.
			info.mCRC = (short)((cbw.BTCBW_CB.reserve[3]<<8)&0xFF00 | (cbw.BTCBW_CB.reserve[4]&0xFF));
		}else if (getPlayModeName(info.mMode).equals("radio")  ){
			short temp = (short)((cbw.BTCBW_CB.reserve[1]<<8)&0xFF00 | (cbw.BTCBW_CB.reserve[2]&0xFF));
			// Frequency is reserve[1..2] big-endian; for example, 0x03 and 0x7A give 890. A zero
			// frequency marks frequency, index and amount all as -1.
			info.mStationFrequency = (temp == 0) ? (short)-1 : temp;
			info.mStationIndex = (temp == 0) ? (byte)-1 : cbw.BTCBW_CB.reserve[3];
			info.mStationAmount = (temp == 0) ? (byte)-1 :cbw.BTCBW_CB.reserve[4];
			Log.i(TAG, "info.mStationFrequency:"+info.mStationFrequency+" info.mStationIndex:"+info.mStationIndex+" info.mStationAmount:"+info.mStationAmount);
		}

		// radio list info;
		if(cbw.BTCBW_CB.OP == (byte)BTC_CMD_SEND_FM_INFO && cbw.data != null && cbw.data.length > 0){
		    List<Map<String, Integer>> list = new ArrayList<Map<String, Integer>>();
		    int index = 0;
		    int frequency = 0;
		    byte count_s = cbw.data[0]; //expected count
		    byte count_d = 0; //actual count
		    
		    Log.i(TAG, "count_s=="+count_s);
		    
		    // Byte 0 is the expected count and triples start at byte 1. A 7-byte payload yields
		    // two triples, so the list is kept only when byte 0 is 2; otherwise mStationList keeps
		    // its default.
		    for (int i = 1; i < cbw.data.length - 2; i+=3) {
		        index = cbw.data[i];
		        frequency = ((cbw.data[i+1]<<8)&0xFF00) | (cbw.data[i+2]&0xFF);
		        Map<String, Integer> map = new HashMap<String, Integer>();
		        map.put("station_index", index);
		        map.put("station_frequency", frequency);
		        list.add(map);
		        count_d ++;
            }
		    if (count_s ==count_d) {
		        info.mStationList = list;
            }
		}
		
		//file info
		Log.d(TAG, "=======BTC_CMD_SEND_ID3V2_APIC_INFO=========");
		if((cbw.BTCBW_CB.OP == (byte)BTC_CMD_SEND_ID3V2_APIC_INFO || cbw.BTCBW_CB.OP == (byte)BTC_CMD_SEND_MUSIC_FILE_INFO) && cbw.data != null && cbw.data.length > 5){
			// File id is payload bytes 0–3 big-endian; byte 4 selects the name encoding and the
			// name starts at byte 5.
			info.mPlayingFileId = (int)((cbw.data[0]<<24)|((int)(cbw.data[1])<<16)&0x00FF0000 | ((int)(cbw.data[2])<<8)&0x0000FF00 | ((int)(cbw.data[3]))&0x000000FF);
			byte code = cbw.data[4];
			int SongNameCount = cbw.BTCBW_DataCBLength;
			Log.d(TAG, "encoding type = "+code +" SongNameCount="+SongNameCount);
			try{
				if(code == 0) // utf16,
					info.mPlayingFileName = new String(cbw.data,5,cbw.data.length-5,"UTF-16LE");
				else if(code == 1) //gbk
				{
					// Trailing zero bytes are trimmed for GBK, but the scan stops at index 5 so at
					// least one byte is always decoded. Example: a 10-byte payload with zeros at 8
					// and 9 decodes bytes 5–7. Encoding codes other than 0 and 1 leave the name
					// unset.
					int i = cbw.data.length-1;
					for(; i > 5 ;i--){
						if(cbw.data[i] == 0)
							continue;
						else
							break;
					}
					info.mPlayingFileName = new String(cbw.data,5,i + 1 - 5,"GBK");	
				}
			}catch(UnsupportedEncodingException ex){
				ex.printStackTrace();
			}
			info.mNeedId3Info = true;
		}
		
		if (cbw.BTCBW_CB.OP == (byte)BTC_CMD_GET_RTC_TIME) {
		    RtcInfo tinfo = new RtcInfo();

            // Address packs year (high 16 bits), month (bits 8–15) and day (low byte). The month
            // is made zero-based, so a month byte of 1 becomes 0. Length packs hour, minute and
            // second in its top three bytes.
            tinfo.mYear   = (short)(cbw.BTCBW_CB.Address >>> 16);
            tinfo.mMonth  = (byte)((byte)(cbw.BTCBW_CB.Address >>> 8) - 1);
            tinfo.mDay    = (byte)(cbw.BTCBW_CB.Address);

            tinfo.mHour   = (byte)(cbw.BTCBW_CB.Length >>> 24);
            tinfo.mMinute = (byte)(cbw.BTCBW_CB.Length >>> 16);
            tinfo.mSecond = (byte)(cbw.BTCBW_CB.Length >>> 8);

            // Values are stored only if every field is in range; otherwise mRtcInfo is left unset.
            if (tinfo.mYear > 0 && tinfo.mYear < 10000 && tinfo.mMonth >= 0 && tinfo.mMonth <= 12 && tinfo.mDay > 0 && tinfo.mDay <= 31
                    && tinfo.mHour >= 0 && tinfo.mHour < 24 && tinfo.mMinute >= 0 && tinfo.mMinute < 60 && tinfo.mSecond >= 0 && tinfo.mSecond < 60)
            {
                info.mRtcInfo = tinfo;
            }
        }
        // Same packing as the clock reply, but Length's last two bytes are the alarm mode (1–3)
        // and on/off (0 or 1). The result also goes to mRtcInfo and holds only alarm fields.
        if (cbw.BTCBW_CB.OP == (byte)BTC_CMD_GET_RTC_ALARM) {
            RtcInfo ainfo = new RtcInfo();

            ainfo.mAlarmYear   = (short)(cbw.BTCBW_CB.Address >>> 16);
            ainfo.mAlarmMonth  = (byte)((byte)(cbw.BTCBW_CB.Address >>> 8) - 1);
            ainfo.mAlarmDay    = (byte)(cbw.BTCBW_CB.Address);

            ainfo.mAlarmHour   = (byte)(cbw.BTCBW_CB.Length >>> 24);
            ainfo.mAlarmMinute = (byte)(cbw.BTCBW_CB.Length >>> 16);
            ainfo.mAlarmMode   = (byte)(cbw.BTCBW_CB.Length >>> 8);
            ainfo.mAlarmOnOff  = (byte)(cbw.BTCBW_CB.Length);

            if (ainfo.mAlarmYear > 0 && ainfo.mAlarmYear < 10000 && ainfo.mAlarmMonth >= 0 && ainfo.mAlarmMonth <= 12 && ainfo.mAlarmDay > 0 && ainfo.mAlarmDay <= 31
                    && ainfo.mAlarmHour >= 0 && ainfo.mAlarmHour < 24 && ainfo.mAlarmMinute >= 0 && ainfo.mAlarmMinute < 60 && ainfo.mAlarmMode > 0 && ainfo.mAlarmMode < 4
                    && (ainfo.mAlarmOnOff == 0 || ainfo.mAlarmOnOff == 1))
            {
                info.mRtcInfo = ainfo;
            }
        }
		
		
		return info;
	}
	
	/**
	 * For directory reads only the status byte matters: 1 means the CRC matched, 2 an error, 3
	 * media not ready, and 0 or other values set nothing. Otherwise mode and mode status are
	 * copied, mode status 6 flags a media change, and status byte 3 again means media not ready.
	 */
	public DevicePlayInfo getDevicePlayInfoFromBTCSW(BTCSW csw,boolean forReadDir){
		if(csw == null)
			return null;
		
		DevicePlayInfo info = new DevicePlayInfo();
		if(forReadDir){
			if(csw.BTCSW_status == 0x00){
				
			}else if(csw.BTCSW_status == ((byte)0x01)){
				
				info.mBrowserReadDirCRCEqualed = true;
			}else if(csw.BTCSW_status == (byte)0x02){
				
				info.mBrowserReadDirError = true;
			}else if(csw.BTCSW_status == (byte)0x03){
				
				info.mMediaNotReady = true;
			}
			
			return info;
		}

		

		info.mMode = csw.BTCSW_Mode;
		info.mStatus = csw.BTCSW_ModeStatus;
		Log.w(TAG, "info.mMode="+info.mMode+"  info.mStatus="+info.mStatus);
		
		if(info.mStatus == 0x06){
			info.mBrowserMediaChanged = true;
		}
		if(csw.BTCSW_status == (byte)0x03){
			info.mMediaNotReady = true;
		}
		
		return info;
	}
	
	/**
	 * A valid alarm takes precedence: if every alarm field is in range an alarm-set frame is
	 * built, else a valid clock gives a time-set frame, else null. The month is made one-based
	 * again to mirror the decoder. Example alarm: hour 7, minute 30, mode 1, on 1 gives Length
	 * 0x071E0101. The clock frame leaves Length's low byte 0.
	 */
	public byte[] getRtcSettingFrame(RtcInfo info){
	    if (info == null) {
            return null;
        }

		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		mBTCBW.data = null;
		
		if (info.mAlarmYear > 0 && info.mAlarmYear < 10000 && info.mAlarmMonth >= 0 && info.mAlarmMonth <= 12 && info.mAlarmDay > 0 && info.mAlarmDay <= 31
				&& info.mAlarmHour >= 0 && info.mAlarmHour < 24 && info.mAlarmMinute >= 0 && info.mAlarmMinute < 60 && info.mAlarmMode > 0 && info.mAlarmMode < 4
				&& (info.mAlarmOnOff == 0 || info.mAlarmOnOff == 1)) 
		{
			byte mon = (byte)(info.mAlarmMonth + 1);
			mBTCBW.BTCBW_CB.OP = (byte)BTC_CMD_SET_RTC_ALARM;
	        mBTCBW.BTCBW_CB.Address = ((info.mAlarmYear << 16) | (mon << 8)&0xFF00 | (info.mAlarmDay)&0x00FF);
	        mBTCBW.BTCBW_CB.Length = ((info.mAlarmHour << 24) |((info.mAlarmMinute << 16)&0xFF0000) | (info.mAlarmMode << 8)&0xFF00 | (info.mAlarmOnOff)&0xFF);
	        mBTCBW.BTCBW_CB.Status = 0;

		}
		else if(info.mYear > 0 && info.mYear < 10000 && info.mMonth >= 0 && info.mMonth <= 12 && info.mDay > 0 && info.mDay <= 31
				&& info.mHour >= 0 && info.mHour < 24 && info.mMinute >= 0 && info.mMinute < 60 && info.mSecond >= 0 && info.mSecond < 60)
		{
			byte mon = (byte)(info.mMonth + 1);
			mBTCBW.BTCBW_CB.OP = (byte)BTC_CMD_SET_RTC_TIME;
	        mBTCBW.BTCBW_CB.Address = ((info.mYear << 16 )|(mon << 8)&0xFF00 | (info.mDay)&0x00FF);
	        mBTCBW.BTCBW_CB.Length = ((info.mHour << 24)|((info.mMinute << 16)&0xFF0000) | (info.mSecond << 8) &0xFF00);
	        mBTCBW.BTCBW_CB.Status = 0;

		}
		else {
	            return null; 
	        }
		return mBTCBW.getBtcBWFrame();
	}
	
	/**
	 * Only the tag and op are set; every other field keeps BTCBW's defaults.
	 */
	public byte[] getReadRctTimeFrame(){
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		mBTCBW.BTCBW_CB.OP = (byte)BTC_CMD_GET_RTC_TIME;
        return mBTCBW.getBtcBWFrame();
	}
	
	/**
	 * Same as the clock query, with the alarm-read op; the reply is decoded by the alarm branch of
	 * getDevicePlayInfoFromBTCBW.
	 */
	public byte[] getReadRctAlarmFrame(){
		BTCBW mBTCBW = new BTCBW();
		mBTCBW.BTCBW_tag = mRandom.nextInt();
		mBTCBW.BTCBW_CB.OP = (byte)BTC_CMD_GET_RTC_ALARM;
        return mBTCBW.getBtcBWFrame();
	}
}
