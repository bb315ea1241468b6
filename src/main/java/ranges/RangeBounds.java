package ranges;

public final class RangeBounds {

    private RangeBounds() {
    }

    /** The value held within min..max. */
    public static int coerceIn(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
