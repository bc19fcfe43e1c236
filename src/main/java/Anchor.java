// A button-like container: the kind of item it is, the element it points at, the direction and spacing of its arrows, and its state.
public class Anchor extends Callback {
    public int type;
    public Element target;
    public byte direction;
    public byte spacing;
    public boolean active;
    public boolean focused;
    public boolean pressed;

    // Data: a container's, then the direction and the spacing.
    public void read(ByteReader input) {
        super.read(input);
        direction = ActionRunner.readByte(input);
        spacing = ActionRunner.readByte(input);
    }
}
