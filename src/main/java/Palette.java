// An element drawn from a grid of frames: frame picks the cell (three per row: normal, pressed, disabled).
public class Palette extends Element {
    public int frame;
    public Grid grid;

    public void read(ByteReader reader) {
        ActionRunner.readFrameBounds(reader, this);
        frame = ActionRunner.readVarShort(reader);
        grid = (Grid) ActionRunner.loadObject(-1, reader);
    }
}
