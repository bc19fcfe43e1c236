// A grid of frames or glyphs: offsets holds each cell's offset into its sheet.
public class Grid {
    /**
     * One short per cell, so each offset lies in -32768 to 32767.
     */
    public short[] offsets;
}
