/*
 * Robolectric tests of the USB path. Each plugs a simulated device into AppHost, opens the main
 * screen and answers the permission request. It then checks the service's state, its toasts and
 * the actions it broadcast.
 */
package com.zallaria.androidambiapp;

import static com.zallaria.androidambiapp.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ConcurrentModificationException;

import app.mivavex.led.LedSettings;
import app.mivavex.led.UsbDeviceManager;
import standin.UdpLedStrip;

/** Which USB devices are taken, what a port that does not open, a refusal or an unplugged device leaves, and a new answer per link. */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialTest {
    public AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Whether the app sent the action; the USB thread adds to the sent list while the test reads it, so a read that meets an add reads again. */
    public static boolean broadcast(String action) {
        while (true) {
            try {
                return shadowOf(AppHost.app()).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
            } catch (ConcurrentModificationException | ArrayIndexOutOfBoundsException | NullPointerException e) {
                // an add in progress: read again
            }
        }
    }

    @Test
    public void anUnsupportedDeviceIsNotAskedFor() throws Exception {
        UsbDevice device = AppHost.usbDevice(0x1234, 0x5678, UsbConstants.USB_CLASS_VENDOR_SPEC);
        AppHost.plugIn(device);
        host.openMain();
        assertTrue(broadcast("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED"));
        // Accepted devices give true when answered; this device has no permission request to
        // answer.
        assertFalse(AppHost.answerUsbPermission(device, true));
    }

    @Test
    public void aCdcDeviceOpensAtTheBaudRateFromSettings() throws Exception {
        // Saved before the main screen opens, so the port opens at 230400.
        LedSettings.saveString("serial_baudrate", "230400", AppHost.app());
        UsbDevice device = AppHost.usbDevice(0x1234, 0x5678, UsbConstants.USB_CLASS_COMM);
        AppHost.plugIn(device);
        host.openMain();
        assertTrue(AppHost.answerUsbPermission(device, true));
        assertTrue(waitFor(() -> broadcast("com.zallaria.androidambiapp.SERIAL_PORT_CONNECTED"), 5000));
        assertTrue(UsbDeviceManager.serialDriver instanceof c.b.b.b_2);
        assertEquals(230400, UsbDeviceManager.serialDriver.baudRate);
        // The port is open but no strip has answered, so the service does not yet count a device
        // as connected.
        assertFalse("no answer yet", AmbiAppService.deviceConnected);
    }

    @Test
    public void aCdcPortThatDoesNotOpenIsShown() throws Exception {
        UsbDevice device = AppHost.usbDevice(0x1234, 0x5678, UsbConstants.USB_CLASS_COMM);
        // An interface with no endpoints makes the CDC port fail to open, which the app shows by
        // toast.
        device.getInterface(0).setEndpoints(new UsbEndpoint[0]);
        AppHost.plugIn(device);
        host.openMain();
        assertTrue(AppHost.answerUsbPermission(device, true));
        assertTrue(waitFor(() -> "USB CDC driver not working".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void aReconnectedDeviceMustAnswerAgain() throws Exception {
        UsbDevice device = AppHost.usbDevice(0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        AppHost.plugIn(device);
        MainActivity main = host.openMain();
        assertTrue(AppHost.answerUsbPermission(device, true));
        assertTrue(new AppHost.UsbStrip().answer());
        // First link: the strip answers and the service records the answer.
        assertTrue(waitFor(() -> AmbiAppService.serialManager.ackReceived, 5000));
        // Connect starts a new link, which must ask permission again and clear the earlier answer.
        AppHost.click(main.connectButton);
        assertTrue(AppHost.answerUsbPermission(device, true));
        // The strip sends bytes that are not an answer, so the flag must stay false for the whole
        // second.
        assertTrue(AppHost.UsbStrip.says("xxxx"));
        assertFalse("no new answer", waitFor(() -> AmbiAppService.serialManager.ackReceived, 1000));
    }

    @Test
    public void refusedPermissionIsShown() throws Exception {
        UsbDevice device = AppHost.usbDevice(0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        AppHost.plugIn(device);
        host.openMain();
        assertTrue(AppHost.answerUsbPermission(device, false));
        assertEquals("USB Permission not granted", ShadowToast.getTextOfLatestToast());
        assertFalse(AmbiAppService.deviceConnected);
    }

    @Test
    public void unpluggingUsbKeepsAWifiStripConnected() throws Exception {
        UdpLedStrip strip = new UdpLedStrip(4210);
        strip.quiet = true;
        strip.start();
        try {
            host.openMain();
            assertTrue(waitFor(() -> AmbiAppService.deviceConnected, 5000));
            // Detaching USB must not touch the WiFi link found first: the toast shows, but the
            // device stays connected and no driver-lost broadcast goes out.
            AppHost.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
            AppHost.idle();
            assertEquals("USB disconnected", ShadowToast.getTextOfLatestToast());
            assertTrue(AmbiAppService.deviceConnected);
            assertFalse(broadcast("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED"));
        } finally {
            // Stopped in finally, so port 4210 is freed even when an assert fails, since this
            // strip is local and tearDown does not see it.
            strip.stop();
        }
    }
}
