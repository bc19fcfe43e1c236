// An element that slides to a target track: its offset from it and its animation tick.
public class Indicator extends Element {
    public Track target;
    /**
     * Offset and tick start at 0, so a new indicator sits on its target.
     */
    public int offset;
    public int tick;
}
