// The board's layout: its size, the target place and the tile size, each as {x, y}.
public class Board {
    public int[][] layout = {{240, 306}, {0, 0}, {16, 16}};
}
