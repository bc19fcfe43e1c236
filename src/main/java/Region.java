// The backlight: its level (0-255), the level in force and the channels it refreshes.
public class Region {
    public short level;
    public short current;
    public Chunk[] channels;
}
