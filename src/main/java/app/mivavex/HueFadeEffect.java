/*
 * Fades the whole LED strip through the hue circle. Every LED eases from its own last color toward
 * one shared fully saturated hue. start derives the tick interval from period and the LED count
 * and schedules FadeTask on the supplied Timer. Each tick advances hueIndex, turns it into a hue
 * and blends that color into each LED's previous RGB triple from LedFrameEncoder.previousColors.
 * The result goes into pixelColors, three ints per LED. stop cancels and drops the Timer, so a new
 * Timer must be assigned before the next start.
 */
package app.mivavex;

import android.graphics.Color;

import java.util.Timer;
import java.util.TimerTask;

import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;
import support.core.graphics.ColorMath;

public class HueFadeEffect implements Effect.FadeType {

    /**
     * Number of hue steps in one turn, also used as the total time budget split across the LEDs.
     */
    public float period;
    public float step;
    public int hueIndex;
    public Timer timer;

    public HueFadeEffect() {

    }

    /**
     * The timer field must already hold an uncancelled Timer. Failures, including a null timer,
     * are printed and reported as false. Example: period 1500 with 300 LEDs gives step 5, so a 5
     * ms tick.
     */
    public boolean start() {
        boolean status;

        try {
            // The interval is doubled until it is at least 1 ms, the least whole interval that
            // Timer.schedule takes after the long cast.
            step = period / LedSettings.ledCount;
            while (step < 1f) {
                step *= 2;
            }
            hueIndex = 0;
            // The long cast drops the fraction, so 1.5 becomes a 1 ms interval.
            timer.schedule(new FadeTask(), 0, (long) step);
            status = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    /**
     * A second call finds timer null; the exception is caught and false is returned.
     */
    public boolean stop() {
        boolean status;

        try {
            timer.cancel();
            timer.purge();
            timer = null;
            status = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    public class FadeTask extends TimerTask {

        @Override
        public void run() {
            float[] hsvValues = new float[3];
            int currentColor;
            int targetColor;
            int addedColor;

            // hueIndex runs 1, 2 … period + 1, then 0, so one hue turn takes period + 2 ticks.
            if (hueIndex > period) {
                hueIndex = 0;
            }
            else {
                hueIndex = hueIndex + 1;
            }

            // Example: period 1500 and hueIndex 750 give (360 / 1500) × 750 = 180 degrees.
            hsvValues[0] = (360 / period) * hueIndex;
            hsvValues[1] = 1;
            hsvValues[2] = 1;

            addedColor = Color.HSVToColor(hsvValues);

            int i = 0;
            int j = 0;
            // Assumes both encoder arrays hold at least three entries per LED.
            while (i < LedSettings.ledCount) {
                int colorPrevious = Color.argb(255, LedFrameEncoder.previousColors[j], LedFrameEncoder.previousColors[j + 1], LedFrameEncoder.previousColors[j + 2]);

                targetColor = ColorMath.multiply(
                        addedColor,
                        Color.WHITE
                );

                currentColor = ColorMath.multiply(
                        ColorMath.blend(
                                colorPrevious,
                                targetColor,
                                0.1f
                        ),
                        Color.WHITE
                );

                LedFrameEncoder.pixelColors[j] = Color.red(currentColor);
                LedFrameEncoder.pixelColors[j + 1] = Color.green(currentColor);
                LedFrameEncoder.pixelColors[j + 2] = Color.blue(currentColor);

                j = j + 3;
                i++;
            }
        }
    }
}
