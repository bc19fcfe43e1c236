// A tab: its control, marker, icon and content, and the choice and grid shown when it is active or idle.
public class Tab {
    public Button control;
    public Element marker;
    public Palette icon;
    public Element content;
    public Profile activeChoice;
    public Profile idleChoice;
    public Grid activeGrid;
    public Grid idleGrid;
    public Panel body;
}
