// The token layer of the category tiles: the tokens' cells and the marker shown on a new tile.
public class TileGrid extends TokenLayer {
    public Element marker;
}
