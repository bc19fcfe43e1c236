// Collects the dirty rectangle (left, top, right, bottom) to repaint.
public class Saver extends Renderable {
    public short[] dirty = new short[4];
}
