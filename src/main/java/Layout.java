// A layout box: x, y, width, height and offset, and the offset it is expanded by (0: not expanded).
public class Layout extends Element {
    public int[] bounds = new int[5];
    public int expanded;
}
