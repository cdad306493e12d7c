/*
 * Tests TaskManager, which sends UDP packets to a destination port and reports each target address
 * to a listener. It also tests DataFormat, which turns an SSID and password into those addresses.
 * By the ranges decoded here, indices 0x00 to 0x1F hold the SSID, 0x20 to 0x5E the password, 0x5F
 * and 0x60 the two lengths, and 0x61 a check byte. The listener records events in order so they
 * can be compared with DataFormat's own output.
 */
package com.jieli.multi_udp_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jieli.testing.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    private static final int LOCAL_PORT = 18000, DST_PORT = 19000;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList is used because listener callbacks add to it while the test polls it.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    private final TaskManager.TaskCallbackListener listener = new TaskManager.TaskCallbackListener() {
        public void OnTaskStart() { events.add("start"); }
        // Only the address is kept: the text between "sendto: " (8 characters, hence the +8) and
        // the blank line before "content".
        public void OnTaskSent(String info) { events.add(info.substring(info.indexOf("sendto: ") + 8, info.indexOf("\n\ncontent"))); }
        public void OnTaskStopped() { events.add("stopped"); }
        public void OnTaskError(int err) { events.add("error " + err); }
    };

    /** Decodes "header.index.byte^0xAA.check" addresses back to their bytes, by index range. */
    private static String decode(List<String> addresses, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String a : addresses) {
            String[] p = a.split("\\.");
            int index = Integer.parseInt(p[1]);
            if (index >= from && index < to) {
                // Only the value field is used; XOR with 0xAA undoes its masking, so a field of
                // 170 gives byte 0.
                out.write(Integer.parseInt(p[2]) ^ 0xAA);
            }
        }
        // ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so raw UTF-8 bytes and
        // 0xFF come back unchanged.
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow reports a Wi-Fi network in the requested state, which decides
        // between sending and a network error.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void sendsEachAddressUntilStopped() throws Exception {
        wifi(true);
        // The receiver is bound before sending and given a 5 s timeout, so each receive below
        // fails instead of hanging if packets stop.
        DatagramSocket receiver = new DatagramSocket(null);
        receiver.setReuseAddress(true);
        receiver.bind(new InetSocketAddress(DST_PORT));
        receiver.setSoTimeout(5000);
        TaskManager task = new TaskManager(ctx, LOCAL_PORT, DST_PORT);
        task.register(listener);
        task.setContent("HELLO");
        task.setTime(1, 50);
        task.send("home-net", "s3cret!");
        // The expected addresses come straight from DataFormat with the CRC check type, the form
        // TaskManager sends.
        List<String> expected = new DataFormat("home-net", "s3cret!", DataFormat.CHECKTYPE_CRC).getFormatedRaws();
        // More than twice the address count means the start event plus two full rounds have been
        // recorded.
        Messages.waitFor(() -> events.size() > expected.size() * 2);
        task.stop();
        for (int i = 0; i < expected.size() * 2; i++) {
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            receiver.receive(p);
            // Every packet carries the content set earlier, not the address data.
            assertEquals("HELLO", new String(p.getData(), 0, p.getLength()));
        }
        Messages.waitFor(() -> events.contains("stopped"));
        receiver.close();

        assertEquals("start", events.get(0));
        List<String> sent = new ArrayList<String>(events.subList(1, 1 + expected.size()));
        assertEquals(expected, sent);
        // The second round must repeat the first one address for address.
        assertEquals(sent, events.subList(1 + expected.size(), 1 + 2 * expected.size()));
        for (String a : sent) {
            assertTrue(a.startsWith("127."));
        }
        // Decoding the ranges gives back the SSID, the password, and the lengths 8 and 7.
        assertEquals("home-net", decode(sent, 0, 0x20));
        assertEquals("s3cret!", decode(sent, 0x20, 0x5F));
        assertEquals(String.valueOf((char) 8) + (char) 7, decode(sent, 0x5F, 0x61));
    }

    @Test
    public void withoutWifiTheTaskReportsANetworkError() {
        wifi(false);
        TaskManager task = new TaskManager(ctx, LOCAL_PORT, DST_PORT);
        task.register(listener);
        task.send("home-net", "s3cret!");
        // Without Wi-Fi, the send reports ERR_NET through OnTaskError.
        Messages.waitFor(() -> events.contains("error " + TaskManager.ERROR_CODE.ERR_NET));
    }

    @Test
    public void formatCapsTheSsidCountsAnEmptyPasswordAndChecksByCrcOrSum() {
        String longSsid = "0123456789abcdefghijklmnopqrstuvwxyz";
        List<String> raws = new DataFormat(longSsid, "", DataFormat.CHECKTYPE_CRC).getFormatedRaws();
        // The 36-character SSID is cut to its first 32 bytes. With an empty password this makes 32
        // SSID addresses, two length addresses and one check address, 35 in all.
        assertEquals(32 + 3, raws.size());
        assertEquals(longSsid.substring(0, 32), decode(raws, 0, 0x20));
        // The lengths read 32 and 0xFF, the value an empty password gets.
        assertEquals(String.valueOf((char) 32) + (char) 0xFF, decode(raws, 0x5F, 0x61));

        byte[] utf8 = "caf\u00e9 \u65e5\u672c".getBytes(StandardCharsets.UTF_8);
        raws = new DataFormat("caf\u00e9 \u65e5\u672c", "", DataFormat.CHECKTYPE_CRC).getFormatedRaws();
        assertEquals(new String(utf8, StandardCharsets.ISO_8859_1), decode(raws, 0, 0x20));
        // The SSID is sent as UTF-8 bytes, and its length counts bytes: "café 日本" is 7 characters
        // but 3 + 2 + 1 + 3 + 3 = 12 bytes.
        assertEquals(String.valueOf((char) utf8.length) + (char) 0xFF, decode(raws, 0x5F, 0x61));

        // check byte of "ab" with an empty password: data 0x61 0x62 0x02 0xFF;
        // CRC-8/MAXIM 81 (0x51) and the byte sum 196 (0xC4), worked out by another program
        List<String> crc = new DataFormat("ab", "", DataFormat.CHECKTYPE_CRC).getFormatedRaws();
        List<String> sum = new DataFormat("ab", "", DataFormat.CHECKTYPE_SUM).getFormatedRaws();
        // Index 0x61 holds the check byte for each check type.
        assertEquals(String.valueOf((char) 81), decode(crc, 0x61, 0x62));
        assertEquals(String.valueOf((char) 196), decode(sum, 0x61, 0x62));
    }
}
