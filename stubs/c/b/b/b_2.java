// Stand-in: the USB serial library's CDC (ACM) driver, c.b.b.b_2 (see c.b.b.i).
package c.b.b;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * The CDC kind of serial driver.
 */
public class b_2 extends i {
    public b_2(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
