// A sound buffer of a sound slot: its level, its play position, its status (negative when it failed) and the links that use it.
public class Buffer extends Renderable {
    public int value;
    public int position;
    public int status;
    public java.util.Vector links = new java.util.Vector();
    public Callback content;

    public void seek(int position, int offset) {
        this.position = position + offset;
    }

    // Data: the level, then the content element.
    public void read(ByteReader input) {
        value = ActionRunner.readVarShort(input);
        content = (Callback) ActionRunner.readValue((byte) 4, false, false, input);
    }
}
