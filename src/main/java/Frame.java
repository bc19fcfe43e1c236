// A frame's rectangle (coords 0-3) and its offset (coords 4-7), applied when offset is set.
public class Frame {
    /**
     * Always eight ints: 0-3 the rectangle, 4-7 the offset, all zero initially.
     */
    public int[] coords = new int[8];
    public int offset;
}
