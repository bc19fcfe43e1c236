// A switch of the game that lets a kind of input through when open.
public class Gate {
    /**
     * Starts false, so the gate holds its input back until opened.
     */
    public boolean open;
}
