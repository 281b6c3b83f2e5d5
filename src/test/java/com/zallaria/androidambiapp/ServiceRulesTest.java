/*
 * Each test opens the main screen through AppHost so the service runs, then drives it through its
 * static fields, its frame task or broadcasts rather than through the screens alone. tearDown
 * shuts down the host, so no service or wake lock carries over to the next test.
 */
package com.zallaria.androidambiapp;

import static com.zallaria.androidambiapp.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.PowerManager;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.mivavex.led.LedFrameEncoder;
import app.mivavex.led.LedSettings;
import standin.UdpLedStrip;

/** The service's rules: smoothing between frames, the WiFi strip's silence, a second start and screen off. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    public AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void smoothingBlendsEachFrameWithTheLastOne() {
        host.openMain();
        AmbiAppService service = host.service.get();
        java.util.Arrays.fill(LedFrameEncoder.pixelColors, 200);
        LedSettings.colorSmoothLevel = "NORMAL";
        AmbiAppService.loadSmoothingLevel();
        // Running the frame task by hand blends pixelColors with the last frame and leaves the
        // result in sourceColors.
        service.new LedFrameTask().run();
        // The numbers fit keeping 65% of the last frame: from 0, 200 * 0.35 = 70; then 70 * 0.65 +
        // 200 * 0.35 = 115.5, stored as 116, and 70 becomes previousColors.
        assertEquals(70, LedFrameEncoder.sourceColors[0]);
        service.new LedFrameTask().run();
        assertEquals(116, LedFrameEncoder.sourceColors[0]);
        assertEquals(70, LedFrameEncoder.previousColors[0]);
        LedSettings.colorSmoothLevel = "DISABLED";
        AmbiAppService.loadSmoothingLevel();
        service.new LedFrameTask().run();
        // With smoothing DISABLED the frame passes through unchanged, as 200.
        assertEquals(200, LedFrameEncoder.sourceColors[0]);
    }

    @Test
    public void aSilentWifiStripIsDisconnected() throws Exception {
        UdpLedStrip strip = new UdpLedStrip(4210);
        strip.quiet = true;
        strip.start();
        host.openMain();
        assertTrue(waitFor(() -> AmbiAppService.deviceConnected, 5000));
        strip.stop();
        AmbiAppService.udpClient.timeoutMillis = 300;
        // one datagram without "Ada_" ends the wait that began with the longer timeout
        try (DatagramSocket other = new DatagramSocket()) {
            other.send(new DatagramPacket(new byte[]{'x'}, 1, InetAddress.getLoopbackAddress(), 8888));
        }
        assertTrue(waitFor(() -> !AmbiAppService.deviceConnected, 5000));
        assertFalse(AmbiAppService.udpClient.connected);
        // Disconnecting also forgets the strip's port.
        assertEquals(0, AmbiAppService.udpClient.remotePort);
    }

    @Test
    public void aSecondStartCommandStopsTheCaptureAndKeepsOneWakeLock() {
        MainActivity main = host.openMain();
        // Set directly, so the capture button acts without any strip being found.
        AmbiAppService.deviceConnected = true;
        AppHost.click(main.screenCaptureButton);
        AppHost.answerConsent(true);
        assertTrue(AmbiAppService.projectionActive);
        PowerManager.WakeLock lock = AmbiAppService.wakeLock;
        // A second start command, with start id 2, must stop the capture that is running.
        host.service.withIntent(new Intent(AppHost.app(), AmbiAppService.class)).startCommand(0, 2);
        assertNull("the capture was stopped", AmbiAppService.virtualDisplay);
        host.service.destroy();
        // Had the second start put a new wake lock into the static field, destroy would release
        // only that one and this first lock would still be held.
        assertFalse(lock.isHeld());
    }

    @Test
    public void screenOffStopAllEndsOutputAndListening() {
        MainActivity main = host.openMain();
        AmbiAppService.deviceConnected = true;
        // Work mode 0 is the one applyWorkMode turns into single colour, as the assert after it
        // shows.
        LedSettings.setLastWorkMode(0);
        host.service.get().applyWorkMode();
        AppHost.idle();
        assertTrue(AmbiAppService.colorActive);
        assertEquals(R.drawable.buttonshape_red_active_selector, JobsTest.background(main.singleColorButton));
        LedSettings.screenOffAction = "STOP ALL";
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHost.idle();
        assertFalse(AmbiAppService.colorActive);
        assertEquals(R.drawable.buttonshape_red_default_selector, JobsTest.background(main.singleColorButton));
        // Besides turning the mode off, STOP ALL disables the encoder and stops the UDP listener.
        assertFalse(LedFrameEncoder.enabled);
        assertFalse(AmbiAppService.udpClient.running);
    }
}
