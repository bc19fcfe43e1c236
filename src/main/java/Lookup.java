// The board's square table (resource 12, object 0, a byte text): a 16-byte header (type, format, mode, first and
// second kind, range start and end, the goal square in bytes 7-8), a 2-byte offset per square to its record, then
// the records: kind (0 hub, 1 category square, 2 headquarters, 3 roll again), row, column and tile kind (see
// ActionRunner.columnOf), category, a spare byte, the count of neighbours and (on boards of other types than the
// ring, 3) a 2-byte square per neighbour.
public class Lookup {
    public static final int BOARD = 98316;
    public byte[] data;
    public byte type;
    public int format;
    public int mode;
    public int firstKind;
    public int secondKind;
    public int rangeStart;
    public int rangeEnd;

    public Lookup(byte[] data) {
        this.data = data;
        type = data[0];
        format = data[1];
        mode = data[2];
        firstKind = data[3];
        secondKind = data[4];
        rangeStart = data[5];
        rangeEnd = data[6];
    }
}
