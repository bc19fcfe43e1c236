// A table read from a resource.
public class Table {
    public ByteReader reader;
}
