// The board's square table: a 16-byte header (type, format, mode, first and second kind, range start and end)
// then a 2-byte offset per square to its record.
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
