// A cell of a sorted cell list: its packed value (high nibble, low nibble), grid place, index and offset.
public class Cell extends Callback {
    public int value;
    public int index;
    public short col;
    public short row;
    public short offsetX;
    public short offsetY;
    public Callback list;
}
