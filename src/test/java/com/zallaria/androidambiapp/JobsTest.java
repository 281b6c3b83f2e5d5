/*
 * Robolectric tests that drive the app end to end. Each opens the main screen through AppHost,
 * presses its buttons or the colour and layout screens' controls, and checks what reaches a quiet
 * UDP strip on port 4210 or a simulated USB strip. openConnected starts that strip and waits until
 * the service reports a device, and nextFrame waits for fresh frames. channels reduces each LED's
 * three bytes to the letters of its bright channels. tearDown shuts down the host and any started
 * strip after every test, so nothing carries into the next.
 */
package com.zallaria.androidambiapp;

import static com.zallaria.androidambiapp.AppHost.click;
import static com.zallaria.androidambiapp.AppHost.idle;
import static com.zallaria.androidambiapp.AppHost.openColours;
import static com.zallaria.androidambiapp.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.util.BootUpReceiver;
import com.zallaria.androidambiapp.common.views.BootHelperActivity;
import com.zallaria.androidambiapp.common.views.ColorSettingsActivity;
import com.zallaria.androidambiapp.common.views.LedSettingsActivity;
import com.zallaria.androidambiapp.common.views.MainActivity;
import com.zallaria.androidambiapp.common.views.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.mivavex.EffectManager;
import app.mivavex.led.BorderDetector;
import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;
import app.mivavex.led.UdpDiscovery;
import app.mivavex.led.UsbDeviceManager;
import standin.UdpLedStrip;

/** One test a job of shared/JOBS.md, each through the app's own classes as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.CapturedScreen.class)
public class JobsTest {
    /**
     * Holds the main activity and service controllers the tests open; shut down in tearDown.
     */
    public AppHost host = new AppHost();
    /**
     * Null until openConnected runs, which is why tearDown checks it before stopping.
     */
    public UdpLedStrip strip;

    @After
    public void tearDown() {
        host.shutdown();
        if (strip != null) {
            strip.stop();
        }
    }

    /** The main screen with the WiFi strip's stand-in found. */
    public MainActivity openConnected() throws Exception {
        // Started before the main screen opens, so the service's discovery can find it; the test
        // fails if no device is reported within five seconds.
        strip = new UdpLedStrip(4210);
        strip.quiet = true;
        strip.start();
        MainActivity main = host.openMain();
        assertTrue("strip found", waitFor(() -> AmbiAppService.deviceConnected, 5000));
        return main;
    }

    /** A frame the strip received after the current one. */
    public byte[] nextFrame() {
        // Needs two more frames than were seen at the call, so the returned frame was begun after
        // the call and shows any change made just before it; with seen at 10 it returns once
        // frameCount reaches 12.
        int seen = strip.frameCount;
        assertTrue("frames arrive", waitFor(() -> strip.frameCount > seen + 1, 5000));
        return strip.lastFrame;
    }

    public static boolean shows(ImageView view, int drawable) {
        // Drawables loaded from the same resource share a constant state, so this tells which icon
        // the view shows without comparing pixels.
        return view.getDrawable().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    public static int background(View view) {
        // Reads the View's private id of the resource last passed to setBackgroundResource, so a
        // button's state can be checked by its selector resource.
        return ReflectionHelpers.getField(view, "mBackgroundResource");
    }

    /** Red (R), green (G) and blue (B) channels of LED i that are more than a quarter on. */
    public static String channels(byte[] frame, int led) {
        String on = "";
        for (int c = 0; c < 3; c++) {
            // Byte 6 + 3 * led + c holds channel c after the six header bytes; for LED 2 and c 1
            // that is byte 13, and a value of 128 there adds G.
            on += (frame[6 + 3 * led + c] & 0xff) > 64 ? "RGB".charAt(c) : "";
        }
        return on;
    }

    @Test
    public void mainScreenStartsAndBindsTheServiceAndShowsTheStrip() throws Exception {
        MainActivity main = openConnected();
        assertTrue(AmbiAppService.running);
        assertNotNull(main.service);
        assertTrue(shows(main.ledStatusIcon, R.drawable.led_strip_connected));
        // No USB device is plugged in this test, so the service reports that by toast while the
        // WiFi strip still connects.
        assertEquals("No USB connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleColourFromTheColourScreenGoesOutAndTogglesOff() throws Exception {
        MainActivity main = openConnected();
        ColorSettingsActivity colors = openColours(main);
        // Hue 0 is set before the button is pressed, so the first frame is red on every one of the
        // 82 default LEDs.
        colors.singleColorSeek.setProgress(0);
        colors.singleColorLightnessSeek.setProgress(25);
        click(main.singleColorButton);
        assertEquals(R.drawable.buttonshape_red_active_selector, background(main.singleColorButton));
        byte[] frame = nextFrame();
        // Six header bytes plus three per LED for the default 82 LEDs: 252 bytes.
        assertEquals(6 + 3 * 82, frame.length);
        for (int led = 0; led < 82; led++) {
            assertEquals("R", channels(frame, led));
        }
        // live from the colour screen: hue 120 degrees is green
        colors.singleColorSeek.setProgress(38);
        // One frame is discarded before checking, so the hue change has had a frame in which to
        // reach the output.
        nextFrame();
        assertEquals("G", channels(nextFrame(), 40));
        click(main.singleColorButton);
        assertFalse(AmbiAppService.colorActive);
        assertEquals(R.drawable.buttonshape_red_default_selector, background(main.singleColorButton));
    }

    @Test
    public void effectButtonRunsTheChosenEffectAndStopsIt() throws Exception {
        MainActivity main = openConnected();
        ColorSettingsActivity colors = openColours(main);
        click(colors.findViewById(R.id.effect_select_minus));
        assertEquals("RGB swirl CCW", LedSettings.effectSelected);
        click(main.colorEffectButton);
        assertTrue(EffectManager.active);
        assertEquals(R.drawable.buttonshape_orange_active_selector, background(main.colorEffectButton));
        byte[] first = nextFrame();
        byte[] later = nextFrame();
        // The frames are compared as strings, because assertNotEquals on two arrays compares
        // references and would pass for any two frames.
        assertNotEquals(java.util.Arrays.toString(first), java.util.Arrays.toString(later));
        // another effect chosen while one runs takes over
        click(colors.findViewById(R.id.effect_select_minus));
        assertEquals("RGB swirl CW", EffectManager.currentMode);
        assertTrue(EffectManager.active);
        click(main.colorEffectButton);
        assertFalse(EffectManager.active);
        // After stop, the shared buffer holds zeros in all 3 * 82 channels, so no colour lingers.
        assertArrayEquals(new int[3 * 82], LedFrameEncoder.pixelColors);
    }

    @Test
    public void screenCaptureSendsTheEdgeColoursInStripOrder() throws Exception {
        MainActivity main = openConnected();
        click(main.screenCaptureButton);
        // Capture turns on only once the screen capture consent is answered yes.
        AppHost.answerConsent(true);
        assertTrue(AmbiAppService.projectionActive);
        assertEquals(R.drawable.buttonshape_blue_active_selector, background(main.screenCaptureButton));
        // The picture is indexed [y][x], sampleHeight rows of sampleWidth pixels, as the loops in
        // blackBarsAreSkippedWhenABlackLevelIsSet show.
        int[][] picture = AppStart.edges(LedSettings.sampleWidth, LedSettings.sampleHeight);
        AppHost.showPicture(picture);
        // One frame is dropped, so the frame checked was sampled from the picture just shown.
        nextFrame();
        byte[] frame = nextFrame();
        for (int led = 0; led < LedSettings.ledCount; led++) {
            int[] region = LedSettings.ledLayout[led];
            // Columns 1 and 2 of a region row hold its x range and columns 3 and 4 its y range, so
            // this is the region's centre pixel; x 0 to 10 and y 0 to 6 give picture[3][5].
            int color = picture[(region[3] + region[4]) / 2][(region[1] + region[2]) / 2];
            // The picture is judged with a cut at 128 and the frame at 64, since the default
            // brightness of 50 halves a full channel to 128, as LedFrameEncoderTest shows.
            String expected = (Color.red(color) > 128 ? "R" : "") + (Color.green(color) > 128 ? "G" : "") + (Color.blue(color) > 128 ? "B" : "");
            assertEquals("LED " + led, expected, channels(frame, led));
        }
        click(main.screenCaptureButton);
        assertFalse(AmbiAppService.projectionActive);
    }

    @Test
    public void refusedCaptureConsentLeavesTheModeOff() throws Exception {
        MainActivity main = openConnected();
        click(main.screenCaptureButton);
        AppHost.answerConsent(false);
        assertFalse(AmbiAppService.projectionActive);
        assertEquals(R.drawable.buttonshape_blue_default_selector, background(main.screenCaptureButton));
    }

    @Test
    public void blackBarsAreSkippedWhenABlackLevelIsSet() throws Exception {
        MainActivity main = openConnected();
        ColorSettingsActivity colors = openColours(main);
        click(colors.findViewById(R.id.black_border_detect_minus));
        assertTrue(BorderDetector.blackLevelEnabled);
        click(main.screenCaptureButton);
        AppHost.answerConsent(true);
        int width = LedSettings.sampleWidth;
        int height = LedSettings.sampleHeight;
        int[][] picture = AppStart.edges(width, height);
        // Blacks out the top and bottom 10 rows across the full width, as letterbox bars.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (y < 10 || y >= height - 10) {
                    picture[y][x] = Color.BLACK;
                }
            }
        }
        // The picture is shown 125 times before the border is checked, giving the detector that
        // many frames to settle on the bars.
        for (int n = 0; n < 125; n++) {
            AppHost.showPicture(picture);
        }
        // The expected border is 0 for the sides and 10 for the black rows at top and bottom.
        assertEquals(new BorderDetector.BorderObject(0, 10), AmbiAppService.borderDetector.currentBorder);
        nextFrame();
        byte[] frame = nextFrame();
        // the top and bottom regions, inside the bars, now see the picture
        for (int led = 0; led < LedSettings.ledCount; led++) {
            // Column 6 is the edge: 0 top, 1 and 3 the sides, 2 the bottom, as the partition
            // counts in LedSettingsTest show; even values pick the top and bottom edges.
            if (LedSettings.ledLayout[led][6] % 2 == 0) {
                // A non-empty result means at least one channel is lit, so the LED saw the picture
                // rather than the bar.
                assertNotEquals("LED " + led, "", channels(frame, led));
            }
        }
    }

    @Test
    public void wifiStripIsFoundAndLostWithTheListenButtons() throws Exception {
        MainActivity main = openConnected();
        // Once discovery has found the strip, the UDP client's remote port is the strip's 4210.
        assertEquals(4210, AmbiAppService.udpClient.remotePort);
        click(main.wifiStopButton);
        // Stopping listening must drop the device within five seconds and switch the icon;
        // listening again must find the same strip.
        assertTrue(waitFor(() -> !AmbiAppService.deviceConnected, 5000));
        assertTrue(shows(main.ledStatusIcon, R.drawable.led_strip_not_connected));
        click(main.wifiListenButton);
        assertTrue(waitFor(() -> AmbiAppService.deviceConnected, 5000));
        assertTrue(shows(main.ledStatusIcon, R.drawable.led_strip_connected));
    }

    @Test
    public void usbStripGetsTheFramesAfterItsAnswer() throws Exception {
        // Vendor 0x0403 and product 0x6001 with class 0xff, USB_CLASS_VENDOR_SPEC: a device the
        // app accepts, unlike the unknown pair in UsbSerialTest.
        UsbDevice device = AppHost.usbDevice(0x0403, 0x6001, 0xff);
        AppHost.plugIn(device);
        MainActivity main = host.openMain();
        assertTrue(AppHost.answerUsbPermission(device, true));
        // The simulated strip's answer is what lets the service count the device as connected, as
        // the waitFor after it checks.
        AppHost.UsbStrip usb = new AppHost.UsbStrip();
        assertTrue(usb.answer());
        assertTrue(waitFor(() -> AmbiAppService.deviceConnected, 5000));
        assertTrue(shows(main.ledStatusIcon, R.drawable.led_strip_connected));
        // No baud rate was saved in this test, so 115200 is what the settings give by default.
        assertEquals(115200, ((c.b.b.i) UsbDeviceManager.serialDriver).baudRate);
        click(main.singleColorButton);
        // frameCount above 1 means at least two frames arrived after the single colour press.
        assertTrue(waitFor(() -> usb.frameCount > 1, 5000));
        assertEquals(6 + 3 * 82, usb.lastFrame.length);
        // A detach broadcast without any device extra is enough for the service to drop the USB
        // link and show its toast.
        AppHost.app().sendBroadcast(new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertFalse(AmbiAppService.deviceConnected);
        assertEquals("USB disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectReloadsSettingsAndPowerStopsEverything() throws Exception {
        MainActivity main = openConnected();
        // The new baud rate is only stored here; pressing connect is what loads it into
        // LedSettings.baudRate.
        LedSettings.saveString("serial_baudrate", "230400", main);
        // Kept so the wait below can see this listener finish after connect restarts discovery.
        AsyncTask<Void, Void, Void> listener = UdpDiscovery.listenTask;
        click(main.connectButton);
        assertEquals(230400, LedSettings.baudRate);
        // the WiFi listener starts over: the old one ends and the new one finds the strip again
        assertTrue(waitFor(() -> listener.getStatus() == AsyncTask.Status.FINISHED
                && AmbiAppService.udpClient.connected && AmbiAppService.deviceConnected, 5000));
        click(main.singleColorButton);
        assertTrue(AmbiAppService.colorActive);
        click(main.powerButton);
        assertFalse(AmbiAppService.colorActive);
        // The power button turns the colour mode off, stops the service itself and finishes the
        // main screen.
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(main.isFinishing());
    }

    @Test
    public void stripLayoutScreenSavesRepeatsAndIsReappliedOnTheMainScreen() throws Exception {
        MainActivity main = openConnected();
        click(main.settingsButton);
        LedSettingsActivity layout = AppHost.openStarted(LedSettingsActivity.class);
        // The default horizontal count is 28, so one click gives 29 and a total of 2 * 29 + 2 * 16
        // - 6 = 84.
        View plus = layout.findViewById(R.id.leds_h_plus);
        click(plus);
        assertEquals("29", layout.horizontalLedCountView.getText().toString());
        assertEquals("84", layout.totalLedCountView.getText().toString());
        // The header for 84 LEDs in hex: "Ada", then 83 as 0x00 0x53, then the checksum 0x00 ^
        // 0x53 ^ 0x55 = 0x06.
        assertEquals("416461005306", layout.ledsHeaderView.getText().toString());
        assertEquals("29", LedSettings.prefs.getString("led_stripe_horizontal_leds_count", ""));
        // holding the button repeats: once at once, then after 500 ms and every 200 ms or less
        long now = SystemClock.uptimeMillis();
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now + 950, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        // Steps at 0, 500, 700 and 900 ms within the 950 ms hold make four steps, taking 29 to 33.
        assertEquals("33", layout.horizontalLedCountView.getText().toString());
        layout.onBackPressed();
        idle();
        // Leaving the layout screen marks the settings as changed; the main screen's resume
        // applies them within 600 ms and clears the mark.
        assertTrue(AmbiAppService.settingsChanged);
        host.main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(AmbiAppService.settingsChanged);
        // 2 * 33 + 2 * 16 - 6 = 92 LEDs, so the encoder's frame grows to 6 + 276 = 282 bytes.
        assertEquals(92, LedSettings.ledCount);
        assertEquals(6 + 3 * 92, LedFrameEncoder.encodeFrame().length);
        // a touch that is cancelled (a parent took the gesture) clicks once and stops repeating
        now = SystemClock.uptimeMillis();
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
        // The down and cancel give one click and no repeats, taking 33 to 34.
        assertEquals("34", layout.horizontalLedCountView.getText().toString());
    }

    @Test
    public void colourScreenBarsAndSelectorsTakeEffect() throws Exception {
        MainActivity main = openConnected();
        ColorSettingsActivity colors = openColours(main);
        // A bar writes through at once, both to the static setting and to the stored preference
        // under its key.
        colors.saturationSeek.setProgress(30);
        assertEquals(30, LedSettings.saturation);
        assertEquals(30, LedSettings.prefs.getInt("color_correction_saturation_int", 0));
        assertEquals(colors.getDrawable(R.drawable.color_seeker_thumb_red).getConstantState(), colors.saturationSeek.getThumb().getConstantState());
        colors.redBalanceSeek.setProgress(128);
        // Balance and gamma bars rebuild the GammaLookup tables at once, so entries can be read
        // right after setProgress.
        assertEquals(255, app.mivavex.led.GammaLookup.shiftRed[255]);
        colors.redGammaSeek.setProgress(100);
        assertEquals(143, app.mivavex.led.GammaLookup.gammaRed[128]);
        click(colors.findViewById(R.id.color_test_select_plus));
        assertEquals(colors.getDrawable(R.drawable.ct_1).getConstantState(), colors.rootLayout.getBackground().getConstantState());
        click(colors.findViewById(R.id.color_smoothing_plus));
        assertEquals(0.75f, AmbiAppService.smoothing, 0);
        click(colors.findViewById(R.id.black_border_detect_plus));
        assertEquals(3, AmbiAppService.borderDetector.blackLevel);
    }

    @Test
    public void screenOffRunsTheChosenActionAndScreenOnReapplies() throws Exception {
        MainActivity main = openConnected();
        click(main.settingsButton);
        LedSettingsActivity layout = AppHost.openStarted(LedSettingsActivity.class);
        click(layout.findViewById(R.id.device_screenoff_minus));
        // One step down from the default screen-off action selects COLOR EFFECT, so screen off
        // starts the effect.
        assertEquals("COLOR EFFECT", LedSettings.screenOffAction);
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(EffectManager.active);
        // A second step changes the action again; the next screen off turns the single colour on
        // and the effect off, so one mode replaces the other.
        click(layout.findViewById(R.id.device_screenoff_minus));
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(AmbiAppService.colorActive);
        assertFalse(EffectManager.active);
        // screen on brings back the mode last chosen on the main screen: none
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertFalse(AmbiAppService.colorActive);
    }

    @Test
    public void bootOpensTheHelperWhichStartsTheServiceWhenAskedTo() throws Exception {
        // Written to the default shared preferences file, named after the package plus
        // _preferences, which the boot receiver reads.
        AppHost.app().getSharedPreferences(AppHost.app().getPackageName() + "_preferences", 0).edit().putString("start_on_boot", "ON").commit();
        // Sets up the service controller, so the start the helper requests can be run by
        // runStartedServices below.
        host.prepareService();
        new BootUpReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        BootHelperActivity helper = AppHost.openStarted(BootHelperActivity.class);
        host.runStartedServices();
        assertTrue(AmbiAppService.running);
        assertNotNull(helper.service);
        // Once bound to the service, the helper finishes itself.
        assertTrue(helper.isFinishing());
    }

    @Test
    public void helpButtonOpensTheShippedHelpPage() throws Exception {
        MainActivity main = host.openMain();
        click(main.helpButton);
        WebActivity help = AppHost.openStarted(WebActivity.class);
        // The help page loads from the app's assets; open throws if help.html is missing from
        // them.
        assertEquals("file:///android_asset/help.html", shadowOf(help.webView).getLastLoadedUrl());
        assertNotNull(help.getAssets().open("help.html"));
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }
}
