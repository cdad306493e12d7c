/*
 * Tests DeviceControl as the guest user with version 1 against Wi-Fi devices that the test runs
 * itself. It covers UDP search, TCP connect and retry, key activation and change, commands,
 * heartbeat, disconnect, delete and shutdown. Results are read from the Messages sink, from device
 * counters such as closedConnections and asks, and from the database through OrmLiteDbOP. connect
 * and keyed are the shared building steps, and tearDown disconnects and clears whatever
 * DeviceControl a test left in dc.
 */
package com.jieli.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.cyritra.db.OrmLiteDbOP;
import com.cyritra.db.bean.DDevices;
import com.cyritra.device.threads.RcvSocket;
import com.cyritra.device.threads.SendSocket;
import com.cyritra.tools.UtilsNet;
import com.cyritra.tools.UtilsWlan;
import com.jieli.standins.WifiDeviceStandIn;
import com.jieli.standins.WifiDeviceStandIn.Device;
import com.jieli.testing.Messages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private static final int VER = 1;
    private static final String GUEST = UtilsNet.GUESTUSER;

    private Context ctx;
    private Messages app;
    private DeviceControl dc;
    private WifiDeviceStandIn devices;
    private OrmLiteDbOP db;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        app = new Messages();
        devices = new WifiDeviceStandIn();
        db = new OrmLiteDbOP(ctx);
    }

    @After
    public void tearDown() {
        // dc is null when a test has cleared and dropped it itself.
        if (dc != null) {
            dc.disconnAllDevices();
            dc.clearProgress();
        }
        devices.close();
    }

    private Device connect(Device d) {
        // Messages are cleared first so the await below matches this connect's status 3, not one
        // left from an earlier connect of the same device.
        app.all.clear();
        dc.addDevice(VER, GUEST, d.uuid, UtilsWlan.SERVER_IP, d.port());
        app.await(UtilsWlan.CONN_STATUS_MSG, 3, d.uuid);
        // The database row is polled for instead of assumed once status 3 arrives.
        waitFor(() -> db.queryDevice(VER, d.uuid, GUEST) != null);
        return d;
    }

    private Device keyed(Device d) {
        connect(d);
        dc.sendActKeyCmd(VER, GUEST, d.uuid, "12345678");
        app.await(UtilsWlan.KEY_STATUS_MSG, 1, d.uuid);
        return d;
    }

    private static void waitFor(Callable<Boolean> condition) {
        Messages.waitFor(condition);
    }

    /**
     * Search results arrive as DEVS_MSG lists; this returns the first entry carrying the uuid
     * across all of them, or null if none does.
     */
    @SuppressWarnings("unchecked")
    private DDevices found(String uuid) {
        for (Messages.Msg m : app.all) {
            if (m.what == UtilsWlan.DEVS_MSG) {
                for (DDevices d : (List<DDevices>) m.obj) {
                    if (d.getDBuuid().equals(uuid)) {
                        return d;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Answers arrive as DEV_CMD_MSG with arg1 12 and a Bundle; the app command number selects the
     * answer to a given request.
     */
    private Bundle answer(short cmd) {
        for (Messages.Msg m : app.all) {
            if (m.what == UtilsWlan.DEV_CMD_MSG && m.arg1 == 12 && ((Bundle) m.obj).getShort("tcp_app_cmd") == cmd) {
                return (Bundle) m.obj;
            }
        }
        return null;
    }

    @Test
    public void searchFindsEachDevice() throws Exception {
        Device lamp = devices.addDevice("lamp", "12345678", 3);
        Device plug = devices.addDevice("plug", "87654321", 5);
        // start() runs before DeviceControl is built, so the devices are up when the search
        // begins.
        devices.start();
        dc = new DeviceControl(ctx, app);
        dc.startSearchDevices();
        waitFor(() -> found(lamp.uuid) != null && found(plug.uuid) != null);
        dc.stopSearchDevices();

        DDevices d = found(plug.uuid);
        assertEquals(UtilsWlan.SERVER_IP, d.getDBip());
        assertEquals(plug.port(), d.getDBport());
        // The class list holds the third argument given to addDevice, which is 5 for the plug.
        assertArrayEquals(new int[]{5}, d.getDBclassBuf());
        assertEquals("plug", d.getDBdeviceName());
        assertEquals("lamp", found(lamp.uuid).getDBdeviceName());

        // Pumping 500 ms lets late replies land before the clear. Any UDP receive debug message
        // after clearProgress would mean the receiver still runs.
        Messages.pump(500);
        app.all.clear();
        dc.clearProgress();
        dc = null;
        Messages.pump(300);
        assertNull(app.find(UtilsWlan.DEBUG, UtilsWlan.DEBUG_UDP_RCV, null));
    }

    @Test
    public void searchStartedAgainReturnsAtOnceAndStillFinds() throws Exception {
        Device lamp = devices.addDevice("lamp", "12345678", 3);
        devices.start();
        dc = new DeviceControl(ctx, app);
        dc.startSearchDevices();
        // The thread starts only after the devices have been asked at least once, so a search is
        // already running. The thread then has one second to finish all three calls.
        waitFor(() -> devices.asks.get() > 0);
        Thread again = new Thread(() -> {
            dc.startSearchDevices();
            dc.stopSearchDevices();
            dc.startSearchDevices();
        });
        again.start();
        again.join(1000);
        assertFalse(again.isAlive());
        app.all.clear();
        // Messages are cleared after the restart, so the lamp found here comes from the new
        // search.
        waitFor(() -> found(lamp.uuid) != null);
    }

    @Test
    public void searchWithoutNetworkReportsIt() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, building DeviceControl is enough to yield error -6.
        shadowOf(cm).setActiveNetworkInfo(null);
        dc = new DeviceControl(ctx, app);
        app.await(UtilsNet.CONN_ERROR, -6, null);
    }

    @Test
    public void searchOnAPortAnotherSocketHoldsReportsIt() throws Exception {
        // Another UDP socket holding SERVER_PORT makes the search socket fail, and the error text
        // names that port.
        DatagramSocket busy = new DatagramSocket(UtilsWlan.SERVER_PORT);
        dc = new DeviceControl(ctx, app);
        app.await(UtilsNet.CONN_ERROR, UtilsNet.ERR_SEND, "udp port " + UtilsWlan.SERVER_PORT + " error !");
        busy.close();
    }

    @Test
    public void addDeviceConnectsOnceTheDeviceListens() throws Exception {
        dc = new DeviceControl(ctx, app);
        InetAddress ip = InetAddress.getByName(UtilsWlan.SERVER_IP);
        // Binding port 0 and then closing the socket gives a free port with nothing listening on
        // it.
        ServerSocket device = new ServerSocket(0, 50, ip);
        int port = device.getLocalPort();
        device.close();
        String uuid = "late" + System.nanoTime();
        dc.addDevice(VER, GUEST, uuid, UtilsWlan.SERVER_IP, port);
        // addDevice is called while nothing listens, and 1.5 s pass before the device appears; the
        // status 3 that follows shows DeviceControl kept trying.
        Messages.pump(1500);

        device = new ServerSocket();
        // setReuseAddress lets the same port be bound again soon after the earlier socket closed.
        device.setReuseAddress(true);
        device.bind(new InetSocketAddress(ip, port));
        app.await(UtilsWlan.CONN_STATUS_MSG, 3, uuid);
        device.close();
    }

    @Test
    public void addDeviceConnectsAndStoresIt() throws Exception {
        dc = new DeviceControl(ctx, app);
        Device d = connect(devices.addDevice("lamp", "12345678", 3));
        // Connecting also creates the guest user row.
        assertNotNull(db.queryUser(VER, GUEST));

        // Port 0 is refused as bad input.
        dc.addDevice(VER, GUEST, d.uuid, UtilsWlan.SERVER_IP, 0);
        app.await(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT, null);
    }

    @Test
    public void activateAndChangeKeyStoreTheKey() throws Exception {
        dc = new DeviceControl(ctx, app);
        Device d = keyed(devices.addDevice("lamp", "12345678", 3));
        // The 8-character key is stored padded with eight '0' characters to a length of 16.
        assertEquals("1234567800000000", db.queryDeviceDekey(VER, GUEST, d.uuid));

        dc.sendChangeKeyCmd(VER, GUEST, d.uuid, "abcdefgh");
        app.await(UtilsWlan.KEY_STATUS_MSG, 2, d.uuid);
        // The new key also reaches the device itself, which now holds the padded form.
        assertEquals("abcdefgh00000000", d.key);
        assertEquals("abcdefgh00000000", db.queryDeviceDekey(VER, GUEST, d.uuid));

        // A 3-character key is refused as bad input.
        dc.sendActKeyCmd(VER, GUEST, d.uuid, "123");
        app.await(UtilsNet.CONN_ERROR, UtilsNet.ERR_INPUT, null);
    }

    @Test
    public void commandsInEachFormReachTheAppAnswered() throws Exception {
        dc = new DeviceControl(ctx, app);
        Device d = keyed(devices.addDevice("lamp", "12345678", 3));
        // The four sendCmdBuf overloads are sent back to back, and answers may come in any order,
        // so the wait needs all four. The device replies with the payload reversed, so 1,2,3
        // returns as 3,2,1.
        dc.sendCmdBuf(VER, GUEST, d.uuid, 3, 1, (short) 7, new byte[]{1, 2, 3});
        dc.sendCmdBuf(VER, GUEST, d.uuid, 3, 1, (short) 8, new byte[]{4, 5}, true);
        dc.sendCmdBuf(VER, GUEST, d.uuid, 3, 2, (short) 9, new byte[]{6, 7, 8}, false, true);
        dc.sendCmdBuf(VER, GUEST, d.uuid, 3, 2, (short) 10, new byte[]{9, 10}, true, true);
        waitFor(() -> answer((short) 7) != null && answer((short) 8) != null
                && answer((short) 9) != null && answer((short) 10) != null);

        Bundle b = answer((short) 7);
        assertEquals(3, b.getInt("tcp_class"));
        assertEquals(1, b.getInt("tcp_num"));
        assertArrayEquals(new byte[]{3, 2, 1}, b.getByteArray("tcp_app_buf"));
        assertEquals(d.uuid, b.getString("tcp_uuid"));
        assertArrayEquals(new byte[]{5, 4}, answer((short) 8).getByteArray("tcp_app_buf"));
        // Command 9 was sent with number 2, and its answer keeps that number.
        assertEquals(2, answer((short) 9).getInt("tcp_num"));
        assertArrayEquals(new byte[]{8, 7, 6}, answer((short) 9).getByteArray("tcp_app_buf"));
        assertArrayEquals(new byte[]{10, 9}, answer((short) 10).getByteArray("tcp_app_buf"));
    }

    @Test
    public void keyedDeviceAddedAgainAnswersWithItsStoredKey() throws Exception {
        dc = new DeviceControl(ctx, app);
        Device d = keyed(devices.addDevice("lamp", "12345678", 3));
        // After a disconnect and a fresh connect, the command is answered without a new
        // activation.
        dc.disconnDevice(VER, GUEST, d.uuid);
        waitFor(() -> d.closedConnections.get() == 1);
        connect(d);
        dc.sendCmdBuf(VER, GUEST, d.uuid, 3, 1, (short) 7, new byte[]{1, 2, 3});
        waitFor(() -> answer((short) 7) != null);
        assertArrayEquals(new byte[]{3, 2, 1}, answer((short) 7).getByteArray("tcp_app_buf"));
    }

    @Test
    public void heartbeatKeepsAnsweringDeviceAndDropsSilentOne() throws Exception {
        // DeviceControl is built with 200 as the third argument. While the device keeps answering,
        // no status 4 arrives during the 1.5 s pump.
        dc = new DeviceControl(ctx, app, 200);
        Device d = connect(devices.addDevice("lamp", "12345678", 3));
        Messages.pump(1500);
        assertNull(app.find(UtilsWlan.CONN_STATUS_MSG, 4, d.uuid));

        // Once the device goes silent, status 4 is reported and DeviceControl closes its
        // connection.
        d.stop(true);
        app.await(UtilsWlan.CONN_STATUS_MSG, 4, d.uuid);
        waitFor(() -> d.closedConnections.get() == 1);
    }

    @Test
    public void disconnectClosesTheConnections() throws Exception {
        dc = new DeviceControl(ctx, app);
        Device a = connect(devices.addDevice("lamp", "12345678", 3));
        Device b = connect(devices.addDevice("plug", "87654321", 5));
        // Disconnecting one device closes only its connection. After a reconnect,
        // disconnAllDevices closes both (a for the second time), and the database row stays.
        dc.disconnDevice(VER, GUEST, a.uuid);
        waitFor(() -> a.closedConnections.get() == 1);
        assertEquals(0, b.closedConnections.get());

        connect(a);
        dc.disconnAllDevices();
        waitFor(() -> a.closedConnections.get() == 2 && b.closedConnections.get() == 1);
        assertNotNull(db.queryDevice(VER, a.uuid, GUEST));
        // Finally, no SendSocket or RcvSocket thread may still be running.
        waitFor(() -> !Messages.threadsRun(SendSocket.class.getName(), RcvSocket.class.getName()));
    }

    @Test
    public void deleteClosesTheConnectionsAndRemovesTheRows() throws Exception {
        dc = new DeviceControl(ctx, app);
        Device a = connect(devices.addDevice("lamp", "12345678", 3));
        Device b = connect(devices.addDevice("plug", "87654321", 5));
        // Deleting closes the connection as a disconnect does and also removes the row, while the
        // other device's row stays.
        dc.deleteDevice(VER, GUEST, a.uuid);
        waitFor(() -> a.closedConnections.get() == 1);
        assertNull(db.queryDevice(VER, a.uuid, GUEST));
        assertNotNull(db.queryDevice(VER, b.uuid, GUEST));

        connect(a);
        // deleteAllDevices removes the rows of both of the guest user's devices.
        dc.deleteAllDevices(VER, GUEST);
        waitFor(() -> a.closedConnections.get() == 2 && b.closedConnections.get() == 1);
        assertNull(db.queryDevice(VER, a.uuid, GUEST));
        assertNull(db.queryDevice(VER, b.uuid, GUEST));
    }

    @Test
    public void queryDbLogsTablesAndClearProgressStopsTheSearch() throws Exception {
        devices.addDevice("lamp", "12345678", 3);
        devices.start();
        dc = new DeviceControl(ctx, app);
        connect(devices.addDevice("plug", "87654321", 5));
        dc.queryDB();
        // queryDB writes the user and device tables to the log under the tag QueryDB.
        String log = ShadowLog.getLogsForTag("QueryDB").toString();
        assertTrue(log.contains("User [") && log.contains("TBDevice ["));

        dc.startSearchDevices();
        waitFor(() -> devices.asks.get() > 0);
        // After clearProgress the search must stop: the asks count read 300 ms later must not grow
        // over the next 500 ms.
        dc.disconnAllDevices();
        dc.clearProgress();
        dc = null;
        Messages.pump(300);
        int asks = devices.asks.get();
        Messages.pump(500);
        assertEquals(asks, devices.asks.get());
    }
}
