/*
 * Robolectric test that runs each effect name the colour screen offers through one EffectManager.
 * It checks that start draws into the shared pixel buffer and that stop ends the effect, then that
 * a name that does not start leaves nothing running.
 */
package com.zallaria.androidambiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallaria.androidambiapp.common.views.ColorSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mivavex.EffectManager;
import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;

/** start and stop dispatch on the effect's name to the effect that draws it. */
@RunWith(RobolectricTestRunner.class)
public class EffectManagerTest {

    @Test
    public void everyEffectNameStartsDrawingAndStops() {
        // Builds settings, gamma tables and encoder first, so pixelColors exists before any effect
        // writes to it.
        LedFrameEncoderTest.load();
        EffectManager manager = new EffectManager();
        assertFalse("nothing to stop", manager.stop());
        for (String name : ColorSettingsActivity.EFFECT_NAMES) {
            LedSettings.effectSelected = name;
            // Zeroing the buffer first means the waitFor below passes only on colour this effect
            // wrote, not on colour left over from the previous effect.
            java.util.Arrays.fill(LedFrameEncoder.pixelColors, 0);
            assertTrue(name, manager.start(AppHost.app()));
            assertTrue(name, EffectManager.active);
            assertTrue(name + " draws", AppHost.waitFor(() -> java.util.Arrays.stream(LedFrameEncoder.pixelColors).anyMatch(c -> c != 0), 3000));
            // the name chosen meanwhile does not change what is stopped
            LedSettings.effectSelected = "Slow colors";
            assertTrue(name, manager.stop());
            assertFalse(name, EffectManager.active);
        }
        // For a name that start does not run, start returns false and nothing is active, yet
        // currentMode still records the name.
        LedSettings.effectSelected = "Sparkles";
        assertFalse(manager.start(AppHost.app()));
        assertFalse(EffectManager.active);
        assertEquals("Sparkles", EffectManager.currentMode);
    }
}
