// A text element: its text and font, its style, and its layout (one line or wrapped lines with their widths).
public class Label extends Element {
    public ByteBuffer text;
    public int length;
    public Context font;
    public byte fontIndex;
    public int style;
    public int state;
    public int value;
    public Picture image;
    public boolean wrapped;
    public boolean keepTrailing;
    public short maxWidth;
    public short wrapWidth;
    public short lineCount;
    public int[] lineRanges;
    public short[] widths;
}
