// An element that shows a grid with a selection inside a rectangle.
public class ScreenView extends Element {
    public Grid grid;
    public Selection selection;
    public short rectLeft;
    public short rectTop;
    public short rectWidth;
    public short rectHeight;

    public ScreenView(int flags) {
        this.flags = flags;
    }
}
