// A sound slot: its buffer, its rewind position and whether it is locked.
public class Tile {
    public Buffer buffer;
    public int value;
    public boolean locked;
}
