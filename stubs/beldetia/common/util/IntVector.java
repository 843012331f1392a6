/*
 * Stand-in for the maker's utility library: a growable array of ints. Own code, written from its
 * callers.
 */
package beldetia.common.util;

/**
 * A growable array of ints.
 */
public class IntVector {

    private int[] data;
    private int size = 0;

    public IntVector(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    public void add(int value) {
        if (size == data.length) {
            int[] grown = new int[2 * size];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = value;
    }

    public int[] toArray() {
        int[] result = new int[size];
        System.arraycopy(data, 0, result, 0, size);
        return result;
    }
}
