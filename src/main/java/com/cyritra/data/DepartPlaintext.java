/*
 * Decodes packets received from devices and forwards the results to the UI as UpToUI messages.
 * sendBroadcastUIMessage reads a version and a length from a UDP datagram and AES-decrypts the
 * payload. It then parses the payload with RcvPro, merges the device into the DDevices list and
 * posts that list. setAppTCPUIMessage parses a TCP payload and posts any non-zero command as a
 * Bundle. For an all-zero class, number and command frame that carries data, it compares that data
 * with the DeviceFoo keys and the stored DbDevices record, may rewrite the stored keys, and posts
 * a key status. The devices list, the parsed RcvPro objects and key_status are fields that persist
 * between calls.
 */
package com.cyritra.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.cyritra.code.AESTest;
import com.cyritra.db.OrmLiteDbOP;
import com.cyritra.db.bean.DDevices;
import com.cyritra.db.bean.DbDevices;
import com.cyritra.device.DeviceFoo;
import com.cyritra.tools.BufChangeHex;
import com.cyritra.tools.RcvPro;
import com.cyritra.tools.UtilsWlan;

import java.util.Arrays;
import java.util.List;

public class DepartPlaintext {

    private String TAG = "DepartPlaintext";

    private UpToUI toUI;

    private RcvPro udpPro;
    private OrmLiteDbOP operate;
    private RcvPro rcvAllPro;
    private DDevices devices;

    private boolean DBG = false;

    public DepartPlaintext(Context c, Handler h){
        devices = new DDevices();
        toUI = new UpToUI(h, c);

        operate = new OrmLiteDbOP(c);
    }

    /**
     * Datagram layout read here: bytes 2-3 hold the big-endian version, 20-21 the tag and 22-23
     * the encrypted payload length, and the payload starts at 24. mUdpMi must hold at least 24
     * plus that length, or arraycopy throws.
     */
    public void sendBroadcastUIMessage(boolean simpleConfigure, byte[] mUdpMi){

        byte[] verByte = new byte[2];
        System.arraycopy(mUdpMi, 2, verByte, 0, 2);
        int version = byte2Int(verByte);
        byte[] plaintextTag = new byte[2];
        byte[] datLen = new byte[2];

        System.arraycopy(mUdpMi, 20, plaintextTag, 0, 2);
        System.arraycopy(mUdpMi, 22, datLen, 0, 2);

        int plaintext_len = byte2Int(datLen);

        byte[] plaintextValue = new byte[plaintext_len];
        System.arraycopy(mUdpMi, 24, plaintextValue, 0, plaintext_len);

        byte[] plaintext = new byte[plaintext_len];
        // A decryption failure, or a decrypted result shorter than plaintext_len, makes the copy
        // throw inside this try, so the method returns without posting anything.
        try {
            System.arraycopy(AESTest.decrypt(plaintextValue), 0, plaintext, 0, plaintext_len);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }


        rcvAllPro = new RcvPro();
        udpPro = RcvPro.createRcvUdpData(plaintext);

        // Throws StringIndexOutOfBoundsException if dUUID is shorter than 32 characters.
        String uuid32 = udpPro.dUUID.substring(0, 32);
        List<DDevices> devUdpMsglist;
        // Broadcasts that carry a device name use the overload that also records DeviceName and
        // ApSp.
        if (udpPro.DeviceName != null) {
            devUdpMsglist = devices
                    .addRevInList(udpPro.dUUID, version, udpPro.TcpPort,
                            udpPro.IpAddr, udpPro.ClassCount, udpPro.ClassdataBuf,
                            udpPro.NumdataBuf, uuid32, simpleConfigure, udpPro.DeviceName, udpPro.ApSp);
        } else {
            devUdpMsglist = devices
                    .addRevInList(udpPro.dUUID, version, udpPro.TcpPort,
                            udpPro.IpAddr, udpPro.ClassCount, udpPro.ClassdataBuf,
                            udpPro.NumdataBuf, uuid32, simpleConfigure);
        }

        toUI.setMsgArg(UtilsWlan.DEVS_MSG, 11, devUdpMsglist);
    }

    /**
     * Reads two bytes as an unsigned big-endian value, and the masks stop sign extension:
     * {0x01,0x02} gives 258, {0xFF,0xFF} gives 65535.
     */
    public int byte2Int(byte[] verByte){
        return ((verByte[0] << 8) & 0xff00) | ((verByte[1]) & 0xff);
    }

    /**
     * Keys under which the decoded command fields are stored in the Bundle sent with DEV_CMD_MSG.
     */
    private String T_UUID = "tcp_uuid";
    private String BUF = "tcp_app_buf";
    private String CMD = "tcp_app_cmd";
    private String DEV_ClASS = "tcp_class";
    private String DEV_NUM = "tcp_num";

    /**
     * i is set to 1 only by the second key case and is never reset. key_status keeps the last
     * outcome across calls and stays -1 until a key frame arrives.
     */
    int i = 0;
    int key_status = -1;
    public void setAppTCPUIMessage(byte[] speakData, DeviceFoo deviceFoo) {

        if (speakData != null) {
            toUI.setMsgArg(UtilsWlan.DEBUG,
                    UtilsWlan.DEBUG_DERCV, BufChangeHex.encodeHexStr(speakData));
        }

        // The debug hex dump above is still posted when parsing yields null.
        RcvPro app = RcvPro.createRcvDecodeData(speakData);
        if (app == null)return;
        byte[] dataBuf = app.SrDevBuf;
        int devClass = app.SrDevClass;
        int num = app.SrDevNum;
        short cmd = app.SrDevCMD;

        Bundle cmdBundle = new Bundle();
        cmdBundle.putByteArray(BUF, dataBuf);
        cmdBundle.putInt(DEV_ClASS, devClass);
        cmdBundle.putInt(DEV_NUM, num);
        cmdBundle.putShort(CMD, cmd);
        cmdBundle.putString(T_UUID, deviceFoo.getDuuid());

        if (app.SrDevCMD != 0) {
            toUI.setMsgArg(UtilsWlan.DEV_CMD_MSG, 12, cmdBundle);
        }

        // A frame whose class, number and command are all zero but which carries data is handled
        // as a key check.
        if (devClass == 0 && num == 0 && cmd == 0
                && dataBuf != null) {

            byte[] devDkey = null;
            byte[] devEkey = null;
            DbDevices device = operate.queryDevice(deviceFoo.getDversion(), deviceFoo.getUserID(), deviceFoo.getDuuid());

            // Stored keys are read only when both are present, otherwise devDkey and devEkey stay
            // null. The first case tests for that through Arrays.equals(devDkey, null). Keys are
            // compared as their default-charset bytes.
            if (device != null && !(device.getDBekey() == null)
                    && !(device.getDBdkey() == null)) {
                devDkey = device.getDBdkey().getBytes();
                devEkey = device.getDBekey().getBytes();
            }

            // First case: the device is known, the data equals enkey, there is no stored dkey, and
            // enkey equals dekey. dekey is then stored as both keys, giving status 1.
            if (device != null && Arrays.equals(deviceFoo.getDenkey().getBytes(), dataBuf) && Arrays.equals(devDkey, null)
                    && Arrays.equals(deviceFoo.getDenkey().getBytes(), deviceFoo.getDdekey().getBytes())) {

                device.setDBekey(deviceFoo.getDdekey());
                device.setDBdkey(deviceFoo.getDdekey());

                operate.UpDateDevice(device);

                key_status = 1;

            } else if (device != null && Arrays.equals(deviceFoo.getDdekey().getBytes(), dataBuf) && !Arrays.equals(devDkey, dataBuf)
                    && Arrays.equals(devDkey, devEkey)) {
                // Second case: the data equals dekey but not the stored dkey, and the stored ekey
                // and dkey match. dekey replaces both, giving status 2.
                device.setDBekey(deviceFoo.getDdekey());
                device.setDBdkey(deviceFoo.getDdekey());
                operate.UpDateDevice(device);
                key_status = 2;
                i = 1;
            } else if (Arrays.equals(deviceFoo.getDenkey().getBytes(), dataBuf) && Arrays.equals(devDkey, dataBuf)
                    && Arrays.equals(devDkey, devEkey)) {
                // Third case: the data equals enkey and the stored dkey, and both stored keys
                // match. devDkey can only equal the non-null data when a device was found, so
                // device is non-null here.
                device.setDBekey(deviceFoo.getDdekey());
                device.setDBdkey(deviceFoo.getDdekey());
                operate.UpDateDevice(device);
                key_status = 1;
            } else {
                // Any other combination writes nothing and reports status 0.
                key_status = 0;
            }

            toUI.setMsgArg(UtilsWlan.KEY_STATUS_MSG, key_status, deviceFoo.getDuuid());

        }
    }
}
