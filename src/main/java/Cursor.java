// The board cursor: the column and row it points at and its mode.
public class Cursor {
    /**
     * All three start at 0, and nothing here checks their range.
     */
    public int col;
    public int row;
    public int mode;
}
