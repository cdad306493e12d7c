/*
 * Parses byte arrays received from the network into RcvPro objects, with one static factory per
 * message layout. The layouts are a short tagged value, a login record with ID, status and name, a
 * device command with its data area, a UDP device announcement, and a framed packet with header,
 * body and checksum. Multi-byte fields are read big-endian by masking and shifting bytes, and some
 * lengths go through SendPro.bytesToInt instead. Every factory returns null on input shorter than
 * its fixed header, and most also check declared lengths. Each call fills only the fields of its
 * own layout on a new object.
 */
package com.cyritra.tools;

import android.util.Log;

/**
 * 
 * UDP协议体，把UDP报的byte转为RcvPro的协议对象
 */

public class RcvPro{

    public short SrMode; // 应答模式

    public int SrVersion; // 协议版本

    public int SrLen; // 整个UDP包的长度，包括头和数据+checksum

    public int SrDrid; // 目标ID码

    public int SrSrid; // 发送者自身ID码

    public short SrCmd; // 命令字

    public int SrSid; // 流水号

    public byte[] SrCharterBuf; // 指令内容

    public int SrCrc32; // 校验值
    
    public short NetCharter;

    public int NetValueLen;
    
    public byte[] NetValues;
    
    public String NetValuesString;
    
    public byte[] NetValues_name;
    
    public int NetValues_srid;
    
    public int NetValues_lifeStatus;
    
    private short NetCharter_2;
    
    public byte[] SrCrcBuf;

    public String IpAddr;

    public int TcpPort;

    public String dUUID;
    
    public int ClassCount;

    public String NetloginName;
    
    public short UDPDevType;// 设备类型。

    public short UDPDevNum;// 表示一个设备包含的数量，比如射灯只有一个其值就为1，如果是有两路射灯那此值为2，以此类推

    public short CMD;

    public int BufLength;
    
    public int[] ClassdataBuf;
    
    public int[] NumdataBuf;
    
    private static int DClass;

    private static int DNum;
    
    public int SrDevClass; // 设备大类

    public int SrDevNum; // 设备子类（编号）
    
    public short SrDevCMD; // 设备命令码

    public int SrDevBufLen; // 数据区长度
    
    public byte[] SrDevBuf; // 数据区

    public boolean ApSp;
    
    public String DeviceName;//设备名
    
    public static String TAG = "RcvPro";
    
    private static byte[] netValues_srid ;

    private static byte[] netValues_lifeStatus ;
    
    private static byte[] netValues_name ;

    private static RcvPro mSrMoreValues;
    
    /**
     * Layout: 2-byte tag, 2-byte value length, then the value from offset 4. A 10-byte array
     * declaring length 6 takes bytes 4 to 9, while declaring 7 returns null. The text is decoded
     * with the platform default charset.
     */
    public static RcvPro createRcvSrValues(byte[] data) {

        RcvPro mSrValues = new RcvPro();

        if (data.length < 4) {
            return null;
        }

        // Masking the low byte with 0xFF stops a negative byte from sign-extending over the high
        // byte.
        mSrValues.NetCharter = (short) ((data[0] << 8) & 0xFF00 | data[1] & 0xFF);
        byte[] netValuesLen = new byte[2];
        System.arraycopy(data, 2, netValuesLen, 0, netValuesLen.length);
        mSrValues.NetValueLen = SendPro.bytesToInt(netValuesLen);
        if (mSrValues.NetValueLen < 0 || mSrValues.NetValueLen > data.length - 4) {
            return null;
        }
        mSrValues.NetValues = new byte[mSrValues.NetValueLen];
        System.arraycopy(data, 4, mSrValues.NetValues, 0, mSrValues.NetValueLen);
        mSrValues.NetValuesString = new String(mSrValues.NetValues);

        return mSrValues;
    }
    /**
     * 处理用户登陆后的额外信息，
     * @param data
     * @return
     */
    public static RcvPro createRcvSr2Values(byte[] data) {

        // Layout: tag 0-1, length 2-3, ID 4-7, status 8-11, second tag 12-13, name length 14-15,
        // then the name from offset 16.
        RcvPro mSrMoreValues = new RcvPro();

        if (data.length < 16) {
            return null;
        }

        mSrMoreValues.NetCharter = (short) ((data[0] << 8) & 0xFF00 | (data[1] & 0xFF));
        byte[] netValuesLen = new byte[2];
        System.arraycopy(data, 2, netValuesLen, 0, netValuesLen.length);
        mSrMoreValues.NetValueLen = SendPro.bytesToInt(netValuesLen);
        // The ID, status and name bytes go into static arrays, so each call replaces what the
        // previous call left there.
        netValues_srid = new byte[4];
        System.arraycopy(data, 4, netValues_srid, 0, 4);
        mSrMoreValues.NetValues_srid = SendPro.bytesToInt(netValues_srid);
        netValues_lifeStatus = new byte[4];
        System.arraycopy(data, 8, netValues_lifeStatus, 0, 4);
        mSrMoreValues.NetValues_lifeStatus = SendPro.bytesToInt(netValues_lifeStatus);
        mSrMoreValues.NetCharter_2 = (short) ((data[12] << 8) & 0xFF00 | (data[13] & 0xFF));
        byte[] nameLen = new byte[2];
        System.arraycopy(data, 14, nameLen, 0, 2);
        int nameforlen = SendPro.bytesToInt(nameLen);
        if (nameforlen < 0 || nameforlen > data.length - 16) {
            return null;
        }
        
        netValues_name = new byte[nameforlen];
        System.arraycopy(data, 16, netValues_name, 0, nameforlen);
        mSrMoreValues.NetloginName = new String(netValues_name);

        return mSrMoreValues;
    }
    private static RcvPro mData;
    
    public static RcvPro createRcvDecodeData(byte[] data) {
        
        // The new object's SrDevBufLen is still 0 here, so this first check only requires the
        // 10-byte header.
        RcvPro mData = new RcvPro();
        
        if (data.length < mData.SrDevBufLen + 10) {
            return null;
        }
        
        mData.SrDevClass = (data[0] << 8) & 0xFF00 | data[1] & 0xFF;
        
        mData.SrDevNum = (data[2] << 8) & 0xFF00 | data[3] & 0xFF;
        
        mData.SrDevCMD = (short) ((data[4] << 8) & 0xFF00 | data[5] & 0xFF);
        
        // Bytes 6 to 9 form a big-endian int: 00 00 01 02 gives 258, so 268 bytes is the shortest
        // array that passes the next check.
        mData.SrDevBufLen = (data[6] << 24) & 0xFFFFFF00 | (data[7] << 16) & 0xFF0000
                | (data[8] << 8) & 0xFF00 | data[9] & 0xFF;
        
        if (mData.SrDevBufLen > data.length - 10) {
            return null;
        }
        
        // A zero or negative length leaves SrDevBuf null rather than an empty array.
        if (mData.SrDevBufLen > 0 && data.length > 10) {
            mData.SrDevBuf = new byte[mData.SrDevBufLen];
            System.arraycopy(data, 10, mData.SrDevBuf, 0, mData.SrDevBufLen);
        }
        return mData;
    }
    
    private static RcvPro mUDPData;
    
    private static StringBuffer hexString;
    
    //byte数组转为16进制字符串
    public static String byteToHexString(byte[] b){
        
        // Each byte becomes two lowercase hex digits, padded with a leading zero, so 0x0A gives
        // "0a" and the output is twice the input length.
        StringBuffer hexString=new StringBuffer();
        
        for(int i=0;i<b.length;i++){
            
            String hex=Integer.toHexString(b[i]&0xFF);
            
            if(hex.length()==1){
                
                hex='0' + hex;
                
            }
            
            hexString.append(hex);
            
        }
        
        return hexString.toString();
        
    }
    
    public static RcvPro createRcvUdpData(byte[] plaintext) {
        
        Log.i(TAG,"=RcvPro=>" + BufChangeHex.encodeHexStr(plaintext));
        
        if (plaintext.length < 10) {
            return null;
        }
        
        RcvPro mUDPData = new RcvPro();
        mUDPData.UDPDevType = (short) ((plaintext[0] << 8) & 0xFF00 | plaintext[1] & 0xFF);
        mUDPData.UDPDevNum = (short) ((plaintext[2] << 8) & 0xFF00 | plaintext[3] & 0xFF);
        mUDPData.CMD = (short) ((plaintext[4] << 8) & 0xFF00 | plaintext[5] & 0xFF);
        mUDPData.BufLength = (plaintext[6] << 24) & 0xFFFFFF00 | (plaintext[7] << 16) & 0xFF0000
                | (plaintext[8] << 8) & 0xFF00 | plaintext[9] & 0xFF;
        
        // Header: type 0-1, count 2-3, command 4-5, data length 6-9. The data area needs at least
        // 32 bytes: port 0-1, IPv4 address 2-5, a 24-byte ID at 6-29 and the class count at 30-31.
        if (mUDPData.BufLength < 32 || plaintext.length - 10 < mUDPData.BufLength) {
            return null;
        }
        byte[] dataBuf = new byte[mUDPData.BufLength];
        System.arraycopy(plaintext, 10, dataBuf, 0, mUDPData.BufLength);
        
        mUDPData.TcpPort = (dataBuf[0] << 8) & 0xFF00 | dataBuf[1] & 0xFF;
        
        // Each octet is masked to 0-255, so a byte of -64 prints as 192.
        mUDPData.IpAddr = (dataBuf[2] & 0xFF) + "." + (dataBuf[3] & 0xFF) + "." + (dataBuf[4] & 0xFF)
                + "." + (dataBuf[5] & 0xFF);
        
        byte[] UUID=new byte[24];
        System.arraycopy(dataBuf, 6, UUID, 0, 24);
        
        // The 24 ID bytes become a 48-character hex string.
        mUDPData.dUUID = byteToHexString(UUID);
        
        mUDPData.ClassCount = (dataBuf[30] << 8) & 0xFF00 | dataBuf[31] & 0xFF;
        
        // Each class entry takes 4 bytes after the fixed 32, so 3 classes need a data area of at
        // least 44 bytes.
        if (mUDPData.BufLength < 32 + mUDPData.ClassCount * 4) {
            return null;
        }
        
        mUDPData.ClassdataBuf = new int[mUDPData.ClassCount];
        
        mUDPData.NumdataBuf = new int[mUDPData.ClassCount];
        
        for (int ss = 0; ss < mUDPData.ClassCount; ss++) {
            // The index 1 + ss*4 + 31 equals 32 + ss*4, so entry 1 reads its class from bytes
            // 36-37 and its number from 38-39.
            DClass = (dataBuf[1 + ss * 4 + 31] << 8) & 0xFF00 | dataBuf[2 + ss * 4 + 31] & 0xFF;
            DNum = (dataBuf[3 + ss * 4 + 31] << 8) & 0xFF00 | dataBuf[4 + ss * 4 + 31] & 0xFF;
            mUDPData.ClassdataBuf[ss] = DClass;
            mUDPData.NumdataBuf[ss] = DNum;
        }
        
        // With 2 classes the entries fill bytes 32-39, byte 40 is the flag byte read below, and
        // the name starts at 41.
        int default_data_len = 32 + (mUDPData.ClassCount) * 4 + 1;        
          
        // The name part is read only when bytes follow the flag byte; otherwise ApSp stays false
        // and DeviceName stays null.
        if(mUDPData.BufLength > default_data_len){
            int device_name_len = dataBuf[default_data_len -1];
            // Only the high bit is tested; the byte is sign-extended, so a set high bit also shows
            // as a negative device_name_len in the log.
            if((device_name_len & 0x80) == 0x80){//高位为1
                mUDPData.ApSp = true;
            }else{
                mUDPData.ApSp = false;
            }
            Log.i("CRCRC","mUDPData.ApSp ="+mUDPData.ApSp + " , device_name_len="+device_name_len);
            byte[] device_name = new byte[mUDPData.BufLength - default_data_len];
            System.arraycopy(dataBuf, default_data_len, device_name, 0, mUDPData.BufLength - default_data_len);
            // trim() strips leading and trailing characters up to space, zero padding included.
            mUDPData.DeviceName = new String(device_name).trim();
        }
        
        return mUDPData;
    }

    /**
     * <默认构造函数>
     */
    public RcvPro() {

    }

    public static RcvPro createRcvSrPro(byte[] jData) {

        RcvPro mjData = new RcvPro();
        if (jData.length < 24) {
            return null;
        }

        // Header: mode 0-1, version 2-3, total length 4-5, source ID 6-9, destination ID 10-13,
        // command 14-15, serial 16-19.
        mjData.SrMode = (short) ((jData[0] << 8) & 0xFF00 | jData[1] & 0xFF);

        mjData.SrVersion = (jData[2] << 8) & 0xFF00 | jData[3] & 0xFF;

        mjData.SrLen = (jData[4] << 8) & 0xFF00 | jData[5] & 0xFF;

        mjData.SrSrid = (jData[6] << 24) & 0xFFFFFF00 | (jData[7] << 16) & 0xFF0000
                | (jData[8] << 8) & 0xFF00 | jData[9] & 0xFF;

        mjData.SrDrid = (jData[10] << 24) & 0xFFFFFF00 | (jData[11] << 16) & 0xFF0000
                | (jData[12] << 8) & 0xFF00 | jData[13] & 0xFF;

        mjData.SrCmd = (short) ((jData[14] << 8) & 0xFF00 | jData[15] & 0xFF);

        mjData.SrSid = (jData[16] << 24) & 0xFFFFFF00 | (jData[17] << 16) & 0xFF0000
                | (jData[18] << 8) & 0xFF00 | jData[19] & 0xFF;

        // The declared length must be at least 24, while the body and checksum positions come from
        // the array's real length rather than from SrLen.
        if (mjData.SrLen < 24 || jData.length < 24) {
            return null;
        }

        mjData.SrCharterBuf = new byte[jData.length - 20 - 4];
        // The body runs from offset 20 up to the last 4 bytes, which hold the checksum. A 30-byte
        // array gives a 6-byte body at 20-25 and the checksum at 26-29, and a 24-byte array gives
        // an empty body.
        System.arraycopy(jData, 20, mjData.SrCharterBuf, 0, jData.length - 20 - 4);

        mjData.SrCrcBuf = new byte[4];
        System.arraycopy(jData, jData.length - 4, mjData.SrCrcBuf, 0, 4);
        mjData.SrCrc32 = SendPro.bytesToInt(mjData.SrCrcBuf);

        return mjData;
    }

    
}
