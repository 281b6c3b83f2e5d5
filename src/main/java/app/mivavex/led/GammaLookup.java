/*
 * Builds six static 256-entry lookup tables from the colour settings: one gamma curve and one
 * additive colour-balance offset per channel. The constructor fills both sets, and the static
 * compute methods can be called again to rebuild them after settings change. Each table is indexed
 * by an 8-bit channel value.
 */
package app.mivavex.led;

import android.content.Context;

public class GammaLookup {

    public static int[] gammaRed = new int[256];
    public static int[] gammaGreen = new int[256];
    public static int[] gammaBlue = new int[256];
    public static int[] shiftRed = new int[256];
    public static int[] shiftGreen = new int[256];
    public static int[] shiftBlue = new int[256];

    public GammaLookup(Context context) {
        computeGammaTables();
        computeColorShift();
    }

    public static void computeColorShift() {
        int rBalance = LedSettings.redBalance;
        int gBalance = LedSettings.greenBalance;
        int bBalance = LedSettings.blueBalance;

        // Each branch gives balance minus 64, so 64 becomes 0, 100 becomes 36 and 20 becomes -44.
        if (rBalance > 64) rBalance -= 64;
        else if (rBalance < 64) rBalance = 0 - (64 - rBalance);
        else if (rBalance == 64) rBalance = 0;

        if (gBalance > 64) gBalance -= 64;
        else if (gBalance < 64) gBalance = 0 - (64 - gBalance);
        else if (gBalance == 64) gBalance = 0;

        if (bBalance > 64) bBalance -= 64;
        else if (bBalance < 64) bBalance = 0 - (64 - bBalance);
        else if (bBalance == 64) bBalance = 0;

        // Offsets are clamped to ±255, so balance 0 (recentred to -64) with i = 255 gives 255 *
        // -256 / 255 = -256, clamped to -255.
        for (int i = 0 ; i < 256 ; ++i) {
            // The offset grows linearly with the input. With balance 128, i = 255 gives 255 * 256 /
            // 255 = 256, clamped to 255; integer division truncates toward zero.
            int value = ((i * (rBalance * 4)) / 255);

            if (value > 255) value = 255;
            else if (value < -255) value = -255;

            shiftRed[i] = value;

            value = ((i * (gBalance * 4)) / 255);

            if (value > 255) value = 255;
            else if (value < -255) value = -255;

            shiftGreen[i] = value;

            value = ((i * (bBalance * 4)) / 255);

            if (value > 255) value = 255;
            else if (value < -255) value = -255;

            shiftBlue[i] = value;
        }
    }

    public static void computeGammaTables() {
        int gamma = LedSettings.redGamma;
        // Each value is raised to 1 / (0.012 * gamma), so a setting of 83 is close to linear. A
        // setting of 100 gives exponent 0.833, which maps 128 to 143 and lifts the midtones.
        double correctionFactor = 0.012 * gamma;

        for (int i = 0 ; i < 256 ; ++i) {
            gammaRed[i] = Math.min(255, (int) (255 * Math.pow((i / 255.0), (1 / correctionFactor))));
        }

        gamma = LedSettings.greenGamma;
        correctionFactor = 0.012 * gamma;

        for (int i = 0 ; i < 256 ; ++i) {
            gammaGreen[i] = Math.min(255, (int) (255 * Math.pow((i / 255.0), (1 / correctionFactor))));
        }

        gamma = LedSettings.blueGamma;
        correctionFactor = 0.012 * gamma;

        for (int i = 0 ; i < 256 ; ++i) {
            gammaBlue[i] = Math.min(255, (int) (255 * Math.pow((i / 255.0), (1 / correctionFactor))));
        }
    }
}
