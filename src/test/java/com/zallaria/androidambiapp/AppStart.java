package com.zallaria.androidambiapp;

import static com.zallaria.androidambiapp.AppHost.click;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.util.BootUpReceiver;
import com.zallaria.androidambiapp.common.views.BootHelperActivity;
import com.zallaria.androidambiapp.common.views.ColorSettingsActivity;
import com.zallaria.androidambiapp.common.views.LedSettingsActivity;
import com.zallaria.androidambiapp.common.views.MainActivity;
import com.zallaria.androidambiapp.common.views.ProjectionHelperActivity;
import com.zallaria.androidambiapp.common.views.WebActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.mivavex.led.LedSettings;
import app.mivavex.led.UsbDeviceManager;
import standin.UdpLedStrip;

/**
 * The start: runs the app in its host, Robolectric. It launches MainActivity, presses the buttons
 * named on the command line and plays the system's part; the WiFi strip's stand-in prints the
 * frames it receives. Presses: single_color, effect, capture, connect, power, settings, colors,
 * help, wifi_listen, wifi_stop, screen_off, screen_on, boot, usb (a USB strip plugged in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.CapturedScreen.class)
public class AppStart {
    public static void main(String[] args) {
        // Robolectric prints every broadcast's receivers on stderr; the start leaves them out.
        System.setErr(new java.io.PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.err), true) {
            @Override
            public java.io.PrintStream format(String format, Object... values) {
                return format.startsWith("Intent = ") ? this : super.format(format, values);
            }
        });
        // JUnitCore builds the test instance itself, so the presses travel through a system
        // property; run splits them again on spaces or commas.
        System.setProperty("ambi.press", String.join(" ", args));
        Result result = new JUnitCore().run(AppStart.class);
        // Each failure's trace is printed on stdout, and the exit status is 1 when any test
        // failed.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Holds the service and main-screen controllers that openMain creates and shutdown stops.
     */
    public AppHost host = new AppHost();
    /**
     * Text of the last toast printed; a toast is reported only when its text differs, so the same
     * message shown twice in a row prints once.
     */
    public String lastToast;
    /**
     * Null until the usb press; from then on, watch also prints its frames.
     */
    public AppHost.UsbStrip usbStrip;

    @Test
    public void run() throws Exception {
        // Started before MainActivity opens; the next check waits up to five seconds for the app
        // to report a connected strip.
        UdpLedStrip strip = new UdpLedStrip(4210);
        strip.quiet = true;
        strip.start();
        MainActivity main = host.openMain();
        say("main screen open; strip " + (AppHost.waitFor(() -> AmbiAppService.deviceConnected, 5000) ? "connected over WiFi" : "NOT connected"));
        // Empty entries, from a blank property or from leading separators, are skipped.
        for (String press : System.getProperty("ambi.press", "").trim().split("[ ,]+")) {
            if (press.isEmpty()) {
                continue;
            }
            say("press " + press);
            switch (press) {
                case "single_color": click(main.singleColorButton); break;
                case "effect": click(main.colorEffectButton); break;
                case "connect": click(main.connectButton); break;
                case "wifi_listen": click(main.wifiListenButton); break;
                case "wifi_stop": click(main.wifiStopButton); break;
                case "screen_off": broadcast(Intent.ACTION_SCREEN_OFF); break;
                case "screen_on": broadcast(Intent.ACTION_SCREEN_ON); break;
                case "capture":
                    click(main.screenCaptureButton);
                    // peek leaves the start recorded so that answerConsent can still take it;
                    // consent is answered only when the press opened the helper.
                    Intent started = shadowOf(AppHost.app()).peekNextStartedActivity();
                    if (started != null && started.getComponent().getClassName().equals(ProjectionHelperActivity.class.getName())) {
                        AppHost.answerConsent(true);
                        say("screen capture consent given");
                    }
                    break;
                case "settings":
                    click(main.settingsButton);
                    LedSettingsActivity layout = AppHost.openStarted(LedSettingsActivity.class);
                    say("strip layout: " + layout.totalLedCountView.getText() + " LEDs, header " + layout.ledsHeaderView.getText());
                    layout.onBackPressed();
                    // The main screen is paused and resumed, as happens on returning to it from
                    // the layout screen.
                    host.main.pause().resume();
                    break;
                case "colors":
                    ColorSettingsActivity colors = AppHost.openColours(main);
                    say("colour screen: effect " + colors.effectValueView.getText() + ", single colour hue bar at " + colors.singleColorSeek.getProgress());
                    colors.onBackPressed();
                    break;
                case "help":
                    click(main.helpButton);
                    WebActivity help = AppHost.openStarted(WebActivity.class);
                    say("help shows " + shadowOf(help.webView).getLastLoadedUrl());
                    help.onBackPressed();
                    break;
                case "boot":
                    // The boot broadcast goes straight to the receiver; openStarted fails the run
                    // with an AssertionError if no BootHelperActivity was started.
                    new BootUpReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
                    BootHelperActivity boot = AppHost.openStarted(BootHelperActivity.class);
                    host.runStartedServices();
                    say("boot helper opened; start on boot is " + LedSettings.startOnBoot + (boot.isFinishing() ? "; it closed" : ""));
                    break;
                case "usb":
                    // A vendor-class device with ids 0x0403 and 0x6001 and bulk IN and OUT
                    // endpoints; answerUsbPermission reports false when the app made no permission
                    // request to answer.
                    UsbDevice device = AppHost.usbDevice(0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC);
                    AppHost.plugIn(device);
                    broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    say("USB strip plugged in; permission " + (AppHost.answerUsbPermission(device, true) ? "asked and granted" : "NOT asked"));
                    usbStrip = new AppHost.UsbStrip();
                    // When answer() fails, because the port did not open or no read came within
                    // five seconds, the wait for the driver and the connection flag is skipped and
                    // the line reads NOT answered.
                    say("USB strip " + (usbStrip.answer() && AppHost.waitFor(() -> UsbDeviceManager.serialDriver != null && AmbiAppService.deviceConnected, 5000)
                            ? "answered \"Ada\" at " + UsbDeviceManager.serialDriver.baudRate + " baud" : "NOT answered"));
                    break;
                case "power":
                    // Power ends the run here: the main screen is destroyed, the service and UDP
                    // listener are shut down, the strip is stopped, and any later presses are
                    // ignored.
                    click(main.powerButton);
                    say("app closing: " + main.isFinishing());
                    host.main.pause().stop().destroy();
                    host.shutdown();
                    strip.stop();
                    say("service stopped; strip got " + strip.frameCount + " frames");
                    return;
                default:
                    say("unknown button " + press);
            }
            // Every press, known or unknown, is followed by 1.5 seconds of watching.
            watch(strip, 1500);
        }
        host.shutdown();
        strip.stop();
    }

    public void broadcast(String action) {
        AppHost.app().sendBroadcast(new Intent(action));
        AppHost.idle();
    }

    /** Lets the app run, feeding a captured picture while capture is on and printing new frames and toasts. */
    public void watch(UdpLedStrip strip, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        byte[] shown = null;
        byte[] shownUsb = null;
        // Each pass idles the main looper and sleeps 100 ms, so a 1500 ms watch makes about 15
        // passes.
        while (System.currentTimeMillis() < end) {
            AppHost.idle();
            // While projection is active, a fresh picture of the configured sample size goes to
            // the image listener on every pass.
            if (AmbiAppService.projectionActive) {
                AppHost.showPicture(edges(LedSettings.sampleWidth, LedSettings.sampleHeight));
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) {
                say("toast: " + toast);
                lastToast = toast;
            }
            // Each strip keeps its own last shown frame, so a strip's frame is printed only when
            // it changes.
            shownUsb = print("usb strip", usbStrip == null ? null : usbStrip.lastFrame, shownUsb);
            shown = print("strip", strip.lastFrame, shown);
            Thread.sleep(100);
        }
    }

    /** Prints a frame that differs from the one shown before; returns the frame now shown. */
    public static byte[] print(String strip, byte[] frame, byte[] shown) {
        // Frames are compared by content, so a new array carrying the same bytes is not printed
        // again.
        if (frame == null || java.util.Arrays.equals(frame, shown)) {
            return shown;
        }
        System.out.println(strip + ": " + UdpLedStrip.describe(frame));
        return frame;
    }

    /** A picture with red at the top, green on the right, blue at the bottom and yellow on the left. */
    public static int[][] edges(int width, int height) {
        int[][] picture = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows are tested before columns, so the corners belong to the top and bottom
                // bands. For 60 x 30: rows 0-5 are red and rows 24-29 blue; then columns 48-59 are
                // green and 0-11 yellow; the middle is dark grey.
                picture[y][x] = y < height / 5 ? Color.RED : y >= height - height / 5 ? Color.BLUE
                        : x >= width - width / 5 ? Color.GREEN : x < width / 5 ? Color.YELLOW : Color.DKGRAY;
            }
        }
        return picture;
    }

    public static void say(String text) {
        System.out.println("app: " + text);
    }
}
