// A reader over one resource archive: the objects read so far by index, and the readers it links to.
public class ByteReader {
    public Archive archive;
    public int index;
    public Object[] objects;
    public int objectCount;
    public int readCount;
    public ByteReader[] links;
    public int linkCount;
    public Object[] exports;
    public int exportCount;
}
