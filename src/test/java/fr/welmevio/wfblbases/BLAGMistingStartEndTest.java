/*
 * Checks BLAGMistingStartEnd window rules: a window crossing midnight, the clap count and total
 * watering time, an end of 1440 that clears the window, and a window with no misting or interval
 * time.
 */
package fr.welmevio.wfblbases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLAGMistingStartEndTest {

    @Test
    public void windowRules() {
        BLAGMistingStartEnd window = new BLAGMistingStartEnd();
        // The window wraps: (1440 − 1380) + 60 = 120, and isOnTwoDays is true.
        window.setTime(1380, 60);
        assertEquals(120, window.getDuration());
        assertTrue(window.isOnTwoDays());

        window.setTime(600, 610);
        window.setMistingTime(6);
        window.setIntervalTime(12);
        assertEquals(14, window.getClapNumber());
        assertEquals(210, window.getTotalWateringTime());

        // An end of 1440 resets the start to -1 and the duration to 0.
        window.setTime(600, 1440);
        assertEquals(-1, window.getFromTime());
        assertEquals(0, window.getDuration());
    }

    @Test
    public void windowWithTimesOnlyHasNoWateringTime() {
        BLAGMistingStartEnd window = new BLAGMistingStartEnd();
        window.setTime(600, 610);
        assertEquals(0, window.getTotalWateringTime());
    }
}
