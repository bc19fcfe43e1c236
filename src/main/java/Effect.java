// An effect's parameters, as read from the game's data.
public class Effect {
    public short[] params;

    // Data: the parameters as a short array (object type 6).
    public void read(ByteReader reader) {
        params = (short[]) ActionRunner.readValue((byte) 6, false, false, reader);
    }
}
