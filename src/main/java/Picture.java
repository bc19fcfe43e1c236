// A decoded picture: its image and size, and its PNG data until decoded.
public class Picture {
    public short width;
    public short height;
    public javax.microedition.lcdui.Image image;
    public byte[] data;
}
