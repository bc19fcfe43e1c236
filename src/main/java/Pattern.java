// A pattern matched by its key text.
public class Pattern {
    public ByteBuffer key;
}
