// Stand-in: the USB serial library's id-list lookup (see c.b.b.i).
package b.f;

/**
 * Looks up vendor and product id pairs in the lists of c.b.a.
 */
public class a_2 {
    /** Whether ids, each (vendorId << 16) | productId, holds the pair. */
    public static boolean j(long[] ids, int vendorId, int productId) {
        long id = ((long) vendorId << 16) | productId;
        for (long listed : ids) {
            if (listed == id) {
                return true;
            }
        }
        return false;
    }
}
