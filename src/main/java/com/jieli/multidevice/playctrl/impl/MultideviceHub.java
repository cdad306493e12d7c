/*
 * Coordinates synchronized audio playback from one host to several networked player devices, each
 * reached over a command socket and a data socket. A single shared instance starts the command and
 * data servers and routes client messages through two callbacks. A new data connection triggers a
 * cache-size command. Once every selected device reports its cache ready, all of them get a play
 * command, and once every one reports start-ready, each data thread is prepared with its socket,
 * the file path and any seek offset. Public try* methods send stop, play/pause, seek and volume
 * commands, with each device's play status kept in the command socket manager and read back to
 * choose the next command; several listeners fire only for the master device named in the current
 * play info.
 */
package com.jieli.multidevice.playctrl.impl;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;

import com.cyritra.debug.utils.Jlog;
import com.jieli.multidevice.playctrl.metadata.AudioInfo;
import com.jieli.multidevice.playctrl.metadata.PlayInfo;
import com.jieli.multidevice.playctrl.socket.CmdServersSocket;
import com.jieli.multidevice.playctrl.socket.CmdSocketManager;
import com.jieli.multidevice.playctrl.socket.DataServersSocket;
import com.jieli.multidevice.playctrl.socket.DataSocketManager;
import com.jieli.multidevice.playctrl.socket.UDPSocket;
import com.jieli.multidevice.playctrl.thread.CmdThread;
import com.jieli.multidevice.playctrl.thread.DataThread;
import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lazily created singleton reached only through getInstence; release() drops the instance, so the
 * next call builds a new one whose constructor starts both servers again with its own callbacks.
 */
public class MultideviceHub implements IPlayersCommon {
    /**
     * 日志tag 标识
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * 唯一标识的静态实例
     */
    private static MultideviceHub mController;
    /**
     * 拖动进度值
     */
    private static long mSeekPosition = -1;
    /**
     * Last playback position, read from a device's command thread when it is paused or stopped; it
     * is written from short-lived background threads and stays 0 until one of them has run.
     */
    private int mLastPosition;
    /**
     * 设备选择列表
     */
    private static Hashtable<String, String> mSelectedDeviceIP = new Hashtable<String, String>(); // 选择设备列表
    /**
     * 数据通道
     */
    private DataSocketManager mDataSocketManager;
    /**
     * 命令通道
     */
    private CmdSocketManager mCmdSocketManager;
    /**
     * 前方允许数据通道返回的DataThread的缓存信息的客户端列表
     */
    private Hashtable<String, String> mCacheOKQueue = new Hashtable<String, String>();
    /**
     * 前方允许数据通道返回的DataThread开启的客户端列表
     */
    private Hashtable<String, String> mStartOKQueue = new Hashtable<String, String>();
    /**
     * 当前播放信息
     */
    private PlayInfo mPlayInfo;
    /**
     * 广播设备
     */
    private UDPSocket mBroadCast;
    /**
     * 连接状态监听接口
     */
    private OnConnectStatusListener mOnConnectStatusListener;
    /**
     * 完成状态监听接口
     */
    private OnCompletionListener mOnCompletionListener;
    /**
     * 播放状态监听接口
     */
    private OnPlayStatusListener mOnPlayStatusListener;
    /**
     * 音频信息监听接口
     */
    private OnAudioInfoListener mOnAudioInfoListener;
    /**
     * 播放位置监听接口
     */
    private OnPlayPositionListener mPlayPositionListener;
    /**
     * 接收命令接口
     */
    private OnReceiveCmdListener mOnReceiveCmdListener;

    /**
     * 连接状态监听
     *
     * @param l 连接状态监听实例
     */
    public void setOnConnectStatusListener(OnConnectStatusListener l) {
        mOnConnectStatusListener = l;
    }

    /**
     * 完成状态监听
     *
     * @param l 完成状态监听实例
     */
    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    /**
     * 播放状态监听
     *
     * @param listener 播放状态监听实例
     */
    public void setOnPlayStatusListener(OnPlayStatusListener listener) {
        mOnPlayStatusListener = listener;
    }

    /**
     * 设置音频信息监听接口
     *
     * @param listener 音频信息监听接口实例
     */
    public void setOnAudioInfoListener(OnAudioInfoListener listener) {
        mOnAudioInfoListener = listener;
    }

    /**
     * 播放位置监听
     *
     * @param listener 播放位置监听实例
     */
    public void setOnPlayPositionListener(OnPlayPositionListener listener) {
        mPlayPositionListener = listener;
    }

    /**
     * 接收命令监听
     *
     * @param listener 接收命令监听实例
     */
    public void setOnReceiveCmdListener(OnReceiveCmdListener listener) {
        mOnReceiveCmdListener = listener;
    }

    /**
     * 返回唯一标识静态实例
     *
     * @param context 上下文实例
     * @return MultideviceHub 唯一实例
     */
    static public MultideviceHub getInstence(Context context) {
        // Only the first call creates the instance; later calls return the existing one whatever
        // context they pass.
        if (mController == null) {
            mController = new MultideviceHub(context);
        }
        return mController;
    }

    /**
     * 获取客户端的数量
     *
     * @return int 获取到客户端的数量
     */
    public int getClientNumber() {
        // Counts the clients held by the command socket manager, which is not the same table as
        // the selected devices.
        return mCmdSocketManager.getClientNum();
    }

    /**
     * 释放资源
     */
    public void release() {
        // Closes the data clients before the command socket and the UDP broadcaster, then clears
        // the listeners; the static device selection and seek offset are not reset here, so they
        // carry over to an instance built after release().
        if (mDataSocketManager != null) {
            mDataSocketManager.closeAllClients();
        }
        if (mCmdSocketManager != null) {
            mCmdSocketManager.closeSocket();
        }
        if (mBroadCast != null) {
            mBroadCast.destroy();
        }
        mOnConnectStatusListener = null;
        mOnCompletionListener = null;
        mOnPlayStatusListener = null;
        mOnAudioInfoListener = null;
        mPlayPositionListener = null;
        // Clearing the static reference makes the next getInstence call construct a new hub.
        mController = null;
    }

    /**
     * 关闭客户端
     *
     * @param key 设备标识
     */
    public synchronized void closeClient(String key) {
        // Closes one device on both channels, with each manager null-checked on its own.
        if (mDataSocketManager != null) {
            mDataSocketManager.closeClient(key);
        }
        if (mCmdSocketManager != null) {
            mCmdSocketManager.closeClient(key);
        }
    }

    /**
     * 清除队列
     */
    private synchronized void clearQueue() {
        // Drops partial cache-ready and start-ready tallies, so a new round must again hear from
        // every selected device.
        mCacheOKQueue.clear();
        mStartOKQueue.clear();
    }

    /**
     * 停止发送同步信息
     */
    private synchronized void stopSendingSyncInfo() {
        // Passing true halts the UDP sync information; play() passes false to resume it.
        mBroadCast.setSyncInfo(true);
    }

    /**
     * 从队列中删除播放设备
     *
     * @param key 设备标识
     */
    private synchronized void removePlayer(String key) {
        // Losing the master ends the session for everyone: each selected device is closed and the
        // selection emptied. Losing any other device closes just that one and removes the entry
        // keyed by it, so later all-ready counts compare against the smaller table.
        if (mPlayInfo != null && mPlayInfo.getMasterIP().equals(key)) {
            Jlog.i(TAG, "close all client");
            Hashtable<String, String> deviceSelected = getCurrentClients();
            for (Map.Entry<String, String> map : deviceSelected.entrySet()) {
                Jlog.e(TAG, "close client=" + map.getValue());
                closeClient(map.getValue());
            }
            // getCurrentClients returns the live static table, so this clears the shared selection
            // itself.
            getCurrentClients().clear();
        } else {
            closeClient(key);
            if (!getCurrentClients().isEmpty()) {
                getCurrentClients().remove(key);
            }
        }
        // Once no command clients remain, UDP sync is switched off; the disconnect listener is
        // told in both branches.
        if (mCmdSocketManager.getClientNum() <= 0) {
            stopSendingSyncInfo();
        }
        if (mOnConnectStatusListener != null) {
            mOnConnectStatusListener.onDisconnect(key);
        }
    }

    /**
     * 服务端属性， 接收客户端命令时回调
     */
    private CmdServersSocket.CmdClientDataCallBack cmdCallback = new CmdServersSocket.CmdClientDataCallBack() {
        // Runs for every message on any command connection; it is synchronized on this callback
        // object, which is a different lock from the hub's own, taken by the hub methods it calls.
        @Override
        public synchronized void getClientData(Message msg, Socket cmdSocket) {
            if (cmdSocket == null) {
                Jlog.e(TAG, "socket is null!");
                return;
            }
            String key = null;
            switch (msg.what) {
                // For a closed socket, the device key comes from the message object instead of the
                // socket's remote address.
                case ACTION_SOCKET_IS_CLOSED:
                    key = (String) msg.obj;
                    Jlog.e(TAG, "cmdClientData ACTION_SOCKET_IS_CLOSED=" + key);
                    removePlayer(key);
                    break;
                default:
                    // Every other action identifies the device by its remote host address, the
                    // same string used as the key in the socket managers and in the ready tallies.
                    key = cmdSocket.getInetAddress().getHostAddress();
                    if (key == null) {
                        Jlog.e(TAG, "key is null! key=" + key);
                        return;
                    }
                    switch (msg.what) {
                        case ACTION_START_OK: // 这里判断一下是不是最后一个到达
                            PlayStatus status = mCmdSocketManager.getPlayStatus(key);
                            Jlog.i(TAG, "cmdClientData ACTION_START_OK, status=" + status);
                            // Keyed by address, so a device that reports START_OK twice still
                            // counts once.
                            mStartOKQueue.put(key, key);
                            Jlog.i(TAG, "mStartOKQueue=" + mStartOKQueue.size() + ", mSelectedDeviceIP.size()=" + mSelectedDeviceIP.size());
                            // Acts only when the tally size equals the selection size. Example:
                            // three devices are selected; after A and B report, the size is 2 and
                            // nothing happens; when C reports, it is 3, the tally is cleared and
                            // all three data threads are prepared together.
                            if (mStartOKQueue.size() == mSelectedDeviceIP.size()) {
                                mStartOKQueue.clear();
                                for (Iterator<Map.Entry<String, String>> it = mSelectedDeviceIP
                                        .entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry<String, String> item = it.next();
                                    // Manager lookups use the selection table's values as device
                                    // keys.
                                    DataThread dataThread = (DataThread) mDataSocketManager.getThread(item.getValue());
                                    Socket socket = mDataSocketManager.getSocket(item.getValue());
                                    if (dataThread != null) {
                                        // A missing data socket is only logged; prepare still runs
                                        // on the existing thread.
                                        if (socket != null) {
                                            dataThread.setSocket(socket);
                                        } else {
                                            Jlog.e(TAG, "socket is null.");
                                        }
                                        // A stored seek offset above zero makes every device start
                                        // from it; the -1 marker or 0 starts from the beginning.
                                        // mPlayInfo must already be set.
                                        if (mSeekPosition > 0) {
                                            dataThread.prepare(mPlayInfo.getFilePath(), mSeekPosition);
                                        } else {
                                            dataThread.prepare(mPlayInfo.getFilePath(), 0);
                                        }
                                    } else {
                                        Jlog.e(TAG, "DataThread is null");
                                    }
                                }
                                // The offset is used up once all devices are prepared, so the next
                                // start begins at zero unless another seek arrives.
                                mSeekPosition = -1;
                            }
                            break;
                        case ACTION_CACHE_OK:
                            Jlog.i(TAG, "cmdClientData ACTION_CACHE_OK key=" + key);
                            mCacheOKQueue.put(key, key);
                            Jlog.i(TAG, "mCacheOKQueue=" + mCacheOKQueue.size() + ", mSelectedDeviceIP.size()=" + mSelectedDeviceIP.size());
                            // Same all-devices gate as START_OK: only when every selected device
                            // has reported its cache ready is play() called for each of them, so
                            // they begin in one pass.
                            if (mCacheOKQueue.size() == mSelectedDeviceIP.size()) {
                                mCacheOKQueue.clear();
                                for (Iterator<Map.Entry<String, String>> it = mSelectedDeviceIP
                                        .entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry<String, String> item = it.next();
                                    // A device whose command socket is gone is skipped with a log;
                                    // the others still get the play command.
                                    Socket subCmdSocket = mCmdSocketManager.getSocket(item.getValue());
                                    if (subCmdSocket != null) {
                                        play(subCmdSocket, item.getValue());
                                    } else {
                                        Jlog.e(TAG, "subCmdSocket is null");
                                    }
                                }
                            }
                            break;
                        case ACTION_HEART_BEAT_TIME_OUT:
                            Jlog.e(TAG, "cmdClientData ACTION_HEART_BEAT_TIME_OUT=" + key);
                            // A heartbeat timeout is handled exactly like a closed socket.
                            removePlayer(key);
                            break;
                        case ACTION_PLAY_COMPLETE:
                            Jlog.i(TAG, "cmdClientData ACTION_PLAY_COMPLETE=" + key);
                            // Only the master's completion reaches the listeners; other devices
                            // finishing are ignored. mPlayInfo must be set before such messages
                            // arrive.
                            if (mPlayInfo.getMasterIP().equals(key)) {
                                if (mOnCompletionListener != null) {
                                    mOnCompletionListener.onCompletion();
                                }
                                if (mOnPlayStatusListener != null) {
                                    mOnPlayStatusListener.onStop();
                                }
                            }
                            break;
                        case ACTION_TIME_POSITION: // 播放位置
                            if (mPlayInfo.getMasterIP().equals(key)) {
                                if (mPlayPositionListener != null) {
                                    // arg1 carries the position reported by the master; positions
                                    // from other devices are dropped.
                                    mPlayPositionListener.onPosition(msg.arg1);
                                }
                            }
                            break;
                        case ACTION_SEEK_POSITION:
                            if (mPlayInfo.getMasterIP().equals(key)) {
                                // Storing the offset before stop() lets the next round start from
                                // it: sendCacheSize subtracts it from the file size, and the
                                // START_OK handling passes it to prepare.
                                mSeekPosition = msg.arg1;
                                Jlog.d(TAG, "ACTION_SEEK_POSITION mSeekPosition=" + mSeekPosition);
                                stop();
                            }
                            break;
                        case ACTION_RESTART:
                            Jlog.d(TAG, "ACTION_RESTART");
                            // A restart from the master notifies onStop first, then stops every
                            // selected device and clears the tallies; restarts from other devices
                            // are ignored.
                            if (mPlayInfo.getMasterIP().equals(key)) {
                                if (mOnPlayStatusListener != null) {
                                    mOnPlayStatusListener.onStop();
                                }
                                stop();
                            }
                            break;
                        case ACTION_FOUND_PLAY_DEVICE: // 客户端名称
                            String name = (String) msg.obj;
                            // Records the name the device reported; getClientName later returns
                            // it.
                            mCmdSocketManager.putClientName(key, name);
                            break;
                        case ACTION_PLAYER_AUDIO_INFO_CHANGED: // 音频信息（音量）
                            // Volume reports from any device, not only the master, are forwarded
                            // with that device's key and arg1 as the volume.
                            if (mOnAudioInfoListener != null) {
                                AudioInfo info = new AudioInfo();
                                info.setKey(key);
                                info.setVolume(msg.arg1);
                                mOnAudioInfoListener.onGetInfo(info);
                            }
                            break;
                        case ACTION_RECEIVE_PREV: // 上一曲
                            // Previous, next and play/pause requests from any device are passed
                            // straight to the receive-command listener; nothing is sent back to
                            // the device here.
                            if (mOnReceiveCmdListener != null) {
                                mOnReceiveCmdListener.onPrevious();
                            }
                            break;
                        case ACTION_RECEIVE_NEXT: // 下一曲
                            if (mOnReceiveCmdListener != null) {
                                mOnReceiveCmdListener.onNext();
                            }
                            break;
                        case ACTION_RECEIVE_PP: // 播放或暂停
                            if (mOnReceiveCmdListener != null) {
                                mOnReceiveCmdListener.onPlayOrPause();
                            }
                            break;
                    }
            }
        }
    };

    /**
     * 尝试拖动播放进度
     *
     * @param time 拖动时间
     */
    public synchronized void tryToSeek(int time) {
        // Seek goes to the master only, as the seek command followed by the time and a NUL
        // terminator; a write failure is only printed. mPlayInfo must be non-null.
        String masterIP = mPlayInfo.getMasterIP();
        if (masterIP == null) {
            Jlog.e(TAG, "Seek fail: master ip is null.");
            return;
        }
        Socket socket = mCmdSocketManager.getSocket(masterIP);
        try {
            Jlog.e(TAG, "CMD_AUDIO_PROGRESS_SEEK =ACTION:SEEK:" + time);
            if (socket != null) {
                socket.getOutputStream().write((CMD_AUDIO_PROGRESS_SEEK + time + "\0").getBytes());
            } else {
                Jlog.e(TAG, "Seek fail:socket is null");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始在指定设备上播放
     *
     * @param cmdSocket 命令通道Socket
     * @param key       设备标识
     */
    private synchronized void play(Socket cmdSocket, String key) {
        // 数据发送线程一直运行，发送是否停止由线程内部的标志位决定
        DataThread t = (DataThread) mDataSocketManager.getThread(key);
        // A Java thread can be started only once, so a data thread still in state NEW is started,
        // while one already running is just unpaused.
        if (t != null) {
            if (t.getState() == Thread.State.NEW) {
                t.start();
            } else {
                t.setPause(false);
            }
            try {
                // Status becomes Playing only after the play command has been written; an
                // IOException skips the status change, sync resume and listener call.
                OutputStream os = cmdSocket.getOutputStream();
                if (os != null) {
                    Jlog.i(TAG, "CMD_PLAY! CMD_PLAY");
                    os.write(CMD_PLAY.getBytes());
                    // 播放
                    mCmdSocketManager.setPlayStatus(key, PlayStatus.Playing);
                    //开启UDP广播， 继续UDP同步
                    if (mBroadCast != null) {
                        mBroadCast.setSyncInfo(false);
                    } else {
                        Jlog.e(TAG, "ACTION_CACHE_OK! BroadCast is null");
                    }
                    // 记录播放文件的总时长
                    CmdThread cmdThread = mCmdSocketManager.getThread(key);
                    if (cmdThread != null) {
                        // The current file's total duration is handed to the device's command
                        // thread.
                        long d = mPlayInfo.getFileDuration();
                        cmdThread.setCurrentFileDuration(d);
                        // play() runs once per device, but onStart fires only for the master's
                        // call.
                        if (mPlayInfo.getMasterIP().equals(key)) {
                            if (mOnPlayStatusListener != null) {
                                mOnPlayStatusListener.onStart();
                            }
                        }
                    } else {
                        Jlog.e(TAG, "ACTION_CACHE_OK! cmdThread is null or File is null");
                    }
                } else {
                    Jlog.e(TAG, "ACTION_CACHE_OK! cmdSocket OutputStream is null");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Jlog.e(TAG, "ACTION_CACHE_OK! DataThread is null");
        }
    }

    /**
     * 服务端， 接收客户端的Socket对象的属性设置监听
     */
    private DataServersSocket.DataClientDataCallBack dataCallback = new DataServersSocket.DataClientDataCallBack() {
        // Unlike cmdCallback, this callback is not synchronized; its only action calls the
        // synchronized sendCacheSize.
        @Override
        public void getClientData(Message msg, Socket socket) {
            if (socket == null) {
                Jlog.e(TAG, "dataClientData socket is null!");
                return;
            }
            String key = socket.getInetAddress().getHostAddress();
            Jlog.i(TAG, "dataClientData action=" + msg.what + " key is =" + key + " port=" + socket.getPort());
            if (key == null) {
                Jlog.e(TAG, "dataClientData key is null! key=" + key);
                return;
            }
            switch (msg.what) {
                case ACTION_NEW_DATA_SOCKET: // 当有客户端连入才会调用
                    // socket已经链接，我可以开始发送数据
                    PlayStatus status = mCmdSocketManager.getPlayStatus(key);
                    Jlog.i(TAG, "ACTION_NEW_DATA_SOCKET status=" + status);
                    // A device whose status is Idle gets no cache command. One marked Stoped, as
                    // stop() leaves each selected device with a command socket after tryToPlay,
                    // does get it.
                    if (status == PlayStatus.Idle) {
                        Jlog.e(TAG, "ACTION_NEW_DATA_SOCKET: cause by status=" + status);
                        return;
                    }
                    sendCacheSize(key);
                    break;
            }
        }
    };

    /**
     * 获取上次播放时间位置
     *
     * @return int 上次播放时间位置
     */
    public int getLastTimePosition() {
        // Reflects the most recent pause or stop whose background thread has finished; 0 before
        // any.
        return mLastPosition;
    }

    /**
     * 显示构造方法
     *
     * @param context 上下文
     */
    private MultideviceHub(Context context) {
        // Both servers are started with this instance's callbacks before the managers and the UDP
        // broadcaster are fetched, each through its own shared instance.
        CmdServersSocket.getInstance().startServer(cmdCallback);
        DataServersSocket.getInstance().startServer(dataCallback);
        mDataSocketManager = DataSocketManager.getInstence();
        mCmdSocketManager = CmdSocketManager.getInstence();
        mBroadCast = UDPSocket.getInstance();
    }

    /**
     * 尝试使用播放器播放
     *
     * @param playInfo 播放信息
     */
    public synchronized void tryToPlay(PlayInfo playInfo) {
        // Only records the play info and stops every selected device; playback then proceeds from
        // the devices' replies (new data socket, cache ready, start ready) handled in the
        // callbacks.
        mPlayInfo = playInfo;
        stop();  //  先停止，再缓存
    }

    /**
     * 尝试播放或暂停
     */
    public synchronized void tryToPlayOrPause() {
        // Does nothing with no selection; otherwise toggles each selected device on its own
        // status.
        if (mSelectedDeviceIP == null || mSelectedDeviceIP.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> map : mSelectedDeviceIP.entrySet()) {
            Jlog.e(TAG, "pauseOrPlayAudio value=" + map.getValue());
            playOrPlayAudio(map.getValue());
        }
    }

    /**
     * 停止播放
     */
    private synchronized void stop() {
        Jlog.d(TAG, "stop=");
        if (mSelectedDeviceIP != null && !mSelectedDeviceIP.isEmpty()) {
            for (Map.Entry<String, String> map : mSelectedDeviceIP.entrySet()) {
                Jlog.e(TAG, "stop value=" + map.getValue());
                stopAudio(map.getValue());
            }
        }
        // Clearing the tallies keeps ready replies from the previous round from counting toward
        // the next one.
        clearQueue();
        // Blocks the calling thread for 100 ms with the hub's lock held, so no other synchronized
        // hub call can send commands during that pause.
        SystemClock.sleep(100);
    }

    /**
     * 获取客户端状态
     *
     * @return PlayStatus 客户端状态
     */
    public PlayStatus getClientsStatus() {
        // Returns Idle when no play info has been set yet.
        if (mPlayInfo == null) {
            Jlog.e(TAG, "PlayInfo is null");
            return PlayStatus.Idle;
        }
        // 先找master的
        String masterIP = mPlayInfo.getMasterIP();
        // The master's status is the baseline; the first selected device whose status differs is
        // returned instead, so a mixed state surfaces. Example: master Playing and one device
        // Paused gives Paused; all Playing gives Playing.
        PlayStatus masterStatus = mCmdSocketManager.getPlayStatus(masterIP);
        if (mSelectedDeviceIP == null || mSelectedDeviceIP.isEmpty()) {
            return masterStatus;
        }
        for (Map.Entry<String, String> map : mSelectedDeviceIP.entrySet()) {
            if (map.getValue() == null)
                continue;
            PlayStatus s = mCmdSocketManager.getPlayStatus(map.getValue());
            // Devices with no recorded status are skipped rather than treated as different.
            if (s == null)
                continue;
            // 如果和master不同, 返回异常status
            if (masterStatus != s) {
                return s;
            }
        }
        return masterStatus;
    }

    /**
     * 发送缓存大小到客户端命令通道
     *
     * @param key 设备标识
     */
    private synchronized void sendCacheSize(String key) {
        Socket cmdSocket = mCmdSocketManager.getSocket(key);
        if (cmdSocket == null) {
            Jlog.e(TAG, "playAudio cmdSocket is null");
            return;
        }
        // Bytes left from the seek offset; Math.max turns the -1 no-seek marker into 0. Example:
        // file 300000 with offset 50000 gives 250000, so the capped value is sent; file 80000 with
        // no seek gives 80000.
        long fileSize = mPlayInfo.getFileSize() - Math.max(mSeekPosition, 0);
        Jlog.i(TAG, "cmdClientData ACTION_START_CACHE=");

        // The cache request is capped at 102400; a smaller remaining length is sent as it is,
        // NUL-terminated.
        if (fileSize < 102400) {
            try {
                cmdSocket
                        .getOutputStream()
                        .write((CMD_START_CACHE + fileSize + "\0")
                                .getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                cmdSocket.getOutputStream().write(
                        (CMD_START_CACHE + 102400 + "\0").getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止音频
     *
     * @param key 设备标识
     */
    private synchronized void stopAudio(String key) {
        Socket cmdSocket = mCmdSocketManager.getSocket(key);
        if (cmdSocket == null) {
            Jlog.e(TAG, "stopAudio cmdSocket is null");
            return;
        }
        OutputStream os = null;
        // Status is set to Stoped before the write, so it changes even if the stop command fails
        // to send.
        mCmdSocketManager.setPlayStatus(key, PlayStatus.Stoped);
        try {
            os = cmdSocket.getOutputStream();
            if (os != null) {
                Jlog.e(TAG, "CMD_STOP CMD_STOP");
                os.write(CMD_STOP.getBytes());
            } else {
                Jlog.e(TAG, "os is null..");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 尝试播放、暂停音频
     *
     * @param key 设备标识
     */
    private synchronized void playOrPlayAudio(String key) {
        if (key == null) {
            Jlog.e(TAG, "pauseAudio key=" + key);
            return;
        }
        // Toggles by the status held in the command manager: Playing sends pause, Paused sends
        // play, and any other status does nothing.
        PlayStatus status = mCmdSocketManager.getPlayStatus(key);
        Socket cmdSocket = mCmdSocketManager.getSocket(key);
        final OutputStream os;
        if (cmdSocket == null) {
            Jlog.e(TAG, "cmdSocket is null");
            return;
        }
        final DataThread t = (DataThread) mDataSocketManager.getThread(key);
        if (t == null) {
            Jlog.e(TAG, "pauseAudio DataThread is null");
            return;
        }
        if (status == PlayStatus.Playing) {
            try {
                os = cmdSocket.getOutputStream();
                os.write(CMD_PAUSE.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // The status changes only after the pause command is written; an IOException returns
            // with it unchanged.
            mCmdSocketManager.setPlayStatus(key, PlayStatus.Paused);
            // 停止播放
            new Thread(new Runnable() {
                // Pausing the data thread and reading the last position run off the caller's
                // thread; mLastPosition is updated only if the device's command thread exists.
                public void run() {
                    t.setPause(true);
                    CmdThread cmdThread = mCmdSocketManager
                            .getThread(key);
                    if (cmdThread == null) {
                        Jlog.e(TAG, "cmdThread cmdThread is null");
                        return;
                    }
                    mLastPosition = cmdThread.getLastTimePosition();
                }
            }).start();
            // Only the master's toggle reaches the play-status listener.
            if (mPlayInfo.getMasterIP().equals(key)) {
                if (mOnPlayStatusListener != null) {
                    mOnPlayStatusListener.onPause();
                }
            }
        } else if (status == PlayStatus.Paused) {
            try {
                os = cmdSocket.getOutputStream();
                os.write(CMD_PLAY.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mCmdSocketManager.setPlayStatus(key, PlayStatus.Playing);
            // Unpauses the data thread on a separate thread, mirroring the pause path.
            new Thread(new Runnable() {
                public void run() {
                    t.setPause(false);
                }
            }).start();
            if (mPlayInfo.getMasterIP().equals(key)) {
                if (mOnPlayStatusListener != null) {
                    mOnPlayStatusListener.onPlay();
                }
            }
        }
    }

    /**
     * 获取当前设备连接的客户端
     *
     * @return Hashtable<String, String> 当前设备连接的客户端
     */
    public synchronized Hashtable<String, String> getCurrentClients() {
        // Returns the live static table, not a copy, so a caller's changes alter the selection
        // used by every broadcast method and ready tally.
        return mSelectedDeviceIP;
    }

    /**
     * 设置当前设备的客户端
     *
     * @param list 需要设置到的客户端
     */
    public synchronized void setCurrentClients(Hashtable<String, String> list) {
        // Replaces the static table reference; later tallies compare against this table's size.
        mSelectedDeviceIP = list;
    }

    /**
     * 尝试获取音量信息
     *
     * @param key 设备标识
     */
    public synchronized void tryToGetVolume(String key) {
        Socket socket = mCmdSocketManager.getSocket(key);
        if (socket != null) {
            try {
                // The get-volume command is sent as it is, with no appended value or NUL.
                socket.getOutputStream().write(CMD_GET_PLAYER_VOL.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 尝试设置音量
     *
     * @param key    设备标识
     * @param volume 需要设置的音量值
     */
    public synchronized void tryToSetVolume(String key, int volume) {
        Socket socket = mCmdSocketManager.getSocket(key);
        if (socket != null) {
            try {
                // The volume is appended to the command and NUL-terminated, like the other
                // commands that carry a value.
                socket.getOutputStream().write((CMD_SET_PLAYER_VOL + volume + "\0").getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 搜索周边的服务端设备
     */
    public synchronized void search() {
        // 开启UDP广播
        if (mBroadCast != null) {
            // Starts UDP discovery through the shared broadcaster.
            mBroadCast.startSearchUDP();
        } else {
            Jlog.e(TAG, "BroadCast handle is null");
        }
    }

    /**
     * 获取所有的设备标识
     *
     * @return List<String> 返回设备标识列表
     */
    public synchronized List<String> getAllKeys() {
        // Device keys known to the command manager, which may include devices outside the current
        // selection.
        return mCmdSocketManager.getSocketIPList();
    }

    /**
     * 获取客户端名称
     *
     * @param key 设备标识
     * @return String  获取到的客户端名
     */
    public synchronized String getClientName(String key) {
        return mCmdSocketManager.getClientName(key);
    }

    /**
     * 设置当前播放器的播放信息
     *
     * @param playInfo 播放信息
     */
    public void setCurrentPlayInfo(PlayInfo playInfo) {
        this.mPlayInfo = playInfo;
    }

    /**
     * 获取当前播放器的播放信息
     *
     * @return PlayInfo
     */
    public PlayInfo getCurrentPlayInfo() {
        return this.mPlayInfo;
    }

    /**
     * 获取播放状态
     *
     * @param key 设备标识
     * @return PlayStatus
     */
    public PlayStatus getClientStatus(String key) {
        // Falls back to Idle when there is no play info, key or recorded status, so this never
        // returns null.
        if (mPlayInfo == null) {
            Jlog.e(TAG, "PlayInfo is null");
            return PlayStatus.Idle;
        }
        if (key == null) {
            Jlog.e(TAG, "key is null.");
            return PlayStatus.Idle;
        }
        PlayStatus status = mCmdSocketManager.getPlayStatus(key);
        if (status == null) {
            Jlog.e(TAG, "status is null.");
            return PlayStatus.Idle;
        }
        return status;
    }

    /**
     * 停止指定设备的播放
     *
     * @param key 设备标识
     */
    private synchronized void stopPlaying(String key) {
        if (key == null) {
            Jlog.e(TAG, "stopPlaying key=" + key);
            return;
        }
        PlayStatus status = mCmdSocketManager.getPlayStatus(key);
        Socket cmdSocket = mCmdSocketManager.getSocket(key);
        final OutputStream os;
        if (cmdSocket == null) {
            Jlog.e(TAG, "cmdSocket is null");
            return;
        }
        final DataThread t = (DataThread) mDataSocketManager.getThread(key);
        if (t == null) {
            Jlog.e(TAG, "pauseAudio DataThread is null");
            return;
        }
        // Only Playing or Paused devices are affected: the pause command is written, the status is
        // set to Stoped and the data thread is paused off the caller's thread; other statuses are
        // left alone.
        if (status == PlayStatus.Playing || status == PlayStatus.Paused) {
            try {
                os = cmdSocket.getOutputStream();
                os.write(CMD_PAUSE.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mCmdSocketManager.setPlayStatus(key, PlayStatus.Stoped);
            // 停止播放
            new Thread(new Runnable() {
                public void run() {
                    t.setPause(true);
                    CmdThread cmdThread = mCmdSocketManager
                            .getThread(key);
                    if (cmdThread == null) {
                        Jlog.e(TAG, "cmdThread cmdThread is null");
                        return;
                    }
                    mLastPosition = cmdThread.getLastTimePosition();
                }
            }).start();
            // Only the master's stop reaches onStop.
            if (mPlayInfo.getMasterIP().equals(key)) {
                if (mOnPlayStatusListener != null) {
                    mOnPlayStatusListener.onStop();
                }
            }
        }
    }

    /**
     * 尝试停止播放
     */
    public synchronized void tryToStop() {
        // Unlike stop(), which tryToPlay uses, this keeps the ready tallies, does not sleep and
        // handles each device through stopPlaying.
        if (mSelectedDeviceIP == null || mSelectedDeviceIP.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> map : mSelectedDeviceIP.entrySet()) {
            stopPlaying(map.getValue());
        }
    }

    //连接状态监听接口
    public interface OnConnectStatusListener {
        /**
         * 断开连接后触发此方法
         *
         * @param key 连接的设备
         */
        void onDisconnect(String key);
    }

    //完成状态监听接口
    public interface OnCompletionListener {
        /**
         * 播放完成后会触发此方法
         */
        void onCompletion();
    }

    //播放状态监听接口
    public interface OnPlayStatusListener {
        /**
         * 开始播放时触发此方法
         */
        void onStart();

        /**
         * 重新开始播放时触发此方法
         */
        void onPlay();

        /**
         * 暂停播放时触发此方法
         */
        void onPause();

        /**
         * 停止播放时触发此方法
         */
        void onStop();
    }

    //音频信息监听接口
    public interface OnAudioInfoListener {
        /**
         * 当获得音频数据后触发此方法
         *
         * @param info 音频信息
         */
        void onGetInfo(AudioInfo info);
    }

    //播放位置监听接口
    public interface OnPlayPositionListener {
        /**
         * 当获得播放位置后触发此方法
         *
         * @param position 播放位置
         */
        void onPosition(int position);
    }

    //接收命令接口
    public interface OnReceiveCmdListener {
        /**
         * Called when any device sends the previous-track request.
         */
        void onPrevious();

        /**
         * Called when any device sends the next-track request.
         */
        void onNext();

        /**
         * Called when any device sends the play/pause request.
         */
        void onPlayOrPause();
    }
}
