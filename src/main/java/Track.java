// A stack of values; element 10 holds the index of the current one (see ActionRunner.current).
public class Track {
    public int[] values = new int[11];

    // Data: a count, then that many values, pushed in order.
    public void read(ByteReader reader) {
        for (int i = ActionRunner.readVarShort(reader); i > 0; i--) {
            ActionRunner.pushValue(ActionRunner.readVarShort(reader), values);
        }
    }
}
