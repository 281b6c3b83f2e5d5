/*
 * Turns each captured screen frame into one averaged RGB colour per LED and writes it to
 * LedFrameEncoder.pixelColors at 3 * i, 3 * i + 1 and 3 * i + 2. When black-level detection is on,
 * every frame first goes to the shared border detector. Once the detector marks a border as known,
 * each region is shifted by the bar sizes before its pixels are averaged. An acquired image is
 * closed in every case, whether the pass returns early, finishes or throws.
 */
package app.mivavex.capture.core;

import android.media.Image;
import android.media.ImageReader;

import com.zallaria.androidambiapp.common.AmbiAppService;

import java.nio.ByteBuffer;

import app.mivavex.led.BorderDetector;
import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;

/**
 * Averages each LED region of the captured screen into LedFrameEncoder.pixelColors. Row i of
 * LedSettings.ledLayout is strip position i.
 */
public class ImageListener implements ImageReader.OnImageAvailableListener {

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            // Takes the newest frame and drops older queued ones; null means none is ready, and
            // the early return still runs the finally block.
            image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            // A pixel's byte offset is y * rowStride + x * pixelStride, so padding at the end of a
            // row never shifts the next row's pixels.
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();

            // Black bars, once the detector has settled on them, move the regions inward.
            int pillarWidth = 0;
            int bandHeight = 0;
            if (BorderDetector.blackLevelEnabled) {
                BorderDetector detector = AmbiAppService.borderDetector;
                // Called for every frame while detection is on, whether or not a border is known
                // yet; the shifts use a border only when the detector marks it as known.
                detector.detectBorders(buffer, image.getWidth(), image.getHeight(), rowStride, pixelStride);
                if (detector.currentBorder != null && detector.currentBorder.isKnown) {
                    pillarWidth = detector.currentBorder.horizontalBorderIndex;
                    bandHeight = detector.currentBorder.verticalBorderIndex;
                }
            }

            for (int i = 0; i < LedSettings.ledCount; i++) {
                int[] region = LedSettings.ledLayout[i];
                int xShift = 0;
                int yShift = 0;
                // region[6] picks the shift: 0 moves the region down by the band height, 2 moves
                // it up, and any other value moves it sideways.
                switch (region[6]) {
                    case 0:
                        yShift = bandHeight;
                        break;
                    case 2:
                        yShift = -bandHeight;
                        break;
                    default:
                        // The side regions move toward the centre, whichever edge they sit on.
                        xShift = region[1] < image.getWidth() / 2 ? pillarWidth : -pillarWidth;
                        break;
                }

                long red = 0, green = 0, blue = 0;
                int count = 0;
                // Columns run from region[1] up to but not including region[2], and rows from
                // region[3] to region[4], both shifted. Example: on a 60-pixel-wide image, a
                // region at x 2..6 starts in the left half, so with pillarWidth 4 it is read at x
                // 6..10.
                for (int y = region[3] + yShift; y < region[4] + yShift; y++) {
                    for (int x = region[1] + xShift; x < region[2] + xShift; x++) {
                        int offset = y * rowStride + x * pixelStride;
                        // Bytes 0, 1 and 2 of a pixel are read as red, green and blue, the
                        // RGBA_8888 order; & 0xff turns each signed byte into 0..255.
                        red += buffer.get(offset) & 0xff;
                        green += buffer.get(offset + 1) & 0xff;
                        blue += buffer.get(offset + 2) & 0xff;
                        count++;
                    }
                }
                // A region whose end is not past its start leaves this LED's previous colour in
                // place. Integer division truncates: red values 255 and 0 average to 127.
                if (count > 0) {
                    LedFrameEncoder.pixelColors[3 * i] = (int) (red / count);
                    LedFrameEncoder.pixelColors[3 * i + 1] = (int) (green / count);
                    LedFrameEncoder.pixelColors[3 * i + 2] = (int) (blue / count);
                }
            }
        } catch (Exception e) {
            // Any exception ends this frame's pass: LEDs already written keep their new colours,
            // and the rest keep the previous frame's.
            e.printStackTrace();
        } finally {
            // Closing hands the image back to the reader, which lets only a limited number of
            // images be held at once.
            if (image != null) {
                image.close();
            }
        }
    }
}
