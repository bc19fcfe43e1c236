// One entry of a font's kerning table: the packed pair of glyphs it is for, and the adjustment.
public class StatEntry {
    public int key;
    public int adjust;
}
