// A scrolling row of items between two arrows.
public class Bag extends Callback {
    public Anchor[] items;
    public int itemCount;

    public Anchor nextArrow;
    public Anchor prevArrow;
    public Callback viewport;
}
