/*
 * Stand-in for the maker's utility library: a range of integers. Own code, written from its
 * callers.
 */
package beldetia.util;

/**
 * A range of integers written as "a-b", "a-", "-b" or "a"; an open end is unbounded.
 */
public class IntRange {

    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;

    public IntRange(String range) {
        int dash = range.indexOf('-', 1);
        if (range.startsWith("-")) {
            dash = 0;
        }
        if (dash == -1) {
            min = max = Integer.parseInt(range.trim());
            return;
        }
        String from = range.substring(0, dash).trim();
        String to = range.substring(dash + 1).trim();
        if (from.length() > 0) {
            min = Integer.parseInt(from);
        }
        if (to.length() > 0) {
            max = Integer.parseInt(to);
        }
    }

    public int getMax() {
        return max;
    }

    public boolean contains(int i) {
        return i >= min && i <= max;
    }
}
