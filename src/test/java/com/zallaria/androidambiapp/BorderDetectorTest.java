/*
 * Checks BorderDetector against runs of identical 60 x 30 pictures. A border is set only after the
 * same bars have held for 121 frames, and a different border replaces it only after a much longer
 * run. With detection disabled, the result is a border of no bars. Each picture is built as an
 * AppHost.Picture, so its bytes follow the RGBA order the image listener reads.
 */
package com.zallaria.androidambiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import app.mivavex.led.BorderDetector;
import app.mivavex.led.LedSettings;

/** Black bars are taken only once they have held for many frames. */
@RunWith(RobolectricTestRunner.class)
public class BorderDetectorTest {

    /** A 60 x 30 grey picture with black bars of the given width (sides) and height (top, bottom). */
    public static ByteBuffer picture(int pillar, int band) {
        // picture(4, 3) blacks columns 0-3 and 56-59 and rows 0-2 and 27-29; picture(6, 0) has
        // side bars only.
        int[][] argb = new int[30][60];
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 60; x++) {
                argb[y][x] = x < pillar || x >= 60 - pillar || y < band || y >= 30 - band ? Color.BLACK : Color.GRAY;
            }
        }
        return new AppHost.Picture(argb).pixels;
    }

    public static void show(BorderDetector detector, ByteBuffer picture, int frames) {
        for (int n = 0; n < frames; n++) {
            // The same arguments the listener passes for such an image: row stride 60 * 4 = 240
            // bytes, pixel stride 4.
            detector.detectBorders(picture, 60, 30, 60 * 4, 4);
        }
    }

    @Test
    public void aBorderIsTakenAfter121FramesAndChangedAfter300More() {
        // Each test sets this shared static selection itself before building its detector.
        LedSettings.borderDetectionSelected = "Black Level 5";
        BorderDetector detector = new BorderDetector(AppHost.app());
        show(detector, picture(4, 3), 120);
        assertNull(detector.currentBorder);
        show(detector, picture(4, 3), 1);
        assertEquals(new BorderDetector.BorderObject(4, 3), detector.currentBorder);
        show(detector, picture(4, 3), 80);
        // After 201 frames of (4, 3), 420 frames of (6, 0) still leave the old border in place;
        // the 421st frame switches it.
        show(detector, picture(6, 0), 420);
        assertEquals(new BorderDetector.BorderObject(4, 3), detector.currentBorder);
        show(detector, picture(6, 0), 1);
        assertEquals(new BorderDetector.BorderObject(6, 0), detector.currentBorder);
    }

    @Test
    public void eachNewCandidateNeedsMoreThan120OtherFrames() {
        LedSettings.borderDetectionSelected = "Black Level 5";
        BorderDetector detector = new BorderDetector(AppHost.app());
        // (4, 3) settles on its 121st frame, and the 301 frames of (6, 0) that follow are not
        // enough to replace it.
        show(detector, picture(4, 3), 121);
        show(detector, picture(6, 0), 301);
        assertEquals("(6, 0) is a candidate for 180 frames only", new BorderDetector.BorderObject(4, 3), detector.currentBorder);
    }

    @Test
    public void blackLevelDecidesWhatCountsAsBlack() {
        // With detection DISABLED, 121 frames still produce a border, but it is (0, 0) although
        // the picture has bars.
        LedSettings.borderDetectionSelected = "DISABLED";
        BorderDetector detector = new BorderDetector(AppHost.app());
        show(detector, picture(4, 3), 121);
        assertEquals("at level 0 nothing is black", new BorderDetector.BorderObject(0, 0), detector.currentBorder);
    }
}
