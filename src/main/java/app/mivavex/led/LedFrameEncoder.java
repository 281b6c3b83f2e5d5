/*
 * Turns per-LED colour values into serial frames: a 6-byte header followed by three bytes per LED
 * in the configured byte order. loadSettings must run first, because it sets the frame rate, the
 * delay, the header, the colour arrays and the ring. encodeFrame corrects each source colour
 * through the GammaLookup tables and the HSL and HSV adjustments. It then queues the frame in
 * frameBuffer and returns an older one, so output lags by the configured number of frames.
 */
package app.mivavex.led;

import android.content.Context;
import android.graphics.Color;

import support.core.graphics.ColorMath;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

public class LedFrameEncoder {

    public static boolean enabled;
    public static byte[] header;
    public static int fps;
    public static int smoothingFrames;
    public static int[] pixelColors;
    public static int[] previousColors;
    /**
     * Per-LED input channels read in red, green, blue triplets; each value must lie in 0–255
     * because it indexes the gamma tables.
     */
    public static int[] sourceColors;
    public static CircularBuffer<byte[]> frameBuffer;

    /**
     * Leaves output disabled and builds the header, arrays and ring from the current settings.
     */
    public LedFrameEncoder(Context context) {
        enabled = false;
        loadSettings();
    }

    /**
     * Writes one colour into every LED triplet of pixelColors, which loadSettings must already
     * have sized to ledCount * 3.
     */
    public static void fillColors(int color) {
        color = ColorMath.multiply(color, Color.WHITE);
        for (int i = 0, bufferIndex = 0 ; i < LedSettings.ledCount ; ++i) {
            pixelColors[bufferIndex++] = Color.red(color);
            pixelColors[bufferIndex++] = Color.green(color);
            pixelColors[bufferIndex++] = Color.blue(color);
        }
    }

    /**
     * Throws BufferOverflowException when the ring is full, and BufferUnderflowException until
     * more than readLimit frames are queued.
     */
    @SuppressWarnings({"UnnecessaryLocalVariable", "IntegerDivisionInFloatingPointContext"})
    public static byte[] encodeFrame() {
        /*
         * Perform color correction before sending the frame
         */
        int[] fixedColor = new int[3];
        /*
         * The frame starts with the header: the "Ada" magic word,
         * the LED count and a checksum
         */
        int headerLength = header.length;
        int ledCountLength = LedSettings.ledCount * 3;
        // Full length [header arr] + [Led Count * 3 arr]
        byte[] outputBuffer = new byte[headerLength + ledCountLength];

        // Adding header to buffer
        System.arraycopy(header, 0, outputBuffer, 0, header.length);

        // Color data starts right after the 6-byte header
        int outputIndex = headerLength;
        for (int i = 0, sourceIndex = 0 ; i < LedSettings.ledCount ; ++i) {
            fixedColor[0] = sourceColors[sourceIndex];
            fixedColor[1] = sourceColors[sourceIndex + 1];
            fixedColor[2] = sourceColors[sourceIndex + 2];

            /*
             * MODIFIED COLOR CORRECTION BELOW
             */
            int[] modifiedRgb = new int[3];
            float[] modifiedHsl = new float[3];

            /*
             * Limits taken from the settings
             */
            float sat = LedSettings.saturation * 0.02f;
            // Settings become 0–1 caps: saturation 50 gives 1.0 and brightness 100 gives 1.0.
            float brightness = LedSettings.brightness * 0.01f;
            float denominator = (50 - LedSettings.blackThreshold) * 0.02f;

            // Gamma correction
            modifiedRgb[0] = GammaLookup.gammaRed[fixedColor[0]];
            modifiedRgb[1] = GammaLookup.gammaGreen[fixedColor[1]];
            modifiedRgb[2] = GammaLookup.gammaBlue[fixedColor[2]];

            // Color shift
            modifiedRgb[0] = Math.min(255, Math.round(modifiedRgb[0] * 2 + GammaLookup.shiftRed[modifiedRgb[0]] * 2F) / 2);
            modifiedRgb[1] = Math.min(255, Math.round(modifiedRgb[1] * 2 + GammaLookup.shiftGreen[modifiedRgb[1]] * 2F) / 2);
            modifiedRgb[2] = Math.min(255, Math.round(modifiedRgb[2] * 2 + GammaLookup.shiftBlue[modifiedRgb[2]] * 2F) / 2);

            // Converts to HSL so lightness at index 2 can be raised; 0.5 becomes 0.5 ^ 0.95, about
            // 0.518.
            ColorMath.RGBToHSL(modifiedRgb[0], modifiedRgb[1], modifiedRgb[2], modifiedHsl);

            // Slightly lift the third component before converting back
            modifiedHsl[2] = (float) Math.pow(modifiedHsl[2], (0.95f));
            int color = ColorMath.HSLToColor(modifiedHsl);

            // Saturation
            modifiedRgb[0] = Color.red(color);
            modifiedRgb[1] = Color.green(color);
            modifiedRgb[2] = Color.blue(color);
            float[] hsv = new float[3];
            Color.RGBToHSV(modifiedRgb[0], modifiedRgb[1], modifiedRgb[2], hsv);
            if (hsv[1] > sat) {
                hsv[1] = sat;
            }

            // Brightness
            hsv[2] = (float) Math.pow(hsv[2], (1.f / denominator));
            if (hsv[2] > brightness) hsv[2] = brightness;

            // From here modifiedRgb[0] holds the whole packed colour.
            modifiedRgb[0] = Color.HSVToColor(hsv);
            /*
             * MODIFIED COLOR CORRECTION ABOVE
             */
            // Final color before writing it in the configured byte order
            modifiedRgb[0] = ColorMath.multiply(modifiedRgb[0], Color.WHITE);

            // Changing colors order using formatting
            switch (LedSettings.rgbByteOrder) {
                // An order string matching no case writes nothing, so outputIndex never moves and
                // the colour bytes stay zero.
                case "RGB": {
                    outputBuffer[outputIndex++] = (byte) Color.red(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.green(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.blue(modifiedRgb[0]);
                    break;
                }
                case "RBG": {
                    outputBuffer[outputIndex++] = (byte) Color.red(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.blue(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.green(modifiedRgb[0]);
                    break;
                }
                case "GRB": {
                    outputBuffer[outputIndex++] = (byte) Color.green(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.red(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.blue(modifiedRgb[0]);
                    break;
                }
                case "GBR": {
                    outputBuffer[outputIndex++] = (byte) Color.green(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.blue(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.red(modifiedRgb[0]);
                    break;
                }
                case "BRG": {
                    outputBuffer[outputIndex++] = (byte) Color.blue(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.red(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.green(modifiedRgb[0]);
                    break;
                }
                case "BGR": {
                    outputBuffer[outputIndex++] = (byte) Color.blue(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.green(modifiedRgb[0]);
                    outputBuffer[outputIndex++] = (byte) Color.red(modifiedRgb[0]);
                }
            }
            sourceIndex += 3;
        }

        // Push the new frame into the circular buffer
        CircularBuffer<byte[]> buffer = frameBuffer;
        int head = buffer.head;
        int tail = buffer.tail;
        // With head just behind tail the ring counts as full, and the new frame is dropped before
        // it is stored.
        if (head == tail - 1) {
            throw new BufferOverflowException();
        }
        Object[] items = buffer.items;
        // The frame is stored and head advanced before the delay check, so a call that ends in
        // underflow still leaves its frame queued.
        items[head] = outputBuffer;
        head = (head + 1) % items.length;
        buffer.head = head;

        // Take the oldest frame, delayed by the configured number of frames
        if ((tail > head ? tail - items.length : tail) >= head - buffer.readLimit) {
            // With readLimit 2 the first two calls throw and the third returns the first frame;
            // with readLimit 0 each call returns its own frame.
            throw new BufferUnderflowException();
        }
        // If head has wrapped below tail, the check used tail minus the length: length 30, tail
        // 28, head 1 and readLimit 2 compare -2 with -1, so slot 28 is taken.
        Object frame = items[tail];
        buffer.tail = (tail + 1) % items.length;
        return (byte[]) frame;
    }

    public void loadSettings() {
        // A frameRate matching no case leaves fps at its earlier value, and that value also sizes
        // the ring.
        switch (LedSettings.frameRate) {
            case "30 FPS":
                fps = 30;
                break;
            case "45 FPS":
                fps = 45;
                break;
            case "60 FPS":
                fps = 60;
                break;
            case "120 FPS":
                fps = 120;
                break;
        }
        // smoothingFrames becomes the ring's read delay; an unmatched frameDelay keeps the earlier
        // value.
        switch (LedSettings.frameDelay) {
            case "DISABLED":
                smoothingFrames = 0;
                break;
            case "1 Frame":
                smoothingFrames = 1;
                break;
            case "2 Frames":
                smoothingFrames = 2;
                break;
            case "3 Frames":
                smoothingFrames = 3;
                break;
            case "4 Frames":
                smoothingFrames = 4;
                break;
            case "5 Frames":
                smoothingFrames = 5;
                break;
            case "6 Frames":
                smoothingFrames = 6;
                break;
            case "7 Frames":
                smoothingFrames = 7;
                break;
            case "8 Frames":
                smoothingFrames = 8;
                break;
            case "9 Frames":
                smoothingFrames = 9;
                break;
            case "10 Frames":
                smoothingFrames = 10;
                break;
        }
        // Magic word "Ada"
        byte magicByte1 = 'A';
        byte magicByte2 = 'd';
        byte magicByte3 = 'a';
        // The length field carries ledCount - 1, high byte first: 120 LEDs give 119, so hi 0x00,
        // lo 0x77 and checksum 0x00 ^ 0x77 ^ 0x55 = 0x22.
        byte stripLengthHi = (byte) (((LedSettings.ledCount - 1) >> 8) & 0xff);
        byte stripLengthLo = (byte) ((LedSettings.ledCount - 1) & 0xff);
        // checksum over the length bytes
        byte checkSum = (byte) (stripLengthHi ^ stripLengthLo ^ 0x55);
        header = new byte[]{magicByte1, magicByte2, magicByte3, stripLengthHi, stripLengthLo, checkSum};

        // New zeroed arrays replace earlier ones, so a changed ledCount takes effect only after
        // this runs.
        pixelColors = new int[LedSettings.ledCount * 3];
        previousColors = new int[LedSettings.ledCount * 3];
        sourceColors = new int[LedSettings.ledCount * 3];
        // The ring gets fps slots and holds output back by smoothingFrames frames.
        frameBuffer = new CircularBuffer<>(fps, smoothingFrames);
    }

}
