// An animation's frame table: the element it plays on, the current frame index and time offset, and its values.
public class Frames {
    public Object owner;
    public int index;
    public int offset;
    public int extended;
    /**
     * Starts null, and index and offset start at 0, until set.
     */
    public int[] values;
}
