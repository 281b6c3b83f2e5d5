// Stand-in: the USB serial library's list of supported Silicon Labs CP210x chips (see c.b.b.i).
package c.b.a;

/**
 * Vendor and product ids of Silicon Labs CP210x USB-serial chips, each (vendorId << 16) | productId.
 */
public class b_2 {
    public static final long[] a = {0x10C4EA60L, 0x10C4EA70L, 0x10C4EA71L};
}
