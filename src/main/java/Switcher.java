// A row of switches: each one's state and the label showing it.
public class Switcher {
    public int[] states;
    public Label[] targets;
}
