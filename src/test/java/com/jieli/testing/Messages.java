package com.jieli.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's Handler: records each message the SDK posts (copied, as the Message is recycled). */
public class Messages extends Handler {

    public static class Msg {
        public final int what, arg1, arg2;
        public final Object obj;

        /**
         * The fields are copied because the Message is recycled once handleMessage returns.
         */
        Msg(Message m) {
            what = m.what;
            arg1 = m.arg1;
            arg2 = m.arg2;
            obj = m.obj;
        }
    }

    public final List<Msg> all = new CopyOnWriteArrayList<Msg>();

    public Messages() {
        // Messages reach this handler only while the main looper is run, as waitFor and pump do.
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message m) {
        all.add(new Msg(m));
    }

    /** The first message with this what and arg1 (and obj, unless null), waiting for it up to ten seconds. */
    public Msg await(final int what, final int arg1, final Object obj) {
        // The array carries the found message out of the anonymous Callable.
        final Msg[] found = new Msg[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = find(what, arg1, obj);
                return found[0] != null;
            }
        });
        return found[0];
    }

    public Msg find(int what, int arg1, Object obj) {
        for (Msg m : all) {
            // A null obj matches any obj.
            if (m.what == what && m.arg1 == arg1 && (obj == null || obj.equals(m.obj))) {
                return m;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Idling the paused main looper delivers posted messages and moves its clock 20
                // ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) {
                    return;
                }
                // The real sleep gives the SDK's own threads time to progress.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the condition fails the test at once, without waiting out the
            // ten seconds.
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }

    /** Whether a live thread is running code of a class whose name starts with one of these. */
    public static boolean threadsRun(String... classes) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                for (String c : classes) {
                    // A prefix match also catches nested and anonymous classes of the named class.
                    if (frame.getClassName().startsWith(c)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Runs the main looper, its clock and the real one, for about this long. */
    public static void pump(long millis) throws InterruptedException {
        // The loop runs in 50 ms steps, rounding up: pump(1000) makes 20 steps.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
