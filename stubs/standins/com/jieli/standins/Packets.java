package com.jieli.standins;

import com.cyritra.tools.SendPro;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/** STAND-IN helpers: JL packet framing for the device and cloud stand-ins, built on the SDK's SendPro. */
final class Packets {
    private static final SendPro SEND_PRO = new SendPro();

    private Packets() {
    }

    /** One whole JL packet from a TCP stream: the 20-byte head, then the rest of its length. */
    static byte[] read(DataInputStream in) throws IOException {
        byte[] head = new byte[20];
        in.readFully(head);
        int length = ((head[4] & 0xff) << 8) | (head[5] & 0xff);
        byte[] pkt = Arrays.copyOf(head, Math.max(length, 20));
        in.readFully(pkt, 20, pkt.length - 20);
        return pkt;
    }

    /** "JL" mode and the CRC32 of all before the last four bytes, XOR UtilsNet.CRC32TOTAG. */
    static boolean isValid(byte[] pkt) {
        if (pkt.length < 24 || pkt[0] != 0x4a || pkt[1] != 0x4c) {
            return false;
        }
        byte[] crc = crc(Arrays.copyOf(pkt, pkt.length - 4));
        return Arrays.equals(crc, Arrays.copyOfRange(pkt, pkt.length - 4, pkt.length));
    }

    static int type(byte[] pkt) {
        return pkt[16] & 0xff;
    }

    static synchronized byte[] crc(byte[] body) {
        return SEND_PRO.proCrc32(body);
    }

    static byte[] withCrc(byte[] body) {
        return concat(body, crc(body));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static void startThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
