// A panel of elements: its parts, caption and highlight labels, tracks, tabs, assets, whether it is shown, its state, the right answer, background and icon.
public class Panel extends Callback {
    public Element header;
    public Element footer;
    public Element primary;
    public Element secondary;
    public Element overlay;
    public Element frame;
    public Button button;
    public Label caption;
    public Label highlight;
    public Track[] tracks;
    public Tab[] tabs;
    public ByteReader assets;
    public boolean shown;
    public byte state;
    public int answer;
    public Grid background;
    public Palette icon;

    public void setActive(boolean active) {
        shown = active;
        ActionRunner.markDirty();
    }

    public void setInteractive(boolean interactive) {
        enabled = interactive;
        ActionRunner.markDirty();
    }
}
