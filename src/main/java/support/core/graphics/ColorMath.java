package support.core.graphics;

import android.graphics.Color;

/**
 * Colour helpers shared by the effects, the frame encoder and the service: blending, per-channel
 * multiplication and the RGB / HSL pair.
 */
public class ColorMath {

    /**
     * Mixes two colours channel by channel: ratio 0 gives color1, ratio 1 gives color2.
     */
    public static int blend(int color1, int color2, float ratio) {
        float inverse = 1 - ratio;
        return Color.argb(Math.round(Color.alpha(color1) * inverse + Color.alpha(color2) * ratio),
                Math.round(Color.red(color1) * inverse + Color.red(color2) * ratio),
                Math.round(Color.green(color1) * inverse + Color.green(color2) * ratio),
                Math.round(Color.blue(color1) * inverse + Color.blue(color2) * ratio));
    }

    /**
     * Multiplies two colours channel by channel, each channel read as 0..1, so white (-1) leaves
     * the other colour as it is.
     */
    public static int multiply(int color1, int color2) {
        return Color.argb(Color.alpha(color1) * Color.alpha(color2) / 255,
                Color.red(color1) * Color.red(color2) / 255,
                Color.green(color1) * Color.green(color2) / 255,
                Color.blue(color1) * Color.blue(color2) / 255);
    }

    /**
     * Writes hue (0..360), saturation and lightness (0..1) of an RGB colour into outHsl.
     */
    public static void RGBToHSL(int red, int green, int blue, float[] outHsl) {
        float r = red / 255f, g = green / 255f, b = blue / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float lightness = (max + min) / 2;
        float hue = 0, saturation = 0;
        if (delta != 0) {
            if (max == r) {
                hue = ((g - b) / delta) % 6;
            } else if (max == g) {
                hue = (b - r) / delta + 2;
            } else {
                hue = (r - g) / delta + 4;
            }
            saturation = delta / (1 - Math.abs(2 * lightness - 1));
        }
        hue = (hue * 60) % 360;
        outHsl[0] = hue < 0 ? hue + 360 : hue;
        outHsl[1] = Math.min(1, saturation);
        outHsl[2] = Math.min(1, lightness);
    }

    /**
     * The opaque colour of a hue (0..360), saturation and lightness (0..1).
     */
    public static int HSLToColor(float[] hsl) {
        float chroma = (1 - Math.abs(2 * hsl[2] - 1)) * hsl[1];
        float middle = chroma * (1 - Math.abs((hsl[0] / 60) % 2 - 1));
        float base = hsl[2] - chroma / 2;
        float r = 0, g = 0, b = 0;
        switch ((int) (hsl[0] / 60) % 6) {
            case 0: r = chroma; g = middle; break;
            case 1: r = middle; g = chroma; break;
            case 2: g = chroma; b = middle; break;
            case 3: g = middle; b = chroma; break;
            case 4: r = middle; b = chroma; break;
            default: r = chroma; b = middle; break;
        }
        return Color.rgb(channel(r + base), channel(g + base), channel(b + base));
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }
}
