// An element that slides to a target element: its offset from the target and its animation tick.
public class Indicator extends Element {
    public Element target;
    public int offset;
    public int tick;
}
