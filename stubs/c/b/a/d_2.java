// Stand-in: the USB serial library's list of supported WCH CH34x chips (see c.b.b.i).
package c.b.a;

/**
 * Vendor and product ids of WCH CH34x USB-serial chips, each (vendorId << 16) | productId.
 */
public class d_2 {
    public static final long[] a = {0x1A867523L, 0x1A865523L, 0x1A8655D4L};
}
