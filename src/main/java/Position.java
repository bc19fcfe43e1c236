// A range kept for the session: its low and high limits.
public class Position {
    public int low;
    public int high;
}
