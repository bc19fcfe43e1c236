// A set of changes: current and previous values, the flag table, and a rectangle (x, y, width, height) per change.
public class Diff extends Callback {
    public ByteBuffer current;
    public ByteBuffer previous;
    public ByteBuffer table;
    public short[] rects;

    public int originOf(short index) {
        return rects[index * 4] << 16 | rects[index * 4 + 1] & 0xffff;
    }

    public int extentOf(short index) {
        return rects[index * 4 + 2] << 16 | rects[index * 4 + 3] & 0xffff;
    }
}
