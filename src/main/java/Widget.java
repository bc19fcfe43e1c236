// An element with a table of cell values, the focused one and its button.
public class Widget extends Element {
    /**
     * A fixed 32 cells, allocated with the widget.
     */
    public short[] cells = new short[32];
    public int focus;
    public Button button;
}
