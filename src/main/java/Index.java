// An archive's offset table: the archive by name, opened on first use, and the offset of each entry.
public class Index {
    public ByteBuffer name;
    /**
     * Null until the first use opens the archive called name.
     */
    public Archive archive;
    public int[] offsets;
}
