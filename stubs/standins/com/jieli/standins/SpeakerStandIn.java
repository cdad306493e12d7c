package com.jieli.standins;

import com.jieli.multidevice.playctrl.util.IPlayersCommon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN, not real speakers: plays one or more speakers of MultideviceHub on this machine, each from its own
 * loopback address (127.0.0.4, 127.0.0.5, ...), listening for the hub's broadcasts on
 * {@code play.broadcast.ip}:1990. A speaker connects its command and data sockets on ACTIVE or REPLY and follows
 * the hub's commands. Its "decoder" plays {@link #BYTES_PER_MS} bytes a millisecond: its time advances while it
 * plays, and a seek to a time answers the byte position of that time.
 */
public class SpeakerStandIn implements IPlayersCommon {
    public static final int BYTES_PER_MS = 16;

    public class Speaker {
        public final String name;
        public final String key;
        final InetAddress address;
        /** Each command the hub sent but its keep-alives, in order, without its terminating NUL. */
        public final List<String> received = new CopyOnWriteArrayList<String>();
        /** Added to the speaker's sync count, to make it run ahead of the others. */
        public volatile int skew;
        /** Set when the hub closed the command connection. */
        public volatile boolean closedByHub;
        /** When set, the speaker never answers START CACHE. */
        public volatile boolean ignoreStartCache;
        volatile int volume = 50;
        private Socket cmd;
        private Socket data;
        private InetAddress hub;
        private ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
        private int syncs;
        private long playedMs;
        private long playingSince = -1;

        Speaker(String name, InetAddress address) {
            this.name = name;
            this.address = address;
            this.key = address.getHostAddress();
        }

        /** The bytes received on the current data connection. */
        public synchronized byte[] data() {
            return dataBytes.toByteArray();
        }

        public synchronized boolean isConnected() {
            return cmd != null && !cmd.isClosed();
        }

        synchronized long timeMs() {
            return playedMs + (playingSince < 0 ? 0 : System.currentTimeMillis() - playingSince);
        }

        synchronized void setPlaying(boolean playing) {
            playedMs = timeMs();
            playingSince = playing ? System.currentTimeMillis() : -1;
        }

        /** Sends one command to the hub, NUL-terminated, spaced from the next as a device's messages are. */
        public synchronized void send(String message) throws IOException {
            cmd.getOutputStream().write((message + "\0").getBytes());
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** Closes the command and data sockets, as a speaker switched off. */
        public synchronized void close() throws IOException {
            if (cmd != null) {
                cmd.close();
            }
            if (data != null) {
                data.close();
            }
        }

        void connect(InetAddress hubAddress) throws IOException {
            synchronized (this) {
                if (isConnected()) {
                    return;
                }
                hub = hubAddress;
                cmd = new Socket();
                cmd.bind(new InetSocketAddress(address, 0));
                cmd.connect(new InetSocketAddress(hub, CMD_PORT));
            }
            // its name first, then the data socket once the hub has settled the command socket: the hub
            // takes a data socket whose command socket it does not know yet for a play and sends it its cache
            send("{\"sign\":4,\"name\":\"" + name + "\"}");
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reconnectData();
            final InputStream in = cmd.getInputStream();
            Packets.startThread(new Runnable() {
                public void run() {
                    byte[] buf = new byte[256];
                    try {
                        for (int len; (len = in.read(buf)) > 0; ) {
                            for (String message : new String(buf, 0, len).split("\0")) {
                                if (message.equals(CMD_RCV_KEEP_ALIVE)) {
                                    send(CMD_RCV_KEEP_ALIVE);
                                } else if (!message.isEmpty()) {
                                    received.add(message);
                                    onCommand(message);
                                }
                            }
                        }
                    } catch (IOException ignored) {
                    }
                    closedByHub = true;
                }
            });
        }

        private void reconnectData() throws IOException {
            final Socket socket = new Socket();
            socket.bind(new InetSocketAddress(address, 0));
            synchronized (this) {
                if (data != null) {
                    data.close();
                }
                data = socket;
                dataBytes = new ByteArrayOutputStream();
            }
            socket.connect(new InetSocketAddress(hub, DATA_PORT));
            Packets.startThread(new Runnable() {
                public void run() {
                    byte[] buf = new byte[4096];
                    try {
                        InputStream in = socket.getInputStream();
                        for (int len; (len = in.read(buf)) > 0; ) {
                            synchronized (Speaker.this) {
                                if (data == socket) {
                                    dataBytes.write(buf, 0, len);
                                }
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }
            });
        }

        private void onCommand(String message) throws IOException {
            if (message.equals("ACTION:STOP")) {
                setPlaying(false);
                reconnectData();
            } else if (message.startsWith(CMD_START_CACHE) && !ignoreStartCache) {
                final int size = Integer.parseInt(message.substring(CMD_START_CACHE.length()));
                send(CMD_START_OK);
                Packets.startThread(new Runnable() {
                    public void run() {
                        try {
                            while (data().length < size) {
                                Thread.sleep(10);
                            }
                            send(CMD_CACHE_OK);
                        } catch (Exception ignored) {
                        }
                    }
                });
            } else if (message.equals("ACTION:PLAY")) {
                setPlaying(true);
            } else if (message.equals("ACTION:PAUSE")) {
                setPlaying(false);
            } else if (message.equals("ACTION:SYS_GET")) {
                send("{\"sign\":2,\"vol\":" + volume + ",\"channel\":0}");
            } else if (message.startsWith(CMD_SET_PLAYER_VOL)) {
                volume = Integer.parseInt(message.substring(CMD_SET_PLAYER_VOL.length()));
                send("{\"sign\":2,\"vol\":" + volume + ",\"channel\":0}");
            } else if (message.startsWith(CMD_AUDIO_PROGRESS_SEEK)) {
                long time = Long.parseLong(message.substring(CMD_AUDIO_PROGRESS_SEEK.length()));
                send("{\"sign\":3,\"seek\":" + time * BYTES_PER_MS + "}");
            }
        }

        void sync(String number) throws IOException {
            int cnt;
            synchronized (this) {
                cnt = ++syncs + skew;
            }
            send("{\"sign\":1,\"num\":" + number + ",\"cnt\":" + cnt + ",\"time\":" + timeMs() + "}");
        }
    }

    public final List<Speaker> speakers = new ArrayList<Speaker>();
    private final DatagramSocket udp;

    public SpeakerStandIn(String... names) throws IOException {
        for (int i = 0; i < names.length; i++) {
            speakers.add(new Speaker(names[i], InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) (4 + i)})));
        }
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("play.broadcast.ip",
                DISCOVER_IP)), DISCOVER_PORT));
        Packets.startThread(new Runnable() {
            public void run() {
                byte[] buf = new byte[256];
                while (!udp.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        udp.receive(packet);
                        onBroadcast(new String(buf, 0, packet.getLength()).trim(), packet.getAddress());
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    private void onBroadcast(String message, InetAddress hub) throws IOException {
        for (Speaker s : speakers) {
            if (message.endsWith("ACTION:ACTIVE") || message.endsWith("ACTION:REPLY")) {
                s.connect(hub);
            } else if (message.startsWith(CMD_SYNC) && s.isConnected()) {
                s.sync(message.substring(CMD_SYNC.length()));
            }
        }
    }

    /** A speaker's MSSDP:SEARCH, sent to the hub's UDP port on this machine. */
    public void search() throws IOException {
        byte[] search = DISCOVER_SEARCH.getBytes();
        udp.send(new DatagramPacket(search, search.length, InetAddress.getLoopbackAddress(), DISCOVER_PORT));
    }

    public void close() throws IOException {
        udp.close();
        for (Speaker s : speakers) {
            s.close();
        }
    }
}
