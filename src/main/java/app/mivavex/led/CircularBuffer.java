/*
 * Holds the slot array, head and tail indexes and read limit of a ring buffer; it has no methods
 * to add or take items itself.
 */
package app.mivavex.led;

public class CircularBuffer<T> {
    public T[] items;
    public int tail, head;
    public int readLimit;

    @SuppressWarnings({"unchecked"})
    public CircularBuffer(int size, int readLimit) {
        items = (T[]) new Object[size];
        tail = 0;
        head = 0;
        this.readLimit = readLimit;
    }

    @Override
    public String toString() {
        return "CustomCircularBuffer(size=" + items.length + ", head=" + head + ", tail=" + tail + ")";
    }
}
