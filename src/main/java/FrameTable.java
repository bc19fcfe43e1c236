// A table of frames, eight shorts each.
public class FrameTable {
    public short[] data;
}
