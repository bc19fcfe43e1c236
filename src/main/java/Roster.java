// The players taking part.
public class Roster {
    public int count;
}
