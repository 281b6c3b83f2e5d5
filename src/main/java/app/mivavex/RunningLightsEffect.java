/*
 * Draws alternating lit and dark segments that slide along the strip. The direction flips on a
 * fixed tick count, and the lit color changes once per run. start schedules RunningLightsTask
 * every 1000 / speed ms on the supplied Timer. Each run maps every LED to a 0–255 position, lights
 * even segments with one shared color and darkens odd ones, then blends the result into the LED's
 * previous color from LedFrameEncoder. Across ticks the task changes offset, step and reverse on
 * the outer object, so the configured reverse is only the starting direction.
 */
package app.mivavex;

import android.graphics.Color;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;
import support.core.graphics.ColorMath;

public class RunningLightsEffect implements Effect.RunningLightsType {

    public int speed;
    public int length;
    public int segments;
    public int cycleLength;
    /**
     * Tick counter within one run, from 0 to length; it picks the moment to recolor and the moment
     * to reverse.
     */
    public int step;
    public int offset;
    public boolean reverse;
    public Timer timer;

    public RunningLightsEffect() {

    }

    public boolean start() {
        boolean status;

        try {
            // Example: speed 100 gives a 10 ms period.
            timer.schedule(new RunningLightsTask(), 0, 1000 / speed);
            status = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    /**
     * After this the timer field is null, so a fresh Timer is needed before start.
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

    public class RunningLightsTask extends TimerTask {
        public int position;
        public int[] rgb = new int[3];
        public float[] hsv = new float[3];
        /**
         * Sized from segments when the task is created, which happens inside start, so segments
         * must be set first. Only index 1 is ever written; until then it holds 0, so lit segments
         * start black.
         */
        public int segmentColors[] = new int[segments];
        public Random random = new Random();

        @Override
        public void run() {
            int i = 0;
            int addedColor;
            int previousColor;
            int currentColor;
            // Example: 256 / 16 = 16 positions per segment, so 16 segments cover all 256 masked
            // positions.
            int segmentLength = cycleLength / segments;

            int j = 0;
            while (j < LedSettings.ledCount) {
                // Even spread of LEDs over the cycle before the offset shift; for example, LED 80
                // of 160 sits at 128.
                position = (j * cycleLength) / LedSettings.ledCount;
                position = reverse ? position - offset : position + offset;
                position &= 0xff;
                for (int k = 0; k < segments; k++) {
                    // The first k whose upper bound exceeds the position decides the segment.
                    if(position < segmentLength * (k+1)) {
                        if(segmentLength * (k+1) > segmentLength) {
                            position -= (segmentLength * (k+1)) - segmentLength;
                        }
                        // Even segments take the shared lit color and odd segments stay dark,
                        // which gives the alternating pattern.
                        if(k % 2 == 0) {
                            rgb[0] = Color.red(segmentColors[1]);
                            rgb[1] = Color.green(segmentColors[1]);
                            rgb[2] = Color.blue(segmentColors[1]);
                        }
                        else {
                            rgb[0] = 0;
                            rgb[1] = 0;
                            rgb[2] = 0;
                        }
                        break;
                    }
                }

                addedColor = Color.argb(255, rgb[0], rgb[1], rgb[2]);

                previousColor = Color.argb(255, LedFrameEncoder.previousColors[i], LedFrameEncoder.previousColors[i + 1], LedFrameEncoder.previousColors[i + 2]);

                currentColor = ColorMath.multiply(
                        ColorMath.blend(
                                previousColor,
                                addedColor,
                                0.8f
                        ),
                        Color.WHITE
                );

                LedFrameEncoder.pixelColors[i] =
                        Color.red(currentColor);
                LedFrameEncoder.pixelColors[i + 1] =
                        Color.green(currentColor);
                LedFrameEncoder.pixelColors[i + 2] =
                        Color.blue(currentColor);

                i = i + 3;
                j++;
            }

            offset = offset >= cycleLength ? 0 : offset + 1;
            // Pick a new lit-segment color halfway through each run
            if(step == length / 2) {
                // Hue is a multiple of 3 from 0 to 297 degrees, always at full saturation and
                // value.
                hsv[0] = random.nextInt(100) * 3;
                hsv[1] = 1;
                hsv[2] = 1;
                segmentColors[1] = Color.HSVToColor(hsv);
            }
            // Once step passes length the direction flips and counting restarts, so each run lasts
            // length + 1 ticks; 401 ticks at 10 ms is about 4 s.
            if(step >= length) {
                if(reverse) {
                    reverse = false;
                }
                else {
                    reverse = true;
                }
                step = 0;
            }
            else {
                step++;
            }
        }
    }
}
