package com.jieli.multidevice.playctrl.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.jieli.multidevice.playctrl.metadata.AudioInfo;
import com.jieli.multidevice.playctrl.metadata.PlayInfo;
import com.jieli.multidevice.playctrl.socket.DataSocketManager;
import com.jieli.multidevice.playctrl.socket.UDPSocket;
import com.jieli.multidevice.playctrl.thread.SyncThread;
import com.jieli.multidevice.playctrl.util.IPlayersCommon.PlayStatus;
import com.jieli.standins.SpeakerStandIn;
import com.jieli.standins.SpeakerStandIn.Speaker;
import com.jieli.testing.Messages;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** The hub is one per process and release() ends it, so the jobs run in order, release last. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultideviceHubTest {
    /**
     * Read by play(); job4b changes it between its two plays. JUnit builds a new test instance per
     * method, so each test starts again at 300000.
     */
    private int fileSize = 300000;

    /**
     * Fetched for each test instance; job8b replaces it after release() and checks the new hub is
     * a different object.
     */
    private MultideviceHub hub = MultideviceHub.getInstence(RuntimeEnvironment.getApplication());
    /**
     * Copy-on-write, so waitFor conditions can iterate these lists while callbacks append to them.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final List<Integer> positions = new CopyOnWriteArrayList<Integer>();
    private SpeakerStandIn speakers;
    private byte[] file;
    private PlayInfo info;

    private final Listeners listeners = new Listeners();

    /**
     * One object serves every listener interface, turning each callback into a string in events
     * (or a number in positions) so tests can assert order, e.g. start, pause, play, stop.
     */
    private class Listeners implements MultideviceHub.OnPlayStatusListener, MultideviceHub.OnCompletionListener,
            MultideviceHub.OnConnectStatusListener, MultideviceHub.OnAudioInfoListener,
            MultideviceHub.OnPlayPositionListener, MultideviceHub.OnReceiveCmdListener {
        public void onStart() { events.add("start"); }
        public void onPlay() { events.add("play"); }
        public void onPause() { events.add("pause"); }
        public void onStop() { events.add("stop"); }
        public void onCompletion() { events.add("completion"); }
        public void onDisconnect(String key) { events.add("disconnect " + key); }
        public void onGetInfo(AudioInfo i) { events.add("volume " + i.getKey() + " " + i.getVolume()); }
        public void onPosition(int position) { positions.add(position); }
        public void onPrevious() { events.add("previous"); }
        public void onNext() { events.add("next"); }
        public void onPlayOrPause() { events.add("pp"); }
    }

    /**
     * Runs the main looper while polling, so callbacks posted to it are delivered; fails the test
     * after ten seconds.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        Messages.waitFor(condition);
    }

    private void connect(String... names) throws Exception {
        hub.setOnPlayStatusListener(listeners);
        hub.setOnCompletionListener(listeners);
        hub.setOnConnectStatusListener(listeners);
        hub.setOnAudioInfoListener(listeners);
        hub.setOnPlayPositionListener(listeners);
        hub.setOnReceiveCmdListener(listeners);
        speakers = new SpeakerStandIn(names);
        hub.search();
        // as an app would, play only once the hub holds each speaker's command and data sockets
        waitFor(() -> {
            for (Speaker s : speakers.speakers) {
                if (DataSocketManager.getInstence().getSocket(s.key) == null) {
                    return false;
                }
            }
            // Requires the exact count, so a client left over from an earlier test keeps the wait
            // from passing.
            return hub.getClientNumber() == names.length;
        });
    }

    private Speaker speaker(int i) {
        return speakers.speakers.get(i);
    }

    /** Plays a file of fileSize random bytes on all speakers, the first the master. */
    private void play(long durationMs) throws Exception {
        // The bytes are kept in file so awaitPlaying and the seek tests can compare each speaker's
        // data against them.
        file = new byte[fileSize];
        new Random().nextBytes(file);
        File f = File.createTempFile("song", ".mp3");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(file);
        out.close();
        info = new PlayInfo();
        info.setFilePath(f.getPath());
        // Size and duration are set independently of the file's content; job6 uses 2000 ms so
        // completion arrives within the wait, the others 60000.
        info.setFileSize(fileSize);
        info.setFileDuration(durationMs);
        // The master is always the first speaker; job4 expects SEEK to reach only it.
        info.setMasterIP(speaker(0).key);
        Hashtable<String, String> chosen = new Hashtable<String, String>();
        for (Speaker s : speakers.speakers) {
            // Each key maps to itself, so every connected speaker is selected.
            chosen.put(s.key, s.key);
        }
        hub.setCurrentClients(chosen);
        hub.tryToPlay(info);
    }

    private void awaitPlaying() {
        waitFor(() -> {
            for (Speaker s : speakers.speakers) {
                // Both checks are needed: the PLAY command and the complete file, byte for byte.
                if (!s.received.contains("ACTION:PLAY") || !Arrays.equals(file, s.data())) {
                    return false;
                }
            }
            return true;
        });
    }

    @After
    public void tearDown() throws Exception {
        if (speakers != null) {
            speakers.close();
            for (Speaker s : speakers.speakers) {
                // The wait below needs the client count down to zero.
                hub.closeClient(s.key);
            }
            waitFor(() -> hub.getClientNumber() <= 0);
            Thread.sleep(300);
        }
    }

    @Test
    public void job1a_searchConnectsSpeakersWithTheirNames() throws Exception {
        connect("kitchen", "hall");
        assertTrue(hub.getAllKeys().containsAll(Arrays.asList("127.0.0.4", "127.0.0.5")));
        waitFor(() -> "hall".equals(hub.getClientName("127.0.0.5")));
        assertEquals("kitchen", hub.getClientName("127.0.0.4"));
    }

    @Test
    public void job1b_speakersSearchIsAnsweredWithReply() throws Exception {
        speakers = new SpeakerStandIn("kitchen");
        speakers.search();
        waitFor(() -> hub.getClientNumber() == 1 && hub.getAllKeys().contains("127.0.0.4"));
    }

    @Test
    public void job1c_speakerClosingBeforeAnyPlayIsRemoved() throws Exception {
        connect("kitchen", "hall");
        // Closed before any play; the removal has to arrive through onDisconnect with the key.
        speaker(1).close();
        waitFor(() -> events.contains("disconnect 127.0.0.5"));
        assertEquals(Arrays.asList("127.0.0.4"), hub.getAllKeys());
        assertEquals(1, hub.getClientNumber());
    }

    @Test
    public void job2a_playCachesThenStreamsTheFileToEachSpeaker() throws Exception {
        connect("kitchen", "hall");
        play(60000);
        awaitPlaying();
        // 102400 bytes are cached first because the 300000-byte file is larger; job4b shows a
        // 45001-byte file caching 45001. STOP comes before START.
        assertEquals(Arrays.asList("ACTION:STOP", "ACTION:START CACHE:102400", "ACTION:PLAY"),
                speaker(1).received);
        // Only onStart fires for the first start; no play event.
        assertEquals(Arrays.asList("start"), events);
        assertEquals(PlayStatus.Playing, hub.getClientsStatus());
    }

    @Test
    public void job2b_speakerThatNeverCachesKeepsTheOthersWaiting() throws Exception {
        connect("kitchen", "hall");
        // The hall speaker never answers the cache request.
        speaker(1).ignoreStartCache = true;
        play(60000);
        waitFor(() -> speaker(0).received.contains("ACTION:START CACHE:102400"));
        // Runs looper and clock for a second to show the master is held: no PLAY and no data.
        Messages.pump(1000);
        assertFalse(speaker(0).received.contains("ACTION:PLAY"));
        assertEquals(0, speaker(0).data().length);
    }

    @Test
    public void job3_pauseResumeAndStop() throws Exception {
        connect("kitchen", "hall");
        play(60000);
        awaitPlaying();
        // Status is checked right after each call, with no waiting.
        hub.tryToPlayOrPause();
        assertEquals(PlayStatus.Paused, hub.getClientsStatus());
        hub.tryToPlayOrPause();
        assertEquals(PlayStatus.Playing, hub.getClientsStatus());
        hub.tryToStop();
        assertEquals(PlayStatus.Stoped, hub.getClientsStatus());
        assertEquals(Arrays.asList("start", "pause", "play", "stop"), events);
        // Six messages: the three from starting, then PAUSE, PLAY and, for tryToStop, another
        // PAUSE.
        waitFor(() -> speaker(1).received.size() == 6);
        assertEquals(Arrays.asList("ACTION:PAUSE", "ACTION:PLAY", "ACTION:PAUSE"), speaker(1).received.subList(3, 6));
    }

    @Test
    public void job3b_stopWhilePausedStopsEachSpeaker() throws Exception {
        connect("kitchen", "hall");
        play(60000);
        awaitPlaying();
        hub.tryToPlayOrPause();
        hub.tryToStop();
        assertEquals(PlayStatus.Stoped, hub.getClientsStatus());
        // Toggling after stop changes nothing and adds no event.
        hub.tryToPlayOrPause();
        assertEquals(PlayStatus.Stoped, hub.getClientsStatus());
        assertEquals(Arrays.asList("start", "pause", "stop"), events);
    }

    @Test
    public void job4_seekCachesAgainFromTheMastersPosition() throws Exception {
        connect("kitchen", "hall");
        play(60000);
        awaitPlaying();
        hub.tryToSeek(2000);
        int from = 2000 * SpeakerStandIn.BYTES_PER_MS;
        byte[] rest = Arrays.copyOfRange(file, from, file.length);
        waitFor(() -> Arrays.equals(rest, speaker(0).data()) && Arrays.equals(rest, speaker(1).data()));
        assertTrue(speaker(0).received.contains("ACTION:SEEK:2000"));
        // Only the master is told the seek position.
        assertFalse(speaker(1).received.contains("ACTION:SEEK:2000"));

        // With an empty PlayInfo in place the seek is dropped; info is restored before pumping.
        hub.setCurrentPlayInfo(new PlayInfo());
        hub.tryToSeek(3000);
        hub.setCurrentPlayInfo(info);
        Messages.pump(300);
        assertFalse(speaker(0).received.contains("ACTION:SEEK:3000"));
    }

    @Test
    public void job4b_shortFileAndSeekIntoTheLastBlockSendOnlyTheFilesBytes() throws Exception {
        connect("kitchen", "hall");
        // Smaller than the 102400 block, so the whole file goes as one block: CACHE:45001.
        fileSize = 45001;
        play(60000);
        awaitPlaying();
        assertTrue(speaker(1).received.contains("ACTION:START CACHE:45001"));

        fileSize = 150000;
        play(60000);
        awaitPlaying();
        // After this seek 70000 bytes of the 150000-byte file remain, under one block, so the last
        // START CACHE carries 70000, followed by PLAY.
        hub.tryToSeek(5000);
        byte[] rest = Arrays.copyOfRange(file, 5000 * SpeakerStandIn.BYTES_PER_MS, file.length);
        List<String> r = speaker(1).received;
        waitFor(() -> Arrays.equals(rest, speaker(0).data()) && Arrays.equals(rest, speaker(1).data())
                && r.subList(r.size() - 2, r.size()).equals(Arrays.asList("ACTION:START CACHE:70000", "ACTION:PLAY")));
    }

    @Test
    public void job5_volumeIsReadAndSet() throws Exception {
        connect("kitchen");
        hub.tryToGetVolume("127.0.0.4");
        waitFor(() -> events.contains("volume 127.0.0.4 50"));
        hub.tryToSetVolume("127.0.0.4", 80);
        waitFor(() -> events.contains("volume 127.0.0.4 80"));
        assertTrue(speaker(0).received.contains("ACTION:SYS_SET VOL:80"));
    }

    @Test
    public void job6_syncReportsPositionCompletionAndTheSpeakerAhead() throws Exception {
        connect("kitchen", "hall");
        // Skews the hall speaker; a message starting with "slow " must reach it and never the
        // master.
        speaker(1).skew = 10;
        play(2000);
        awaitPlaying();
        waitFor(() -> !positions.isEmpty() && events.contains("completion"));
        waitFor(() -> {
            for (String m : speaker(1).received) {
                if (m.startsWith("slow ")) {
                    return true;
                }
            }
            return false;
        });
        for (String m : speaker(0).received) {
            assertFalse(m.startsWith("slow "));
        }
    }

    @Test
    public void job7_speakerKeysReachTheAppAndMastersRestartStops() throws Exception {
        connect("kitchen");
        // Two commands in one packet, split at the NUL, each reaching its listener.
        speaker(0).send("ACTION:PRE\0ACTION:NEXT");
        speaker(0).send("ACTION:PP");
        waitFor(() -> events.containsAll(Arrays.asList("previous", "next", "pp")));
        // 150 'k' characters: the whole name must be kept.
        String name = new String(new char[150]).replace('\0', 'k');
        speaker(0).send("{\"sign\":4,\"name\":\"" + name + "\"}");
        waitFor(() -> name.equals(hub.getClientName("127.0.0.4")));

        play(60000);
        awaitPlaying();
        // A RESTART from the master stops play; lastIndexOf above 0 means a second STOP after the
        // one at index 0.
        speaker(0).send("ACTION:RESTART");
        waitFor(() -> events.contains("stop") && speaker(0).received.lastIndexOf("ACTION:STOP") > 0);
    }

    @Test
    public void job8a_closedSpeakerIsRemovedAndCloseClientClosesOne() throws Exception {
        connect("kitchen", "hall");
        play(60000);
        awaitPlaying();
        speaker(1).close();
        waitFor(() -> events.contains("disconnect 127.0.0.5"));
        assertEquals(Arrays.asList("127.0.0.4"), hub.getAllKeys());

        hub.closeClient("127.0.0.4");
        waitFor(() -> speaker(0).closedByHub);
        assertEquals(0, hub.getClientNumber());
    }

    @Test
    public void job8b_releaseClosesWhatItHoldsAndAHubMadeAgainSearches() throws Exception {
        connect("kitchen", "hall");
        MultideviceHub released = hub;
        hub.release();
        waitFor(() -> speaker(0).closedByHub && speaker(1).closedByHub);
        speakers.close();
        speakers = null;
        // Waits until no thread runs UDPSocket or SyncThread code, so the old hub's threads are
        // gone before a new one is made.
        waitFor(() -> !Messages.threadsRun(UDPSocket.class.getName(), SyncThread.class.getName()));

        // another app holds the speakers' port while the hub is made again
        DatagramSocket busy = new DatagramSocket(1990);
        hub = MultideviceHub.getInstence(RuntimeEnvironment.getApplication());
        assertNotSame(released, hub);
        // Searching on its own thread makes a blocked search fail the one-second join check
        // instead of hanging the test.
        Thread search = new Thread(hub::search);
        search.start();
        search.join(1000);
        assertFalse(search.isAlive());
        busy.close();
        // Once the port is freed a normal connect must work; this last test then closes everything
        // and releases the hub itself.
        connect("kitchen");
        speakers.close();
        speakers = null;
        hub.release();
    }
}
