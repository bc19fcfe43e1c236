// A branch of the saved move tree: its kind, value, range and direction, its parts or six children, and the chunk it holds.
public class Branch {
    public int type;
    public int value;
    public int limit;
    public int position;
    public int direction;
    public int selected;
    public Branch[] parts;
    public Branch[] children;
    public Chunk chunk;
}
