// What a key handler's scene is made of: its panels, sprite, brush, meter, target and screen.
public class Link {
    public Panel panel;
    public Sprite sprite;
    public Brush brush;
    public Meter meter;
    public StatusBar statusBar;
    public Group group;
    public Target target;
    public Screen screen;
    public int pageId;
}
