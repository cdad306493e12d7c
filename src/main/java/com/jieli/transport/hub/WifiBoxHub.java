/*
 * Bridges a remote device's frame protocol and an Android UI. Outgoing commands are built as CBW
 * frames by BTCFrameAdapter and handed to the registered DataHub listener. Incoming buffers enter
 * through onDataReceived, which tries them as a CSW reply to the last command, then as a CBW sent
 * by the device, and otherwise as a directory-listing or ID3 data packet. Parsed play state is
 * folded into this hub's fields by updateDevicePlayInfo, and changes are announced as Handler
 * messages. AppDataAdapter holds the cached path tree and ID3 data between calls, while the
 * receive flags and last-package-flag fields track which multi-packet transfer is under way.
 */
package com.jieli.transport.hub;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WifiBoxHub {

    private final static String TAG = WifiBoxHub.class.getSimpleName();
    private final static boolean DBG = false;

    private Context mContext = null;
    private Handler mMsgHandler = null;

    private AppDataAdapter mAppDataAdapter = null;
    private BTCFrameAdapter mBTCFrameAdapter = null;

    /**
     * Tag of the most recently sent CBW; onBTCSWFrameReceived accepts only a CSW carrying this
     * tag, so each send path stores the new frame's tag before sending it.
     */
    private int mCurrentBTCBWTag = 0;

    /**
     * Set when a directory read is requested and cleared by play or control commands or after the
     * final directory packet; together with mExplorerBoundCount > 0 it routes unparsed buffers to
     * onReadDirDataRecieved.
     */
    private boolean mIsReceivingDirData = false;

    /**
     * Directory whose listing is being received; its id, name and CRC are read while packets
     * arrive, and it is set to null after the final packet or when a play or control command is
     * sent.
     */
    private FilePathItem mCurrentPathItem;
    /**
     * Number of open browser bonds; directory packets are only handled while this is above zero.
     */
    private int mExplorerBoundCount = 0;
    /**
     * Flag of the last accepted directory packet, -1 meaning none accepted yet for the current
     * read; the next packet must carry this value plus one, or -1 for the last packet.
     */
    private short mLastPackageFlagForReadDir = -1;

    /**
     * ID3 transfer state: active flag, the file name and id the packets belong to, and the last
     * accepted packet flag, which follows the same numbering as directory packets.
     */
    private boolean mIsReceivingIDv3 = false;
    private boolean mIsNoIDv3 = false;
    private String mFileNameForId3 = null;
    private int mFileIdForId3 = -1;
    private short mLastPackageFlagForId3 = -1;

    /**
     * True while the last stored play status is 0, recomputed in updateDevicePlayInfo.
     */
    private boolean mIsDeviceChangingMode = false;
    /**
     * Latest device state copied from parsed frames; a -1 in an incoming DevicePlayInfo leaves the
     * stored value as it was, and release sets each back to -1.
     */
    private byte mDevicePlayMode, mDevicePlayStatus, mDevicePlayVolume;
    private byte mMusicCycleMode, mMusicEqMode, mMusicUsbSdMode;
    /**
     * Each map holds the keys "station_index" and "station_frequency"; entries are added one
     * station at a time from status-5 frames, or the whole list is replaced when a frame carries a
     * station list.
     */
    private List<Map<String, Integer>> mRadioStationInfoList;
    private short mRadioFrequencyPlaying;
    /**
     * Mode table from the device; getPlayModeName searches it, so every mode name reads as ""
     * until a frame has supplied the table.
     */
    private List<PlayModeInfo> mPlayModeList;

    private ID3v2Info mCurrentID3v2Info;
    private RtcInfo mRtcInfo;

    private DataHub mDataHubListener;

    public WifiBoxHub(Context ctx){
        this.mContext = ctx;

        this.mAppDataAdapter = new AppDataAdapter(mContext);
        this.mBTCFrameAdapter = new BTCFrameAdapter(mContext);
    }

    public void createBrowserBond(){
        // Bonds are counted, so several browsers can be open at once and directory data keeps
        // flowing until the last one is released.
        this.mExplorerBoundCount++;
    }

    public void releaseBrowserBond(){
        // An unmatched release leaves the count at 0 instead of going negative.
        if(this.mExplorerBoundCount>0){
            this.mExplorerBoundCount--;
        }else{
            this.mExplorerBoundCount = 0;
        }
    }

    public byte getDevicePlayMode(){
        return this.mDevicePlayMode;
    }

    public byte getDevicePlayStatus(){
        return this.mDevicePlayStatus;
    }

    public byte getMusicUsbSdMode(){
        return this.mMusicUsbSdMode;
    }

    public byte getMusicEqMode(){
        return this.mMusicEqMode;
    }

    public byte getMusicCycleMode(){
        return this.mMusicCycleMode;
    }

    public boolean isDeviceChangingMode(){
        return this.mIsDeviceChangingMode;
    }

    public List<Map<String, Integer>> getRadioStationInfoList(){
        return this.mRadioStationInfoList;
    }

    public short getRadioPlayingFrequency(){
        return this.mRadioFrequencyPlaying;
    }

    public synchronized List<PlayModeInfo> getPlayModeInfoList(){
        return this.mPlayModeList;
    }

    public byte getDevicePlayVolume(){
        return this.mDevicePlayVolume;
    }

    /**
     * Looks up cached ID3 data in AppDataAdapter by file name and id, unlike the no-argument
     * overload, which returns the info last taken from incoming frames.
     */
    public ID3v2Info getPlayingId3Info(String filename, int fileid){
        return this.mAppDataAdapter.getID3v2Info(filename, fileid);
    }

    /**get the id3 info of playing file*/
    public ID3v2Info getPlayingId3Info(){
        return this.mCurrentID3v2Info;
    }

    public void removePlayingId3Info(String filename ,int fileid){
        this.mAppDataAdapter.removeID3v2Info(filename, fileid);
    }


    public RtcInfo getRtcInfo(){
        return this.mRtcInfo;
    }

    /**
     * Linear search for the first entry whose mMode equals mode; returns "" when no table has
     * arrived or nothing matches. updateDevicePlayInfo compares the result with "music", "network"
     * and "radio" to decide which fields a frame updates.
     */
    public String getPlayModeName(int mode){
        if(this.mPlayModeList!=null){
            for(int i=0; i< mPlayModeList.size(); i++){
                PlayModeInfo info = mPlayModeList.get(i);
                if(info.mMode==mode){

                    return info.mModeName;
                }
            }

            return "";
        }else{
            return "";
        }
    }

    /**
     * Same search as getPlayModeName, but returns the entry's mModeNameCn.
     */
    public String getPlayModeNameCn(int mode){
        if(mPlayModeList!=null){
            for(int i=0; i< mPlayModeList.size(); i++){
                PlayModeInfo info = mPlayModeList.get(i);
                if(info.mMode==mode){
                    return info.mModeNameCn;
                }
            }

            return "";
        }else{
            return "";
        }
    }

    /**set rtc info*/
    public boolean tryToSetRTC(RtcInfo info){
        // When no frame can be built nothing is sent and false is returned; otherwise the frame's
        // tag is remembered so the device's reply CSW is accepted.
        byte[] buf = mBTCFrameAdapter.getRtcSettingFrame(info);
        if(buf==null){
            return false;
        }else{
            mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
            sendCBW(buf);
            return true;
        }
    }

    /**request the rtc date & time*/
    public boolean tryToGetRtcTime(){
        // Always returns true; the tag is stored before sending so the reply can be matched.
        byte[] buf = mBTCFrameAdapter.getReadRctTimeFrame();

        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);

        sendCBW(buf);

        return true;
    }

    /**request the rtc alarm*/
    public boolean tryToGetRtcAlarm(){
        byte[] buf = mBTCFrameAdapter.getReadRctAlarmFrame();
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);

        sendCBW(buf);

        return true;

    }

    /**
     * Returns -1 when the path id is unknown or its command path cannot be built, 1 when the
     * directory was already visited and force is false (nothing is sent and the cached list
     * stands), and 0 once a read request is sent. The receive flags are set before any check, so
     * incoming packets are treated as directory data from this point on.
     */
    public int tryToGetFileNamesList(int path_id, boolean force){
        mCurrentPathItem = mAppDataAdapter.getFilePathItem(path_id);

        mIsReceivingDirData = true; //used for Cmd receive
        mIsReceivingIDv3 = false;
        mLastPackageFlagForReadDir = -1;

        if(mCurrentPathItem ==null){
            return -1;
        }

        if(!force && mCurrentPathItem.mIsJustVisit){
            return 1;
        }

        // With force the request carries CRC 0; otherwise it carries the cached mSubItemsCrc, and
        // a reply saying the CRC is unchanged lets updateDevicePlayInfo confirm the cached
        // listing.
        short crc = 0;

        if(!force){
            crc = mCurrentPathItem.mSubItemsCrc;
        }

        byte[] path = mAppDataAdapter.getCmdCompletePath(path_id);

        if(path ==null){
            return -1;
        }

        mAppDataAdapter.resetPathVisitFlag(path_id);

        boolean isok = tryToGetFileNamesListFromRemoteDevice(path, crc);
        if(isok){
            return  0;
        }else{
            return -1;
        }
    }

    /**
     * Refreshes the root directory, id 0, always sending its stored CRC; returns false only when
     * the root's command path cannot be built.
     */
    public boolean requestRemoteUpdateFileNames(){

        mIsReceivingDirData = true; //used for Cmd receive

        mCurrentPathItem = mAppDataAdapter.getFilePathItem(0);

        short crc = mCurrentPathItem.mSubItemsCrc;
        byte[] path = mAppDataAdapter.getCmdCompletePath(0);

        if(path ==null){
            return false;
        }

        mAppDataAdapter.resetPathVisitFlag(0);

        return tryToGetFileNamesListFromRemoteDevice(path, crc);
    }

    /**
     * Playing reuses the read-dir frame with CRC 0 and the last argument false. Returns 1 once
     * sent and -1 when the path cannot be built. mCurrentPathItem is cleared so the reply CSW is
     * parsed without path context.
     */
    public int tryToPlayFile(int id){
        mCurrentPathItem = null;

        mIsReceivingDirData = false; //used for Cmd receive

        byte[] path = mAppDataAdapter.getCmdCompletePath(id);

        if(path ==null){
            return -1;
        }else {
            boolean isok = tryToPlayRemoteFile(path);
            if(!isok){
                return -1;
            }else{
                return 1;
            }

        }


    }

    /**
     * Stops directory receiving and sends the command with no parameter bytes; the two-argument
     * overload does not clear mIsReceivingDirData itself.
     */
    public void tryToSendControlCmd(short cmd_flag){

        mIsReceivingDirData = false; //used for Cmd receive

        tryToSendControlCmd(cmd_flag, null);

    }

    /**
     * The frame is built with the current device play mode; clearing mCurrentPathItem keeps the
     * reply from being parsed as a directory result.
     */
    public void tryToSendControlCmd(short cmd_flag, byte[] param){

        mCurrentPathItem = null;

        byte[] buf = mBTCFrameAdapter.getControlCmdFrame(cmd_flag, param, this.getDevicePlayMode());
        this.mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);

        if(buf!=null){
            sendCBW(buf);
        }

    }



    /**
     * Commands leave only through the listener's onCBWPackaged; a null frame or no listener means
     * nothing goes out.
     */
    private void sendCBW(byte[] buf){

        if(buf != null){
            if(mDataHubListener!=null){
                mDataHubListener.onCBWPackaged(buf);
            }
        }

    }

    /**
     * Acknowledgments of frames that the device sent leave through onCSWPackaged.
     */
    private void sendCSW(byte[] buf){
        mDataHubListener.onCSWPackaged(buf);
    }

    /**
     * These entry points run a buffer through one frame parser only, bypassing the pairing check
     * and the dispatch order of onDataReceived.
     */
    public boolean setBTCBWFrameReceived(byte[] buf){
        return onBTCBWFrameReceived(buf);
    }

    public boolean setBTCSWFrameReceived(byte[] buf){
        return onBTCSWFrameReceived(buf);
    }

    public void setMsgHandler(Handler handler){
        this.mMsgHandler = handler;

    }

    public List<FilePathItem> getFileNamesList(int parent_id) {
        return this.mAppDataAdapter.getShownFilePathItemList(parent_id);
    }

    public void forceToCloseBluetoothAdapter(){
        // Turns off the phone's default Bluetooth adapter through BluetoothAdapter.disable.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        bt.disable();
    }

    public  FilePathItem getDefaultPathItem(){
        return this.mAppDataAdapter.getRootPathItem();
    }

    public  FilePathItem getFilePathItem(int id){
        return this.mAppDataAdapter.getFilePathItem(id);
    }

    public String getShownCompletePath(int id){
        return this.mAppDataAdapter.getShownCompletePath(id);
    }

    public void setMediaChangedFlag(boolean hasChanged){
        mAppDataAdapter.setMediaChangedFlag(hasChanged);
    }

    /**
     * Returns the hub to its starting state: counters and packet flags reset, stored device state
     * set to -1 or null, listener dropped and AppDataAdapter's cached data cleared. The receive
     * flags, Handler and pairing id are left as they are.
     */
    public void release(){
        mCurrentPathItem = null;
        mExplorerBoundCount = 0;
        mCurrentBTCBWTag = 0;
        mLastPackageFlagForReadDir = -1;
        mLastPackageFlagForId3 = -1;
        mIsDeviceChangingMode = false;
        mDevicePlayMode = -1;
        mDevicePlayStatus = -1;
        mDevicePlayVolume = -1;
        mMusicCycleMode = -1;
        mMusicEqMode = -1;
        mMusicUsbSdMode = -1;
        mRadioStationInfoList = null;
        mRadioFrequencyPlaying = -1;
        mPlayModeList = null;
        mDataHubListener = null;

        clearDdData();
    }

    private boolean tryToGetFileNamesListFromRemoteDevice(byte[] path, short crc){
        // The third argument is true here and false in tryToPlayRemoteFile; that is the only
        // difference between requesting a listing and playing a path.
        byte[] buf = mBTCFrameAdapter.getReadDirCmdFrame(path, crc, true);
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);

        sendCBW(buf);

        return true;
    }

    private boolean tryToPlayRemoteFile(byte[] pathbuf){
        byte[] buf = mBTCFrameAdapter.getReadDirCmdFrame(pathbuf, (short) 0, false);
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
        sendCBW(buf);

        return true;
    }

    /**
     * When set, the next received buffer is checked once as a pairing reply; onDataReceived clears
     * it before checking.
     */
    private boolean flag_version_id_paired = false;
    private String mIDVersion;
    /**
     * arg1 holds the pairing result code; arg2 is never assigned, so it goes out as 0.
     */
    private byte arg1;
    private int arg2;

    /**
     * 数据接收(连接设备)
     * @param buf byte[]:接收到的数据
     */
    public void onDataReceived(byte[] buf) {
        // The pairing check runs at most once per setEnableIdPair(true). If the id matches,
        // reserve[1] of the CBW is mapped to 1, 2 or 80, with any other value becoming 0, and
        // posted as message 12339; otherwise 12340 is posted. The buffer is still processed
        // normally below.
        if (flag_version_id_paired) {
            setEnableIdPair(false);
            if (mIDVersion != null && buf != null && isIdVersion(buf, mIDVersion)) {
                BTCBW cbw = mBTCFrameAdapter.getBTCBWStructFromBuf(buf);
                if(mMsgHandler != null ){
                    if (cbw.BTCBW_CB.reserve[1] == 1) {
                        arg1 = 1;
                    } else if (cbw.BTCBW_CB.reserve[1] == 2) {
                        arg1 = 2;
                    } else if (cbw.BTCBW_CB.reserve[1] == 80) {
                        arg1 = 80;
                    } else {
                        arg1 = 0;
                    }
                    Message msg = mMsgHandler.obtainMessage(12339, arg1, arg2);
                    mMsgHandler.sendMessage(msg);
                }
            } else if(mMsgHandler != null){
                Message msg = mMsgHandler.obtainMessage(12340);
                mMsgHandler.sendMessage(msg);
            }
        }
        // Dispatch order: a CSW matching the last command tag first, then any parseable CBW. Only
        // when both parsers reject the buffer is it taken as an ID3 packet during an ID3 transfer,
        // or else as a directory packet while a browser is bound and a read is active.
        if(!onBTCSWFrameReceived(buf) && !onBTCBWFrameReceived(buf)){
            if(mIsReceivingIDv3){
                onId3InfoRecieved(buf);
            }else if(mExplorerBoundCount>0 && mIsReceivingDirData){
                onReadDirDataRecieved(buf);
            }
        }

    }

    /**
     * Handles a frame the device initiated: its play info is applied, and if it asks for ID3 data
     * the cache is checked. The CSW status is 0x01 when cached info with data exists; otherwise it
     * is 0x00 and the hub starts collecting ID3 packets for that file. Every parsed CBW is
     * acknowledged with a CSW carrying its tag.
     */
    private synchronized boolean onBTCBWFrameReceived(byte[] buf){
        BTCBW cbw = mBTCFrameAdapter.getBTCBWStructFromBuf(buf);
        if(cbw!=null){
            DevicePlayInfo playinfo = mBTCFrameAdapter.getDevicePlayInfoFromBTCBW(cbw);

            updateDevicePlayInfo(playinfo, cbw.BTCBW_tag);

            byte csw_status = 0x00;
            mIsReceivingIDv3 = false;
            if(playinfo.mNeedId3Info){
                //find whether the id3 info is exist.
                mCurrentID3v2Info = mAppDataAdapter.getID3v2Info(playinfo.mPlayingFileName, playinfo.mPlayingFileId);
                if(mCurrentID3v2Info!=null && mCurrentID3v2Info.mInfoBuf !=null){
                    csw_status = 0x01;

                }else{
                    mFileNameForId3 = playinfo.mPlayingFileName;
                    mFileIdForId3 = playinfo.mPlayingFileId;
                    mIsReceivingIDv3 = true;

                    // Restarting the flag means the next ID3 packet must be numbered 1 or -1.
                    mLastPackageFlagForId3 = -1;
                }

                // The UI gets a 12313 message at once, carrying the cached info or a placeholder
                // with null data, and mIsNoIDv3 stays true until onId3InfoRecieved sees the first
                // ID3 packet.
                if(mMsgHandler!=null) {
                    if (mCurrentID3v2Info == null) {
                        mCurrentID3v2Info = new ID3v2Info(mFileNameForId3, mFileIdForId3, null);
                    }

                    Message msg = mMsgHandler.obtainMessage(12313);
                    msg.obj = mCurrentID3v2Info;
                    mMsgHandler.sendMessage(msg);

                    mIsNoIDv3 = true;
                }

            }

            byte[] swbuf = mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, csw_status);
            sendCSW(swbuf);

            return true;
        }else{
            return false;
        }


    }

    /**
     * wifibox CSW frame process
     * @param buf
     * @return
     */
    private boolean onBTCSWFrameReceived(byte[] buf){
        // Only a CSW whose tag equals mCurrentBTCBWTag is taken as the reply; anything else
        // returns false so onDataReceived can try the other parsers. A matched reply also ends any
        // ID3 transfer.
        BTCSW csw = mBTCFrameAdapter.getBTCSWStructFromBuf(buf); //get the buf data struct

        if(csw!=null && csw.BTCSW_Tag == this.mCurrentBTCBWTag){
            DevicePlayInfo playinfo = mBTCFrameAdapter.getDevicePlayInfoFromBTCSW(csw, this.mCurrentPathItem!=null); //assign the play status and path status
            updateDevicePlayInfo(playinfo, csw.BTCSW_Tag);
            mIsReceivingIDv3 = false;
            return true;
        }else{
            return false;
        }
    }

    public boolean getIsReceivingIDv3(){
        return this.mIsReceivingIDv3;
    }

    public boolean getIsReceivingDirData(){
        return this.mIsReceivingDirData;
    }

    public boolean getIsNoIDv3(){
        return mIsNoIDv3;
    }

    /**
     * build the CSW reply for a received CBW frame
     * @param buf
     * @return
     */
    public synchronized byte[] getCSWFromCBW(byte[] buf){
        BTCBW cbw = mBTCFrameAdapter.getBTCBWStructFromBuf(buf);
        if(cbw!=null){
            return mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, (byte) 0);
        }else{
            return null;
        }
    }

    /**
     * set enable pair flag
     * @param b
     */
    public void setEnableIdPair(boolean b) {
        flag_version_id_paired = b;
    }

    /**
     * get Pair version id info from CBW
     * @param buf
     * @param idVersion
     * @return bool:compare result
     */
    private boolean isIdVersion(byte[] buf, String idVersion) {
        // The id matches when it equals either this fixed string or the id set through
        // setVersionIdString.
        String srcIdVersion = "JIELIKEJI";
        if (idVersion == null) {
            return false;
        }
        BTCBW cbw = mBTCFrameAdapter.getBTCBWStructFromBuf(buf);
        if (cbw == null) {
            return false;
        }

        if (cbw.data == null || cbw.data.length == 0) {
            return false;
        }

        // data[0] is a length that counts itself, so the id is the next length - 1 bytes; for
        // example data {4, x, y, z, ...} gives a three-byte id. A length byte above 127 is
        // negative as a Java byte and is rejected by the check below.
        int idLength = cbw.data[0];

        if (idLength < 1 || cbw.data.length < idLength) {
            return false;
        }

        byte[] id = new byte[idLength - 1];

        for (int i = 0; i < idLength - 1; i++) {
            id[i] = cbw.data[i + 1];
        }

        mydebug(id);
        mydebug(new String(id).getBytes());
        mydebug(idVersion.getBytes());
        mydebug(srcIdVersion.getBytes());
        // The id bytes are decoded with the platform default charset before comparing.
        if (!srcIdVersion.equals(new String(id))
                && !idVersion.equals(new String(id))) {

            return false;
        }
        return true;
    }

    private void mydebug(byte[] bs) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bs) {
            sb.append(" " + b);
        }
    }

    /**
     * set the pair version id
     * @param versionID
     */
    public void setVersionIdString(String versionID) {
        mIDVersion = versionID;
    }

    /**
     * Applies a parsed DevicePlayInfo field by field and posts a Handler message for each change.
     * The order matters: a new mode table is stored before the mode name is looked up, and the
     * previous mode's name is read before mDevicePlayMode is overwritten, so leaving music mode
     * can be detected.
     */
    private synchronized void updateDevicePlayInfo(DevicePlayInfo info, int cmdtag){
        if(info==null) return;

        if(info.mMediaNotReady && mMsgHandler!=null){
            Message msg = mMsgHandler.obtainMessage(12321);
            mMsgHandler.sendMessage(msg);
        }

        if(info.mBrowserNotSupported){
            mAppDataAdapter.resetVisitFlags();
            if(mMsgHandler!=null){
                Message msg = mMsgHandler.obtainMessage(12311);
                mMsgHandler.sendMessage(msg);
            }
        }

        // Status 6 is handled the same way as a reported media change: the visit flags are
        // cleared, the media-changed flag is set and 12310 is posted.
        if(info.mBrowserMediaChanged || info.mStatus == 6){
            mAppDataAdapter.resetVisitFlags();
            setMediaChangedFlag(true);
            if(mMsgHandler!=null){
                Message msg = mMsgHandler.obtainMessage(12310);
                mMsgHandler.sendMessage(msg);
            }
        }

        // The CRC sent with the directory read is unchanged, so the cached listing is confirmed
        // and 12306 is posted with arg1 1; this relies on mCurrentPathItem having been set by a
        // directory read.
        if(info.mBrowserReadDirCRCEqualed){
            mAppDataAdapter.confirmPathCRC(mCurrentPathItem.mId, mCurrentPathItem.mSubItemsCrc);
            if(mMsgHandler!=null) {
                Message msg = mMsgHandler.obtainMessage(12306);
                msg.arg1 = 1;
                msg.arg2 = mCurrentPathItem.mId;
                msg.obj = mCurrentPathItem.mShowName;
                mMsgHandler.sendMessage(msg);
            }
        }

        // On a read error the visit flags are cleared and 12306 is posted with arg1 -1 for the
        // current directory.
        if(info.mBrowserReadDirError){
            mAppDataAdapter.resetVisitFlags();
            if(mMsgHandler!=null) {
                Message msg = mMsgHandler.obtainMessage(12306);
                msg.arg1 = -1;
                msg.arg2 = mCurrentPathItem.mId;
                msg.obj = mCurrentPathItem.mShowName;
                mMsgHandler.sendMessage(msg);
            }
        }

        if(info.mPlayModeInfoList!=null){
            mPlayModeList = info.mPlayModeInfoList;
            if(mMsgHandler!=null){
                Message msg = mMsgHandler.obtainMessage(12322);
                msg.obj = mPlayModeList;
                mMsgHandler.sendMessage(msg);
            }
        }

        if(info.mMode!= -1){ //变更播放模式
            byte curmode = info.mMode;
            String modename = this.getPlayModeName(curmode);
            String modename_last = this.getPlayModeName(mDevicePlayMode);
            // For example, going from a mode named "music" to one named "radio" clears the visit
            // flags and drops the cached ID3 info; going from "radio" to "music" does neither.
            if(!"music".equals(modename) && "music".equals(modename_last)){  //从音乐退出去了
                mAppDataAdapter.resetVisitFlags();
                this.mCurrentID3v2Info = null;
            }

            mDevicePlayMode = curmode;

            if("network".equals(modename)){ //网络模式

                if(info.mApOrSp!=-1 && mMsgHandler!=null){
                    Message msg = mMsgHandler.obtainMessage(12342);
                    msg.arg1 = info.mApOrSp;
                    mMsgHandler.sendMessage(msg);
                }

                if(info.mNetPlayMode!=-1 && mMsgHandler!=null){
                    Message msg = mMsgHandler.obtainMessage(12343);
                    msg.arg1 = info.mNetPlayMode;
                    mMsgHandler.sendMessage(msg);
                }

            }else if("music".equals(modename)){ //音乐模式

                if(info.mCycleMode!=-1){
                    mMusicCycleMode = info.mCycleMode;
                }

                if(info.mEqMode!=-1){
                    mMusicEqMode = info.mEqMode;
                }

                if(info.mUsbSdMode!=-1){
                    mMusicUsbSdMode = info.mUsbSdMode;
                }

            }else if("radio".equals(modename)){ //收音机模式

                if(info.mStationFrequency!=-1){

                    mRadioFrequencyPlaying = info.mStationFrequency;
                }

                // A status-5 frame with both index and frequency set adds or updates one station,
                // matched by index. The frequency is stored as unsigned 16 bits, so a short value
                // of -30000 is stored as 35536, and a new index as unsigned 8 bits.
                if(info.mStatus == 5 && info.mStationFrequency!=-1 && info.mStationIndex!=-1){
                    if(mRadioStationInfoList==null){
                        mRadioStationInfoList = new ArrayList<Map<String, Integer>>();

                    }

                    boolean found = false;
                    for( int i=0; i<mRadioStationInfoList.size(); i++) {
                        Map<String, Integer> map = mRadioStationInfoList.get(i);
                        if(map.get("station_index") == info.mStationIndex){

                            map.put("station_frequency", info.mStationFrequency&0xffff);

                            found = true;
                            break;
                        }
                    }

                    if(!found){
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        map.put("station_index", info.mStationIndex&0xff);
                        map.put("station_frequency", info.mStationFrequency&0xffff);
                        mRadioStationInfoList.add(map);
                    }

                }

            }

        }

        // mIsDeviceChangingMode is recomputed from the stored status even when the frame has no
        // mode.
        if(info.mStatus!=-1){

            byte curstatus = info.mStatus;


            if(curstatus!=-1){
                mDevicePlayStatus = curstatus; //Warning: 0xff 播放状态值
            }

            mIsDeviceChangingMode = mDevicePlayStatus == 0;

        }

        if(info.mVolume!=-1){
            mDevicePlayVolume = info.mVolume;
        }

        // A full station list replaces the one built from status-5 frames and is posted as 12341.
        if(info.mStationList!=null){
            mRadioStationInfoList = info.mStationList;
            if(mMsgHandler!=null)
                mMsgHandler.obtainMessage(12341, mRadioStationInfoList).sendToTarget();
        }

        // Posted after the status update so arg2 holds the status from this frame when present;
        // both values are masked to 0..255, so a stored -1 arrives as 255.
        if(info.mMode!=-1 && mMsgHandler!=null){
            Message msg = mMsgHandler.obtainMessage(12312);
            msg.arg1 = 0xff&mDevicePlayMode;
            msg.arg2 = 0xff&mDevicePlayStatus;
            mMsgHandler.sendMessage(msg);
        }

        // mRtcInfo is updated only while a Handler is set.
        if(info.mRtcInfo!=null && mMsgHandler!=null){
            mRtcInfo = info.mRtcInfo;
            Message msg = mMsgHandler.obtainMessage(12320);
            msg.obj = info.mRtcInfo;
            mMsgHandler.sendMessage(msg);
        }

    }

    public boolean clearDdData(){
        mAppDataAdapter.cleanOldData();
        return true;
    }

    //接收的文件名包
    int counterJ = 0;
    int counterK = 0;

    /**
     * The first packet must be flagged 1 or -1 (a single packet) and pass isReceiveBufCurrect
     * against the item's raw buffer; its CRC becomes the item's mSubItemsCrc. Later packets must
     * carry the previous flag plus one, or -1. For example flags 1, 2, 3, -1 are all accepted,
     * while 1 then 3 rejects the 3 and restarts the sequence.
     */
    private boolean onReadDirDataRecieved(byte[] buf){
        boolean frame_currect = false;
        short curflag = this.mBTCFrameAdapter.getReceivePackageFlag(buf);

        short crc = this.mBTCFrameAdapter.getReceivePackageCRC(buf);
        if(mCurrentPathItem != null){
            if(mLastPackageFlagForReadDir==-1){
                if (curflag == (short) 1 || curflag == -1) {
                    frame_currect = mBTCFrameAdapter.isReceiveBufCurrect(mCurrentPathItem.mRawDataBuf, buf);
                    mCurrentPathItem.mSubItemsCrc = crc;
                }
            }else{
                if (curflag == mLastPackageFlagForReadDir + 1 || curflag == -1) {
                    frame_currect = true;
                }
            }
        }

        if(frame_currect==true){
            List<FilePathItem> list = null;
            try {
                list = mBTCFrameAdapter.getFilePathItemListFromBuf(buf);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if(list!=null){
                // The first entry of the first packet is the directory itself and is dropped
                // before the children are stored.
                if(mLastPackageFlagForReadDir== -1 && (curflag == (short) 1|| curflag==-1)) {
                    list.remove(0); //delete the dir item
                }

                for(int i=0;i<list.size();i++){
                    list.get(i).mParentId = mCurrentPathItem.mId;
                }

                mAppDataAdapter.addReceivedFilePathItemList(mCurrentPathItem.mId,list);
            }

            // Each intermediate packet posts 12307; the final packet commits the listing, ends the
            // read and posts 12306 with arg1 1.
            if(curflag!=-1 && mMsgHandler!=null){ //update listview, indicate that the data has received
                Message msg = mMsgHandler.obtainMessage(12307);
                mMsgHandler.sendMessage(msg);
            }

            if(curflag==-1){ //the final packet
                mAppDataAdapter.updateReceivedData(mCurrentPathItem.mId);
                mIsReceivingDirData = false;
                if(mMsgHandler!=null) { //update listview
                    Message msg = mMsgHandler.obtainMessage(12306);
                    msg.arg1 = frame_currect?1:-1;
                    msg.arg2 = mCurrentPathItem.mId;
                    msg.obj = mCurrentPathItem.mShowName;
                    mMsgHandler.sendMessage(msg);

                    mCurrentPathItem = null;

                }
            }


            // Each accepted packet is acknowledged with a CSW whose tag is the packet flag.
            mLastPackageFlagForReadDir  = curflag;

            byte[] swbuf = mBTCFrameAdapter.getReadDirCSWFrame(curflag, (byte) 0);
            sendCSW(swbuf);

            return true;
        }else{
            mLastPackageFlagForReadDir = -1;
        }

        return false;
    }


    /**
     * Uses the same packet numbering as directory reads but checks no content, and a rejected
     * packet leaves the last flag unchanged. Accepted buffers are appended, and the final one is
     * assembled into an ID3v2Info that is posted as 12313.
     */
    private boolean onId3InfoRecieved(byte[] buf){
        boolean frame_currect = false;
        short curflag = this.mBTCFrameAdapter.getReceivePackageFlag(buf);

        mIsNoIDv3 = false;
        if((mLastPackageFlagForId3==-1 && (curflag==(short)1 || curflag==-1)) ||
                (mLastPackageFlagForId3!=-1 && (curflag==mLastPackageFlagForId3+1 || curflag==-1))){
            frame_currect = true;
        }

        if(frame_currect==true){
            mAppDataAdapter.addId3InfoReceiveBuf(mFileNameForId3 , mFileIdForId3 ,  buf);
            if(curflag==-1){ //the final item
                mAppDataAdapter.updateId3InfoBufList(this.mFileNameForId3 , this.mFileIdForId3);
                this.mCurrentID3v2Info = this.mAppDataAdapter.getID3v2Info(this.mFileNameForId3 , this.mFileIdForId3);

                if(this.mMsgHandler!=null){
                    Message msg = mMsgHandler.obtainMessage(12313);
                    msg.obj = mCurrentID3v2Info;
                    mMsgHandler.sendMessage(msg);

                    mIsReceivingIDv3 = false;

                }

            }

            mLastPackageFlagForId3 = curflag;
            return true;
        }else{
            return false;
        }
    }

    /**
     * The listener receives every frame this hub sends; without one, commands are dropped.
     */
    public void setOnDataHubListener(DataHub listener){
        mDataHubListener = listener;
    }

    /**
     * 数据监听接口
     */
    public interface  DataHub{
        /**
         * onCBWPackaged receives commands this hub originates, and onCSWPackaged receives
         * acknowledgments of frames from the device.
         */
        void onCBWPackaged(byte[] buf);
        void onCSWPackaged(byte[] buf);
    }
}
