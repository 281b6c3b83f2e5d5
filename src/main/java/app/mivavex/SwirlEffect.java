/*
 * Draws a smooth red, green and blue color wheel across the strip and rotates it one position per
 * tick. start schedules SwirlTask every 1000 / speed ms on the supplied Timer. Each run places
 * every LED on a 0–255 cycle and splits the cycle into thirds. Within each third one channel ramps
 * up while another ramps down, and the result is blended into the LED's previous color from
 * LedFrameEncoder. offset is the state carried between ticks, and stop resets it along with
 * dropping the Timer.
 */
package app.mivavex;

import android.graphics.Color;

import java.util.Timer;
import java.util.TimerTask;

import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;
import support.core.graphics.ColorMath;

public class SwirlEffect implements Effect.SwirlType {

    public int speed;
    public boolean reverse;
    public int offset;
    public int cycleLength;
    public Timer timer;

    public SwirlEffect() {

    }

    public boolean start() {
        boolean status;

        try {
            // Example: speed 60 gives 1000 / 60 = 16 ms per frame.
            timer.schedule(new SwirlTask(), 0, 1000 / speed);
            status = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    public boolean stop() {
        boolean status;

        try {
            timer.cancel();
            timer.purge();
            timer = null;
            // Resetting offset makes a later restart begin at the same phase.
            offset = 0;
            status = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    public class SwirlTask extends TimerTask {
        public int position;
        public int[] rgb = new int[3];

        @Override
        public void run() {
            int i = 0;
            int currentColor;
            int addedColor;
            int previousColor;

            int j = 0;
            while (j < LedSettings.ledCount) {
                // Positions are spaced evenly over the cycle and shifted by offset, and the mask
                // below wraps them into 0–255.
                position = reverse ? (j * cycleLength) / LedSettings.ledCount - offset : (j * cycleLength) / LedSettings.ledCount + offset;
                position &= 0xff;
                // With cycleLength 256 each third is 85 positions; at position 40 this gives (120,
                // 135, 0), fading green into red.
                if (position < cycleLength / 3) {
                    rgb[0] = position * 3;
                    rgb[1] = 255 - position * 3;
                    rgb[2] = 0;
                } else if (position < 2 * (cycleLength / 3)) {
                    position -= cycleLength / 3;
                    rgb[0] = 255 - position * 3;
                    rgb[1] = 0;
                    rgb[2] = position * 3;
                } else {
                    position -= 2 * (cycleLength / 3);
                    rgb[0] = 0;
                    rgb[1] = position * 3;
                    rgb[2] = 255 - position * 3;
                }

                addedColor = Color.argb(255, rgb[0], rgb[1], rgb[2]);

                previousColor = Color.argb(255, LedFrameEncoder.previousColors[i], LedFrameEncoder.previousColors[i + 1], LedFrameEncoder.previousColors[i + 2]);

                currentColor = ColorMath.multiply(
                        ColorMath.blend(
                                previousColor,
                                addedColor,
                                0.1f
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

            // offset counts from 0 to cycleLength and then starts again at 0.
            offset = offset >= cycleLength ? 0 : offset + 1;
        }
    }
}
