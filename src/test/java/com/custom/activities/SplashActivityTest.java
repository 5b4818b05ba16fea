/*
 * Starts SplashActivity under Robolectric, then drains the main looper for up to 20 seconds until
 * it starts another activity. It checks that the next screen is RomsActivity and that the splash
 * screen is finishing.
 */
package com.custom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dormevex.common.RomsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void movesOnToRomListWhenConfigUnreachable() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        long end = System.currentTimeMillis() + 20000;
        // Real time is polled because the next start may follow work on other threads; idle() runs
        // what was posted to the main thread, and the sleep gives the other threads time.
        while (shadow.peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If nothing started within the 20 seconds, next is null and the following line throws,
        // failing the test.
        Intent next = shadow.getNextStartedActivity();
        assertEquals(RomsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
