/*
 * Reads the display size and the default SharedPreferences into static fields, then derives
 * ledCount and ledLayout, a table giving each LED its sampling rectangle on a downscaled screen
 * image. The rectangles are built edge by edge around the frame, with a centred gap left out of
 * the bottom edge. They are then joined into one array, rotated by the first-LED offset and
 * reversed for a CCW strip. All of this depends on the static context, which the constructor sets
 * before calling loadSettings; the two setters save through it but do not recompute the layout.
 */
package app.mivavex.led;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/*
    A class for loading settings at startup
 */
public class LedSettings
{
    /**
     * Must be set before loadSettings or either setter runs; the constructor does this, and each
     * new instance replaces it for all callers.
     */
    public static Context context;

	public static SharedPreferences prefs;
    public static String staticColorSeek;
    public static String staticColorLightnessSeek;
    public static String colorSmoothLevel;
    public static String borderDetectionSelected;
    public static String effectSelected;
    public static String colorTestSelected;
    public static int blackThreshold, redBalance, greenBalance, blueBalance, redGamma, greenGamma, blueGamma, saturation, brightness;
    public static int lastWorkMode;
    public static String startOnBoot;
    public static String screenOffAction;
    public static WindowManager windowManager;
    public static Display display;
    public static int width, height, density, sampleWidth, sampleHeight;
    public static float aspect;
    public static String stripDirection;
    public static String rgbByteOrder;
    public static int firstLedOffset;
    /**
     * After loadSettings, one row per LED: [0] the index assigned while building, [1]-[2] x start
     * and end, [3]-[4] y start and end in sample pixels, [5] the rectangle's area, [6] an edge
     * code 0 to 3 in build order.
     */
    public static int[][] ledLayout;
    /**
     * With the defaults 28, 16 and 6, ledCount is 28*2 + 16*2 - 6 = 82; AmbiRenderer loops over
     * this many LEDs.
     */
    public static int bottomGapLeds, horizontalLeds, verticalLeds, ledCount;
    public static String imageQuality, frameRate, frameDelay;
    public static int baudRate;
    public static int sampleSize;
    public static int horizontalDepth;
    public static int verticalDepth;
    public static DisplayMetrics metrics;


    /*
        Call to start and load settings for working with LEDs.
     */

    public static void loadSettings() {

        //Load screen display parameters
        metrics = context.getResources().getDisplayMetrics();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        density = metrics.densityDpi;
        display = windowManager.getDefaultDisplay();

        //Load serial baud rate and LED strip parameters
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // List preferences are stored as strings and parsed here, so a stored value that is not a
        // number makes Integer.parseInt throw and aborts the whole load.
        baudRate = Integer.parseInt(prefs.getString("serial_baudrate", "115200"));
        rgbByteOrder = prefs.getString("rgb_byte_order", "RGB");
        stripDirection = prefs.getString("led_stripe_direction", "CW");
        horizontalLeds = Integer.parseInt(prefs.getString("led_stripe_horizontal_leds_count", "28"));
        verticalLeds = Integer.parseInt(prefs.getString("led_stripe_vertical_leds_count", "16"));
        bottomGapLeds = Integer.parseInt(prefs.getString("led_stripe_bottom_gap_leds_count", "6"));
        firstLedOffset = Integer.parseInt(prefs.getString("led_stripe_1st_led_offset", "-27"));

        //The total number of LEDs
        ledCount = (horizontalLeds * 2) + (verticalLeds * 2) - bottomGapLeds;

        //Load screen setting parameters
        horizontalDepth = Integer.parseInt(prefs.getString("image_region_horizontal_depth", "3"));
        verticalDepth = Integer.parseInt(prefs.getString("image_region_vertical_depth", "2"));
        imageQuality = prefs.getString("image_quality", "NORMAL");
        // Sets the sample width for each quality level. Any other string leaves sampleSize as it
        // was, which is 0 on the first load and then gives a 0-wide sample grid.
        switch (imageQuality) {
            case "LOWEST":
                sampleSize = 16;
                break;
            case "LOW":
                sampleSize = 32;
                break;
            case "NORMAL":
                sampleSize = 64;
                break;
            case "HIGH":
                sampleSize = 128;
                break;
            case "HIGHEST":
                sampleSize = 256;
                break;
        }
        frameRate = prefs.getString("display_frame_rate", "30 FPS");
        frameDelay = prefs.getString("display_frame_delay", "DISABLED");

        //Read screen resolution
        Point point = new Point();
        display.getRealSize(point);
        width = point.x;
        height = point.y;
        aspect = (float) width / height;
        sampleWidth = sampleSize;
        // Example: a 1920x1080 display gives aspect 1.777..., so at NORMAL the sample grid is 64
        // wide and (int)(64 / 1.777...) = 36 high.
        sampleHeight = (int) (sampleWidth / aspect);

        //Calculate lighting area size
        float stepHorizontal = ((100 / (float) horizontalLeds) / 100);
        float zoneHorizontal = ((float) horizontalDepth / 100);
        float stepVertical =  ((100 / (float) verticalLeds) / 100);
        float zoneVertical =  ((float) verticalDepth / 100);

        //Calculate the area of the top partition
        int[][] ledRegionTop = new int[ledCount][6];
        float[][] rectsTop = new float[horizontalLeds][4];
        int[][] rectsTopNorm = new int[horizontalLeds][7];
        int led = 0;
        for (int area = 0; area < horizontalLeds; area++) {
            // Each start is the previous start plus one step, clamped to 0..1, so this edge runs
            // left to right across the full width.
            rectsTop[area][0] = area == 0 ? 0 : Math.max(0, Math.min(rectsTop[area - 1][0] + stepHorizontal, 1.0f));
            rectsTop[area][1] = Math.max(0, Math.min(rectsTop[area][0] + stepHorizontal, 1.0f));
            rectsTop[area][2] = 0.0f;
            rectsTop[area][3] = Math.max(0, Math.min(zoneHorizontal, 1.0f));
            //Define led area
            rectsTopNorm[area][0] = led;
            // Fractions scale to sample pixels with floor on starts and ceil on ends, so
            // neighbouring rectangles can share a column. With the 64x36 grid, area 0 spans x 0 to
            // ceil(0.0357*64) = 3 and y 0 to ceil(0.03*36) = 2, giving [5] = 3*2 = 6.
            rectsTopNorm[area][1] = (int) (Math.floor(rectsTop[area][0] * sampleWidth));
            rectsTopNorm[area][2] = (int) (Math.ceil(rectsTop[area][1] * sampleWidth));
            rectsTopNorm[area][3] = (int) (Math.floor(rectsTop[area][2] * sampleHeight));
            rectsTopNorm[area][4] = (int) (Math.ceil(rectsTop[area][3] * sampleHeight));
            rectsTopNorm[area][5] = (rectsTopNorm[area][2] - rectsTopNorm[area][1]) * (rectsTopNorm[area][4] - rectsTopNorm[area][3]);
            rectsTopNorm[area][6] = 0;
            //Assign led position
            led++;
        }
        //Fill top array data leds region data
        System.arraycopy(rectsTopNorm, 0, ledRegionTop, 0, rectsTopNorm.length);

        //Calculate the left partition area
        float[][] rectsLeft = new float[verticalLeds][4];
        int[][] rectsLeftNorm = new int[verticalLeds][7];
        for (int area = 0; area < verticalLeds; area++) {
            // These rectangles take the last zoneVertical fraction of the width (x from 1 -
            // zoneVertical to 1) and run from y = 0 toward the bottom, continuing the LED count
            // after the first edge.
            rectsLeft[area][0] = Math.max(0, Math.min(1.0f - zoneVertical, 1.0f));
            rectsLeft[area][1] = 1.0f;
            rectsLeft[area][2] = area == 0 ? 0 : Math.max(0, Math.min(rectsLeft[area - 1][2] + stepVertical, 1.0f));
            rectsLeft[area][3] = Math.max(0, Math.min(rectsLeft[area][2] + stepVertical, 1.0f));
            //Define led area
            rectsLeftNorm[area][0] = led;
            rectsLeftNorm[area][1] = (int) (Math.floor(rectsLeft[area][0] * sampleWidth));
            rectsLeftNorm[area][2] = (int) (Math.ceil(rectsLeft[area][1] * sampleWidth));
            rectsLeftNorm[area][3] = (int) (Math.floor(rectsLeft[area][2] * sampleHeight));
            rectsLeftNorm[area][4] = (int) (Math.ceil(rectsLeft[area][3] * sampleHeight));
            rectsLeftNorm[area][5] = (rectsLeftNorm[area][2] - rectsLeftNorm[area][1]) * (rectsLeftNorm[area][4] - rectsLeftNorm[area][3]);
            rectsLeftNorm[area][6] = 1;
            //Assign led position
            led++;
        }

        //Calculate the bottom partition area
        float[][] rectsBottom = new float[horizontalLeds][4];
        int[][] rectsBottomNorm = new int[horizontalLeds][7];
        // Holds only the bottom rows that get an LED, horizontalLeds - bottomGapLeds of them; a
        // gap larger than horizontalLeds makes this size negative and the allocation throws.
        int[][] rectsBottomNormVisible = new int[horizontalLeds - bottomGapLeds][7];
        // The gap is centred: with 28 LEDs and a gap of 6, the start is (28 - 6) / 2 = 11 and the
        // end 17 exclusive, so areas 11 to 16 get no LED.
        int bottomGapStart = (horizontalLeds - bottomGapLeds) / 2;
        int bottomGapEnd = bottomGapLeds + bottomGapStart;
        for (int area = 0; area < horizontalLeds; area++) {
            // This edge runs right to left: the first start is 1 - step and each next start is one
            // step smaller, clamped at 0, with y covering the last zoneHorizontal of the height.
            rectsBottom[area][0] = area == 0 ? Math.max(0, Math.min(1.0f - stepHorizontal, 1.0f)) : Math.max(0, Math.min(rectsBottom[area - 1][0] - stepHorizontal, 1.0f));
            rectsBottom[area][1] = Math.max(0, Math.min(rectsBottom[area][0] + stepHorizontal, 1.0f));
            rectsBottom[area][2] = Math.max(0, Math.min(1.0f - zoneHorizontal, 1.0f));
            rectsBottom[area][3] = 1.0f;
            //Define led area
            if(bottomGapLeds > 0) {
                // Gap areas are marked with 99999999 instead of an index and do not advance led,
                // so the LEDs after the gap keep consecutive numbers.
                if (area >= bottomGapStart && area < bottomGapEnd) rectsBottomNorm[area][0] = 99999999;
                else {
                    rectsBottomNorm[area][0] = led;
                    led++;
                }
            }
            else {
                    rectsBottomNorm[area][0] = led;
                    led++;
            }
            rectsBottomNorm[area][1] = (int) (Math.floor(rectsBottom[area][0] * sampleWidth));
            rectsBottomNorm[area][2] = (int) (Math.ceil(rectsBottom[area][1] * sampleWidth));
            rectsBottomNorm[area][3] = (int) (Math.floor(rectsBottom[area][2] * sampleHeight));
            rectsBottomNorm[area][4] = (int) (Math.ceil(rectsBottom[area][3] * sampleHeight));
            rectsBottomNorm[area][5] = (rectsBottomNorm[area][2] - rectsBottomNorm[area][1]) * (rectsBottomNorm[area][4] - rectsBottomNorm[area][3]);
            rectsBottomNorm[area][6] = 2;
        }
        //Fill in the gap array and delete the data row
        int j = 0;
        // Copies every unmarked row, in order, into the visible array; with the defaults, 22 of
        // the 28 bottom areas remain.
        for(int i = 0; i < horizontalLeds; i++){
            if(rectsBottomNorm[i][0] != 99999999){
                rectsBottomNormVisible[j][0] = rectsBottomNorm[i][0];
                rectsBottomNormVisible[j][1] = rectsBottomNorm[i][1];
                rectsBottomNormVisible[j][2] = rectsBottomNorm[i][2];
                rectsBottomNormVisible[j][3] = rectsBottomNorm[i][3];
                rectsBottomNormVisible[j][4] = rectsBottomNorm[i][4];
                rectsBottomNormVisible[j][5] = rectsBottomNorm[i][5];
                rectsBottomNormVisible[j][6] = rectsBottomNorm[i][6];
                j++;
            }
        }

        //Calculate the area of the right partition
        float[][] rectsRight = new float[verticalLeds][4];
        int[][] rectsRightNorm = new int[verticalLeds][7];
        for (int area = 0; area < verticalLeds; area++) {
            rectsRight[area][0] = 0;
            // These take the first zoneVertical of the width and climb from the bottom: the first
            // row spans y 1 - step to 1, and each later row moves both edges up by one step.
            rectsRight[area][1] = Math.max(0, Math.min(0 + zoneVertical, 1.0f));
            rectsRight[area][2] = area == 0 ? Math.max(0, Math.min(1.0f - stepVertical, 1.0f)) : Math.max(0, Math.min(rectsRight[area - 1][2] - stepVertical, 1.0f));
            rectsRight[area][3] = area == 0 ? 1.0f : Math.max(0, Math.min(rectsRight[area - 1][3] - stepVertical, 1.0f));
            //Define led area
            rectsRightNorm[area][0] = led;
            rectsRightNorm[area][1] = (int) (Math.floor(rectsRight[area][0] * sampleWidth));
            rectsRightNorm[area][2] = (int) (Math.ceil(rectsRight[area][1] * sampleWidth));
            rectsRightNorm[area][3] = (int) (Math.floor(rectsRight[area][2] * sampleHeight));
            rectsRightNorm[area][4] = (int) (Math.ceil(rectsRight[area][3] * sampleHeight));
            rectsRightNorm[area][5] = (rectsRightNorm[area][2] - rectsRightNorm[area][1]) * (rectsRightNorm[area][4] - rectsRightNorm[area][3]);
            rectsRightNorm[area][6] = 3;
            //Assign led position
            led++;
        }

        // All partitions are collected in the top array after its own rows
        int[][] layout = ledRegionTop;
        System.arraycopy(rectsLeftNorm, 0, layout, rectsTopNorm.length, rectsLeftNorm.length);
        System.arraycopy(rectsBottomNormVisible, 0, layout, rectsTopNorm.length + rectsLeftNorm.length, rectsBottomNormVisible.length);
        System.arraycopy(rectsRightNorm, 0, layout, rectsTopNorm.length + rectsLeftNorm.length + rectsBottomNormVisible.length, rectsRightNorm.length);

        // Change the index for the LED strip
        int[][] rotatedRows = new int[Math.abs(firstLedOffset)][7];
        // Rotates rows by firstLedOffset. A negative offset moves the last |offset| rows to the
        // front, so with -27 and 82 rows the former row 55 becomes row 0. A positive offset moves
        // the first rows to the end. System.arraycopy handles the overlapping copy within layout.
        if (firstLedOffset < 0) {
            System.arraycopy(layout, layout.length - Math.abs(firstLedOffset), rotatedRows, 0, Math.abs(firstLedOffset));
            System.arraycopy(layout, 0, layout, Math.abs(firstLedOffset), layout.length - Math.abs(firstLedOffset));
            System.arraycopy(rotatedRows, 0, layout, 0, Math.abs(firstLedOffset));

        } else if (firstLedOffset > 0) {
            System.arraycopy(layout, 0, rotatedRows, 0, Math.abs(firstLedOffset));
            System.arraycopy(layout, Math.abs(firstLedOffset), layout, 0, layout.length - Math.abs(firstLedOffset));
            System.arraycopy(rotatedRows, 0, layout, (layout.length - Math.abs(firstLedOffset)), Math.abs(firstLedOffset));
        }

        // Change direction (counter-clockwise)
        if (stripDirection.equals("CCW")) {

            // Only the exact string CCW reverses the order, putting the last row at position 0.
            // The result is copied back into layout, so ledLayout keeps the same array.
            int[][] reversedRows = new int[layout.length][7];
            for (int i = layout.length - 1, p = 0; p < layout.length; i--, p++) {
                reversedRows[i][0] = layout[p][0];
                reversedRows[i][1] = layout[p][1];
                reversedRows[i][2] = layout[p][2];
                reversedRows[i][3] = layout[p][3];
                reversedRows[i][4] = layout[p][4];
                reversedRows[i][5] = layout[p][5];
                reversedRows[i][6] = layout[p][6];
            }

            System.arraycopy(reversedRows, 0, layout, 0, reversedRows.length);
        }
        // Published only after rotation and reversal, so readers see the final order.
        ledLayout = layout;


        //Load color processing settings
        prefs.getInt("color_correction_gamma_int", 64);
        // Color settings are stored as ints and read directly, with 64 as the balance and gamma
        // default and 50 for saturation and brightness.
        redBalance = prefs.getInt("color_correction_red_balance_int", 64);
        greenBalance = prefs.getInt("color_correction_green_balance_int", 64);
        blueBalance = prefs.getInt("color_correction_blue_balance_int", 64);
        redGamma = prefs.getInt("color_correction_red_gamma_int", 64);
        greenGamma = prefs.getInt("color_correction_green_gamma_int", 64);
        blueGamma = prefs.getInt("color_correction_blue_gamma_int", 64);
        saturation = prefs.getInt("color_correction_saturation_int", 50);
        brightness = prefs.getInt("color_correction_brightness_int", 50);
        prefs.getInt("color_correction_lightness_int", 50);
        blackThreshold = prefs.getInt("color_correction_black_threshold_int", 0);
        prefs.getInt("color_correction_blur_int", 25);
        staticColorSeek = prefs.getString("static_color_seek_position", "20");
        staticColorLightnessSeek = prefs.getString("static_color_lightness_seek_position", "20");
        borderDetectionSelected = prefs.getString("bkack_border_detection_selected", "DISABLED");
        colorSmoothLevel = prefs.getString("color_smooth_level_selected", "DISABLED");
        effectSelected = prefs.getString("effect_selected", "Twinkle random");
        colorTestSelected = prefs.getString("color_test_selected", "No Color Test");

        //USB and screenshot authorization
        prefs.getInt("usb_permissions_status_int", 0);
        prefs.getInt("projection_permissions_status_int", 0);

        //Interface and mode startup settings
        lastWorkMode = prefs.getInt("last_work_mode_int", -1);
        startOnBoot = prefs.getString("start_on_boot", "OFF");
        prefs.getString("ACTION_ON_BOOT", "FALSE");
        screenOffAction = prefs.getString("screen_off_action", "NO ACTION");
    }

    /*
        Construction with the initialization
     */

    public LedSettings(Context context) {
        // Writes the static field through the instance, so constructing a LedSettings changes the
        // context every static method uses, then reloads everything.
        this.context = context;
        loadSettings();
    }

    /*
        Simple function to save an int value to default SharedPreferences
     */

    public static void saveInt(String key, int value, Context context){
        // commit writes synchronously. The static fields are not updated here, so callers that
        // need the new value in memory must set it themselves or reload.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }

    /*
        Simple function to save a string to default SharedPreferences
     */

    public static void saveString(String key, String value, Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }

    /*
        Call from other classes to set LED strip first LED offset value
     */

    public static void setFirstLedOffset(String offset){
        // Only persists the offset; ledLayout keeps its old rotation until loadSettings runs
        // again.
        saveString("led_stripe_1st_led_offset", offset, context);

    }

    /*
        Call from other classes to set last working mode value
     */

    public static void setLastWorkMode(final int workMode){
        //Save last selected work mode index in the shared preferences
        saveInt("last_work_mode_int", workMode, context);
        // Unlike setFirstLedOffset, this also updates the in-memory field, so readers see the new
        // mode without a reload.
        lastWorkMode = workMode;
    }

}
