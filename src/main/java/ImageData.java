// A palette image read from a resource: its size, its PNG header bytes and, when kept, its raw bytes.
public class ImageData {
    public short width;
    public short height;
    public byte[] data;
    public byte[] rawBytes;
}
