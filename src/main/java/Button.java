// A button: whether it is selected, its style, label, glyph, icon and badge, its colour and drawn source, its content and its eight layout offsets.
public class Button extends Callback {
    public byte style;
    public Label label;
    public Object glyph;
    public int icon;
    public Palette badge;
    public int color;
    public Object source;
    public Callback content;
    public short offset;
    public short[] offsets;
    public Profile choice;
    public boolean selected;
}
