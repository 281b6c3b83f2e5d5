// Stand-in: the USB serial library's list of supported FTDI chips (see c.b.b.i).
package c.b.a;

/**
 * Vendor and product ids of FTDI USB-serial chips, each (vendorId << 16) | productId.
 */
public class a_2 {
    public static final long[] a = {0x04036001L, 0x04036010L, 0x04036011L, 0x04036014L, 0x04036015L};
}
