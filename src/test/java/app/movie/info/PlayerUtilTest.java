/*
 * Checks PlayerUtil.formatTime against the static PlayerUtil.duration. Seconds are truncated (5999
 * ms gives 0:05), and an hour field appears for durations of 3600001 or -1 but not 20000.
 */
package app.movie.info;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayerUtilTest {

    @Test
    public void timesShowHoursOnlyForMoviesOverAnHourOrOfUnknownLength() {
        PlayerUtil.duration = 20000;
        assertEquals("0:05", PlayerUtil.formatTime(5999));
        assertEquals("12:34", PlayerUtil.formatTime(754000));
        PlayerUtil.duration = 3600001;
        assertEquals("1:02:05", PlayerUtil.formatTime(3725000));
        PlayerUtil.duration = -1;
        assertEquals("0:00:05", PlayerUtil.formatTime(5000));
    }
}
