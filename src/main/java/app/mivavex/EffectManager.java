/*
 * Starts and stops the LED effect named by LedSettings.effectSelected. start builds the matching
 * effect object, fills in its public tuning fields, gives it a new Timer and calls its start,
 * which schedules a repeating task that writes LedFrameEncoder.pixelColors. The effect and the
 * mode string are kept in static fields, so they are shared by every EffectManager instance. stop
 * later reads currentMode to pick which stored effect to cancel. Each effect must therefore be
 * started through start before stop can find it.
 */
package app.mivavex;

import android.content.Context;

import java.util.Timer;

import app.mivavex.led.LedSettings;

public class EffectManager implements Effect {
    /**
     * One slot per effect kind; a later start of the same kind overwrites the slot, so stop can
     * only reach the most recently started instance.
     */
    public static RainbowSwirlType rainbowEffect;
    public static SwirlType swirlEffect;
    public static RunningLightsType runningLightsEffect;
    public static TwinkleType twinkleEffect;
    public static FadeType fadeEffect;
    /**
     * Copied from LedSettings at start time, so stop still targets the running effect even if the
     * setting changes in between.
     */
    public static String currentMode;
    /**
     * True only after an effect's start returned true, and cleared only by a successful stop or an
     * unknown mode in start.
     */
    public static boolean active;

    public EffectManager() {

    }

    /**
     * LedSettings.effectSelected must not be null, because a switch on a null String throws
     * NullPointerException. Returns true only when the chosen effect's own start succeeded.
     */
    public boolean start(Context context) {
        currentMode = LedSettings.effectSelected;
        switch (currentMode) {
            case "RGB swirl CW":
                SwirlEffect swirlEffectCw = new SwirlEffect();
                swirlEffect = swirlEffectCw;

                // Integer division in the effect gives a tick period of 1000 / 60 = 16 ms.
                swirlEffectCw.speed = 60;
                swirlEffectCw.reverse = false;
                swirlEffectCw.offset = 0;
                swirlEffectCw.cycleLength = 256;
                // A new Timer is needed on every start because the effect's stop cancels and nulls
                // it, and a cancelled java.util.Timer refuses new tasks.
                swirlEffectCw.timer = new Timer();

                if (swirlEffectCw.start()) {
                    active = true;
                    return true;
                }

                return false;
            case "RGB swirl CCW":
                SwirlEffect swirlEffectCcw = new SwirlEffect();
                swirlEffect = swirlEffectCcw;

                swirlEffectCcw.speed = 60;
                // With reverse set, the effect subtracts its offset from each LED position, so the
                // colors travel the other way.
                swirlEffectCcw.reverse = true;
                swirlEffectCcw.offset = 0;
                swirlEffectCcw.cycleLength = 256;
                swirlEffectCcw.timer = new Timer();

                if (swirlEffectCcw.start()) {
                    active = true;
                    return true;
                }

                return false;
            case "Rainbow swirl CW":
                RainbowSwirlEffect rainbowEffectCw = new RainbowSwirlEffect();
                rainbowEffect = rainbowEffectCw;

                // Speed 50 gives 1000 / 50 = 20 ms per frame.
                rainbowEffectCw.speed = 50;
                rainbowEffectCw.reverse = false;
                rainbowEffectCw.offset = 0;
                rainbowEffectCw.cycleLength = 256;
                rainbowEffectCw.timer = new Timer();

                if (rainbowEffectCw.start()) {
                    active = true;
                    return true;
                }

                return false;
            case "Rainbow swirl CCW":
                RainbowSwirlEffect rainbowEffectCcw = new RainbowSwirlEffect();
                rainbowEffect = rainbowEffectCcw;

                rainbowEffectCcw.speed = 50;
                rainbowEffectCcw.reverse = true;
                rainbowEffectCcw.offset = 0;
                rainbowEffectCcw.cycleLength = 256;
                rainbowEffectCcw.timer = new Timer();

                if (rainbowEffectCcw.start()) {
                    active = true;
                    return true;
                }

                return false;
            case "Running lights":
                RunningLightsEffect runningLightsEffect = new RunningLightsEffect();
                this.runningLightsEffect = runningLightsEffect;

                // Speed 100 gives a 10 ms tick. Step starts at 199, so on the second tick it
                // equals length / 2 = 200 and the first lit color is picked almost at once.
                runningLightsEffect.speed = 100;
                runningLightsEffect.length = 400;
                runningLightsEffect.step = runningLightsEffect.length / 2 - 1;
                // Segments must be set before start, because the task sizes its color array from
                // this field when it is created.
                runningLightsEffect.segments = 16;
                runningLightsEffect.cycleLength = 256;
                runningLightsEffect.offset = 0;
                runningLightsEffect.reverse = false;
                runningLightsEffect.timer = new Timer();

                if (runningLightsEffect.start()) {
                    active = true;
                    return true;
                }

                return false;
            case "Slow colors":
                HueFadeEffect fadeEffect = new HueFadeEffect();
                this.fadeEffect = fadeEffect;

                // Period feeds the fade's per-tick interval (period / LED count) and its hue step
                // count, so the time for one full hue turn grows roughly with period squared.
                fadeEffect.period = 1500;
                fadeEffect.timer = new Timer();

                if (fadeEffect.start()) {
                    active = true;
                    return true;
                }

                return false;
            case "Fast colors":
                HueFadeEffect fastFadeEffect = new HueFadeEffect();
                this.fadeEffect = fastFadeEffect;

                // Half the slow period, so one hue turn takes about a quarter of the slow mode's
                // time, before the interval's rounding to whole milliseconds.
                fastFadeEffect.period = 750;
                fastFadeEffect.timer = new Timer();

                if (fastFadeEffect.start()) {
                    active = true;
                    return true;
                }

                return false;
            case "Twinkle random":
                // Stored in the TwinkleType slot so that stop can cast it back and stop it.
                AmbiRenderer twinkleEffect = new AmbiRenderer();
                this.twinkleEffect = twinkleEffect;

                twinkleEffect.frameCount = 30;
                twinkleEffect.frameInterval = 120;
                twinkleEffect.frameCounter = 119;
                twinkleEffect.colorCount = 12;
                twinkleEffect.length = 256;
                twinkleEffect.phase = 0;
                twinkleEffect.timer = new Timer();

                if (twinkleEffect.start()) {
                    active = true;
                    return true;
                }

                return false;
            // An unknown name starts nothing and leaves every stored effect field as it was.
            default:

                active = false;
                return false;
        }
    }
    
    /**
     * Acts only while active. It returns true and clears active only when the effect selected by
     * currentMode reports a successful stop.
     */
    public boolean stop() {
        if (active) {
            // A mode whose effect instance is missing falls through to the next case
            switch (currentMode) {
                case "Rainbow swirl CW":
                    if (rainbowEffect != null) {
                        RainbowSwirlEffect rainbowEffectCw = (RainbowSwirlEffect) rainbowEffect;

                        if (rainbowEffectCw.stop()) {
                            active = false;
                            return true;
                        }

                        return false;
                    }
                case "Rainbow swirl CCW":
                    if (rainbowEffect != null) {
                        RainbowSwirlEffect rainbowEffectCcw = (RainbowSwirlEffect) rainbowEffect;

                        if (rainbowEffectCcw.stop()) {
                            active = false;
                            return true;
                        }

                        return false;
                    }
                case "RGB swirl CW":
                    if (swirlEffect != null) {
                        SwirlEffect swirlEffectCw = (SwirlEffect) swirlEffect;

                        if (swirlEffectCw.stop()) {
                            active = false;
                            return true;
                        }

                        return false;
                    }
                case "RGB swirl CCW":
                    if (swirlEffect != null) {
                        SwirlEffect swirlEffectCcw = (SwirlEffect) swirlEffect;

                        if (swirlEffectCcw.stop()) {
                            active = false;
                            return true;
                        }

                        return false;
                    }
                case "Running lights":
                    if (runningLightsEffect != null) {
                        RunningLightsEffect runningLightsEffect = (RunningLightsEffect) this.runningLightsEffect;

                        if (runningLightsEffect.stop()) {
                            active = false;
                            return true;
                        }

                        return false;
                    }
                case "Twinkle random":
                    if (twinkleEffect != null) {
                        AmbiRenderer twinkleEffect = (AmbiRenderer) this.twinkleEffect;

                        if (twinkleEffect.stop()) {
                            active = false;
                            return true;
                        }

                        return false;
                    }
                case "Slow colors":
                case "Fast colors":
                    if (fadeEffect != null) {
                        HueFadeEffect fadeEffect = (HueFadeEffect) this.fadeEffect;

                        if (fadeEffect.stop()) {
                            active = false;
                            return true;
                        }

                        return false;
                    }
                    // A fade mode with no stored fade effect ends at the final return false, and
                    // active stays true.
                    break;
                default:

                    // An unrecognised mode keeps the manager marked active and reports failure.
                    active = true;
                    return false;
            }
        }

        // Also the result when nothing is active: no effect is touched.
        return false;
    }
}
