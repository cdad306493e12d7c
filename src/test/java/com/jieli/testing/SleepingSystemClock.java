package com.jieli.testing;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** SystemClock.sleep really sleeps, as on a device: the library's wait loops pause instead of spinning. */
@Implements(SystemClock.class)
public class SleepingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets a thread being stopped still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
