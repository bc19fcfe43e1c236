// A text context: the font and the grid of its glyphs in the glyph sheet.
public class Context {
    public byte kind;
    public Font font;
    public Grid glyphs;

    public Context(int kind) {
        this.kind = (byte) kind;
    }
}
