package com.jieli.standins;

import com.cyritra.data.DeviceData;
import com.cyritra.tools.RcvPro;
import com.cyritra.tools.SendPro;
import com.cyritra.tools.UtilsNet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN, not the real cloud server: a TCP server on {@code net.server.ip}:3478 for the tests. It keeps users
 * and their bound devices (uuid, drid, key as sent) in memory and answers the SDK's account commands in the
 * layouts that WlanDeviceControl reads, all packets built with the SDK's SendPro and DeviceData. It relays a
 * user's data packet (command 6) back as the device's data (command 7), and pushes online/offline notices.
 */
public class CloudServerStandIn {
    private static final int FIRST_DRID = 0x100;

    private static class User {
        final byte[] pwdHash;
        final int srid;
        final Map<String, byte[]> keys = new LinkedHashMap<String, byte[]>();

        User(byte[] pwdHash, int srid) {
            this.pwdHash = pwdHash;
            this.srid = srid;
        }
    }

    private class Session {
        final OutputStream out;
        User user;
        /** The head of the request last answered: its version, srid, drid and sequence head the answer. */
        RcvPro request;

        Session(OutputStream out) {
            this.out = out;
        }

        synchronized void send(byte[] pkt) throws IOException {
            out.write(pkt);
            out.flush();
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Integer> drids = new LinkedHashMap<String, Integer>();
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
    private final ServerSocket server;
    /** The user data packets received; while withholdConfirms is set, they are relayed unconfirmed. */
    public final AtomicInteger userData = new AtomicInteger();
    public volatile boolean withholdConfirms;

    public CloudServerStandIn() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(UtilsNet.NET_SERVER_IP),
                UtilsNet.NET_SERVER_PORT));
        Packets.startThread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        sockets.add(socket);
                        Packets.startThread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    /** The connections the SDK has open to this server. */
    public int openConnections() {
        int open = 0;
        for (Socket s : sockets) {
            open += s.isClosed() ? 0 : 1;
        }
        return open;
    }

    public void close() throws IOException {
        server.close();
        for (Socket s : sockets) {
            s.close();
        }
    }

    /**
     * A device reports to the server: it becomes known (gets a drid) and each session whose user has it bound
     * gets the notice (command 8): drid and status 1 online, 0 offline.
     */
    public synchronized void deviceOnline(String uuid, boolean online) throws IOException {
        int drid = drid(uuid);
        byte[] notice = Packets.concat(new SendPro().contructIntTo4B(drid), new SendPro().contructIntTo4B(online ? 1 : 0));
        for (Session s : sessions) {
            if (s.user != null && s.user.keys.containsKey(uuid)) {
                s.send(answer(s.request, UtilsNet.INFORM, tlv(UtilsNet.SOCKET_STATE, notice)));
            }
        }
    }

    /** The key a user's binding holds, as the SDK sent it (encrypted with AESTest.encrypt); null when none. */
    public synchronized byte[] boundKey(String user, String uuid) {
        User u = users.get(user);
        return u == null ? null : u.keys.get(uuid);
    }

    public synchronized boolean isBound(String user, String uuid) {
        User u = users.get(user);
        return u != null && u.keys.containsKey(uuid);
    }

    private synchronized int drid(String uuid) {
        Integer drid = drids.get(uuid);
        if (drid == null) {
            drid = FIRST_DRID + drids.size();
            drids.put(uuid, drid);
        }
        return drid;
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Session session = new Session(socket.getOutputStream());
            sessions.add(session);
            while (true) {
                byte[] pkt = Packets.read(in);
                if (Packets.isValid(pkt)) {
                    byte[] reply = handle(session, pkt);
                    if (reply != null) {
                        session.send(reply);
                    }
                }
            }
        } catch (IOException e) {
            try {
                socket.close(); // the SDK closed the connection
            } catch (IOException ignored) {
            }
        }
    }

    private byte[] handle(Session session, byte[] pkt) {
        RcvPro head = RcvPro.createRcvSrPro(pkt);
        int type = Packets.type(pkt);
        byte[] confirm = new DeviceData().confirmBaos(true, head.SrVersion, head.SrDrid, head.SrSrid, head.SrSid);
        if (type == 0x04) {
            return confirm;
        }
        if (type == 0x03 && head.SrCmd == UtilsNet.SEND_USER_DATA) {
            userData.incrementAndGet();
            // acting for the device: the same payload back as device data, srid and drid swapped
            byte[] charter = head.SrCharterBuf;
            SendPro sendPro = new SendPro();
            byte[] relay = sendPro.proNetSrSendHead(head.SrVersion, 24 + charter.length, head.SrDrid, head.SrSrid,
                    UtilsNet.SEND_DEV_DATA, head.SrSid & 0xffffff, UtilsNet.CODE_INITATIVE_SEND);
            return Packets.concat(withholdConfirms ? new byte[0] : confirm, Packets.withCrc(Packets.concat(relay, charter)));
        }
        if (type != 0x00) {
            return null;
        }
        Map<Short, byte[]> tlvs = readTlvs(head.SrCharterBuf);
        synchronized (this) {
            session.request = head;
            return command(session, head.SrCmd, tlvs);
        }
    }

    private byte[] command(Session session, short cmd, Map<Short, byte[]> tlvs) {
        String name = tlvs.containsKey(UtilsNet.USERNAME) ? new String(tlvs.get(UtilsNet.USERNAME)) : null;
        byte[] pwd = tlvs.get(UtilsNet.PWD);
        byte[] uuids = tlvs.get(UtilsNet.UUID);
        User user = session.user;
        RcvPro request = session.request;
        switch (cmd) {
            case UtilsNet.REGISTER:
                if (users.containsKey(name)) {
                    return error(request, cmd, UtilsNet.ERR_USERNAME_EXISTED);
                }
                users.put(name, new User(pwd, users.size() + 1));
                return answer(request, cmd, tlv(UtilsNet.USERNAME, ("registered " + name).getBytes()));
            case UtilsNet.LOGIN:
                User u = users.get(name);
                if (u == null || !Arrays.equals(u.pwdHash, pwd)) {
                    return error(request, cmd, UtilsNet.ERR_CERTIFICATE_NOT_OK);
                }
                session.user = u;
                byte[] life = Packets.concat(new SendPro().contructIntTo4B(u.srid), new SendPro().contructIntTo4B(3600));
                return answer(request, cmd, Packets.concat(tlv(UtilsNet.LIFETIME, life), tlv(UtilsNet.USERNAME, name.getBytes())));
            case UtilsNet.BIND_DEV:
                ByteArrayOutputStream entries = new ByteArrayOutputStream();
                for (int i = 0; i + 24 <= uuids.length; i += 24) {
                    String uuid = RcvPro.byteToHexString(Arrays.copyOfRange(uuids, i, i + 24));
                    Integer drid = drids.get(uuid);
                    if (drid != null && user != null) {
                        byte[] key = tlvs.containsKey(UtilsNet.PWD) ? pwd : user.keys.get(uuid);
                        user.keys.put(uuid, key);
                    }
                    entries.write(uuids, i, 24);
                    entries.write(new SendPro().contructIntTo4B(drid == null || user == null ? -1 : drid), 0, 4);
                }
                return answer(request, cmd, tlv(UtilsNet.UUID, entries.toByteArray()));
            case UtilsNet.UPDATEBIND:
                String updated = RcvPro.byteToHexString(uuids);
                if (user == null || !user.keys.containsKey(updated)) {
                    return error(request, cmd, UtilsNet.ERR_UNKOWN_DATA_PACKAGE);
                }
                user.keys.put(updated, pwd);
                return answer(request, cmd, Packets.concat(tlv(UtilsNet.UUID, uuids), tlv(UtilsNet.PWD, pwd)));
            case UtilsNet.DELETEBIND:
                if (user != null) {
                    user.keys.remove(RcvPro.byteToHexString(uuids));
                }
                return answer(request, cmd, tlv(UtilsNet.UUID, uuids));
            case UtilsNet.DOWNFILE:
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (Map.Entry<String, byte[]> e : user == null ? new LinkedHashMap<String, byte[]>().entrySet()
                        : user.keys.entrySet()) {
                    if (e.getValue() != null) {
                        byte[] uuid = new SendPro().hexStr2Bytes(e.getKey());
                        all.write(uuid, 0, uuid.length);
                        all.write(e.getValue(), 0, 16);
                    }
                }
                return answer(request, cmd, tlv(UtilsNet.UUID, all.toByteArray()));
            default:
                return error(request, cmd, UtilsNet.ERR_UNKOWN_CMD);
        }
    }

    /** The SDK's TLVs: tag, length, value padded to four bytes. */
    private static Map<Short, byte[]> readTlvs(byte[] buf) {
        Map<Short, byte[]> tlvs = new LinkedHashMap<Short, byte[]>();
        SendPro sendPro = new SendPro();
        for (int i = 0; i + 4 <= buf.length; ) {
            short tag = sendPro.byteTOshort(Arrays.copyOfRange(buf, i, i + 2));
            int len = SendPro.bytesToInt(Arrays.copyOfRange(buf, i + 2, i + 4));
            tlvs.put(tag, Arrays.copyOfRange(buf, i + 4, Math.min(buf.length, i + 4 + len)));
            i += 4 + sendPro.calu4(len);
        }
        return tlvs;
    }

    private static byte[] tlv(short tag, byte[] value) {
        SendPro sendPro = new SendPro();
        return Packets.concat(Packets.concat(sendPro.contructShort(tag), sendPro.contructIntTo2B(value.length)), value);
    }

    private static byte[] error(RcvPro request, short cmd, short code) {
        return answer(request, cmd, tlv(UtilsNet.ERROR, new SendPro().contructShort(code)));
    }

    /** A cloud answer: type 0x00, the request's version, srid, drid and sequence, the command, then the TLVs. */
    private static byte[] answer(RcvPro request, short cmd, byte[] tlvs) {
        byte[] head = new SendPro().proNetSrSendHead(request.SrVersion, 24 + tlvs.length, request.SrSrid,
                request.SrDrid, cmd, request.SrSid & 0xffffff, (byte) 0x00);
        return Packets.withCrc(Packets.concat(head, tlvs));
    }
}
