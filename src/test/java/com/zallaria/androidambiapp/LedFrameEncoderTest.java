/*
 * Robolectric tests of the LED frame encoder. frameOf fills every LED with one colour and encodes
 * it, and led reads one LED's three bytes back. The before hook rebuilds the settings, gamma
 * tables and encoder from stored preferences, so static fields a test sets directly last only for
 * that test.
 */
package com.zallaria.androidambiapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.BufferUnderflowException;

import app.mivavex.led.GammaLookup;
import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;

/** The frame rules: header, colour correction, byte order and frame delay. */
@RunWith(RobolectricTestRunner.class)
public class LedFrameEncoderTest {

    @Before
    public void loadDefaults() {
        load();
    }

    public static void load() {
        // Rebuilt in this order on every call, so a call after save applies the newly stored
        // values.
        new LedSettings(AppHost.app());
        new GammaLookup(AppHost.app());
        new LedFrameEncoder(AppHost.app());
    }

    public static void save(String key, String value) {
        LedSettings.saveString(key, value, AppHost.app());
    }

    /** The frame of every LED in one colour, as the frame task hands it on. */
    public static byte[] frameOf(int color) {
        LedFrameEncoder.fillColors(color);
        // The encoder reads sourceColors rather than pixelColors, so the fill is copied across
        // before encoding.
        System.arraycopy(LedFrameEncoder.pixelColors, 0, LedFrameEncoder.sourceColors, 0, LedFrameEncoder.pixelColors.length);
        return LedFrameEncoder.encodeFrame();
    }

    public static int[] led(byte[] frame, int led) {
        return new int[]{frame[6 + 3 * led] & 0xff, frame[7 + 3 * led] & 0xff, frame[8 + 3 * led] & 0xff};
    }

    @Test
    public void headerCountsTheLedsLessOneWithItsChecksum() {
        byte[] frame = frameOf(Color.BLACK);
        // 82 LEDs are written as 81 = 0x0051 after "Ada", then the checksum 0x00 ^ 0x51 ^ 0x55 =
        // 0x04.
        assertArrayEquals(new byte[]{'A', 'd', 'a', 0x00, 0x51, 0x04}, java.util.Arrays.copyOf(frame, 6));
        assertEquals(6 + 3 * 82, frame.length);
        save("led_stripe_horizontal_leds_count", "100");
        save("led_stripe_vertical_leds_count", "53");
        load();
        assertEquals(300, LedSettings.ledCount);
        // 2 * 100 + 2 * 53 - 6 = 300 LEDs give 299 = 0x012B and the checksum 0x01 ^ 0x2B ^ 0x55 =
        // 0x7F.
        assertArrayEquals(new byte[]{'A', 'd', 'a', 0x01, 0x2B, 0x7F}, java.util.Arrays.copyOf(frameOf(Color.BLACK), 6));
    }

    @Test
    public void colourCorrectionCapsBrightnessAndSaturation() {
        // brightness 50 caps the value at half, 100 lets white through whole
        assertArrayEquals(new int[]{128, 128, 128}, led(frameOf(Color.WHITE), 0));
        LedSettings.brightness = 100;
        assertArrayEquals(new int[]{255, 255, 255}, led(frameOf(Color.WHITE), 0));
        // saturation 0 leaves a grey of the colour's value
        LedSettings.saturation = 0;
        int[] red = led(frameOf(Color.RED), 0);
        assertEquals(red[0], red[1]);
        assertEquals(red[0], red[2]);
        // a black threshold darkens mid tones more than bright ones
        int[] before = led(frameOf(Color.GRAY), 0);
        LedSettings.blackThreshold = 25;
        int[] after = led(frameOf(Color.GRAY), 0);
        assertTrue(after[0] < before[0]);
        // A channel at full value stays at 255 under the threshold.
        assertEquals(255, led(frameOf(Color.WHITE), 0)[0]);
    }

    @Test
    public void byteOrderFollowsTheSetting() {
        int[] rgb = led(frameOf(Color.RED), 0);
        assertTrue(rgb[0] > 100 && rgb[1] < 10 && rgb[2] < 10);
        LedSettings.rgbByteOrder = "GRB";
        assertArrayEquals(new int[]{rgb[1], rgb[0], rgb[2]}, led(frameOf(Color.RED), 0));
        LedSettings.rgbByteOrder = "BGR";
        assertArrayEquals(new int[]{rgb[2], rgb[1], rgb[0]}, led(frameOf(Color.RED), 0));
    }

    @Test
    public void frameDelayHoldsFramesBack() {
        // With two frames of delay, the first two encodes have nothing to give and throw; the
        // third returns the first frame queued.
        save("display_frame_delay", "2 Frames");
        load();
        for (int color : new int[]{Color.RED, Color.GREEN}) {
            try {
                frameOf(color);
                fail("a frame came out before two were queued");
            } catch (BufferUnderflowException expected) {
                // held back
            }
        }
        int[] first = led(frameOf(Color.BLUE), 0);
        assertTrue("the first frame, red, comes out third", first[0] > 100 && first[2] < 10);
    }
}
