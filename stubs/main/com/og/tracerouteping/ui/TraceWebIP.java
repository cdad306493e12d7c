package com.og.tracerouteping.ui;

/**
 * Stand-in for TraceWebIP of the TraceroutePing app, outside code that no
 * registry serves. WlanDeviceControl only declares a field of this type.
 */
public class TraceWebIP {
}
