// A byte array written (and read back) from a position, big-endian; size is the end of the written bytes.
public class Writer {
    public byte[] data;
    public int position;
    public int size;
    public int end;
    /**
     * Four bytes, room for one int.
     */
    public byte[] scratch = new byte[4];
}
