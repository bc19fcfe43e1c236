// A ladder of items; the items up to the selected one stand out.
public class Ladder {
    public Element[] items;
    public int selected = -1;
}
