/*
 * Drives DeviceControl through account work against a cloud server and Wi-Fi devices that the test
 * runs itself: register, login, bind, bind update, unbind, download and server notices. Each test
 * waits on the Messages sink for an expected what, code and payload. It reads the local database
 * through OrmLiteDbOP and the server's records through cloud. The helpers chain: keyed connects
 * and activates a device locally, bound marks it online and binds it, and remote moves a keyed
 * device onto the server path.
 */
package com.jieli.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.cyritra.code.AESTest;
import com.cyritra.db.OrmLiteDbOP;
import com.cyritra.db.bean.DbDevices;
import com.cyritra.tools.UtilsNet;
import com.cyritra.tools.UtilsWlan;
import com.jieli.standins.CloudServerStandIn;
import com.jieli.standins.WifiDeviceStandIn;
import com.jieli.standins.WifiDeviceStandIn.Device;
import com.jieli.testing.Messages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    private static final String PWD = "secret";
    /**
     * These are the connection-status codes the tests await for a dropped device and for a bound
     * one.
     */
    private static final int DISCONNECTED = 8, BOUND = 7;

    private Context ctx;
    private Messages app;
    private DeviceControl dc;
    private CloudServerStandIn cloud;
    private WifiDeviceStandIn devices;
    private OrmLiteDbOP db;
    private String user;
    /**
     * This version goes with every call; twoAccountsLogInOneAfterTheOtherAndEachBinds changes it
     * before anything is sent.
     */
    private int ver = 1;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        app = new Messages();
        cloud = new CloudServerStandIn();
        devices = new WifiDeviceStandIn();
        db = new OrmLiteDbOP(ctx);
        user = "user" + System.nanoTime();
        // cloud is created before DeviceControl, because building DeviceControl already reaches
        // for the server. With no server, anUnreachableServerIsReportedAndNotUsed gets status 6
        // instead of the 5 awaited here.
        dc = new DeviceControl(ctx, app);
        app.await(UtilsWlan.CONN_STATUS_MSG, 5, null);
    }

    @After
    public void tearDown() throws Exception {
        // dc is null when a test has already cleared and dropped it, so tearDown skips that
        // instance.
        if (dc != null) {
            dc.disconnAllDevices();
            dc.clearProgress();
        }
        devices.close();
        cloud.close();
    }

    private void login() {
        dc.sendRegisterCmd(ver, user, PWD);
        // The register reply carries the server's text, here "registered " followed by the name;
        // the login reply carries the name itself.
        app.await(UtilsNet.REGISTER_USER, 11, "registered " + user);
        dc.sendLoginCmd(ver, user, PWD);
        app.await(UtilsNet.LOGIN_USER, 12, user);
    }

    private Device keyed() throws Exception {
        Device d = devices.addDevice("lamp", "12345678", 3);
        dc.addDevice(ver, user, d.uuid, UtilsWlan.SERVER_IP, d.port());
        app.await(UtilsWlan.CONN_STATUS_MSG, 3, d.uuid);
        // The helper polls for the database row instead of taking status 3 as proof that the row
        // is stored.
        Messages.waitFor(() -> db.queryDevice(ver, d.uuid, user) != null);
        dc.sendActKeyCmd(ver, user, d.uuid, "12345678");
        app.await(UtilsWlan.KEY_STATUS_MSG, 1, d.uuid);
        return d;
    }

    private Device bound(Device d) throws Exception {
        // The device is marked online on the server first; bindOneDeviceAndRefuseAnUnknownOne
        // shows that a device never reported online is refused with error 23.
        cloud.deviceOnline(d.uuid, true);
        dc.sendBindCmd(ver, user, d.uuid);
        app.await(UtilsWlan.CONN_STATUS_MSG, BOUND, d.uuid);
        return d;
    }

    /** A device bound on the server but not connected here: WlanDeviceControl makes it a net device. */
    private Device remote() throws Exception {
        Device d = keyed();
        // Waiting until the device counts one closed connection makes sure the local link is gone
        // before binding starts.
        dc.disconnDevice(ver, user, d.uuid);
        Messages.waitFor(() -> d.closedConnections.get() == 1);
        return bound(d);
    }

    @Test
    public void registerAnswersTheServersTextAndRefusesGuest() {
        dc.sendRegisterCmd(ver, user, PWD);
        app.await(UtilsNet.REGISTER_USER, 11, "registered " + user);
        dc.sendRegisterCmd(ver, UtilsNet.GUESTUSER, PWD);
        // The guest name cannot be registered; the refusal arrives as error 24.
        app.await(UtilsNet.CONN_ERROR, 24, null);
    }

    @Test
    public void loginStoresTheUserAndItsSrid() {
        dc.sendRegisterCmd(ver, user, PWD);
        app.await(UtilsNet.REGISTER_USER, 11, "registered " + user);
        dc.sendLoginCmd(ver, user, "wrong");
        // A wrong password yields error 22. After the correct login that follows, the stored user
        // row carries a positive srid.
        app.await(UtilsNet.CONN_ERROR, 22, null);

        dc.sendLoginCmd(ver, user, PWD);
        app.await(UtilsNet.LOGIN_USER, 12, user);
        assertTrue(db.queryUser(ver, user).getDBSrid() > 0);
    }

    @Test
    public void twoAccountsLogInOneAfterTheOtherAndEachBinds() throws Exception {
        // Both accounts use version 2 here. The second login runs on the same DeviceControl, and
        // afterwards both bindings and both user rows remain.
        ver = 2;
        login();
        String first = user;
        Device a = bound(keyed());
        user = "second" + System.nanoTime();
        login();
        Device b = bound(keyed());
        assertTrue(cloud.isBound(first, a.uuid) && cloud.isBound(user, b.uuid));
        assertNotNull(db.queryUser(ver, first));
        assertNotNull(db.queryUser(ver, user));
    }

    @Test
    public void bindOneDeviceAndRefuseAnUnknownOne() throws Exception {
        login();
        Device d = bound(keyed());
        assertTrue(cloud.isBound(user, d.uuid));

        // This device is connected and keyed but never reported online, so binding fails with
        // error 23 and the server records no binding.
        Device unknown = keyed();
        dc.sendBindCmd(ver, user, unknown.uuid);
        app.await(UtilsNet.CONN_ERROR, 23, null);
        assertFalse(cloud.isBound(user, unknown.uuid));
    }

    @Test
    public void bindAllDevicesOfTheUser() throws Exception {
        login();
        Device a = keyed();
        Device b = keyed();
        cloud.deviceOnline(a.uuid, true);
        cloud.deviceOnline(b.uuid, true);
        // bindDevices binds the user's stored devices in one call; here both a and b each get a
        // bound status.
        dc.bindDevices(ver, user);
        app.await(UtilsWlan.CONN_STATUS_MSG, BOUND, a.uuid);
        app.await(UtilsWlan.CONN_STATUS_MSG, BOUND, b.uuid);
        assertTrue(cloud.isBound(user, a.uuid) && cloud.isBound(user, b.uuid));
    }

    @Test
    public void updateBindingStoresTheServersKey() throws Exception {
        login();
        Device d = bound(keyed());
        dc.sendChangeKeyCmd(ver, user, d.uuid, "abcdefgh");
        app.await(UtilsWlan.KEY_STATUS_MSG, 2, d.uuid);
        dc.sendBindUpdateCmd(ver, user, d.uuid);
        app.await(UtilsNet.BIND_DEVICE, 2, d.uuid);
        // The server holds the key encrypted under AESTest's fixed key. The 8-character "abcdefgh"
        // is stored padded with eight '0' characters to one 16-byte block, and it matches the
        // local decrypt key.
        assertEquals("abcdefgh00000000", new String(AESTest.decrypt(cloud.boundKey(user, d.uuid))));
        assertEquals("abcdefgh00000000", db.queryDeviceDekey(ver, user, d.uuid));
    }

    @Test
    public void updateOfARemoteDeviceKeepsItsDridForTheOfflineNotice() throws Exception {
        login();
        Device d = remote();
        // A bind update must leave the drid of a device reached through the server unchanged. The
        // later offline notice still ends in DISCONNECTED for this uuid.
        int drid = db.queryDeviceDrid(ver, d.uuid, user);
        dc.sendBindUpdateCmd(ver, user, d.uuid);
        app.await(UtilsNet.BIND_DEVICE, 2, d.uuid);
        assertEquals(drid, db.queryDeviceDrid(ver, d.uuid, user));
        cloud.deviceOnline(d.uuid, false);
        app.await(UtilsWlan.CONN_STATUS_MSG, DISCONNECTED, d.uuid);
    }

    @Test
    public void unbindDropsTheDevice() throws Exception {
        login();
        Device d = bound(keyed());
        dc.sendBindDelCmd(ver, user, d.uuid);
        app.await(UtilsWlan.CONN_STATUS_MSG, DISCONNECTED, d.uuid);
        assertFalse(cloud.isBound(user, d.uuid));

        // Clearing first keeps the await below from matching an older error. A command to the
        // unbound device then fails with error 0.
        app.all.clear();
        dc.sendCmdBuf(ver, user, d.uuid, 3, 1, (short) 1, new byte[]{1});
        app.await(UtilsNet.CONN_ERROR, 0, null);
    }

    @Test
    public void downloadStoresTheUsersDevicesWithTheirKeys() throws Exception {
        login();
        Device a = bound(keyed());
        Device b = bound(keyed());
        // Local device rows are deleted first, so the two rows found afterwards can only come from
        // the download.
        db.delDevsOfUser(ver, user);
        dc.sendDownloadCmd(ver, user, PWD);
        app.await(UtilsNet.DOWN_FINISH, 1, "download ok");

        List<DbDevices> stored = db.queryDevices(ver, user);
        assertEquals(2, stored.size());
        for (DbDevices dev : stored) {
            assertTrue(Arrays.asList(a.uuid, b.uuid).contains(dev.getDBuuid()));
            // Each key comes back as the activation key 12345678, padded with zeros to 16
            // characters.
            assertEquals("1234567800000000", dev.getDBdkey());
        }
    }

    @Test
    public void serverNoticesReachTheAppAndOfflineDropsTheDevice() throws Exception {
        login();
        Device d = remote();
        // An online notice for a bound device reaches the app as Sr_INFORM 7 with the text "device
        // online"; an offline notice drops the device with DISCONNECTED.
        cloud.deviceOnline(d.uuid, true);
        app.await(UtilsNet.Sr_INFORM, 7, "device online");
        cloud.deviceOnline(d.uuid, false);
        app.await(UtilsWlan.CONN_STATUS_MSG, DISCONNECTED, d.uuid);
    }

    @Test
    public void remoteDeviceIsKeyedAndCommandedThroughTheServer() throws Exception {
        login();
        Device d = remote();
        dc.sendActKeyCmd(ver, user, d.uuid, "87654321");
        // Activation through the server reports key status 2 and stores the same zero-padded key
        // as a local activation does.
        app.await(UtilsWlan.KEY_STATUS_MSG, 2, d.uuid);
        assertEquals("8765432100000000", db.queryDeviceDekey(ver, user, d.uuid));

        dc.sendCmdBuf(ver, user, d.uuid, 3, 1, (short) 7, new byte[]{1, 2, 3});
        Bundle b = (Bundle) app.await(UtilsWlan.DEV_CMD_MSG, 12, null).obj;
        assertEquals(3, b.getInt("tcp_class"));
        assertEquals(1, b.getInt("tcp_num"));
        assertEquals(7, b.getShort("tcp_app_cmd"));
        assertEquals(d.uuid, b.getString("tcp_uuid"));

        // With confirmations held back, a single command must lead to at least two more user-data
        // frames at the server than were counted before it.
        cloud.withholdConfirms = true;
        int sent = cloud.userData.get();
        dc.sendCmdBuf(ver, user, d.uuid, 3, 1, (short) 8, new byte[]{4});
        Messages.waitFor(() -> cloud.userData.get() >= sent + 2);
    }

    @Test
    public void aServerThatClosesIsReportedAndTheNextRegisterReconnects() throws Exception {
        // The test waits until the server holds the connection made in setUp, closes the server,
        // and expects status 6. A new server object replaces the field so that tearDown closes it,
        // and login must reconnect to succeed.
        Messages.waitFor(() -> cloud.openConnections() == 1);
        cloud.close();
        app.await(UtilsWlan.CONN_STATUS_MSG, 6, null);
        cloud = new CloudServerStandIn();
        login();
    }

    @Test
    public void anUnreachableServerIsReportedAndNotUsed() throws Exception {
        dc.clearProgress();
        cloud.close();
        // The 200 ms pump lets the old connection wind down before messages are cleared, so the
        // checks below see only what the new DeviceControl sends.
        Messages.pump(200);
        app.all.clear();
        dc = new DeviceControl(ctx, app);
        Messages.waitFor(() -> app.all.stream().anyMatch(m -> m.what == UtilsWlan.CONN_STATUS_MSG && m.arg2 == 6));
        // Status 5 must not appear, and a login on this instance fails with error -3 instead of
        // reaching a server.
        assertNull(app.find(UtilsWlan.CONN_STATUS_MSG, 5, null));
        dc.sendLoginCmd(ver, user, PWD);
        app.await(UtilsNet.CONN_ERROR, -3, null);
    }

    @Test
    public void clearProgressClosesTheCloudConnection() {
        Messages.waitFor(() -> cloud.openConnections() == 1);
        dc.clearProgress();
        // dc is dropped so tearDown does not clear it a second time; the wait then confirms that
        // the server sees zero open connections.
        dc = null;
        Messages.waitFor(() -> cloud.openConnections() == 0);
    }
}
