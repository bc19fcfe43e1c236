// A channel: the element it drives, refreshed when its level changes (the backlight's).
public class Chunk {
    public Element source;
}
