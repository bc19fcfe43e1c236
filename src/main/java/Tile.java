// A sound slot: its buffer, its rewind position, whether it is locked and the score that plays its sound.
public class Tile {
    public Buffer buffer;
    public int value;
    public boolean locked;
    /**
     * Each sound slot starts with a score of its own.
     */
    public Score score = new Score();
}
