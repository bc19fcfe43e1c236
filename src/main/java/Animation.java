// An animation: its frame values.
public class Animation extends Renderable {
    public short[] frames;

    // Data: a varshort count, then that many varshort frame values.
    public void read(ByteReader input) {
        frames = new short[ActionRunner.readVarShort(input)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = ActionRunner.readVarShort(input);
        }
    }
}
