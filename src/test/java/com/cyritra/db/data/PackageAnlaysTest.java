/*
 * Checks how PackageAnlays splits and routes received bytes, and how RcvServerStaticConstruct
 * reads a server TLV. Packets are built with SendPro from a head filling the first 20 bytes, one
 * TLV, and a 4-byte CRC32 of everything before it. route feeds such bytes to comparePkg and
 * returns the what codes that reach the Messages sink, in arrival order. Each call builds a fresh
 * PackageAnlays, so no state carries over between cases.
 */
package com.cyritra.db.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyritra.data.DeviceData;
import com.cyritra.data.RcvServerStaticConstruct;
import com.cyritra.tools.SendPro;
import com.jieli.testing.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageAnlaysTest {
    private final SendPro sendPro = new SendPro();
    private final Messages up = new Messages();
    private PackageAnlays anlys;

    /**
     * PackageAnlays posts the pieces it cuts off a read to the parts handler on the main looper,
     * which feeds each piece back into comparePkg. idle() runs those posted messages before the
     * codes are collected, so a second packet in the same buffer is counted too.
     */
    private List<Integer> route(byte[] bytes) {
        // as TcpWlan does: the parts split off a read come back through the first handler
        Handler parts = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                anlys.comparePkg((byte[]) msg.obj);
            }
        };
        anlys = new PackageAnlays(parts, up);
        up.all.clear();
        anlys.comparePkg(bytes);
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> whats = new ArrayList<Integer>();
        for (Messages.Msg m : up.all) {
            whats.add(m.what);
        }
        return whats;
    }

    /**
     * The length given to proTCPHead is 24 plus the TLV size, which covers head, TLV and CRC.
     * Arrays.copyOf widens the head to 20 plus the TLV size so the TLV lands at offset 20, and the
     * CRC32 of that body is appended last.
     */
    private byte[] packet(byte type, short tag) {
        byte[] tlv = sendPro.proCharterByte(tag, new byte[16]);
        byte[] body = Arrays.copyOf(sendPro.proTCPHead(1, 24 + tlv.length, 5, type), 20 + tlv.length);
        System.arraycopy(tlv, 0, body, 20, tlv.length);
        byte[] all = Arrays.copyOf(body, body.length + 4);
        System.arraycopy(sendPro.proCrc32(body), 0, all, body.length, 4);
        return all;
    }

    @Test
    public void splitsPacketsOfOneReadAndRoutesEachOnItsType() {
        byte[] heartbeat = new DeviceData().heartBeatPackage(false, 1, 0, 0);
        byte[] data = packet((byte) 0x13, (short) 0x13);
        byte[] both = Arrays.copyOf(heartbeat, heartbeat.length + data.length);
        System.arraycopy(data, 0, both, heartbeat.length, data.length);
        // A heartbeat and a data packet in one buffer give two codes, 4 then 103, in buffer order.
        // The same tag with type 0x19 gives 109, and type 0x03 with tag 9 gives 92.
        assertEquals(Arrays.asList(4, 103), route(both));
        assertEquals(Arrays.asList(109), route(packet((byte) 0x19, (short) 0x13)));
        assertEquals(Arrays.asList(92), route(packet((byte) 0x03, (short) 9)));
    }

    @Test
    public void dropsBadCrcAndReportsShortPacket() {
        byte[] data = packet((byte) 0x03, (short) 0x13);
        // Offset 30 lies inside the TLV, past the 20-byte head, so flipping its low bit makes the
        // stored CRC32 disagree and no message is sent.
        data[30] ^= 1;
        assertEquals(Arrays.asList(), route(data));
        // Ten zero bytes, shorter than the 20-byte head, produce the single code -15.
        assertEquals(Arrays.asList(-15), route(new byte[10]));
    }

    @Test
    public void aServerTlvCutShortOfItsHeadOrLengthIsNotRead() {
        // The first two bytes are the tag and the next two the length. Three bytes stop inside
        // that 4-byte head, and a length of 0,8 asks for eight data bytes where only 1,2 follow,
        // so SrDevData stays null in both cases. A length of 0,2 matches the two bytes present,
        // and they are returned.
        assertNull(RcvServerStaticConstruct.createNetSrCharterBuf(new byte[]{0, 9, 0}).SrDevData);
        assertNull(RcvServerStaticConstruct.createNetSrCharterBuf(new byte[]{0, 9, 0, 8, 1, 2}).SrDevData);
        assertArrayEquals(new byte[]{1, 2}, RcvServerStaticConstruct.createNetSrCharterBuf(new byte[]{0, 9, 0, 2, 1, 2}).SrDevData);
    }
}
