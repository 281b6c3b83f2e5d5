package com.zallaria.androidambiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Looper;
import android.view.View;

import com.zallaria.androidambiapp.common.AmbiAppService;
import com.zallaria.androidambiapp.common.views.ColorSettingsActivity;
import com.zallaria.androidambiapp.common.views.MainActivity;
import com.zallaria.androidambiapp.common.views.ProjectionHelperActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import app.mivavex.led.UdpDiscovery;
import app.mivavex.led.UsbDeviceManager;

/**
 * The host's part under Robolectric, shared by the start and the tests: it runs the service the
 * app starts and binds, and plays the system (USB permission, screen-capture consent, the captured
 * screen) and the strip's USB controller.
 */
public class AppHost {
    public static final String USB_PERMISSION = "com.zallaria.androidambiapp.usbservice.USB_PERMISSION";

    public ServiceController<AmbiAppService> service;
    public ActivityController<MainActivity> main;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** The colour screen, opened with the main screen's bottom button. */
    public static ColorSettingsActivity openColours(MainActivity main) {
        click(main.colorsButton);
        return openStarted(ColorSettingsActivity.class);
    }

    /** Runs the main looper until the condition holds; false when it didn't within millis. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Launches MainActivity; the start and bind it asks for are carried out as the system would. */
    public MainActivity openMain() {
        prepareService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        return main.get();
    }

    /** The service as the system holds it, ready for the app's start and bind. */
    public void prepareService() {
        service = Robolectric.buildService(AmbiAppService.class).create();
        Intent intent = new Intent(app(), AmbiAppService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AmbiAppService.class), service.get().onBind(intent));
    }

    /** Delivers recorded service starts; a bind is recorded as one too, and a running service takes no second start. */
    public void runStartedServices() {
        Intent start;
        while ((start = shadowOf(app()).getNextStartedService()) != null) {
            if (!AmbiAppService.running) {
                service.withIntent(start).startCommand(0, 1);
            }
        }
        idle();
    }

    /** Opens the activity the app last started, as the system would. */
    public static <T extends Activity> T openStarted(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
            if (intent == null) {
                throw new AssertionError("not started: " + type.getSimpleName());
            }
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Stops the service and its background work so that the next run starts clean. */
    public void shutdown() {
        if (service != null && AmbiAppService.running) {
            service.destroy();
        }
        AmbiAppService.deviceConnected = false;
        // Wakes the UDP listener so that it sees running = false and frees port 8888, and waits for
        // the newest listener task to finish.
        waitFor(() -> {
            if (AmbiAppService.udpClient != null) {
                AmbiAppService.udpClient.running = false;
            }
            try (DatagramSocket probe = new DatagramSocket(8888)) {
                return UdpDiscovery.listenTask == null || UdpDiscovery.listenTask.getStatus() == AsyncTask.Status.FINISHED;
            } catch (Exception busy) {
                try (DatagramSocket wake = new DatagramSocket()) {
                    wake.send(new DatagramPacket(new byte[]{'-'}, 1, java.net.InetAddress.getLoopbackAddress(), 8888));
                } catch (Exception ignored) {
                }
                return false;
            }
        }, 10000);
    }

    // USB --------------------------------------------------------------------------------------

    /** A USB device with one interface of the given class holding a bulk IN and OUT endpoint. */
    public static UsbDevice usbDevice(int vendorId, int productId, int interfaceClass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cfg", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId & 7), vendorId, productId, interfaceClass, 0, 0,
                "maker", "strip", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    public static void plugIn(UsbDevice device) {
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
    }

    /** The system's answer to the app's permission request; false when the app asked none. */
    public static boolean answerUsbPermission(UsbDevice device, boolean granted) throws Exception {
        PendingIntent request = PendingIntent.getBroadcast(app(), 0, new Intent(USB_PERMISSION),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        if (request == null) {
            return false;
        }
        request.send(app(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
        return true;
    }

    /** The strip's USB controller: answers "Ada" on the opened port and reads the frames written to it. */
    public static class UsbStrip extends Thread {
        public volatile byte[] lastFrame;
        public volatile int frameCount;

        public UsbStrip() {
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                InputStream input = shadowOf(UsbDeviceManager.usbConnection).getOutgoingDataStream();
                DataInputStream data = new DataInputStream(input);
                while (true) {
                    if (data.read() != 'A' || data.read() != 'd' || data.read() != 'a') {
                        continue;
                    }
                    byte[] header = {'A', 'd', 'a', data.readByte(), data.readByte(), data.readByte()};
                    int count = ((header[3] & 0xff) << 8 | (header[4] & 0xff)) + 1;
                    byte[] frame = new byte[6 + 3 * count];
                    System.arraycopy(header, 0, frame, 0, 6);
                    data.readFully(frame, 6, 3 * count);
                    lastFrame = frame;
                    frameCount++;
                }
            } catch (Exception closed) {
                // the port was closed
            }
        }

        /** Once the app has opened the port: says "Ada" and starts reading frames. */
        public boolean answer() {
            if (!waitFor(() -> UsbDeviceManager.usbConnection != null && UsbDeviceManager.serialDriver != null, 5000)) {
                return false;
            }
            if (!says("Ada\n")) {
                return false;
            }
            start();
            return true;
        }

        /** Hands the text to the app's next read on the opened port; false when no read came. */
        public static boolean says(String text) {
            // the bytes can go in once the app's read request is up
            return waitFor(() -> {
                try {
                    shadowOf(UsbDeviceManager.usbConnection).writeIncomingData(text.getBytes());
                    return true;
                } catch (IllegalStateException notReading) {
                    return false;
                }
            }, 5000);
        }
    }

    // Screen capture ---------------------------------------------------------------------------

    /** Answers the consent dialog that ProjectionHelperActivity opens. */
    public static ProjectionHelperActivity answerConsent(boolean allowed) {
        ProjectionHelperActivity helper = openStarted(ProjectionHelperActivity.class);
        Intent request = shadowOf(helper).getNextStartedActivityForResult().intent;
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(AppHost.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : type == android.os.IBinder.class ? token : null;
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        shadowOf(helper).receiveResult(request, allowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
        return helper;
    }

    /** Hands the app's image listener one captured picture, as the display would. */
    public static void showPicture(int[][] argb) {
        CapturedScreen.picture = argb;
        ImageReader reader = AmbiAppService.imageReader;
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        listener.onImageAvailable(reader);
    }

    /** The screen: acquireLatestImage hands out the picture set by showPicture. */
    @Implements(ImageReader.class)
    public static class CapturedScreen extends ShadowImageReader {
        public static volatile int[][] picture;

        @Implementation
        protected Image acquireLatestImage() {
            return picture == null ? null : new Picture(picture);
        }
    }

    /** An RGBA_8888 image of a picture given as ARGB pixels [y][x]. */
    public static class Picture extends Image {
        public final int width;
        public final int height;
        public final ByteBuffer pixels;

        public Picture(int[][] argb) {
            height = argb.length;
            width = argb[0].length;
            pixels = ByteBuffer.allocateDirect(width * height * 4);
            for (int[] row : argb) {
                for (int color : row) {
                    pixels.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
                }
            }
            pixels.rewind();
        }

        @Override public int getFormat() { return android.graphics.PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }
}
