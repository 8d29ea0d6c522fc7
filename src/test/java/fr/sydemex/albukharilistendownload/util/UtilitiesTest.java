/*
 * Checks the Utilities helpers that turn milliseconds into timer text and convert between a track
 * position and a whole percentage, both ways.
 */
package fr.sydemex.albukharilistendownload.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest {

    private final Utilities utils = new Utilities();

    @Test
    public void timerTextUnderAndOverAnHour() {
        assertEquals("0:00", utils.milliSecondsToTimer(0));
        // 65 999 ms shows as 1:05, so the leftover 999 ms is dropped, not rounded up.
        assertEquals("1:05", utils.milliSecondsToTimer(65_999));
        assertEquals("59:59", utils.milliSecondsToTimer(3_599_000));
        // Past an hour the hours lead and the minutes take two digits.
        assertEquals("1:02:03", utils.milliSecondsToTimer(3_723_000));
    }

    @Test
    public void progressPercentageAndBackToMilliseconds() {
        assertEquals(25, utils.getProgressPercentage(30_000, 120_000));
        assertEquals(100, utils.getProgressPercentage(120_000, 120_000));
        // A zero-length track yields 0.
        assertEquals(0, utils.getProgressPercentage(0, 0));
        assertEquals(60_000, utils.progressToTimer(50, 120_000));
        // Long tracks do not overflow: 99 % of ten hours.
        assertEquals(35_640_000, utils.progressToTimer(99, 36_000_000));
    }
}
