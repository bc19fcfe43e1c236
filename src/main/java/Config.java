// The app's configuration: the base address of its web links.
public class Config {
    /**
     * A ByteBuffer text, which code here reads up to its zero byte.
     */
    public ByteBuffer baseUrl;
}
