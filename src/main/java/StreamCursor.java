// A read position in a zero-terminated text.
public class StreamCursor {
    public ByteBuffer source;
    /**
     * Starts at 0, the text's first byte.
     */
    public int position;
}
