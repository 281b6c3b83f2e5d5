// Stand-in: the USB serial library's check for Arduino boards (see c.b.b.i).
package c.b.a;

import android.hardware.usb.UsbDevice;

/**
 * Arduino boards, known by their vendor ids.
 */
public class c_2 {
    public static boolean a(UsbDevice device) {
        return device.getVendorId() == 0x2341 || device.getVendorId() == 0x2A03;
    }
}
