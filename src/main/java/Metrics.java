// A bitmap font's metrics: the character map, the header bytes and the kerning pairs sorted by key.
public class Metrics extends Font {
    public short[] ids;
    public short[] values;
    /**
     * Always 17 bytes, allocated with the metrics.
     */
    public byte[] params = new byte[17];
    public short entryCount;
    public StatEntry[] entries;
}
