/*
 * Checks three small helpers under Robolectric: TimeFormatter's millisecond-to-clock text,
 * NetworkState's reading of the external storage state, and BlinkTimer's repeating callback on the
 * main looper. Each test sets platform state through Robolectric shadows, then asserts on the
 * helper, so no device is needed.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timesShowAsMinutesAndSecondsAndHoursFromOneHourOn() {
        // 999 ms truncates to 0 seconds, so part of a second never rounds up.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // 3607000 ms is 3600 s plus 7 s, so the hour field appears and the minutes are padded to
        // two digits as 00.
        assertEquals("1:00:07", TimeFormatter.format(3607000));
    }

    @Test
    public void cachedFilesCountWhileStorageReadsAndDownloadsWaitForWritableStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(NetworkState.isCacheReadable());
        assertTrue(NetworkState.isCacheWritable());
        // Read-only media still counts as readable, but not as writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(NetworkState.isCacheReadable());
        assertFalse(NetworkState.isCacheWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(NetworkState.isCacheReadable());
        assertFalse(NetworkState.isCacheWritable());
    }

    @Test
    public void blinksEveryHalfSecondUntilStopped() {
        final AtomicInteger blinks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                blinks.incrementAndGet();
            }
        });
        timer.start();
        // Three blinks in 1000 ms means one at start and one each at 500 and 1000 ms, so this
        // second start must not schedule a second chain.
        timer.start();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(3, blinks.get());
        timer.stop();
        // After stop, two more seconds of looper time must add no blinks.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(3, blinks.get());
    }
}
