/*
 * Shows and edits the ambient LED strip settings: the LED count on each screen edge, the gap in
 * the bottom edge, the first-LED offset and direction, the image sampling depths, and the device,
 * frame and quality options. onCreate loads the current values from LedSettings into static
 * fields. onClicked checks the clicked view's id against each plus and minus button, changes one
 * value, saves it through LedSettings, recomputes the total LED count and the six-byte frame
 * header, and then redraws. rebuildLedViews turns the counts, offset and direction into ledMap,
 * which gives the LED number at each clockwise screen slot, and draws the strip around the screen
 * with numbered labels, while updateDepthLayout sizes the sampling bands. A receiver registered
 * between onResume and onPause redraws on an LED count broadcast, and pressing back broadcasts
 * that settings changed before finishing.
 */
package com.zallaria.androidambiapp.common.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;

import com.zallaria.androidambiapp.R;

public class LedSettingsActivity extends Activity {
    /**
     * After onCreate both fields refer to this activity. The view factories pass activity to view
     * constructors, and onBackPressed sends its broadcast through context.
     */
    public Activity activity;
    public Context context;
    /**
     * Six-byte frame header that showSettings prints as hex. onCreate points this field at the
     * LedFrameEncoder.header array itself, so the header writes in onClicked change that same
     * array.
     */
    public static byte[] headerBytes = new byte[6];

    /**
     * Bands marking the sampled edges of the screen image; updateDepthLayout gives them weights
     * from horizontalDepth and verticalDepth.
     */
    public LinearLayout horizontalDepthTop;
    public LinearLayout horizontalDepthCenter;
    public LinearLayout horizontalDepthBottom;
    public LinearLayout verticalDepthLeft;
    public LinearLayout verticalDepthCenter;
    public LinearLayout verticalDepthRight;
    /**
     * Strips along each screen edge that rebuildLedViews clears and refills with one dot or label
     * per LED slot.
     */
    public LinearLayout horizontalLedsTop;
    public LinearLayout horizontalLedsBottom;
    public LinearLayout verticalLedsRight;
    public LinearLayout verticalLedsLeft;

    public TextView horizontalLedCountView;
    public TextView verticalLedCountView;
    public TextView bottomGapCountView;
    public TextView ledOffsetCountView;
    public TextView horizontalDepthCountView;
    public TextView verticalDepthCountView;
    public TextView imageQualityCountView;
    public TextView baudRateCountView;
    public TextView rgbOrderCountView;
    public TextView startOnBootCountView;
    public TextView screenOffCountView;
    public TextView directionCountView;
    public TextView totalLedCountView;
    public TextView ledsHeaderView;
    public TextView frameRateCountView;
    public TextView frameDelayCountView;

    /**
     * The current settings live in public static fields, so they outlive this instance and any
     * code can read them. onCreate loads them from LedSettings, and onClicked changes and saves
     * them.
     */
    public static int bottomGapLedCount;
    /**
     * After any click this is 2 * horizontal + 2 * vertical - bottom gap; until then it is
     * LedSettings.ledCount as loaded.
     */
    public static int totalLedCount;
    public static int horizontalLedCount;
    public static int verticalLedCount;
    /**
     * Rotation of the LED numbering around the screen. It is kept within
     * -totalLedCount..totalLedCount because rebuildLedViews copies abs(ledOffset) entries out of
     * an array of totalLedCount entries.
     */
    public static int ledOffset;
    public static int horizontalDepth;
    public static int verticalDepth;
    /**
     * One row per clockwise screen slot, starting at the top-left corner. ledMap[slot][0] is the
     * zero-based number of the LED shown there. The array is sized to totalLedCount and filled by
     * rebuildLedViews.
     */
    public static int[][] ledMap;
    public static String imageQuality;
    /**
     * Option lists that the cycling buttons step through. The stored setting is the option string
     * itself, and onCreate matches it back to an index.
     */
    public static final String[] imageQualities = new String[]{"LOWEST", "LOW", "NORMAL", "HIGH", "HIGHEST"};
    public static int baudRate;
    /**
     * Baud rate options; showSettings displays 0 as WiFi Enabled instead of a number.
     */
    public static final int[] baudRates = new int[]{0, 115200, 230400, 460800, 921600};
    public static String rgbOrder;
    public static final String[] rgbOrders = new String[]{"RGB", "RBG", "BRG", "BGR", "GRB", "GBR"};
    public static String direction;
    public static final String[] directions = new String[]{"CW", "CCW"};
    public static String startOnBoot;
    public static final String[] onOffValues = new String[]{"ON", "OFF"};
    public static String screenOffAction;
    public static final String[] screenOffActions = new String[]{"NO ACTION", "STOP ALL", "SINGLE COLOR", "COLOR EFFECT"};
    public static String frameRate;
    public static final String[] frameRates = new String[]{"30 FPS", "45 FPS", "60 FPS", "120 FPS"};
    public static String frameDelay;
    public static final String[] frameDelays = new String[]{"DISABLED", "1 Frame", "2 Frames", "3 Frames", "4 Frames", "5 Frames", "6 Frames", "7 Frames",
            "8 Frames", "9 Frames", "10 Frames"};
    /**
     * Position of each cycling setting in its option array. onCreate sets it by matching the
     * loaded value; if nothing matches it stays 0, so the next click steps from the first option.
     */
    public int imageQualityIndex;
    public int baudRateIndex;
    public int rgbOrderIndex;
    public int directionIndex;
    public int startOnBootIndex;
    public int screenOffActionIndex;
    public int frameRateIndex;
    public int frameDelayIndex;
    /**
     * Redraws the LED preview when the LED count broadcast arrives. It redraws from the static
     * fields as they stand, without reloading LedSettings, and it is registered only between
     * onResume and onPause.
     */
    public final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only one action; any other action falls through the switch and
            // does nothing.
            switch (intent.getAction()) {
                case "com.zallaria.androidambiapp.autorepeatbutton.LED_COUNT_SETTINGS_CHANGED":
                    rebuildLedViews();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Television devices get the TV theme and other devices the fullscreen one. setTheme has
        // to run before super.onCreate and setContentView so that the inflated views pick up the
        // chosen theme.
        PackageManager packageManager = getPackageManager();
        int theme = R.style.AppTheme_Fullscreen_NoAnimation;
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
            theme = R.style.AppTheme_Tv;
        }
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led_settings);

        activity = this;
        context = this;

        // These lookups have to follow setContentView, because that call inflates the views they
        // find.
        horizontalDepthTop = findViewById(R.id.horizontal_depth_top);
        horizontalDepthCenter = findViewById(R.id.horizontal_depth_center);
        horizontalDepthBottom = findViewById(R.id.horizontal_depth_bottom);
        verticalDepthLeft = findViewById(R.id.vertical_depth_left);
        verticalDepthCenter = findViewById(R.id.vertical_depth_center);
        verticalDepthRight = findViewById(R.id.vertical_depth_right);
        horizontalLedsTop = findViewById(R.id.horizontal_leds_top);
        horizontalLedsBottom = findViewById(R.id.horizontal_leds_bottom);
        verticalLedsRight = findViewById(R.id.vertical_leds_right);
        verticalLedsLeft = findViewById(R.id.vertical_leds_left);

        horizontalLedCountView = findViewById(R.id.leds_h_count);
        verticalLedCountView = findViewById(R.id.leds_v_count);
        bottomGapCountView = findViewById(R.id.leds_b_gap_count);
        ledOffsetCountView = findViewById(R.id.leds_offset_count);
        horizontalDepthCountView = findViewById(R.id.image_h_depth_count);
        verticalDepthCountView = findViewById(R.id.image_v_depth_count);
        imageQualityCountView = findViewById(R.id.image_quality_count);
        baudRateCountView = findViewById(R.id.device_b_rate_count);
        rgbOrderCountView = findViewById(R.id.device_rgb_order_count);
        startOnBootCountView = findViewById(R.id.device_autostart_count);
        screenOffCountView = findViewById(R.id.device_screenoff_count);
        directionCountView = findViewById(R.id.leds_direction_count);
        totalLedCountView = findViewById(R.id.leds_count);
        ledsHeaderView = findViewById(R.id.leds_header);
        frameRateCountView = findViewById(R.id.display_frame_rate_count);
        frameDelayCountView = findViewById(R.id.display_frame_delay_count);

        // Copy the stored settings into the static fields this screen edits.
        horizontalLedCount = LedSettings.horizontalLeds;
        verticalLedCount = LedSettings.verticalLeds;
        bottomGapLedCount = LedSettings.bottomGapLeds;
        ledOffset = LedSettings.firstLedOffset;
        totalLedCount = LedSettings.ledCount;
        // One entry per LED; rebuildLedViews fills it at the end of onCreate.
        ledMap = new int[totalLedCount][1];
        // Clamp the stored offset to the LED count and save the clamped value. For example, an
        // offset of 120 with 94 LEDs becomes 94, and -120 becomes -94.
        if (ledOffset > totalLedCount) ledOffset = totalLedCount;
        if (ledOffset < -totalLedCount) ledOffset = -totalLedCount;
        LedSettings.setFirstLedOffset(Integer.toString(ledOffset));
        horizontalDepth = LedSettings.horizontalDepth;
        verticalDepth = LedSettings.verticalDepth;
        imageQuality = LedSettings.imageQuality;
        // Find the loaded value's position in its option list so the plus and minus buttons step
        // from it. The same scan repeats below for each cycling setting; the last match wins, but
        // the option strings are all distinct.
        for (int i = 0; i < imageQualities.length; i++) {
            if (imageQuality.equals(imageQualities[i])) {
                imageQualityIndex = i;
            }
        }
        baudRate = LedSettings.baudRate;
        for (int i = 0; i < baudRates.length; i++) {
            if (baudRate == baudRates[i]) {
                baudRateIndex = i;
            }
        }
        rgbOrder = LedSettings.rgbByteOrder;
        for (int i = 0; i < rgbOrders.length; i++) {
            if (rgbOrder.equals(rgbOrders[i])) {
                rgbOrderIndex = i;
            }
        }
        direction = LedSettings.stripDirection;
        for (int i = 0; i < directions.length; i++) {
            if (direction.equals(directions[i])) {
                directionIndex = i;
            }
        }
        startOnBoot = LedSettings.startOnBoot;
        for (int i = 0; i < onOffValues.length; i++) {
            if (startOnBoot.equals(onOffValues[i])) {
                startOnBootIndex = i;
            }
        }
        screenOffAction = LedSettings.screenOffAction;
        for (int i = 0; i < screenOffActions.length; i++) {
            if (screenOffAction.equals(screenOffActions[i])) {
                screenOffActionIndex = i;
            }
        }
        frameRate = LedSettings.frameRate;
        for (int i = 0; i < frameRates.length; i++) {
            if (frameRate.equals(frameRates[i])) {
                frameRateIndex = i;
            }
        }
        frameDelay = LedSettings.frameDelay;
        for (int i = 0; i < frameDelays.length; i++) {
            if (frameDelay.equals(frameDelays[i])) {
                frameDelayIndex = i;
            }
        }
        // Until the first click, the header shown is whatever LedFrameEncoder holds; onClicked
        // rewrites it from the recomputed count.
        headerBytes = LedFrameEncoder.header;
        // Fill the value views, then size the sampling bands and draw the strip from the loaded
        // values.
        showSettings();

        updateDepthLayout();
        rebuildLedViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listen for the LED count broadcast while the screen is in front. onPause unregisters it,
        // and the two calls must stay paired because unregistering a receiver that is not
        // registered throws.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zallaria.androidambiapp.autorepeatbutton.LED_COUNT_SETTINGS_CHANGED");
        registerReceiver(settingsReceiver, filter);
        // View.post queues these redraws on the UI thread's message queue. They therefore run
        // after onResume returns and use the static fields as they are at that moment.
        horizontalDepthTop.post(new Runnable() {
            @Override
            public void run() {
                updateDepthLayout();
            }
        });
        horizontalLedsTop.post(new Runnable() {
            @Override
            public void run() {
                rebuildLedViews();
            }
        });
    }

    /**
     * Single click handler for every plus and minus button. Only the block whose id matches
     * changes a value, but the recompute, header and redraw steps at the end run on every call. A
     * press at a limit is ignored, and nothing is saved for it.
     */
    public void onClicked(View view) {
        // The horizontal count stays between the bottom gap and 250. This keeps horizontalLedCount
        // - bottomGapLedCount, which rebuildLedViews uses as an array size, from going negative.
        if (view.getId() == R.id.leds_h_minus && (horizontalLedCount - 1) >= bottomGapLedCount) {
            horizontalLedCount -= 1;
            LedSettings.saveString("led_stripe_horizontal_leds_count",
                    Integer.toString(horizontalLedCount), LedSettings.context);
        }
        if (view.getId() == R.id.leds_h_plus && (horizontalLedCount + 1) <= 250) {
            horizontalLedCount += 1;
            LedSettings.saveString("led_stripe_horizontal_leds_count",
                    Integer.toString(horizontalLedCount), LedSettings.context);
        }
        // The vertical count stays between 1 and 150.
        if (view.getId() == R.id.leds_v_minus && (verticalLedCount - 1) > 0) {
            verticalLedCount -= 1;
            LedSettings.saveString("led_stripe_vertical_leds_count",
                    Integer.toString(verticalLedCount), LedSettings.context);
        }
        if (view.getId() == R.id.leds_v_plus && (verticalLedCount + 1) <= 150) {
            verticalLedCount += 1;
            LedSettings.saveString("led_stripe_vertical_leds_count",
                    Integer.toString(verticalLedCount), LedSettings.context);
        }
        // The bottom gap stays between 0 and the horizontal count. A gap equal to the horizontal
        // count removes the whole bottom row.
        if (view.getId() == R.id.leds_b_gap_minus && (bottomGapLedCount - 1) >= 0) {
            bottomGapLedCount -= 1;
            LedSettings.saveString("led_stripe_bottom_gap_leds_count",
                    Integer.toString(bottomGapLedCount), LedSettings.context);
        }
        if (view.getId() == R.id.leds_b_gap_plus && (bottomGapLedCount + 1) <= horizontalLedCount) {
            bottomGapLedCount += 1;
            LedSettings.saveString("led_stripe_bottom_gap_leds_count",
                    Integer.toString(bottomGapLedCount), LedSettings.context);
        }
        // The offset steps only while its absolute value stays within totalLedCount. It is stored
        // through setFirstLedOffset rather than saveString.
        if (view.getId() == R.id.leds_offset_minus && Math.abs(ledOffset - 1) <= totalLedCount) {
            ledOffset -= 1;
            LedSettings.setFirstLedOffset(Integer.toString(ledOffset));
        }
        if (view.getId() == R.id.leds_offset_plus && Math.abs(ledOffset + 1) <= totalLedCount) {
            ledOffset += 1;
            LedSettings.setFirstLedOffset(Integer.toString(ledOffset));
        }
        // Horizontal depth ranges over 2..50 and vertical depth over 1..50. At 50, the centre band
        // in updateDepthLayout gets weight 100 - 2 * 50 = 0.
        if (view.getId() == R.id.image_h_depth_minus && (horizontalDepth - 1) >= 2) {
            horizontalDepth -= 1;
            LedSettings.saveString("image_region_horizontal_depth",
                    Integer.toString(horizontalDepth), LedSettings.context);
        }
        if (view.getId() == R.id.image_h_depth_plus && (horizontalDepth + 1) <= 50) {
            horizontalDepth += 1;
            LedSettings.saveString("image_region_horizontal_depth",
                    Integer.toString(horizontalDepth), LedSettings.context);
        }
        if (view.getId() == R.id.image_v_depth_minus && (verticalDepth - 1) >= 1) {
            verticalDepth -= 1;
            LedSettings.saveString("image_region_vertical_depth",
                    Integer.toString(verticalDepth), LedSettings.context);
        }
        if (view.getId() == R.id.image_v_depth_plus && (verticalDepth + 1) <= 50) {
            verticalDepth += 1;
            LedSettings.saveString("image_region_vertical_depth",
                    Integer.toString(verticalDepth), LedSettings.context);
        }
        // Cycling settings wrap at both ends. Minus at index 0 jumps to length - 1: for the baud
        // rate that is 5 - 1 = 4, which is 921600.
        if (view.getId() == R.id.device_b_rate_minus) {
            if (baudRateIndex > 0) {
                baudRateIndex -= 1;
            } else {
                baudRateIndex = baudRates.length;
                baudRateIndex -= 1;
            }
            baudRate = baudRates[baudRateIndex];
            LedSettings.saveString("serial_baudrate", Integer.toString(baudRates[baudRateIndex]), LedSettings.context);
        }
        // Plus at the last index resets to -1 and then adds one, so 921600 wraps to index 0, the
        // rate 0, which is shown as WiFi Enabled.
        if (view.getId() == R.id.device_b_rate_plus) {
            if (baudRateIndex >= baudRates.length - 1) {
                baudRateIndex = -1;
            }
            baudRateIndex += 1;
            baudRate = baudRates[baudRateIndex];
            LedSettings.saveString("serial_baudrate", Integer.toString(baudRates[baudRateIndex]), LedSettings.context);
        }
        // The saved value is the option string, for example GRB, not its index.
        if (view.getId() == R.id.device_rgb_order_minus) {
            if (rgbOrderIndex > 0) {
                rgbOrderIndex -= 1;
            } else {
                rgbOrderIndex = rgbOrders.length;
                rgbOrderIndex -= 1;
            }
            rgbOrder = rgbOrders[rgbOrderIndex];
            LedSettings.saveString("rgb_byte_order", rgbOrders[rgbOrderIndex], LedSettings.context);
        }
        if (view.getId() == R.id.device_rgb_order_plus) {
            if (rgbOrderIndex >= rgbOrders.length - 1) {
                rgbOrderIndex = -1;
            }
            rgbOrderIndex += 1;
            rgbOrder = rgbOrders[rgbOrderIndex];
            LedSettings.saveString("rgb_byte_order", rgbOrders[rgbOrderIndex], LedSettings.context);
        }
        // The direction decides in rebuildLedViews whether the LED map is reversed and which way
        // the LED 1 arrows point.
        if (view.getId() == R.id.leds_direction_minus) {
            if (directionIndex > 0) {
                directionIndex -= 1;
            } else {
                directionIndex = directions.length;
                directionIndex -= 1;
            }
            direction = directions[directionIndex];
            LedSettings.saveString("led_stripe_direction", directions[directionIndex], LedSettings.context);
        }
        if (view.getId() == R.id.leds_direction_plus) {
            if (directionIndex >= directions.length - 1) {
                directionIndex = -1;
            }
            directionIndex += 1;
            direction = directions[directionIndex];
            LedSettings.saveString("led_stripe_direction", directions[directionIndex], LedSettings.context);
        }
        // Image quality cycles through the five level names and saves the chosen name.
        if (view.getId() == R.id.image_quality_minus) {
            if (imageQualityIndex > 0) {
                imageQualityIndex -= 1;
            } else {
                imageQualityIndex = imageQualities.length;
                imageQualityIndex -= 1;
            }
            imageQuality = imageQualities[imageQualityIndex];
            LedSettings.saveString("image_quality", imageQualities[imageQualityIndex], LedSettings.context);
        }
        if (view.getId() == R.id.image_quality_plus) {
            if (imageQualityIndex >= imageQualities.length - 1) {
                imageQualityIndex = -1;
            }
            imageQualityIndex += 1;
            imageQuality = imageQualities[imageQualityIndex];
            LedSettings.saveString("image_quality", imageQualities[imageQualityIndex], LedSettings.context);
        }
        // Besides saving, this also assigns LedSettings.startOnBoot directly.
        if (view.getId() == R.id.device_autostart_minus) {
            if (startOnBootIndex > 0) {
                startOnBootIndex -= 1;
            } else {
                startOnBootIndex = onOffValues.length;
                startOnBootIndex -= 1;
            }
            startOnBoot = onOffValues[startOnBootIndex];
            LedSettings.saveString("start_on_boot", startOnBoot, LedSettings.context);
            LedSettings.startOnBoot = startOnBoot;
        }
        if (view.getId() == R.id.device_autostart_plus) {
            if (startOnBootIndex >= onOffValues.length - 1) {
                startOnBootIndex = -1;
            }
            startOnBootIndex += 1;
            startOnBoot = onOffValues[startOnBootIndex];
            LedSettings.saveString("start_on_boot", startOnBoot, LedSettings.context);
            LedSettings.startOnBoot = startOnBoot;
        }
        // Besides saving, this also assigns LedSettings.screenOffAction directly.
        if (view.getId() == R.id.device_screenoff_minus) {
            if (screenOffActionIndex > 0) {
                screenOffActionIndex -= 1;
            } else {
                screenOffActionIndex = screenOffActions.length;
                screenOffActionIndex -= 1;
            }
            screenOffAction = screenOffActions[screenOffActionIndex];
            LedSettings.saveString("screen_off_action", screenOffAction, LedSettings.context);
            LedSettings.screenOffAction = screenOffAction;
        }
        if (view.getId() == R.id.device_screenoff_plus) {
            if (screenOffActionIndex >= screenOffActions.length - 1) {
                screenOffActionIndex = -1;
            }
            screenOffActionIndex += 1;
            screenOffAction = screenOffActions[screenOffActionIndex];
            LedSettings.saveString("screen_off_action", screenOffAction, LedSettings.context);
            LedSettings.screenOffAction = screenOffAction;
        }
        // Frame rate and frame delay store the displayed label text itself, for example 60 FPS or
        // 2 Frames.
        if (view.getId() == R.id.display_frame_rate_minus) {
            if (frameRateIndex > 0) {
                frameRateIndex -= 1;
            } else {
                frameRateIndex = frameRates.length;
                frameRateIndex -= 1;
            }
            frameRate = frameRates[frameRateIndex];
            LedSettings.saveString("display_frame_rate", frameRate, LedSettings.context);
        }
        if (view.getId() == R.id.display_frame_rate_plus) {
            if (frameRateIndex >= frameRates.length - 1) {
                frameRateIndex = -1;
            }
            frameRateIndex += 1;
            frameRate = frameRates[frameRateIndex];
            LedSettings.saveString("display_frame_rate", frameRate, LedSettings.context);
        }
        if (view.getId() == R.id.display_frame_delay_minus) {
            if (frameDelayIndex > 0) {
                frameDelayIndex -= 1;
            } else {
                frameDelayIndex = frameDelays.length;
                frameDelayIndex -= 1;
            }
            frameDelay = frameDelays[frameDelayIndex];
            LedSettings.saveString("display_frame_delay", frameDelay, LedSettings.context);
        }
        if (view.getId() == R.id.display_frame_delay_plus) {
            if (frameDelayIndex >= frameDelays.length - 1) {
                frameDelayIndex = -1;
            }
            frameDelayIndex += 1;
            frameDelay = frameDelays[frameDelayIndex];
            LedSettings.saveString("display_frame_delay", frameDelay, LedSettings.context);
        }
        // Recomputed after every click. For example, 30 horizontal, 20 vertical and a gap of 6
        // give 60 + 40 - 6 = 94 LEDs. ledMap is reallocated at that size before rebuildLedViews
        // copies into it.
        totalLedCount = horizontalLedCount * 2 + verticalLedCount * 2 - bottomGapLedCount;
        ledMap = new int[totalLedCount][1];
        // A smaller total can leave the offset out of range, so clamp it again and save it;
        // rebuildLedViews needs abs(ledOffset) <= totalLedCount.
        if (ledOffset > totalLedCount) ledOffset = totalLedCount;
        if (ledOffset < -totalLedCount) ledOffset = -totalLedCount;
        LedSettings.setFirstLedOffset(Integer.toString(ledOffset));
        // Header: "Ada" magic, LED count minus one (high and low byte), checksum
        headerBytes[0] = 'A';
        headerBytes[1] = 'd';
        headerBytes[2] = 'a';
        // With 94 LEDs, 93 is 0x005D: the high byte is 0x00, the low byte is 0x5D, and the
        // checksum is 0x00 ^ 0x5D ^ 0x55 = 0x08. The largest total the click limits allow is 800,
        // and 799 gives bytes 0x03 and 0x1F.
        headerBytes[3] = (byte) ((totalLedCount - 1) >> 8);
        headerBytes[4] = (byte) (totalLedCount - 1);
        headerBytes[5] = (byte) (headerBytes[3] ^ headerBytes[4] ^ 0x55);
        // Refresh the value views, bands and strip so the screen reflects the click.
        showSettings();
        updateDepthLayout();
        rebuildLedViews();
    }

    /**
     * Top, centre and bottom weights always add up to 100, and so do left, centre and right. Each
     * edge band therefore gets depth/100 of the space the weights divide; for example,
     * horizontalDepth 10 gives 10, 80 and 10. Each band has a zero size on the weighted axis so
     * the weight alone decides that size.
     */
    public final void updateDepthLayout() {
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        topParams.gravity = Gravity.TOP;
        topParams.weight = horizontalDepth;
        horizontalDepthTop.setLayoutParams(topParams);
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        centerParams.gravity = Gravity.CENTER;
        centerParams.weight = 100 - (horizontalDepth * 2);
        horizontalDepthCenter.setLayoutParams(centerParams);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        bottomParams.gravity = Gravity.BOTTOM;
        bottomParams.weight = horizontalDepth;
        horizontalDepthBottom.setLayoutParams(bottomParams);
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        leftParams.gravity = Gravity.START;
        leftParams.weight = verticalDepth;
        verticalDepthLeft.setLayoutParams(leftParams);
        LinearLayout.LayoutParams vCenterParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        vCenterParams.gravity = Gravity.CENTER;
        vCenterParams.weight = 100 - (verticalDepth * 2);
        verticalDepthCenter.setLayoutParams(vCenterParams);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        rightParams.gravity = Gravity.START;
        rightParams.weight = verticalDepth;
        verticalDepthRight.setLayoutParams(rightParams);

    }

    /**
     * Builds one strip cell: a container with weight 1 and zero size along the strip (width for
     * rows, height for columns), so all cells in a strip share its length evenly. It holds a
     * centred dot of 3 by 3 pixels, red for a bottom gap position and white for an LED.
     */
    public final LinearLayout createLedContainer(boolean vertical, boolean blankSpace) {
        LinearLayout ledContainer = new LinearLayout(activity);
        LinearLayout.LayoutParams ledContainerParams;
        if (!vertical) {
            ledContainerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        } else {
            ledContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        }
        ledContainerParams.gravity = Gravity.CENTER;
        ledContainer.setLayoutParams(ledContainerParams);
        ledContainer.setGravity(Gravity.CENTER);
        ledContainer.setBackgroundColor(Color.TRANSPARENT);
        ledContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout led = new LinearLayout(activity);
        LinearLayout.LayoutParams ledParams = new LinearLayout.LayoutParams(3, 3);
        ledParams.gravity = Gravity.CENTER;
        led.setLayoutParams(ledParams);
        led.setGravity(Gravity.CENTER);
        if (blankSpace) {
            led.setBackgroundColor(Color.RED);
        } else {
            led.setBackgroundColor(Color.WHITE);
        }
        led.setOrientation(LinearLayout.HORIZONTAL);
        ledContainer.addView(led);
        return ledContainer;
    }

    /**
     * Label for a horizontal strip. With gap false it is only as wide as its text; with gap true
     * it fills and takes weight 1 like a cell. The text is 10sp, white and centred.
     */
    public final TextView createHorizontalLedLabel(boolean gap) {
        TextView ledLabel = new TextView(activity);
        LinearLayout.LayoutParams ledLabelParams;
        if (gap) {
            ledLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        } else {
            ledLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        ledLabelParams.gravity = Gravity.CENTER;
        ledLabel.setLayoutParams(ledLabelParams);
        ledLabel.setGravity(Gravity.CENTER);
        ledLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        ledLabel.setTextColor(Color.parseColor("#FFFFFF"));
        ledLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return ledLabel;
    }

    /**
     * Same as the horizontal label, except that with gap false it wraps the height of its text
     * instead of the width.
     */
    public final TextView createVerticalLedLabel(boolean gap) {
        TextView ledLabel = new TextView(activity);
        LinearLayout.LayoutParams ledLabelParams;
        if (gap) {
            ledLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        } else {
            ledLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        ledLabelParams.gravity = Gravity.CENTER;
        ledLabel.setLayoutParams(ledLabelParams);
        ledLabel.setGravity(Gravity.CENTER);
        ledLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        ledLabel.setTextColor(Color.parseColor("#FFFFFF"));
        ledLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return ledLabel;
    }

    /**
     * Builds ledMap from the current counts, gap, offset and direction, then redraws all four
     * strips from it. Before rotation, slot k holds LED number k, so the map walks clockwise from
     * the top-left corner: along the top left to right, down the right column, along the bottom
     * right to left, and up the left column, skipping gap positions.
     */
    public final void rebuildLedViews() {
        int[][] tempLedMap = new int[totalLedCount][1];
        int[][] topLedMap = new int[horizontalLedCount][1];
        int[][] bottomLedMap = new int[horizontalLedCount][1];
        int[][] rightLedMap = new int[verticalLedCount][1];
        int[][] leftLedMap = new int[verticalLedCount][1];
        int[][] bottomLedMapTmp = new int[horizontalLedCount - bottomGapLedCount][1];
        // Marks bottom positions that fall into the gap
        // Real LED numbers stay far below this value, since the click limits cap the total at 2 *
        // 250 + 2 * 150 = 800.
        int bottomGap = 99999999;
        // Number the top row and then the right column consecutively from 0.
        int totalLedCounter = 0;
        for (int i = 0; i < horizontalLedCount; i++) {
            topLedMap[i][0] = totalLedCounter;
            totalLedCounter++;
        }
        for (int i = 0; i < verticalLedCount; i++) {
            rightLedMap[i][0] = totalLedCounter;
            totalLedCounter++;
        }
        // The gap is centred in the bottom row. With 10 horizontal LEDs and a gap of 4,
        // bottomGapLeft = 3 and bottomGapRight = 7, so positions 3 to 6 are gap and the counter
        // skips them.
        for (int i = 0; i < horizontalLedCount; i++) {
            if (bottomGapLedCount > 0) {
                int bottomGapLeft = (horizontalLedCount - bottomGapLedCount) / 2;
                int bottomGapRight = bottomGapLeft + bottomGapLedCount;
                if (i >= bottomGapLeft && i < bottomGapRight) {
                    bottomLedMap[i][0] = bottomGap;
                    // Gap positions take no LED number
                    continue;
                } else {
                    bottomLedMap[i][0] = totalLedCounter;
                }
            } else {
                bottomLedMap[i][0] = totalLedCounter;
            }
            totalLedCounter++;
        }
        // Compact the bottom row by dropping the gap markers, which leaves horizontalLedCount -
        // bottomGapLedCount numbers in position order.
        int bottomLedMapTmpCounter = 0;
        for (int i = 0; i < horizontalLedCount; i++) {
            if (bottomLedMap[i][0] != bottomGap) {
                bottomLedMapTmp[bottomLedMapTmpCounter][0] = bottomLedMap[i][0];
                bottomLedMapTmpCounter++;
            }
        }
        // The left column continues the count. With 10 horizontal, 5 vertical and a gap of 4, the
        // counter ends at 26, which equals the total 20 + 10 - 4.
        for (int i = 0; i < verticalLedCount; i++) {
            leftLedMap[i][0] = totalLedCounter;
            totalLedCounter++;
        }
        // The four parts fill tempLedMap exactly only when totalLedCount equals 2 * horizontal + 2
        // * vertical - gap.
        System.arraycopy(topLedMap, 0, tempLedMap, 0, topLedMap.length);
        System.arraycopy(rightLedMap, 0, tempLedMap, topLedMap.length, rightLedMap.length);
        System.arraycopy(bottomLedMapTmp, 0, tempLedMap, topLedMap.length + rightLedMap.length, bottomLedMapTmp.length);
        System.arraycopy(leftLedMap, 0, tempLedMap, topLedMap.length + rightLedMap.length + bottomLedMapTmp.length, leftLedMap.length);
        // Rotate the map by the first LED offset
        if (ledOffset > 0) {
            int[][] tmpLedMap = new int[Math.abs(ledOffset)][1];
            System.arraycopy(tempLedMap, tempLedMap.length - Math.abs(ledOffset), tmpLedMap, 0, Math.abs(ledOffset));
            System.arraycopy(tempLedMap, 0, tempLedMap, Math.abs(ledOffset), tempLedMap.length - Math.abs(ledOffset));
            System.arraycopy(tmpLedMap, 0, tempLedMap, 0, Math.abs(ledOffset));
        } else if (ledOffset < 0) {
            int[][] tmpLedMap = new int[Math.abs(ledOffset)][1];
            System.arraycopy(tempLedMap, 0, tmpLedMap, 0, Math.abs(ledOffset));
            System.arraycopy(tempLedMap, Math.abs(ledOffset), tempLedMap, 0, tempLedMap.length - Math.abs(ledOffset));
            System.arraycopy(tmpLedMap, 0, tempLedMap, tempLedMap.length - Math.abs(ledOffset), Math.abs(ledOffset));
        }
        // Counter-clockwise reverses the whole map, for example [0,1,2,3,4,5] into [5,4,3,2,1,0].
        // The numbering then runs the other way around the screen, and with no offset LED 1 lands
        // in the last slot, the top of the left column.
        if (direction.equals("CCW")) {
            int[][] tmpLedMap = new int[tempLedMap.length][1];
            int ii = tempLedMap.length - 1;
            for (int i = 0; i < tempLedMap.length; i++) {
                tmpLedMap[ii][0] = tempLedMap[i][0];
                ii--;
            }
            System.arraycopy(tmpLedMap, 0, tempLedMap, 0, tmpLedMap.length);
        }
        // ledMap must already have totalLedCount rows. arraycopy on an int[][] copies the row
        // references, not the values inside them.
        System.arraycopy(tempLedMap, 0, ledMap, 0, tempLedMap.length);
        // Clear the strips first so repeated calls do not stack views.
        horizontalLedsTop.removeAllViews();
        horizontalLedsBottom.removeAllViews();
        verticalLedsRight.removeAllViews();
        verticalLedsLeft.removeAllViews();
        // Starting values that make the bottom and left strips read their map segments backwards.
        // Those strips fill left to right and top to bottom, while clockwise order runs the other
        // way along them. hLedCounterBC is where the red gap dots go: after (H - gap) / 2 bottom
        // cells.
        int hLedCounterB = horizontalLedCount - bottomGapLedCount - 1;
        int hLedCounterBC = (horizontalLedCount - bottomGapLedCount) / 2;
        int vLedCounter = verticalLedCount - 1;
        int topIndex = 0;
        int rightIndex = 0;
        int bottomIndex = 0;
        int bottomRawIndex = 0;
        int leftIndex = 0;
        // Each slot i gets one view in its edge's strip. A numbered label goes at the strip's
        // first and last view and wherever LED 1 is (map value 0); every other slot is a plain
        // dot. LED 1's label is purple, with an arrow in the direction of travel.
        for (int i = 0; i < totalLedCount; i++) {
            if (i < horizontalLedCount) {
                // topIndex counts the labels drawn so far, so it is 0 only at the first slot, and
                // the first slot always gets a label.
                if (topIndex == 0 || ledMap[i][0] + 1 == 1 || i == horizontalLedCount - 1) {
                    if (ledMap[i][0] + 1 == 1 && direction.equals("CCW")) {
                        TextView ledLabel = createHorizontalLedLabel(false);
                        ledLabel.setTextColor(Color.parseColor("#d056f4"));
                        ledLabel.setText("◀ 1");
                        horizontalLedsTop.addView(ledLabel);
                    } else if (ledMap[i][0] + 1 == 1 && direction.equals("CW")) {
                        TextView ledLabel = createHorizontalLedLabel(false);
                        ledLabel.setTextColor(Color.parseColor("#d056f4"));
                        ledLabel.setText("1 ▶");
                        horizontalLedsTop.addView(ledLabel);
                    } else {
                        TextView ledLabel = createHorizontalLedLabel(false);
                        ledLabel.setText(Integer.toString(ledMap[i][0] + 1));
                        // The first label is padded on its right and later labels on their left,
                        // leaving space between a number and the neighbouring dots.
                        if (topIndex == 0) {
                            ledLabel.setPadding(0, 0, 4, 0);
                        } else {
                            ledLabel.setPadding(4, 0, 0, 0);
                        }
                        horizontalLedsTop.addView(ledLabel);
                    }
                    topIndex += 1;
                } else {
                    LinearLayout ledContainer = createLedContainer(false, false);
                    ledContainer.setPadding(0, 2, 0, 0);
                    horizontalLedsTop.addView(ledContainer);
                }
            }
            // Right column slots, drawn top to bottom in map order.
            if (i >= horizontalLedCount && i < horizontalLedCount + verticalLedCount) {
                if (rightIndex == 0 || ledMap[i][0] + 1 == 1 || i == horizontalLedCount + verticalLedCount - 1) {
                    if (ledMap[i][0] + 1 == 1 && direction.equals("CCW")) {
                        TextView ledLabel = createVerticalLedLabel(false);
                        ledLabel.setTextColor(Color.parseColor("#d056f4"));
                        ledLabel.setText("▲\n1");
                        verticalLedsRight.addView(ledLabel);
                    } else if (ledMap[i][0] + 1 == 1 && direction.equals("CW")) {
                        TextView ledLabel = createVerticalLedLabel(false);
                        ledLabel.setTextColor(Color.parseColor("#d056f4"));
                        ledLabel.setText("1\n▼");
                        verticalLedsRight.addView(ledLabel);
                    } else {
                        TextView ledLabel = createVerticalLedLabel(false);
                        ledLabel.setText(Integer.toString(ledMap[i][0] + 1));
                        if (rightIndex == 0) {
                            ledLabel.setPadding(0, 0, 0, 4);
                        } else {
                            ledLabel.setPadding(0, 4, 0, 0);
                        }
                        verticalLedsRight.addView(ledLabel);
                    }
                    rightIndex += 1;
                } else {
                    LinearLayout ledContainer = createLedContainer(true, false);
                    verticalLedsRight.addView(ledContainer);
                }
            }
            // Bottom row slots. The loop runs left to right on screen, but lazyBottomIndex walks
            // the bottom segment from its last slot to its first: at the k-th cell it is (H + V) +
            // (H - gap - 1) - k. With H = 10, V = 5 and gap 4, the leftmost cell shows slot 20 and
            // the rightmost shows slot 15.
            if (i >= horizontalLedCount + verticalLedCount && i < horizontalLedCount * 2 + verticalLedCount - bottomGapLedCount) {
                int lazyBottomIndex = i + hLedCounterB;
                // The red gap dots go in before the cell at hLedCounterBC, which matches the gap
                // used for numbering: with H = 10 and gap 4 that gives three cells, four red dots,
                // then three cells. If the gap equals the horizontal count, this range is empty
                // and no bottom views are drawn.
                if (bottomIndex == hLedCounterBC) {
                    for (int ii = 0; ii < bottomGapLedCount; ii++) {
                        LinearLayout ledContainer = createLedContainer(false, true);
                        ledContainer.setPadding(0, 2, 0, 0);
                        horizontalLedsBottom.addView(ledContainer);
                    }
                }
                // The end test uses the loop index, so labels mark the leftmost and rightmost
                // views, while the number shown comes from the reversed index.
                if (bottomRawIndex == 0 || ledMap[lazyBottomIndex][0] + 1 == 1 || i == horizontalLedCount * 2 + verticalLedCount - bottomGapLedCount - 1) {
                    // The bottom arrows point the opposite way to the top ones because clockwise
                    // travel runs right to left along the bottom.
                    if (ledMap[lazyBottomIndex][0] + 1 == 1 && direction.equals("CW")) {
                        TextView ledLabel = createHorizontalLedLabel(false);
                        ledLabel.setTextColor(Color.parseColor("#d056f4"));
                        ledLabel.setText("◀ 1");
                        horizontalLedsBottom.addView(ledLabel);
                    } else if (ledMap[lazyBottomIndex][0] + 1 == 1 && direction.equals("CCW")) {
                        TextView ledLabel = createHorizontalLedLabel(false);
                        ledLabel.setTextColor(Color.parseColor("#d056f4"));
                        ledLabel.setText("1 ▶");
                        horizontalLedsBottom.addView(ledLabel);
                    } else {
                        TextView ledLabel = createHorizontalLedLabel(false);
                        ledLabel.setText(Integer.toString(ledMap[lazyBottomIndex][0] + 1));
                        if (bottomRawIndex == 0) {
                            ledLabel.setPadding(0, 0, 4, 0);
                        } else {
                            ledLabel.setPadding(4, 0, 0, 0);
                        }
                        horizontalLedsBottom.addView(ledLabel);
                    }
                    bottomRawIndex += 1;
                } else {
                    LinearLayout ledContainer = createLedContainer(false, false);
                    ledContainer.setPadding(0, 2, 0, 0);
                    horizontalLedsBottom.addView(ledContainer);
                }
                // Subtract two because i rises by one each cell, so lazyBottomIndex falls by one
                // per cell.
                hLedCounterB -= 2;
                bottomIndex += 1;
            }
            // Left column slots, drawn top to bottom. lazyLeftIndex works out to the segment start
            // + (V - 1) - k, so the column reads its segment from the last slot to the first, and
            // clockwise order runs up the screen.
            if (i >= horizontalLedCount * 2 + verticalLedCount - bottomGapLedCount && i < horizontalLedCount * 2 + verticalLedCount * 2 - bottomGapLedCount) {
                int lazyLeftIndex = i + vLedCounter;
                if (leftIndex == 0 || ledMap[lazyLeftIndex][0] + 1 == 1 || i == horizontalLedCount * 2 + verticalLedCount * 2 - bottomGapLedCount - 1) {
                    // The left arrows are flipped relative to the right column's because clockwise
                    // travel goes up along the left edge.
                    if (ledMap[lazyLeftIndex][0] + 1 == 1 && direction.equals("CW")) {
                        TextView ledLabel = createVerticalLedLabel(false);
                        ledLabel.setTextColor(Color.parseColor("#d056f4"));
                        ledLabel.setText("▲\n1");
                        verticalLedsLeft.addView(ledLabel);
                    } else if (ledMap[lazyLeftIndex][0] + 1 == 1 && direction.equals("CCW")) {
                        TextView ledLabel = createVerticalLedLabel(false);
                        ledLabel.setTextColor(Color.parseColor("#d056f4"));
                        ledLabel.setText("1\n▼");
                        verticalLedsLeft.addView(ledLabel);
                    } else {
                        TextView ledLabel = createVerticalLedLabel(false);
                        ledLabel.setText(Integer.toString(ledMap[lazyLeftIndex][0] + 1));
                        if (leftIndex == 0) {
                            ledLabel.setPadding(0, 0, 0, 4);
                        } else {
                            ledLabel.setPadding(0, 4, 0, 0);
                        }
                        verticalLedsLeft.addView(ledLabel);
                    }
                    leftIndex += 1;
                } else {
                    LinearLayout ledContainer = createLedContainer(true, false);
                    verticalLedsLeft.addView(ledContainer);
                }
                vLedCounter -= 2;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop redrawing on broadcasts while the screen is not in front.
        unregisterReceiver(settingsReceiver);
    }

    @Override
    public void onBackPressed() {
        // Tells listeners that the settings changed, then closes. This class sends the broadcast
        // only here, so leaving the screen any other way sends nothing from it.
        Intent updateIntent = new Intent("com.zallaria.androidambiapp.ambiappservice.SETTINGS_CHANGED");
        context.sendBroadcast(updateIntent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes every current value into its view. It runs after loading in onCreate and after each
     * click, before the strip is redrawn.
     */
    public final void showSettings() {
        horizontalLedCountView.setText(Integer.toString(horizontalLedCount));
        verticalLedCountView.setText(Integer.toString(verticalLedCount));
        bottomGapCountView.setText(Integer.toString(bottomGapLedCount));
        ledOffsetCountView.setText(Integer.toString(ledOffset));
        directionCountView.setText(direction);
        rgbOrderCountView.setText(rgbOrder);
        // Baud rate 0 is shown as WiFi Enabled instead of a number.
        if (baudRate == 0) {
            baudRateCountView.setText("WiFi Enabled");
        } else {
            baudRateCountView.setText(Integer.toString(baudRate));
        }
        startOnBootCountView.setText(startOnBoot);
        screenOffCountView.setText(screenOffAction);
        horizontalDepthCountView.setText(Integer.toString(horizontalDepth));
        verticalDepthCountView.setText(Integer.toString(verticalDepth));
        imageQualityCountView.setText(imageQuality);
        totalLedCountView.setText(Integer.toString(totalLedCount));
        // Header bytes as two-digit lower-case hex
        StringBuffer headerHex = new StringBuffer();
        for (byte headerByte : headerBytes) {
            // Java bytes are signed, so mask to 0..255 first. Otherwise (byte) 0x9A would be -102
            // and print as ffffff9a.
            int value = headerByte & 0xff;
            // Pad values below 16 with a zero so each byte takes two digits; for example 8 becomes
            // 08.
            if (value < 16) {
                headerHex.append("0");
            }
            headerHex.append(Integer.toHexString(value));
        }
        ledsHeaderView.setText(headerHex.toString());
        frameRateCountView.setText(frameRate);
        frameDelayCountView.setText(frameDelay);
    }
}
