// A profile's stats: counts by category, totals, the id and value tables, its parameters, entries, style and records.
public class Stats {
    public short[] counts = new short[6];
    public short[] totals = new short[6];
    public short[] ids;
    public short[] values;
    public byte[] params = new byte[17];
    public short entryCount;
    public StatEntry[] entries;
    public Style style;
    public Counter records;
}
