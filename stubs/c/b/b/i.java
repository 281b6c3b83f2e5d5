// Stand-in: the USB serial library's driver that the app calls by short names (c.b.b.i). That
// library is not in the project and no registry serves it; this small replacement does the work
// over android.hardware.usb, with the port settings sent as CDC line coding.
package c.b.b;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * A serial port on a USB device: bulk OUT to write, a request on bulk IN to read.
 */
public class i {
    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private int controlInterface;
    public int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    private int flowControl = 0;

    public i(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** A driver for the device, or null when it is no known serial device. */
    public static i c(UsbDevice device, UsbDeviceConnection connection) {
        if (d(device)) {
            return new b_2(device, connection);
        }
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        if (c.b.a.c_2.a(device) || b.f.a_2.j(c.b.a.a_2.a, vendorId, productId)
                || b.f.a_2.j(c.b.a.b_2.a, vendorId, productId) || b.f.a_2.j(c.b.a.d_2.a, vendorId, productId)) {
            return new i(device, connection);
        }
        return null;
    }

    /** Whether the device has a CDC (communications or CDC data) interface. */
    public static boolean d(UsbDevice device) {
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            int interfaceClass = device.getInterface(n).getInterfaceClass();
            if (interfaceClass == UsbConstants.USB_CLASS_COMM || interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    /** Claims the interfaces and finds the bulk endpoints; false when the port can't be used. */
    public boolean k() {
        if (connection == null) {
            return false;
        }
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            UsbInterface usbInterface = device.getInterface(n);
            if (!connection.claimInterface(usbInterface, true)) {
                return false;
            }
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = usbInterface.getId();
            }
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && readEndpoint == null) {
                    readEndpoint = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && writeEndpoint == null) {
                    writeEndpoint = endpoint;
                }
            }
        }
        return readEndpoint != null && writeEndpoint != null;
    }

    public void e(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void f(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    public void i(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    public void h(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    public void g(int flowControl) {
        this.flowControl = flowControl;
    }

    /** Reads into buffer; a timeout of 0 waits until data comes. Returns the count read. */
    public int a(byte[] buffer, int timeout) {
        UsbRequest request = new UsbRequest();
        try {
            if (!request.initialize(connection, readEndpoint)) {
                return 0;
            }
            ByteBuffer target = ByteBuffer.wrap(buffer);
            if (!request.queue(target)) {
                return 0;
            }
            UsbRequest done = timeout > 0 ? connection.requestWait(timeout) : connection.requestWait();
            return done == request ? target.position() : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            request.close();
        }
    }

    /** Writes data; returns the count written, or a negative number on failure. */
    public int l(byte[] data, int timeout) {
        return connection.bulkTransfer(writeEndpoint, data, data.length, timeout);
    }

    public void j() {
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            connection.releaseInterface(device.getInterface(n));
        }
    }

    /** CDC SET_LINE_CODING: baud rate (little endian), stop bits, parity, data bits. */
    private void setLineCoding() {
        byte stopBitsCode = (byte) (stopBits == 2 ? 2 : 0);
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stopBitsCode, (byte) parity, (byte) dataBits};
        connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, 0x20, 0, controlInterface, coding, coding.length, 1000);
    }
}
