// The ribbon under the rank panel: it shows the active player's rank.
public class Ribbon extends Element {
    public int rank;
}
