/*
 * Tests that TIME_RANGE conditions and the practice time limit follow the device's local clock.
 * localTime never touches the clock itself. It moves the default time zone so that local time
 * reads half a minute past the requested minute, then broadcasts the zone change the way Android
 * does. Each test then performs gestures and reads what was spoken.
 */
package com.bralavan.screenreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;

import app.actions.OverlayDialogs;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Gesture conditions the connected service meets as the device's local time changes. */
@RunWith(RobolectricTestRunner.class)
public class CoreContractTest {
    /**
     * The zone from before the test, put back after each test, because localTime changes a
     * JVM-wide default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves to a time zone where it is now half a minute past hour:minute and tells the app, as Android does. */
    private static void localTime(ReaderService service, int hour, int minute) {
        // For 23:30 the target is (23*60+30)*60000+30000 = 84630000 ms into the day.
        long day = 86400000L, target = (hour * 60 + minute) * 60000L + 30000L;
        // The offset is target minus the time of day in UTC, kept in [0, day) by adding a day
        // before the final %, since Java's % can give a negative result. UTC time plus this offset
        // then lands on the target.
        TimeZone.setDefault(new SimpleTimeZone((int) ((target - System.currentTimeMillis() % day + day) % day), "test"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        Harness.settle(service);
    }

    @Test
    public void nightRangeAcrossMidnightAndItsInverse() {
        ReaderService service = Harness.connect();
        Core.setGestureActions("double_tap", "[{\"type\": \"SPEAK_TEXT\", \"param\": \"Night\", \"conds\": [{\"type\": \"TIME_RANGE\", \"param\": \"22:00-06:00\"}]},"
                + " {\"type\": \"SPEAK_TEXT\", \"param\": \"Day\", \"conds\": [{\"type\": \"TIME_RANGE\", \"param\": \"22:00-06:00\", \"not\": true}]}]");
        // At 05:30 and 23:30 the range 22:00-06:00 across midnight holds, so "Night" is spoken; at
        // 12:30 only the negated condition holds, so "Day" is spoken.
        for (int hour : new int[]{5, 12, 23}) {
            localTime(service, hour, 30);
            service.onGesture(AccessibilityService.GESTURE_DOUBLE_TAP);
            Harness.settle(service);
        }
        List<String> said = new ArrayList<>(Harness.spoken());
        // A gesture first silences speech with a space.
        said.removeIf(String::isBlank);
        assertEquals(Arrays.asList("Night", "Day", "Night"), said);
    }

    @Test
    public void practiceEndsOnceItsTimeLimitHasPassed() {
        ReaderService service = Harness.connect();
        Core.setGestureActions("swipe_up", "[{\"type\": \"SPEAK_TEXT\", \"param\": \"Up\"}]");
        // Practice starts at 09:00:30 with a 10 minute limit.
        localTime(service, 9, 0);
        Screens screens = new Screens();
        screens.launch("Gestures", "Gesture practice", "Practice time limit");
        Screens.pick("10 min");
        screens.click("Gesture practice");
        Harness.settle(service);
        assertNotNull(OverlayDialogs.overlayLayout);
        localTime(service, 9, 9);
        // At 09:09:30 practice still takes the swipe, so its action is not run and the overlay
        // stays.
        assertFalse(Harness.saidFor(service, AccessibilityService.GESTURE_SWIPE_UP).contains("Up"));
        assertNotNull(OverlayDialogs.overlayLayout);
        localTime(service, 9, 10);
        // At 09:10:30 the limit has passed: the swipe runs its action, the overlay is gone and
        // practice_mode is cleared.
        assertEquals(List.of("Up"), Harness.saidFor(service, AccessibilityService.GESTURE_SWIPE_UP));
        assertNull(OverlayDialogs.overlayLayout);
        assertFalse(Core.INSTANCE.flag("practice_mode"));
    }
}
