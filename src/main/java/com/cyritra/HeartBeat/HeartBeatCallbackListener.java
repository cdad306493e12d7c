/*
 * Defines the callbacks used to report a failed WLAN or net device heartbeat.
 */
package com.cyritra.HeartBeat;

import com.cyritra.device.DeviceFoo;

public interface HeartBeatCallbackListener {
     void onWlanDeviceHeartBeatStop(DeviceFoo dev);
     void onNetDeviceHeartBeatStop(DeviceFoo dev);
}
