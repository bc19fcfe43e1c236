// A message box over the board: its type, how long it stays, its owner and the overlay it shows.
public class Brush extends Element {
    public int type;
    public int duration;
    public Owner owner;
    public Element overlay;
    public ByteBuffer text;
}
