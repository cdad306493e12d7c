/*
 * Reads the command channel of one connected client and turns what arrives into Messages for the
 * CmdClientDataCallBack. run wraps the socket's input stream and calls onCmdSocketReceive until
 * stopRunning(true); each call reads one NUL-terminated message under a three-second read timeout.
 * Fixed command strings map straight to ACTION codes, and any other text is parsed as JSON and
 * dispatched on its sign field to the sync, volume, seek or device-name handlers. Failed reads are
 * counted and answered with keep-alives; end of stream or too many failures reports the socket
 * closed or timed out and stops the loop.
 */
package com.jieli.multidevice.playctrl.thread;

import android.os.Message;

import com.cyritra.debug.utils.Jlog;
import com.jieli.multidevice.playctrl.base.BaseThread;
import com.jieli.multidevice.playctrl.impl.SyncStatistics;
import com.jieli.multidevice.playctrl.metadata.SyncInfo;
import com.jieli.multidevice.playctrl.socket.CmdServersSocket;
import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

public class CmdThread extends BaseThread implements IPlayersCommon {
    private final String TAG = this.getClass().getSimpleName();

    private Socket mSocket;
    private InputStream inputStream = null;
    private byte[] mReceiveBuffer = new byte[1024];
    private boolean isStopRunning = false;
    private CmdServersSocket.CmdClientDataCallBack mCmdClientDataCallBack = null;
    private JSONObject mJSONObject = null;
    private SyncStatistics mSyncStatistics;
    private long mCurrentAudioDuration = -1;//记录 播放文件的总时长，用于与同步信息回来的时间进行比较
    private long mCurrentAudioLength = -1;//记录 播放文件的字节总数
    /**
     * Holds the last time value from a sync message, -1 until the first one arrives; a repeat of
     * it counts as a stalled position.
     */
    private int mLastTimePosition = -1;
    private boolean mFileOver = false;// 用于切歌时 区别文件同步结束 与 时间归零的干扰
    /**
     * Counts consecutive sync messages that repeat the same non-zero time.
     */
    private int mTime;
    private String mKey;
    /**
     * Counts consecutive failed reads; any read that returns data resets it.
     */
    private int mReceiveHeartBeatTime = 0;//3s heart
    private static final int HEART_BEAT_TIME_OUT = 3;

    public CmdThread(Socket socket, CmdServersSocket.CmdClientDataCallBack callBack) {
        this.mSocket = socket;
        this.mCmdClientDataCallBack = callBack;
        mSyncStatistics = SyncStatistics.getInstance();
    }

    @Override
    public void stopRunning(boolean isStop) {
        Jlog.e(TAG, "stopRunning=" + isStop);
        isStopRunning = isStop;
    }

    public void setCurrentFileLength(long length) {
        this.mCurrentAudioLength = length;
        mFileOver = false;
    }

    public void setCurrentFileDuration(long time) {
        this.mCurrentAudioDuration = time;
        Jlog.e(TAG, "setCurrentFileDuration--->" + mCurrentAudioDuration);
        mFileOver = false;
    }

    private void onCmdSocketReceive() {
        if (inputStream != null) {
            int len = 0;
            if (mSocket != null) {
                // The peer's host address is sent as msg.obj with socket-closed events.
                mKey = mSocket.getInetAddress().getHostAddress();
            }
            try {
                // With a three-second timeout, a silent peer makes read throw, which drives the
                // failure count below.
                mSocket.setSoTimeout(3000);
            } catch (SocketException e1) {
                Jlog.e(TAG, "Error: Socket read time out.");
                e1.printStackTrace();
            }
            try {

                // one message: its bytes up to the \0 that ends it
                int b = 0;
                // Bytes are read one at a time until a zero byte ends the message, end of stream
                // returns -1, or 1024 bytes fill the buffer. Example: 'A','B',0 leaves len 2 with
                // the zero consumed; a 1500-byte message with no zero fills 1024 bytes here, and
                // its remaining 476 bytes are read as the next message.
                while (len < mReceiveBuffer.length && (b = inputStream.read()) > 0) {
                    mReceiveBuffer[len++] = (byte) b;
                }
                // End of stream with nothing read means the peer closed. If bytes came before end
                // of stream, they are handled first and the close is seen on the next call. An
                // empty message, a zero byte first, takes the else branch and only resets the
                // counter.
                if (b < 0 && len == 0) {
                    Jlog.e(TAG, "CMD socket is closed.");
                    Message msg = Message.obtain();
                    msg.what = ACTION_SOCKET_IS_CLOSED;// socket error
                    msg.obj = mKey;
                    mCmdClientDataCallBack.getClientData(msg, mSocket);
                    stopRunning(true);
                    return;
                } else {
                    mReceiveHeartBeatTime = 0;
                }
            } catch (IOException e) {
                // Each timeout or read error counts one failure; bytes read before the error in
                // this call are still processed below.
                mReceiveHeartBeatTime++;
                Jlog.e(TAG, "onCmdSocketReceive read error, mReceiveHeartBeatTime=" + mReceiveHeartBeatTime);
                // The fourth consecutive failure reports a heartbeat timeout and stops; with only
                // read timeouts, that is about twelve seconds of silence. Earlier failures send a
                // keep-alive instead.
                if (mReceiveHeartBeatTime > HEART_BEAT_TIME_OUT) {
                    Message msg = Message.obtain();
                    msg.what = ACTION_HEART_BEAT_TIME_OUT;// keep alive timeout
                    mCmdClientDataCallBack.getClientData(msg, mSocket);
                    mReceiveHeartBeatTime = 0;
                    stopRunning(true);
                    return;
                } else {
                    try {
                        // A failed keep-alive write is reported as a closed socket, the same as
                        // end of stream.
                        mSocket.getOutputStream().write(CMD_KEEP_ALIVE.getBytes());
                    } catch (IOException e1) {
                        Jlog.e(TAG, "Socket write error:KEEP_ALIVE");
                        Message msg = Message.obtain();
                        msg.what = ACTION_SOCKET_IS_CLOSED;// socket error
                        msg.obj = mKey;
                        mCmdClientDataCallBack.getClientData(msg, mSocket);
                        stopRunning(true);
                        e1.printStackTrace();
                        return;
                    }
                }
                e.printStackTrace();
            }
            if (len > 0) {
                byte[] tmpBuf = new byte[len];
                System.arraycopy(mReceiveBuffer, 0, tmpBuf, 0, len);
                String str;
                str = new String(tmpBuf);
                // The read loop never stores a zero byte, so element 0 is the whole received text.
                String[] strArray = str.split("\0");
                if (strArray.length <= 0) {
                    return;
                }
                str = strArray[0];

                if (str.equals(CMD_START_OK)) {
                    Message msg = Message.obtain();
                    msg.what = ACTION_START_OK;
                    mCmdClientDataCallBack.getClientData(msg, mSocket);
                } else if (str.equals(CMD_CACHE_OK)) {
                    Message msg = Message.obtain();
                    msg.what = ACTION_CACHE_OK;
                    mCmdClientDataCallBack.getClientData(msg, mSocket);
                } else if (str.equals(CMD_RESTART)) {
                    Message msg = Message.obtain();
                    msg.what = ACTION_RESTART;
                    mCmdClientDataCallBack.getClientData(msg, mSocket);
                } else if (str.equals(CMD_RECEIVE_PRE)) {
                    Jlog.i(TAG, "CMD_RECEIVE_PRE=");
                    Message msg = Message.obtain();
                    msg.what = ACTION_RECEIVE_PREV;
                    mCmdClientDataCallBack.getClientData(msg, mSocket);
                } else if (str.equals(CMD_RECEIVE_NEXT)) {
                    Jlog.i(TAG, "CMD_RECEIVE_NEXT=");
                    Message msg = Message.obtain();
                    msg.what = ACTION_RECEIVE_NEXT;
                    mCmdClientDataCallBack.getClientData(msg, mSocket);
                } else if (str.equals(CMD_RECEIVE_PP)) {
                    Jlog.i(TAG, "CMD_RECEIVE_PP=");
                    Message msg = Message.obtain();
                    msg.what = ACTION_RECEIVE_PP;
                    mCmdClientDataCallBack.getClientData(msg, mSocket);
                } else {
                    // Text that matches none of the fixed commands must parse as a JSON object;
                    // otherwise it is logged and dropped.
                    try {
                        mJSONObject = new JSONObject(str);
                    } catch (JSONException e) {
                        Jlog.e(TAG, "Receive str=" + str);
                        e.printStackTrace();
                        return;
                    }
                    // optInt gives 0 when sign is missing, which falls to the default branch and
                    // is ignored.
                    int sign = mJSONObject.optInt("sign");
                    switch (sign) {
                        case 1://同步
                            parseSyncData(mJSONObject);
                            break;
                        case 2://音量设置
                            parseSettingData(mJSONObject);
                            break;
                        case 3://进度调整
                            parseSeekData(mJSONObject);
                            break;
                        case 4://获取设备昵称
                            parseDeviceName(mJSONObject);
                            break;
                        default:

                            break;
                    }

                }

            }
        }
    }


    /**
     * A missing name field is reported as an empty string, since optString defaults to it.
     */
    private void parseDeviceName(JSONObject jsonObject) {
        String name = jsonObject.optString("name");
        Jlog.d(TAG, "name=" + name);
        Message msg = Message.obtain();
        msg.what = ACTION_FOUND_PLAY_DEVICE;
        msg.obj = name;
        mCmdClientDataCallBack.getClientData(msg, mSocket);
    }

    private void parseSeekData(JSONObject jsonObject) {
        int seek = jsonObject.optInt("seek");
        // A missing seek field reads as 0 and is forwarded; only an explicit -1 is skipped.
        if (-1 != seek) {
            Message msg = Message.obtain();
            msg.what = ACTION_SEEK_POSITION;
            msg.arg1 = seek;
            mCmdClientDataCallBack.getClientData(msg, mSocket);
        }
    }

    public int getLastTimePosition() {
        return mLastTimePosition;
    }

    public void parseSyncData(JSONObject mJsonObj) {
        int syncNumber = mJsonObj.optInt("num");
        int cnt = mJsonObj.optInt("cnt");
        int time = mJsonObj.optInt("time");

        // Example: times 50,50,50,50,50,50 set mTime to 0,1,2,3,4,5, and the sixth report triggers
        // completion below.
        if (mLastTimePosition == time && time != 0) {// 将同步时间不动判定为切歌
            mTime++;
        } else {
            mTime = 0;
        }

        mLastTimePosition = time;

        Message msg = Message.obtain();
        msg.what = ACTION_TIME_POSITION;
        msg.arg1 = time;
        // The position is forwarded before the completion check, even on the report that ends the
        // file.
        mCmdClientDataCallBack.getClientData(msg, mSocket);

        // Completion fires when time reaches a known duration, and mFileOver blocks repeats until
        // setCurrentFileDuration or setCurrentFileLength runs. A five-repeat stall also fires it,
        // whatever mFileOver says. Example: duration 180 with time 180 completes, while duration
        // -1 never completes by time.
        if ((time >= mCurrentAudioDuration && mCurrentAudioDuration > 0 && !mFileOver) || mTime >= 5) {
            //文件播放完成，将计数置0
            mFileOver = true;
            mTime = 0;
            Message msgPlayFinished = Message.obtain();
            msgPlayFinished.what = ACTION_PLAY_COMPLETE;
            mCmdClientDataCallBack.getClientData(msgPlayFinished, mSocket);
            return;
        }
        // Only reports that carry the current global sync round number are stored, keyed by peer
        // host address, and each stored report starts the statistics.
        if ((SyncStatistics.gSyncNumber == syncNumber) && mSocket != null) {
            SyncInfo info = new SyncInfo(mSocket, syncNumber, cnt, time);
            mSyncStatistics.putSyncInfo(mSocket.getInetAddress().getHostAddress(), info);
            mSyncStatistics.startStatistics();
        }
    }

    private void parseSettingData(JSONObject mJsonObj) {
        int volume = mJsonObj.optInt("vol");
        int channel = mJsonObj.optInt("channel");
        Jlog.e(TAG, "volume--->" + volume + ",channel--->" + channel);
        Message msg = Message.obtain();
        // Volume goes in arg1 and channel in arg2; a missing field becomes 0.
        msg.what = ACTION_PLAYER_AUDIO_INFO_CHANGED;
        msg.arg1 = volume;
        msg.arg2 = channel;
        mCmdClientDataCallBack.getClientData(msg, mSocket);
    }

    @Override
    public void run() {
        super.run();
        Jlog.d(TAG, "cmdThread running...isStopRunning=" + isStopRunning);
        if (mSocket != null) {
            Jlog.d(TAG, "mSocket:=" + mSocket.toString());
            try {
                inputStream = new BufferedInputStream(mSocket.getInputStream());
            } catch (IOException e) {
                Jlog.e(TAG, "cmdThread inputStream error!");
                e.printStackTrace();
            }
            while (!isStopRunning) {
                onCmdSocketReceive();
            }
        }
    }
}
