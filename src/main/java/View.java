// The camera: the board it shows and its place on it.
public class View {
    public Board board;
    public int x;
    public int y;
}
