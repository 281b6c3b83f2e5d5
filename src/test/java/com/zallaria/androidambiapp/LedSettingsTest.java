/*
 * Robolectric tests of the strip layout LedSettings builds. layout stores a first LED offset and a
 * direction, rebuilds the settings and returns ledLayout, whose rows hold the LED index in column
 * 0 and the edge in column 6.
 */
package com.zallaria.androidambiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import app.mivavex.led.LedSettings;

/** The strip layout: one region per LED, rotated by the first LED offset and reversed for CCW. */
@RunWith(RobolectricTestRunner.class)
public class LedSettingsTest {

    public static int[][] layout(String offset, String direction) {
        LedSettings.saveString("led_stripe_1st_led_offset", offset, AppHost.app());
        LedSettings.saveString("led_stripe_direction", direction, AppHost.app());
        new LedSettings(AppHost.app());
        return LedSettings.ledLayout;
    }

    @Test
    public void regionsRunTopLeftBottomRightWithoutTheGap() {
        int[][] rows = layout("0", "CW");
        assertEquals(82, rows.length);
        Set<Integer> leds = new HashSet<>();
        int[] partitionSizes = new int[4];
        for (int i = 0; i < rows.length; i++) {
            assertEquals("row " + i + " is LED " + i, i, rows[i][0]);
            leds.add(rows[i][0]);
            partitionSizes[rows[i][6]]++;
            assertTrue(rows[i][5] > 0);
        }
        assertEquals(82, leds.size());
        assertEquals("28 top, 16 a side and 28 - 6 at the bottom", "[28, 16, 22, 16]", java.util.Arrays.toString(partitionSizes));
        // the top runs left to right from x 0
        assertEquals(0, rows[0][1]);
        assertTrue(rows[1][1] > rows[0][1]);
    }

    @Test
    public void offsetRotatesAndCcwReverses() {
        int[][] plain = layout("0", "CW");
        int[][] back = layout("-27", "CW");
        // With offset k, row r holds the plain layout's row (r + k) mod 82: for -27, row 0 is
        // plain row 55 and row 27 is plain row 0.
        assertEquals(plain[55][0], back[0][0]);
        assertEquals(plain[0][0], back[27][0]);
        int[][] forward = layout("5", "CW");
        // For offset 5, row 0 is plain row 5, and row 77 wraps to plain row 82 mod 82 = 0.
        assertEquals(plain[5][0], forward[0][0]);
        assertEquals(plain[0][0], forward[77][0]);
        int[][] reversed = layout("0", "CCW");
        // CCW reverses the order, so the last plain row comes first and the first comes last.
        assertEquals(plain[81][0], reversed[0][0]);
        assertEquals(plain[0][0], reversed[81][0]);
    }
}
