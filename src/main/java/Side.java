// A player's side of the board, by index.
public class Side {
    public int index;
}
