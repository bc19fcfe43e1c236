// The countdown meter, named by its four implementation names.
public class Meter extends Element {
    public ByteBuffer primary;
    public ByteBuffer secondary;
    public ByteBuffer tertiary;
    public ByteBuffer quaternary;
    public int value;

    public void setInteractive(boolean on) {
        enabled = on;
    }
}
