// The frame's scheduler: its clock (milliseconds, set each frame) and the items it takes in hand on the next frame.
public class Scheduler {
    public int now;
    public java.util.Vector items = new java.util.Vector();

    public void schedule(Renderable item) {
        if (!items.contains(item)) {
            items.addElement(item);
        }
    }
}
