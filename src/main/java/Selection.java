// The answer choices on screen: the highlighted item, how many there are, the right one, and their view.
public class Selection {
    public int index;
    public int value;
    public int count;
    public int answer;
    public boolean locked;
    public int itemCount;
    public boolean vertical;
    public boolean centerWhenFits;
    public Callback viewport;
    public Callback callback;
    public Anchor anchor;

    public void refresh() {
        ActionRunner.markDirty();
    }
}
