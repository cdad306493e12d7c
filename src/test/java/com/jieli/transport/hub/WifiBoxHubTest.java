/*
 * Exercises the hub's frame protocol without a device: tests hand onDataReceived frames built here
 * and inspect the CBW and CSW frames the hub passes to the DataHub listener, plus the messages it
 * posts to the app handler, which arrive only after idle() runs the main looper. cbw(), csw(),
 * item() and dir() build the box's frames, file entries and directory packets. browseRoot() plays
 * the whole root exchange: request, CSW acknowledgement echoing the request's tag, then two
 * directory packets; browse() repeats it for a subfolder and idOf() finds ids by shown name.
 */
package com.jieli.transport.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jieli.testing.Messages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Robolectric supplies the Android classes, the main looper and the application context the hub is
 * built with.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiBoxHubTest {
    /**
     * A fresh hub per test; hubMadeAgainBrowsesAfterTheOldOneIsCollected replaces it by calling
     * setUp() again.
     */
    private WifiBoxHub hub;
    private final Messages app = new Messages();
    /**
     * Every CBW the hub packages, in order; last() parses the newest.
     */
    private final List<byte[]> cbws = new ArrayList<byte[]>();
    /**
     * Every CSW the hub sends back for frames it received.
     */
    private final List<byte[]> csws = new ArrayList<byte[]>();

    @Before
    public void setUp() {
        hub = new WifiBoxHub(RuntimeEnvironment.getApplication());
        hub.setMsgHandler(app);
        hub.setOnDataHubListener(new WifiBoxHub.DataHub() {
            public void onCBWPackaged(byte[] buf) { cbws.add(buf); }
            public void onCSWPackaged(byte[] buf) { csws.add(buf); }
        });
    }

    /** A frame from the box: a CBW with this op, status word, reserve bytes and data. */
    private static byte[] cbw(int op, int status, byte[] reserve, byte[] data) {
        BTCBW cbw = new BTCBW();
        // Tag derived from op so answers can be traced: op 1 gives 0x1235, which
        // cswFromCbwReleaseAndClear and statusPushes look for.
        cbw.BTCBW_tag = 0x1234 + op;
        cbw.BTCBW_CB.OP = (byte) op;
        cbw.BTCBW_CB.Status = (short) status;
        // Copies only reserve.length bytes; the rest of the reserve stays zero.
        System.arraycopy(reserve, 0, cbw.BTCBW_CB.reserve, 0, reserve.length);
        cbw.data = data;
        // Null data means a length of 0.
        cbw.BTCBW_DataTransferLength = data == null ? 0 : data.length;
        return cbw.getBtcBWFrame();
    }

    private static byte[] csw(int tag, int status) {
        return new BTCSW(tag, 0, (byte) status).getBtcSwFrame();
    }

    private static BTCBW last(List<byte[]> frames) {
        return BTCBW.createFromBuf(frames.get(frames.size() - 1));
    }

    /**
     * Layout: flag byte (path or file), coding byte, four bytes of which only the last is set,
     * then the GBK name from offset 6.
     */
    private static byte[] item(boolean path, String name) throws Exception {
        byte[] n = name.getBytes("GBK");
        byte[] raw = new byte[6 + n.length];
        raw[0] = path ? FilePathItem.FILE_PATH_FLAG_PATH : FilePathItem.FILE_PATH_FLAG_FILE;
        raw[1] = FilePathItem.FILE_PATH_CODE_ASCII;
        raw[5] = 7;
        System.arraycopy(n, 0, raw, 6, n.length);
        return raw;
    }

    /** A directory packet: count, package flag, CRC, then each item followed by CR LF. */
    private static byte[] dir(int flag, byte[]... items) {
        // Header: a zero byte, the item count (so at most 255 items), the flag big-endian in two
        // bytes (1 gives 00 01, -1 gives FF FF), then two fixed CRC bytes that are not computed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(items.length);
        out.write(flag >> 8);
        out.write(flag);
        out.write(0x12);
        out.write(0x34);
        for (byte[] i : items) {
            out.write(i, 0, i.length);
            out.write(0x0D);
            out.write(0x0A);
        }
        return out.toByteArray();
    }

    /**
     * Delivers the messages the hub has posted, so app.find and app.all see them.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void browseRoot() throws Exception {
        hub.createBrowserBond();
        // The first request for folder 0 returns 0; a repeat without refresh returns 1.
        assertEquals(0, hub.tryToGetFileNamesList(0, true));
        // Acknowledges by echoing the request's tag with status 0; browseErrorStatusIsReported
        // uses 0x02 instead.
        hub.onDataReceived(csw(last(cbws).BTCBW_tag, 0));
        // A listing starts with the browsed folder's own raw item, here the default root.
        byte[] root = FilePathItem.getDefaultRootItem().mRawDataBuf;
        // First packet flag 1, the final one -1; items arrive unsorted.
        hub.onDataReceived(dir(1, root, item(true, "Music"), item(false, "b.mp3")));
        hub.onDataReceived(dir(-1, item(false, "a.mp3"), item(true, "Album")));
        idle();
    }

    private int idOf(String name) {
        return idOf(0, name);
    }

    /**
     * -1 when no item in that folder has the name.
     */
    private int idOf(int parent, String name) {
        for (FilePathItem i : hub.getFileNamesList(parent)) {
            if (i.mShowName.equals(name)) {
                return i.mId;
            }
        }
        return -1;
    }

    @Test
    public void browseStoresTheFolderSortedAndKnowsItWasVisited() throws Exception {
        browseRoot();
        // The first captured frame is the browse request: OP 4 with data[0] 0, where playing a
        // file sends data[0] 1.
        BTCBW request = BTCBW.createFromBuf(cbws.get(0));
        assertEquals(4, request.BTCBW_CB.OP);
        assertEquals(0, request.data[0]);
        assertTrue(app.find(12307, 0, null) != null);
        Messages.Msg done = app.await(12306, 1, "ROOT");
        assertEquals(0, done.arg2);
        // Two CSWs, as many as the directory packets sent.
        assertEquals(2, csws.size());

        List<String> names = new ArrayList<String>();
        for (FilePathItem i : hub.getFileNamesList(0)) {
            names.add(i.mShowName);
        }
        // Stored as Album, Music, a.mp3, b.mp3, although they arrived as Music, b.mp3, a.mp3,
        // Album.
        assertEquals(Arrays.asList("Album", "Music", "a.mp3", "b.mp3"), names);
        assertEquals("Music/", hub.getShownCompletePath(idOf("Music")));
        assertEquals(1, hub.tryToGetFileNamesList(0, false));
    }

    /** Browses into folder id, whose listing the box answers with these items; returns the id of the last. */
    private int browse(int id, byte[]... items) throws Exception {
        // Requests with refresh, then acknowledges with that request's tag.
        hub.tryToGetFileNamesList(id, true);
        hub.onDataReceived(csw(last(cbws).BTCBW_tag, 0));
        byte[][] listing = new byte[items.length + 1][];
        // The parent's own item first, as the root is in browseRoot.
        listing[0] = hub.getFilePathItem(id).mRawDataBuf;
        System.arraycopy(items, 0, listing, 1, items.length);
        hub.onDataReceived(dir(-1, listing));
        idle();
        // The shown name is read through FilePathItem, so the returned id works for GBK items and
        // the raw UTF-16 song alike.
        return idOf(id, new FilePathItem(items[items.length - 1]).mShowName);
    }

    private static boolean endsWith(byte[] data, byte[] tail) {
        return Arrays.equals(tail, Arrays.copyOfRange(data, data.length - tail.length, data.length));
    }

    @Test
    public void longPathsArePlayedWithoutRunningOffTheirBuffers() throws Exception {
        browseRoot();
        String d = new String(new char[300]).replace('\0', 'd');
        int folder = idOf("Music");
        for (int level = 0; level < 2; level++) {
            folder = browse(folder, item(true, d + level));
        }
        // Six header bytes left zero, 120 name bytes, then a 0x12 0x34 trailer.
        byte[] song = new byte[6 + 120 + 4];
        // 57 's' plus "..." is 60 characters, 120 bytes in UTF-16LE.
        System.arraycopy(new String(new char[57]).replace('\0', 's').concat("...").getBytes("UTF-16LE"), 0, song, 6, 120);
        song[song.length - 2] = 0x12;
        song[song.length - 1] = 0x34;
        // Returns the song's id; "x." is then found by name.
        int longName = browse(folder, item(false, "x."), song);
        int dot = idOf(folder, "x.");
        int deep = folder;
        for (int level = 2; level < 4; level++) {
            deep = browse(deep, item(true, d + level));
        }

        assertEquals(1, hub.tryToPlayFile(dot));
        // For "x." the path ends with '/', a zero byte, the ASCII coding byte and the name.
        assertTrue(endsWith(last(cbws).data, new byte[]{'/', 0, FilePathItem.FILE_PATH_CODE_ASCII, 'x', '.'}));
        assertEquals(1, hub.tryToPlayFile(longName));
        // The long raw name is sent byte for byte, trailer included.
        assertTrue(endsWith(last(cbws).data, Arrays.copyOfRange(song, 6, song.length)));
        assertEquals(1, hub.tryToPlayFile(deep));
        // Four 300-character levels exceed 1024 bytes, yet the data stays within 1 + 1024 and
        // still ends with the deepest name, so the path is cut from its start.
        assertTrue(last(cbws).data.length <= 1 + 1024);
        assertTrue(endsWith(last(cbws).data, (d + 3).getBytes("GBK")));
    }

    @Test
    public void aListTheDatabaseRefusesIsNotReportedSaved() {
        MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
        db.open();
        FilePathItem root = FilePathItem.getDefaultRootItem();
        // A list holding the same root twice is refused, and a closed database refuses even one
        // item; both give -1.
        assertEquals(-1, db.saveFilePathItemList(Arrays.asList(root, root)));
        db.close();
        assertEquals(-1, db.saveFilePathItemList(Arrays.asList(root)));
    }

    @Test
    public void browseErrorStatusIsReported() {
        hub.createBrowserBond();
        hub.tryToGetFileNamesList(0, true);
        // Status 0x02: the message comes with arg1 -1 and arg2 0.
        hub.onDataReceived(csw(last(cbws).BTCBW_tag, 0x02));
        idle();
        assertEquals(0, app.await(12306, -1, "ROOT").arg2);
    }

    @Test
    public void playFileSendsItsPathAndRefusesAnUnknownId() throws Exception {
        browseRoot();
        assertEquals(1, hub.tryToPlayFile(idOf("a.mp3")));
        BTCBW play = last(cbws);
        assertEquals(4, play.BTCBW_CB.OP);
        assertEquals(1, play.data[0]);
        // The path is GBK and contains the file name.
        assertTrue(new String(play.data, "GBK").contains("a.mp3"));
        assertEquals(-1, hub.tryToPlayFile(424242));
    }

    @Test
    public void controlCommandCarriesFlagParamsAndMode() {
        // The high status byte, 3, comes back in the next control command's BTCBW_reserved.
        hub.onDataReceived(cbw(1, (3 << 8) | 0x60, new byte[0], null));
        hub.tryToSendControlCmd((short) 0x21, new byte[]{5, 6});
        BTCBW cmd = last(cbws);
        assertEquals(1, cmd.BTCBW_CB.OP);
        assertEquals(0x21, cmd.BTCBW_CB.Status);
        // Params {5, 6} fill the start of the five-byte reserve; code 0x21 goes in Status.
        assertArrayEquals(new byte[]{5, 6, 0, 0, 0}, cmd.BTCBW_CB.reserve);
        assertEquals(3, cmd.BTCBW_reserved);
    }

    @Test
    public void rtcIsSetReadAndReceived() {
        RtcInfo time = new RtcInfo();
        time.mYear = 2026;
        time.mMonth = 11;
        time.mDay = 10;
        time.mHour = 17;
        time.mMinute = 30;
        time.mSecond = 5;
        assertTrue(hub.tryToSetRTC(time));
        BTCBW set = last(cbws);
        assertEquals(9, set.BTCBW_CB.OP);
        // Date in Address as year<<16, month<<8, day; mMonth 11 is sent as 12 and read back as 11.
        assertEquals((2026 << 16) | (12 << 8) | 10, set.BTCBW_CB.Address);
        // Hour, minute and second in the top three bytes of Length; the low byte is 0.
        assertEquals((17 << 24) | (30 << 16) | (5 << 8), set.BTCBW_CB.Length);

        RtcInfo bad = time.clone();
        bad.mDay = 32;
        int frames = cbws.size();
        // Day 32 is refused with false and no frame is sent.
        assertFalse(hub.tryToSetRTC(bad));
        assertEquals(frames, cbws.size());

        hub.tryToGetRtcTime();
        assertEquals(8, last(cbws).BTCBW_CB.OP);
        hub.tryToGetRtcAlarm();
        assertEquals(0x0a, last(cbws).BTCBW_CB.OP);

        byte[] answer = cbw(8, 0, new byte[0], null);
        // frames - 1 indexes the set frame; its eight bytes from offset 16 make the reply carry
        // the time just set.
        System.arraycopy(cbws.get(frames - 1), 16, answer, 16, 8);
        hub.onDataReceived(answer);
        idle();
        RtcInfo got = (RtcInfo) app.await(12320, 0, null).obj;
        assertEquals(2026, got.mYear);
        assertEquals(11, got.mMonth);
        assertEquals(5, got.mSecond);
        assertEquals(got, hub.getRtcInfo());
    }

    @Test
    public void alarmAt2330IsSetAndRead() {
        RtcInfo alarm = new RtcInfo();
        alarm.mAlarmYear = 2026;
        alarm.mAlarmMonth = 11;
        alarm.mAlarmDay = 10;
        alarm.mAlarmHour = 23;
        alarm.mAlarmMinute = 30;
        alarm.mAlarmMode = 1;
        alarm.mAlarmOnOff = 1;
        assertTrue(hub.tryToSetRTC(alarm));
        byte[] set = cbws.get(cbws.size() - 1);
        assertEquals(0x0b, BTCBW.createFromBuf(set).BTCBW_CB.OP);

        byte[] answer = cbw(0x0a, 0, new byte[0], null);
        // A read-alarm reply (op 0x0a) carrying the set frame's eight bytes from offset 16.
        System.arraycopy(set, 16, answer, 16, 8);
        hub.onDataReceived(answer);
        idle();
        RtcInfo got = (RtcInfo) app.await(12320, 0, null).obj;
        assertEquals(23, got.mAlarmHour);
        assertEquals(30, got.mAlarmMinute);
    }

    @Test
    public void clearedMediaChangedFlagKeepsTheTree() throws Exception {
        browseRoot();
        int music = idOf("Music");
        // With the flag cleared, browsing Music keeps the root's four items and stores c.mp3 under
        // Music.
        hub.setMediaChangedFlag(false);
        browse(music, item(false, "c.mp3"));
        assertEquals(4, hub.getFileNamesList(0).size());
        assertEquals("c.mp3", hub.getFileNamesList(music).get(0).mShowName);
    }

    @Test
    public void hubMadeAgainBrowsesAfterTheOldOneIsCollected() throws Exception {
        hub.release();
        // Watches the released hub until garbage collection clears the reference.
        WeakReference<WifiBoxHub> old = new WeakReference<WifiBoxHub>(hub);
        // The new hub reuses the same handler and frame lists.
        setUp();
        Messages.waitFor(() -> {
            System.gc();
            return old.get() == null;
        });
        // Runs any pending finalizers of the old hub before the new one browses, so browsing must
        // still succeed after them.
        System.runFinalization();
        browseRoot();
        app.await(12306, 1, "ROOT");
    }

    private static byte[] modes(String... names) throws Exception {
        // One count byte plus 17 bytes per mode: an index byte and the GBK name in the remaining
        // 16.
        byte[] data = new byte[1 + 17 * names.length];
        data[0] = (byte) names.length;
        for (int i = 0; i < names.length; i++) {
            data[1 + 17 * i] = (byte) i;
            byte[] n = names[i].getBytes("GBK");
            System.arraycopy(n, 0, data, 2 + 17 * i, n.length);
        }
        return data;
    }

    @Test
    public void statusPushesUpdateTheHubAndAreAnswered() throws Exception {
        hub.onDataReceived(cbw(6, 0, new byte[0], modes("main", "music", "radio")));
        idle();
        assertEquals(3, ((List<?>) app.await(12322, 0, null).obj).size());
        assertEquals("radio", hub.getPlayModeName(2));
        assertEquals(3, hub.getPlayModeInfoList().size());

        // Status 0x60 with high byte 1 gives arg1 1 and arg2 0x60; the reserve gives volume 20, EQ
        // 2, cycle 1.
        hub.onDataReceived(cbw(1, (1 << 8) | 0x60, new byte[]{20, 2, 1, 0}, null));
        idle();
        Messages.Msg status = app.await(12312, 1, null);
        assertEquals(0x60, status.arg2);
        assertEquals(20, hub.getDevicePlayVolume());
        assertEquals(2, hub.getMusicEqMode());
        assertEquals(1, hub.getMusicCycleMode());

        // Reserve bytes 0x03 0x85 read big-endian: 3*256 + 133 = 901.
        hub.onDataReceived(cbw(1, (2 << 8) | 5, new byte[]{10, 0x03, (byte) 0x85, 1, 2}, null));
        assertEquals(901, hub.getRadioPlayingFrequency());
        // Count 2, then per station a byte and two frequency bytes; 0x04 0x1a gives 1050.
        hub.onDataReceived(cbw(5, (2 << 8) | 5, new byte[0], new byte[]{2, 1, 0x03, (byte) 0x85, 2, 0x04, 0x1a}));
        idle();
        List<?> stations = (List<?>) app.await(12341, 0, null).obj;
        assertEquals(2, stations.size());
        assertEquals(1050, (int) ((Map<?, ?>) stations.get(1)).get("station_frequency"));

        hub.onDataReceived(cbw(1, (1 << 8) | 6, new byte[0], null));
        idle();
        app.await(12310, 0, null);
        // Five CBWs received, five CSWs; the last answers the op-1 frame, tag 0x1234 + 1.
        assertEquals(5, csws.size());
        assertEquals(0x1234 + 1, BTCSW.createFromBuf(csws.get(4)).BTCSW_Tag);
    }

    @Test
    public void id3OfThePlayingFileIsAssembledFromItsPackets() throws Exception {
        // File id 9 in bytes 0 to 3, big-endian, a 1, then the name "song".
        byte[] file = new byte[]{0, 0, 0, 9, 1, 's', 'o', 'n', 'g'};
        hub.onDataReceived(cbw(7, 0, new byte[0], file));
        idle();
        // The first message carries no ID3 buffer yet; the CSW status is 0.
        assertNull(((ID3v2Info) app.await(12313, 0, null).obj).mInfoBuf);
        assertEquals(0, BTCSW.createFromBuf(csws.get(0)).BTCSW_status);

        // Raw packets, not CBW frames: the first has 0 1 after its two lead bytes, the last 0xff
        // 0xff; their tails join to "TITLE".
        hub.onDataReceived(new byte[]{0, 2, 0, 1, 'T', 'I', 'T'});
        hub.onDataReceived(new byte[]{0, 2, (byte) 0xff, (byte) 0xff, 'L', 'E'});
        idle();
        ID3v2Info info = hub.getPlayingId3Info();
        assertEquals("song", info.mFileName);
        assertEquals(9, info.mFileId);
        assertArrayEquals("TITLE".getBytes(), info.mInfoBuf);
        // Two messages: one for the file, one once the buffer is complete.
        assertEquals(2, app.all.stream().filter(m -> m.what == 12313).count());
    }

    private static byte[] idFrame(String id, int arg) {
        byte[] data = new byte[id.length() + 1];
        // The length byte counts itself: "BOX-7" gives 6.
        data[0] = (byte) data.length;
        System.arraycopy(id.getBytes(), 0, data, 1, id.length());
        // arg goes in reserve[1] and comes back as arg1.
        return cbw(1, 0, new byte[]{0, (byte) arg}, data);
    }

    @Test
    public void pairingAcceptsTheVersionIdOrJieliAndRejectsAnother() {
        hub.setVersionIdString("BOX-7");
        hub.setEnableIdPair(true);
        hub.onDataReceived(idFrame("BOX-7", 2));
        hub.setEnableIdPair(true);
        hub.onDataReceived(idFrame("JIELIKEJI", 80));
        hub.setEnableIdPair(true);
        hub.onDataReceived(idFrame("OTHER", 1));
        // Sent without enabling again: each pairing frame uses up the enabled flag, so this one
        // adds no message and the counts stay 2 and 1.
        hub.onDataReceived(idFrame("BOX-7", 1));
        idle();
        assertTrue(app.find(12339, 2, null) != null && app.find(12339, 80, null) != null);
        assertEquals(1, app.all.stream().filter(m -> m.what == 12340).count());
        assertEquals(2, app.all.stream().filter(m -> m.what == 12339).count());
    }

    @Test
    public void cswFromCbwReleaseAndClear() throws Exception {
        byte[] frame = cbw(1, 0, new byte[0], null);
        // The answer to an op-1 frame carries tag 0x1235; 40 zero bytes are no valid frame and
        // give null.
        BTCSW answer = BTCSW.createFromBuf(hub.getCSWFromCBW(frame));
        assertEquals(0x1235, answer.BTCSW_Tag);
        assertNull(hub.getCSWFromCBW(new byte[40]));
        BTCFrameAdapter frames = new BTCFrameAdapter(RuntimeEnvironment.getApplication());
        assertTrue(frames.isRightBTCBWFrameFromDevice(frame));
        assertFalse(frames.isRightBTCBWFrameFromDevice(new byte[40]));

        browseRoot();
        hub.onDataReceived(cbw(1, (1 << 8) | 0x60, new byte[]{20}, null));
        // release() resets state: volume -1, mode list null, root listing empty.
        hub.release();
        assertEquals(-1, hub.getDevicePlayVolume());
        assertNull(hub.getPlayModeInfoList());
        assertTrue(hub.getFileNamesList(0).isEmpty());
    }
}
