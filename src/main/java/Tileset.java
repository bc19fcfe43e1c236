// The images of the tiles.
public class Tileset {
    public ImageRegion[] tiles;
}
