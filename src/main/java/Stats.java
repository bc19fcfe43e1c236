// A profile's stats: answers by category, totals, the custom game's two choices (6 and 6 at first), style and records.
public class Stats {
    /**
     * Six entries, one per category, like the board's six colours.
     */
    public short[] counts = new short[6];
    public short[] totals = new short[6];
    public byte[] choices = {6, 6};
    public Style style;
    public Counter records;
}
