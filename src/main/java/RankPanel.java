// The panel of the players' ranks: its ribbon and the resource its callbacks come from.
public class RankPanel extends Panel {
    public Ribbon ribbon;
    public ByteReader source;
}
