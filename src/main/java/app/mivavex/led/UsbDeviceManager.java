package app.mivavex.led;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.zallaria.androidambiapp.common.AmbiAppService;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds a supported USB serial device, requests permission and opens it. Driver, device and
 * connection are static, so all instances share one link.
 */
public class UsbDeviceManager {

    public Context context;
    public static UsbManager usbManager;
    public static c.b.b.i serialDriver;
    public static UsbDevice usbDevice;
    public static UsbDeviceConnection usbConnection;
    public int baudRate;
    public String receivedText;
    public boolean ackReceived = false;
    /**
     * Registered in the constructor for attach, detach and the permission result.
     */
    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intentNew = null;

            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // Automatically try to connect by scanning other devices
                reconnect();

                // Notify UI that new device has been plugged in
                intentNew = new Intent("com.zallaria.androidambiapp.USB_CONNECTED");
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                disconnect();

                // Only report the LED driver as lost if the service's client isn't connected either
                if (!AmbiAppService.udpClient.connected) {
                    // deviceConnected is cleared only when the udp client is also down, so losing
                    // USB alone is not reported while that client is connected.
                    AmbiAppService.deviceConnected = false;

                    Intent connectionError = new Intent("com.zallaria.androidambiapp.LED_STRIPE_DRIVER_NOT_CONNECTED");
                    context.sendBroadcast(connectionError);
                }

                // Notify UI that device has been unplugged
                intentNew = new Intent("com.zallaria.androidambiapp.USB_DISCONNECTED");
            } else if (intent.getAction().equals("com.zallaria.androidambiapp.usbservice.USB_PERMISSION")) {
                boolean permissionGranted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);

                // openDevice runs on the receiver's thread; serial setup and reading move to a
                // separate thread.
                if (permissionGranted) {
                    // User approved the connection of the device so open it and connect
                    usbConnection = usbManager.openDevice(usbDevice);
                    (new SerialHandshakeThread()).start();
                } else {
                    // User didn't give USB permission
                    intentNew = new Intent("com.zallaria.androidambiapp.USB_PERMISSION_NOT_GRANTED");
                }
            }
            if (intentNew != null) {
                context.sendBroadcast(intentNew);
            }
        }
    };

    /**
     * The receiver is registered before the first scan so it can receive the permission reply that
     * scan requests.
     */
    public UsbDeviceManager(Context context) {
        this.context = context;

        // Init USB manager
        usbManager = ((UsbManager) context.getSystemService(Context.USB_SERVICE));

        // Listen for USB devices being plugged in or out and for the permission result
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction("com.zallaria.androidambiapp.usbservice.USB_PERMISSION");
        context.registerReceiver(usbReceiver, filter);
        reconnect();
    }

    /**
     * Takes the first device that passes the check below and asks permission for it only. The
     * result arrives later through the receiver.
     */
    public final void scanForDevices() {
        try {
            HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

            if (usbDeviceList.isEmpty()) {
                Intent intent = new Intent("com.zallaria.androidambiapp.NO_USB");
                context.sendBroadcast(intent);
            } else {
                for (Map.Entry<String, UsbDevice> entry : usbDeviceList.entrySet()) {
                    boolean connected;
                    usbDevice = entry.getValue();

                    int deviceVID = usbDevice.getVendorId();
                    int devicePID = usbDevice.getProductId();

                    // The device is accepted if any check passes; they run left to right and stop
                    // at the first match.
                    connected = c.b.a.c_2.a(usbDevice) || b.f.a_2.j(c.b.a.b_2.a, deviceVID, devicePID) ||
                        b.f.a_2.j(c.b.a.d_2.a, deviceVID, devicePID) ||
                        b.f.a_2.j(c.b.a.a_2.a, deviceVID, devicePID) || c.b.b.i.d(usbDevice);

                    // Not a supported serial device, try the next one
                    if (!connected) {
                        // Clearing usbDevice matters: after the loop it is non-null only when a
                        // device was accepted.
                        usbConnection = null;
                        usbDevice = null;
                        continue;
                    }

                    // Supported serial device found, ask for USB permission
                    try {
                        Intent intent = new Intent("com.zallaria.androidambiapp.usbservice.USB_PERMISSION");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this action
                        // before creating the new one.
                        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        usbManager.requestPermission(usbDevice, mPendingIntent); // USB_PERMISSION intent will be broadcast
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Stops at the first accepted device, even if the permission request threw.
                    break;
                }
                // usbDevice being set means a permission request went out; otherwise no listed
                // device was accepted.
                if (usbDevice != null) {
                    return;
                }
                Intent intent = new Intent("com.zallaria.androidambiapp.SERIAL_PORT_NOT_CONNECTED");
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Try to connect to detected USB devices again
     */
    public void reconnect() {
        try {
            // The old link is closed only when a driver was created; the scan runs either way.
            if (serialDriver != null) {
                disconnect();
            }
            scanForDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnect any serial device, USB mostly if connected.
     */
    public void disconnect() {
        // One try covers all steps, so an exception while closing the driver skips the later
        // steps. ackReceived is reset either way.
        try {
            // Close connections
            if (serialDriver != null) {
                serialDriver.j();
                serialDriver = null;
            }
            if (usbConnection != null) {
                usbConnection.close();
                usbConnection = null;
            }
            if (usbDevice != null) {
                usbDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ackReceived = false;
    }

    /**
     * Opens the serial port of the permitted device and waits for the "Ada" answer.
     * Without an answer the manager tries to reconnect.
     */
    private class SerialHandshakeThread extends Thread {
        @Override
        public void run() {
            // Uses the static usbDevice and usbConnection from the scan and the permission reply.
            // The baud rate is read from settings on every attempt.
            try {

                byte[] recbuf = new byte[4]; // Temp receiver byte buffer
                int received;
                // An answer from an earlier link must not count for this one.
                receivedText = "";

                // Baud rate from settings
                baudRate = LedSettings.baudRate;

                // Open a connection to the first available driver
                serialDriver = c.b.b.i.c(usbDevice, usbConnection); // Device ready to use here
                if (serialDriver != null) {
                    if (serialDriver.k()) // on success open serial port
                    {
                        // Set parameters like driver port communication speed, parity and such to connect to UART peripheral
                        serialDriver.e(baudRate);
                        // 8 data bits, 1 stop bit, no parity, no flow control
                        serialDriver.f(8);
                        serialDriver.i(1);
                        serialDriver.h(0);
                        serialDriver.g(0);

                        Intent intent;
                        // Notify that the serial port is open
                        intent = new Intent("com.zallaria.androidambiapp.SERIAL_PORT_CONNECTED");
                        context.sendBroadcast(intent);

                        // Receive answer from connected device
                        while ((received = serialDriver.a(recbuf, 0)) > 0 && !ackReceived) {
                            // Text accumulates across reads, so "Ada" split over several reads is
                            // still found. The loop ends when a read returns no bytes.
                            String temp = new String(recbuf, 0, received);
                            receivedText += temp.trim();

                            if (receivedText.contains("Ada")) {
                                ackReceived = true;

                                // Notify UI that connection was established
                                intent = new Intent("com.zallaria.androidambiapp.ambiappservice.ARDUINO_ACK_RECEIVED");
                                context.sendBroadcast(intent);

                                break;
                            }
                        }
                        // Without "Ada", the link is closed and the scan and permission request
                        // start over.
                        if (!ackReceived) {
                            reconnect();
                        }
                        return;
                    } else { // Couldn't open serial port
                        Intent intent;

                        if (serialDriver instanceof c.b.b.b_2) {
                            intent = new Intent("com.zallaria.androidambiapp.ACTION_CDC_DRIVER_NOT_WORKING");
                        } else
                        {
                            intent = new Intent("com.zallaria.androidambiapp.ACTION_USB_DEVICE_NOT_WORKING");
                        }

                        context.sendBroadcast(intent);
                    }
                } else { // No driver
                    // User wants to connect to unsupported USB device
                    Intent intent = new Intent("com.zallaria.androidambiapp.USB_NOT_SUPPORTED");
                    context.sendBroadcast(intent);
                }
                // Reached only when the port failed to open or no driver was found; the success
                // path returns earlier.
                ackReceived = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
