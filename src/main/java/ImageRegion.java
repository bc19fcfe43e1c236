import javax.microedition.lcdui.Image;

// A region of an image: its place (x, y) in the image, measured from its origin, and its size.
public class ImageRegion {
    public Image image;
    /**
     * Shorts, so each position and size must fit in -32768 to 32767.
     */
    public short x;
    public short y;
    public short originX;
    public short originY;
    public short width;
    public short height;
}
