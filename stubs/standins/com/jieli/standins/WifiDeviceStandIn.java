package com.jieli.standins;

import com.cyritra.code.AESTest;
import com.cyritra.data.DeviceData;
import com.cyritra.tools.RcvPro;
import com.cyritra.tools.SendPro;
import com.cyritra.tools.UtilsWlan;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN, not a real device: plays one or more JieLi Wi-Fi devices on this machine for the tests and the
 * example. It answers the SDK's discovery ASK on {@code wlan.server.ip}:1920 and serves each device's TCP
 * connection in the JL packet format, built with the SDK's own SendPro, RcvPro, DeviceData and AESTest.
 */
public class WifiDeviceStandIn {

    /** One device: its uuid, activation code, current key and TCP port. */
    public static class Device {
        public final String name;
        public final String uuid;
        public final int devClass;
        public volatile String key;
        public volatile boolean silent;
        public final AtomicInteger closedConnections = new AtomicInteger();
        final byte[] uuidBytes = new byte[24];
        final ServerSocket server;

        Device(String name, String activationCode, int devClass, InetAddress address) throws IOException {
            this.name = name;
            this.devClass = devClass;
            this.key = activationCode + "00000000";
            new Random().nextBytes(uuidBytes);
            uuid = RcvPro.byteToHexString(uuidBytes);
            server = new ServerSocket(0, 10, address);
        }

        public int port() {
            return server.getLocalPort();
        }

        /** Goes silent (answers nothing) or speaks again. */
        public void stop(boolean stopped) {
            silent = stopped;
        }
    }

    private static final long MIN_ANSWER_GAP_MS = 300;

    private final InetAddress address;
    private final List<Device> devices = new ArrayList<Device>();
    private final Map<SocketAddress, Long> lastAnswer = new HashMap<SocketAddress, Long>();
    private DatagramSocket udp;
    private volatile boolean closed;
    /** The discovery ASKs received. */
    public final AtomicInteger asks = new AtomicInteger();

    public WifiDeviceStandIn() throws IOException {
        address = InetAddress.getByName(UtilsWlan.SERVER_IP);
    }

    public Device addDevice(String name, String activationCode, int devClass) throws IOException {
        final Device device = new Device(name, activationCode, devClass, address);
        devices.add(device);
        Packets.startThread(new Runnable() {
            public void run() {
                while (!closed) {
                    try {
                        final Socket socket = device.server.accept();
                        Packets.startThread(new Runnable() {
                            public void run() {
                                serve(device, socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        return device;
    }

    /** Listens for the discovery ASK. */
    public void start() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(address, UtilsWlan.SERVER_PORT));
        Packets.startThread(new Runnable() {
            public void run() {
                byte[] buf = new byte[1024];
                while (!closed) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        udp.receive(packet);
                        byte[] ask = Arrays.copyOf(packet.getData(), packet.getLength());
                        if (!Packets.isValid(ask) || Packets.type(ask) != 0x01) {
                            continue;
                        }
                        asks.incrementAndGet();
                        if (mayAnswer(packet.getSocketAddress())) {
                            for (Device device : devices) {
                                byte[] answer = discoveryAnswer(device);
                                udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                            }
                        }
                    } catch (Exception e) {
                        if (closed) {
                            return;
                        }
                    }
                }
            }
        });
    }

    public void close() {
        closed = true;
        if (udp != null) {
            udp.close();
        }
        for (Device device : devices) {
            try {
                device.server.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized boolean mayAnswer(SocketAddress sender) {
        long now = System.currentTimeMillis();
        Long last = lastAnswer.get(sender);
        if (last != null && now - last < MIN_ANSWER_GAP_MS) {
            return false;
        }
        lastAnswer.put(sender, now);
        return true;
    }

    // type 0x06 answer: TLV of the AES of [type][num][cmd][len][port, ip, uuid, class count, class/num, name]
    private byte[] discoveryAnswer(Device device) throws Exception {
        SendPro sendPro = new SendPro();
        byte[] name = device.name.getBytes("UTF-8");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(sendPro.contructIntTo2B(device.port()));
        data.write(address.getAddress());
        data.write(device.uuidBytes);
        data.write(sendPro.contructIntTo2B(1));
        data.write(sendPro.contructIntTo2B(device.devClass));
        data.write(sendPro.contructIntTo2B(1));
        data.write(name.length);
        data.write(name);
        byte[] plain = new DeviceData().combindData(new byte[10], data.toByteArray());
        System.arraycopy(sendPro.contructIntTo4B(data.size()), 0, plain, 6, 4);
        byte[] tlv = sendPro.proCharterByte((short) 0x13, AESTest.encrypt(plain));
        byte[] head = sendPro.proUDPHead(1, 24 + tlv.length, 1, (byte) 0x06);
        return Packets.withCrc(Packets.concat(head, tlv));
    }

    private void serve(Device device, Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            DeviceData deviceData = new DeviceData();
            while (true) {
                byte[] pkt = Packets.read(in);
                if (device.silent || !Packets.isValid(pkt)) {
                    continue;
                }
                byte[] reply = answer(device, deviceData, pkt);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            device.closedConnections.incrementAndGet();
        }
    }

    private byte[] answer(Device device, DeviceData deviceData, byte[] pkt) {
        SendPro sendPro = new SendPro();
        RcvPro head = RcvPro.createRcvSrPro(pkt);
        int type = Packets.type(pkt);
        byte[] confirm = deviceData.confirmBaos(false, head.SrVersion, head.SrDrid, head.SrSrid, head.SrSid);
        if (type == 0x04) {
            return confirm;
        }
        if (type != 0x03 && type != 0x13 && type != 0x09 && type != 0x19) {
            return null;
        }
        boolean plainText = (type & 0x10) != 0;
        boolean bigData = (type & 0x0f) == 0x09;
        try {
            int length = ((pkt[22] & 0xff) << 8) | (pkt[23] & 0xff);
            byte[] value = Arrays.copyOfRange(pkt, 24, 24 + length);
            byte[] payload = plainText ? value : AESTest.decryptTCP(value, device.key.getBytes());
            RcvPro cmd = RcvPro.createRcvDecodeData(payload);
            byte[] data = cmd.SrDevBuf;
            if (cmd.SrDevClass == 0 && cmd.SrDevNum == 0 && cmd.SrDevCMD == 0 && data != null) {
                device.key = new String(data);
            } else if (data != null) {
                data = reversed(data);
            }
            byte[] out = deviceData.combindData(sendPro.contructIntTo2B(cmd.SrDevClass),
                    sendPro.contructIntTo2B(cmd.SrDevNum), cmd.SrDevCMD, data);
            byte[] reply = deviceData.giveTheDataValue(out, device.uuid, device.key.getBytes(), false,
                    head.SrVersion, 0, 0, plainText, bigData);
            return (type & 0x0f) == 0x03 ? Packets.concat(confirm, reply) : reply;
        } catch (Exception e) {
            return confirm;
        }
    }

    private static byte[] reversed(byte[] data) {
        byte[] r = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            r[i] = data[data.length - 1 - i];
        }
        return r;
    }
}
