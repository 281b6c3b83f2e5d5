/*
 * Draws a fixed twelve-color rainbow across the strip and shifts it by one position each tick.
 * start schedules RainbowTask on the supplied Timer with a period of 1000 / speed ms. Each run
 * maps every LED to a position in a 0–255 cycle, picks the flat color of the band that position
 * falls in, and blends it into that LED's previous color from LedFrameEncoder. The result goes
 * into pixelColors as red, green, blue ints. offset is the state shared across ticks; stop cancels
 * the Timer and resets offset so the next start begins in the same phase.
 */
package app.mivavex;

import android.graphics.Color;

import java.util.Timer;
import java.util.TimerTask;

import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;
import support.core.graphics.ColorMath;

public class RainbowSwirlEffect implements Effect.RainbowSwirlType {

    /**
     * Ticks per second; zero makes start fail with an ArithmeticException that is caught and
     * reported as false.
     */
    public int speed;
    public boolean reverse;
    public int offset;
    public int cycleLength;
    public Timer timer;

    public RainbowSwirlEffect() {

    }

    public boolean start() {
        boolean status;

        try {
            // Example: speed 50 gives a 20 ms period; speed 60 gives 16 ms after integer division.
            timer.schedule(new RainbowTask(), 0, 1000 / speed);
            status = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    /**
     * The Timer is nulled here, so the caller must assign a new one before start is called again.
     */
    public boolean stop() {
        boolean status;

        try {
            timer.cancel();
            timer.purge();
            timer = null;
            // Restarting after stop draws the rainbow from its starting phase rather than where it
            // paused.
            offset = 0;
            status = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    /**
     * Runs on the Timer's background thread; rgb is a field, so its values carry over from one LED
     * to the next.
     */
    public class RainbowTask extends TimerTask {
        public int position;
        public int[] rgb = new int[3];

        @Override
        public void run() {
            int i = 0;
            int currentColor;
            int previousColor;
            int addedColor;
            // With cycleLength 256 each of the twelve bands is 256 / 12 = 21 positions wide.
            int colorLength = (cycleLength / 12);
            int j = 0;

            while (j < LedSettings.ledCount) {
                // LEDs are spread evenly over the cycle, then shifted by offset. Example: 100 LEDs
                // and cycleLength 256 put LED 50 at 128; offset 10 moves it to 138, or to 118 when
                // reverse is set.
                position = reverse ? (j * cycleLength) / LedSettings.ledCount - offset : (j * cycleLength) / LedSettings.ledCount + offset;
                // The mask wraps both overflow and negative values into 0–255; for example, −5
                // becomes 251.
                position &= 0xff;
                if (position < colorLength) {
                    rgb[0] = 255;
                    rgb[1] = 0;
                    rgb[2] = 0;
                } else if (position < 2 * colorLength) {
                    position = position - colorLength;
                    rgb[0] = 255;
                    rgb[1] = 128;
                    rgb[2] = 0;
                } else if (position < 3 * colorLength) {
                    position = position - (2 * colorLength);
                    rgb[0] = 255;
                    rgb[1] = 255;
                    rgb[2] = 0;
                } else if (position < 4 * colorLength) {
                    position = position - (3 * colorLength);
                    rgb[0] = 128;
                    rgb[1] = 255;
                    rgb[2] = 0;
                } else if (position < 5 * colorLength) {
                    position = position - (4 * colorLength);
                    rgb[0] = 0;
                    rgb[1] = 255;
                    rgb[2] = 0;
                } else if (position < 6 * colorLength) {
                    position = position - (5 * colorLength);
                    rgb[0] = 0;
                    rgb[1] = 255;
                    rgb[2] = 80;
                } else if (position < 7 * colorLength) {
                    position = position - (6 * colorLength);
                    rgb[0] = 0;
                    rgb[1] = 255;
                    rgb[2] = 255;
                } else if (position < 8 * colorLength) {
                    position = position - (7 * colorLength);
                    rgb[0] = 0;
                    rgb[1] = 128;
                    rgb[2] = 255;
                } else if (position < 9 * colorLength) {
                    position = position - (8 * colorLength);
                    rgb[0] = 0;
                    rgb[1] = 0;
                    rgb[2] = 255;
                } else if (position < 10 * colorLength) {
                    position = position - (9 * colorLength);
                    rgb[0] = 128;
                    rgb[1] = 0;
                    rgb[2] = 255;
                } else if (position < 11 * colorLength) {
                    position = position - (10 * colorLength);
                    rgb[0] = 255;
                    rgb[1] = 0;
                    rgb[2] = 255;
                } else if (position < 12 * colorLength) {
                    position = position - (11 * colorLength);
                    rgb[0] = 255;
                    rgb[1] = 0;
                    rgb[2] = 128;
                }

                // Each band's color is flat, with full alpha for the blend.
                addedColor = Color.argb(255, rgb[0], rgb[1], rgb[2]);

                // Previous colors are read at the same three-entry index used for writing, so each
                // LED eases from its own last value.
                previousColor = Color.argb(255, LedFrameEncoder.previousColors[i], LedFrameEncoder.previousColors[i + 1], LedFrameEncoder.previousColors[i + 2]);

                // The 0.1 blend factor mixes the previous color with the band color, giving a
                // gradual transition over ticks.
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

            // offset counts 0 to cycleLength and restarts; with the 0xff mask, 256 lands on the
            // same positions as 0.
            offset = offset >= cycleLength ? 0 : offset + 1;
        }
    }
}
