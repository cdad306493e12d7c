/*
 * Shared constants for a UDP-based multi-device playback link: the broadcast discovery address and
 * ports, the text of discovery and control messages, a playback state enum and integer event
 * codes. It declares no methods, so any class that implements or imports it reads these values
 * directly.
 */
package com.jieli.multidevice.playctrl.util;

public interface IPlayersCommon {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    String DISCOVER_IP = "255.255.255.255";//UDP发现广播地址
    /**
     * Discovery uses its own port, separate from the control, command and data ports.
     */
    int DISCOVER_PORT = 1990;
    int CONTROL_PORT = 1900;
    int CMD_PORT = 1234;
    int DATA_PORT = 5678;
    String DISCOVER_SEARCH = "MSSDP:SEARCH";
    /**
     * These discovery fragments begin with a comma or end with a colon, unlike the complete search
     * string, and the two action fragments end in a NUL character.
     */
    String DISCOVER_CMD_PORT = "MSSDP:CMD PORT:";
    String DISCOVER_DATA_PORT = ",DATA PORT:";
    String DISCOVER_ACK_DEVICE = ",ACTION:REPLY\0";
    String DISCOVER_ACTIVE_DEVICE = ",ACTION:ACTIVE\0";

    //受控命令数组
    String CMD_PLAY = "ACTION:PLAY\0";//播放
    String CMD_PAUSE = "ACTION:PAUSE\0";//暂停
    String CMD_STOP = "ACTION:STOP\0";//停止
    /**
     * Strings ending in a colon carry no NUL terminator, unlike the complete commands above.
     */
    String CMD_START_CACHE = "ACTION:START CACHE:";//缓存文件的命令

    String CMD_KEEP_ALIVE = "ACTION:HEART\0";//心跳包

    String CMD_SYNC = "CLK SYNC:";//时间同步命令


    /**
     * Same text as the sent heartbeat but without its trailing NUL, like the other received
     * strings below.
     */
    String CMD_RCV_KEEP_ALIVE = "ACTION:HEART";   // 手机收到的心跳信息

    String CMD_SLOW = "slow ";//慢了几秒

    String CMD_CACHE_OK = "ACTION:CACHE_OK";//缓存完成

    String CMD_START_OK = "ACTION:START_OK";//开始播放

    String CMD_RECEIVE_PRE = "ACTION:PRE";
    String CMD_RECEIVE_NEXT = "ACTION:NEXT";
    String CMD_RECEIVE_PP = "ACTION:PP";
    String CMD_RESTART = "ACTION:RESTART";

    String CMD_AUDIO_PROGRESS_SEEK = "ACTION:SEEK:";//进度同步
    String CMD_GET_PLAYER_VOL = "ACTION:SYS_GET\0";//获取音量
    String CMD_SET_PLAYER_VOL = "ACTION:SYS_SET VOL:";//设置音量

    /**
     * The Status of PlAY details
     */
    enum PlayStatus{
        Idle,
        Playing,
        Paused,
        Stoped
    }

    //Udp检测到的Event
    int ACTION_START_CACHE=0;
    int ACTION_START_OK=1;
    int ACTION_CACHE_OK=2;
    int ACTION_NEW_DATA_SOCKET=3;
    int ACTION_PAUSE=4;
    int ACTION_STOP=5;
    int ACTION_HEART_BEAT_TIME_OUT=6;
    int ACTION_PLAY_COMPLETE=7;
    int ACTION_TIME_POSITION=8;
    int ACTION_SEEK_POSITION=9;
    int ACTION_RESTART=10;
    int ACTION_FOUND_PLAY_DEVICE=11;
    int ACTION_PLAYER_AUDIO_INFO_CHANGED=12;

    int ACTION_SOCKET_IS_CLOSED=13;
    int ACTION_RECEIVE_PREV=14;
    int ACTION_RECEIVE_NEXT=15;
    int ACTION_RECEIVE_PP=16;
}
