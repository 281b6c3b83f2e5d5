package app.mivavex.led;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Finds black pillar and letterbox bars in a frame. currentBorder only changes after a new result
 * has repeated over many frames.
 */
public class BorderDetector {

    public BorderObject currentBorder, lastBorder;

    public int blackLevel;
    public static boolean blackLevelEnabled;
    public int sameBorderCount = 0;
    public int changedBorderCount = 0;

    public BorderDetector(Context context) {
        loadBlackLevel();
    }

    /**
     * Reads three bytes at each sampled pixel offset as R, G, B, so every pixel must start with
     * those. Width and height need to be at least 3; below that the loops never run and both sizes
     * stay -1.
     */
    public void detectBorders(ByteBuffer dbb, int width, int height, int rowStride, int pixelStride) {

        // indexes used in pixel-loops
        int x3, y3, x13, y23, heightHalf, widthHalf;
        x3 = width / 3; // a third of the image width
        x13 = x3 * 2; // two thirds of the image width
        y3 = height / 3; // a third of the image height
        y23 = y3 * 2; // two thirds of the image height
        heightHalf = height / 2;
        widthHalf = width / 2;

        // This loop detects the size of the pillar bars on the sides
        dbb.position(0).mark(); // put buffer's position to 0 position, and set mark to it
        int pillarWidth = -1;

        // pillarWidth ends as the first x where any sample is not black. It is 0 when the edge
        // already has content and -1 when every x in the first third is black.
        for (int x = 0; x < x3; x++) {
            int middleIndex,
                rowStart = (y3 * rowStride) + x * pixelStride,
                rowEnd = (y23 * rowStride) + x * pixelStride;

            // Mirrors x from the right edge: x = 0 samples column width - 1 on the middle row.
            middleIndex = (width - x - 1) * pixelStride + heightHalf * rowStride;

            int rTopBorder = dbb.get(rowStart) & 0xff, // left column at a third of the height
                gTopBorder = dbb.get(rowStart + 1) & 0xff,
                bTopBorder = dbb.get(rowStart + 2) & 0xff,
                rBottomBorder = dbb.get(rowEnd) & 0xff, // left column at two thirds of the height
                gBottomBorder = dbb.get(rowEnd + 1) & 0xff,
                bBottomBorder = dbb.get(rowEnd + 2) & 0xff,
                rMiddleBorder = dbb.get(middleIndex) & 0xff, // right column at half the height
                gMiddleBorder = dbb.get(middleIndex + 1) & 0xff,
                bMiddleBorder = dbb.get(middleIndex + 2) & 0xff;

            if (!isBlack(rTopBorder, gTopBorder, bTopBorder)
                || !isBlack(rBottomBorder, gBottomBorder, bBottomBorder)
                || !isBlack(rMiddleBorder, gMiddleBorder, bMiddleBorder)) {

                pillarWidth = x;
                break;
            }
        }

        dbb.reset(); // setting buffer's position back to 0 using stored mark
        int bandHeight = -1;

        // The same scan over rows. bandHeight holds a row count and is -1 when the whole top third
        // is black.
        for (int y = 0; y < y3; y++) {
            int middleIndex,
                rowOffset = y * rowStride, // offset of row y
                colStart = (rowOffset + x3 * pixelStride),
                colEnd = rowOffset + (x13 * pixelStride);

            // Mirrors y from the bottom: y = 0 samples row height - 1 at half the width.
            middleIndex = (height - y - 1) * rowStride + widthHalf * pixelStride;

            int rLeftBorder = dbb.get(colStart) & 0xff, // top row at a third of the width
                gLeftBorder = dbb.get(colStart + 1) & 0xff,
                bLeftBorder = dbb.get(colStart + 2) & 0xff,
                rRightBorder = dbb.get(colEnd) & 0xff, // top row at two thirds of the width
                gRightBorder = dbb.get(colEnd + 1) & 0xff,
                bRightBorder = dbb.get(colEnd + 2) & 0xff,
                rHorizontalBorder = dbb.get(middleIndex) & 0xff, // bottom row at half the width
                gHorizontalBorder = dbb.get(middleIndex + 1) & 0xff,
                bHorizontalBorder = dbb.get(middleIndex + 2) & 0xff;

            if (!isBlack(rLeftBorder, gLeftBorder, bLeftBorder)
                || !isBlack(rRightBorder, gRightBorder, bRightBorder)
                || !isBlack(rHorizontalBorder, gHorizontalBorder, bHorizontalBorder)) {

                bandHeight = y;
                break;
            }
        }

        // The pillar width goes in as the horizontal index and the band height as the vertical
        // one.
        final BorderObject newBorder = new BorderObject(pillarWidth, bandHeight);

        // a new border has to be seen repeatedly before it is accepted
        boolean looseCheck;

        // lastBorder starts null, so the first result only becomes a candidate once more than 120
        // differing frames have been counted.
        if (lastBorder != null && lastBorder.equals(newBorder)) {
            sameBorderCount++;
            changedBorderCount = 0;
            looseCheck = true;
        } else if (++changedBorderCount > 120) {
            // After more than 120 frames that differ from the candidate, the newest result becomes
            // the candidate and both counts start again.
            lastBorder = newBorder;
            sameBorderCount = 0;
            changedBorderCount = 0;
            looseCheck = true;
        } else looseCheck = false;

        // A frame that neither matches the candidate nor replaces it leaves currentBorder
        // unchanged.
        if (!looseCheck) return;

        // The == tests fire only on the frame where the count reaches the value. A known border
        // replacing null or an unknown one is taken at once.
        if (currentBorder != null && currentBorder.equals(newBorder)) {
            changedBorderCount = 0;
        } else if (!newBorder.isKnown && sameBorderCount == 120
            || newBorder.isKnown && (currentBorder == null || !currentBorder.isKnown || sameBorderCount == 300)) {

            // an unknown border needs 120 equal frames,
            // a known border replacing a known one needs 300
            currentBorder = newBorder;
        }
    }

    /**
     * An unmatched setting leaves both values as they were. blackLevelEnabled is static and shared
     * by all instances; blackLevel is not.
     */
    public void loadBlackLevel() {
        switch (LedSettings.borderDetectionSelected) {
            case "DISABLED":
                blackLevelEnabled = false;
                blackLevel = 0;
                break;
            case "Black Level 3":
                blackLevelEnabled = true;
                blackLevel = 3;
                break;
            case "Black Level 5":
                blackLevelEnabled = true;
                blackLevel = 5;
                break;
            case "Black Level 7":
                blackLevelEnabled = true;
                blackLevel = 7;
                break;
            case "Black Level 9":
                blackLevelEnabled = true;
                blackLevel = 9;
                break;
            case "Black Level 11":
                blackLevelEnabled = true;
                blackLevel = 11;
                break;
            case "Black Level 13":
                blackLevelEnabled = true;
                blackLevel = 13;
                break;
            case "Black Level 15":
                blackLevelEnabled = true;
                blackLevel = 15;
                break;
        }
    }

    /**
     * isKnown is true only when both indexes were found. Equality compares all three fields.
     */
    public static class BorderObject {
        public boolean isKnown;
        public int horizontalBorderIndex;
        public int verticalBorderIndex;
        /**
         * Computed once in the constructor, so it does not follow later changes to the public
         * fields.
         */
        public int hashCode;

        public BorderObject(int horizontalBorderIndex, int verticalBorderIndex) {
            this.horizontalBorderIndex = horizontalBorderIndex;
            this.verticalBorderIndex = verticalBorderIndex;
            isKnown = horizontalBorderIndex != -1 && verticalBorderIndex != -1;
            hashCode = Objects.hash(isKnown, this.horizontalBorderIndex, this.verticalBorderIndex);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BorderObject that = (BorderObject) o;
            return isKnown == that.isKnown
                && horizontalBorderIndex == that.horizontalBorderIndex
                && verticalBorderIndex == that.verticalBorderIndex;
        }

        @Override
        public String toString() {
            return "BorderObject{" +
                "isKnown=" + isKnown +
                ", horizontalBorderIndex=" + horizontalBorderIndex +
                ", verticalBorderIndex=" + verticalBorderIndex +
                '}';
        }
    }

    /**
     * The test is strictly below blackLevel. At 0 no pixel counts as black, so both scans stop at
     * 0 and the border is 0 by 0.
     */
    public final boolean isBlack(int r, int g, int b) {
        return r < blackLevel && g < blackLevel && b < blackLevel;
    }
}
