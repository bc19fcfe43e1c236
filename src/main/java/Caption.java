// A caption label with one text per player.
public class Caption {
    public ByteBuffer[] texts;
    public Label label;
}
