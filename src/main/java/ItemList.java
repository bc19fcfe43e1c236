// A list of elements painted in order, with packed flags.
public class ItemList extends Callback {
    public int bits;
}
