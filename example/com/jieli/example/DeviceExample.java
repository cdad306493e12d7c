/*
 * Runs DeviceControl end to end under Robolectric against a devices object holding one device:
 * search, add, key activation, one command and its reply, then disconnect and close. After each
 * SDK call, a loop runs the main looper until the handler sets the matching field, so each step
 * starts only after the previous step's message arrives. The handler prints every message and is
 * the only writer of found, connected, keyed and answer.
 */
package com.jieli.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyritra.db.bean.DDevices;
import com.cyritra.tools.UtilsWlan;
import com.jieli.api.DeviceControl;
import com.jieli.standins.WifiDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * An app's part with DeviceControl, against the device stand-in: search, add the device found, activate its
 * key, send one command, print each message the SDK posts, clear up. Run: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceExample {
    private static final String USER = "guest";
    private DDevices found;
    private boolean connected;
    private boolean keyed;
    private byte[] answer;

    @Test
    public void run() throws Exception {
        WifiDeviceStandIn devices = new WifiDeviceStandIn();
        devices.addDevice("lamp", "12345678", 3);
        devices.start();

        // Bound to the main looper, so messages are handled only while runLooper idles it.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                System.out.println(String.format("SDK message what=0x%04x arg1=%d obj=%s", msg.what, msg.arg1, msg.obj));
                if (msg.what == UtilsWlan.DEVS_MSG) {
                    // Only the first listed device is kept, and any later device-list message
                    // replaces it.
                    found = ((List<DDevices>) msg.obj).get(0);
                } else if (msg.what == UtilsWlan.CONN_STATUS_MSG && msg.arg1 == 3) {
                    connected = true;
                } else if (msg.what == UtilsWlan.KEY_STATUS_MSG) {
                    // Any other arg1 value sets keyed back to false, so the wait below keeps
                    // going.
                    keyed = msg.arg1 == 1;
                } else if (msg.what == UtilsWlan.DEV_CMD_MSG && msg.arg1 == 12) {
                    // The reply bytes come in the Bundle under "tcp_app_buf"; command messages
                    // with other arg1 values are ignored.
                    answer = ((Bundle) msg.obj).getByteArray("tcp_app_buf");
                }
            }
        };
        Context ctx = RuntimeEnvironment.getApplication();
        DeviceControl control = new DeviceControl(ctx, handler);

        control.startSearchDevices();
        // None of these waits has a timeout; each one ends only when its field changes.
        while (found == null) {
            runLooper();
        }
        control.stopSearchDevices();
        System.out.println("found " + found.getDBdeviceName() + " " + found.getDBuuid() + " at " + found.getDBip() + ":" + found.getDBport());

        // Later calls reuse the same 1, USER and found uuid to address this device.
        control.addDevice(1, USER, found.getDBuuid(), found.getDBip(), found.getDBport());
        while (!connected) {
            runLooper();
        }
        control.sendActKeyCmd(1, USER, found.getDBuuid(), "12345678");
        while (!keyed) {
            runLooper();
        }
        control.sendCmdBuf(1, USER, found.getDBuuid(), 3, 1, (short) 1, "hello".getBytes());
        while (answer == null) {
            runLooper();
        }
        System.out.println("device answered: " + new String(answer));

        control.disconnAllDevices();
        control.clearProgress();
        devices.close();
    }

    /**
     * Advances the paused main looper by 20 ms to run any messages that are due, then sleeps 20 ms
     * of real time so other threads can post more.
     */
    private static void runLooper() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }
}
