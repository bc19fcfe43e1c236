// The images of the tiles.
public class Tileset {
    public Image2[] tiles;
}
