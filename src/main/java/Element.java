// A node of the UI element tree: its place and size, its parent and next sibling, and the hooks a kind of element overrides.
public class Element {
    public Callback parent;
    public Element next;
    public short left;
    public short top;
    public short width;
    public short height;
    public boolean visible = true;
    public boolean enabled = true;
    public boolean attached;
    public int flags;
    public short[] bounds;

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public boolean handlePointer(Element target, int x, int y) {
        return false;
    }

    public boolean handlePointerDefault(Element target, int x, int y) {
        return false;
    }

    public void layout() {
    }

    public void update() {
    }

    public void paint(Surface surface) {
    }
}
