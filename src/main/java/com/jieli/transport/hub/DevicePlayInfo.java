package com.jieli.transport.hub;

import java.util.List;
import java.util.Map;

/**
 * 设备信息
 */
public class DevicePlayInfo {
    byte mMode = -1;                                    // 设备模式  id
    byte mStatus = -1;                                  // 设备状态 0x60/0x61/0x62 （播放/暂停/停止） / >=0x3F (忙) / <0x3F (空闲)
    byte mVolume = -1;                                  // 当前音量
    byte mVolumeMax = -1;                               // 支持的最大音量
    byte mDeviceRecordTime = -1;                        // 设备录音时间   （蓝牙录音时间）
    byte mApOrSp = -1;                                  // 手机当前连接的网络(AP/SP)   0/1 --> AP/SP
    byte mNetPlayMode = -1;                             // Net 的播放模式
    byte mEqMode = -1;                                  // EQ模式
    byte mCycleMode = -1;                               // 播放模式   (上下一曲/单曲循环)
    byte mUsbSdMode = -1;                               // USB/SD0/SD1 工作模式 (0:自动 1:只检测SD0)
    short mCRC = -1;                                    // build time CRC    (CRC是否一致)

    // ID3
    // 标题  专辑  备注  流派  艺术家  时间  CMT  终止符   ... 7 pcs
    boolean mNeedId3Info = false;                       // 是否需要id3 信息
    int mPlayingFileId = -1;                            // 文件ID  4 bytes(unsigned int)
    String mPlayingFileName = null;                     // 文件名  不定长。
    //===DEV_CMD_BROWSER

    boolean mBrowserNotSupported = false;               // 不支持 设备浏览
    boolean mBrowserMediaChanged = false;               // 存储设备改变 --CRC
    boolean mBrowserReadDirCRCEqualed = false;          // 重新读取文件夹CRC
    boolean mBrowserReadDirError = false;               // 文件夹读取错误

    //===DEV_CMD_RADIO_SEARCH
    //===FM
    //short(2 bytes)-->频点(low frequency[20];high frequency[4])
    short mStationFrequency = -1;

    byte mStationIndex = -1;
    byte mStationAmount = -1;
    List<Map<String, Integer>> mStationList = null;

    /*PlayModeInfo 存储特殊模式下的一些信息 播放模式(单曲循环列表循环等)*/
    List<PlayModeInfo> mPlayModeInfoList = null;

    //===DEV_CMD_GET_RTC_TIME
    RtcInfo mRtcInfo = null;

    // 媒体未就绪
    boolean mMediaNotReady = false;
}
