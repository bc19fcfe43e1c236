// The game screen's head-up display: its three parts and its counter.
public class Hud {
    /**
     * Always three slots, each null until a part is assigned.
     */
    public Element[] parts = new Element[3];
    public Counter counter;
}
