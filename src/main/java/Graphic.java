// An image read by the object reader: kind 1 is stored whole, kind 0 in chunks (see ActionRunner.readImage).
public class Graphic extends ImageData {
    public int kind;

    /**
     * Only records the kind and sets no image data itself.
     */
    public Graphic(int kind) {
        this.kind = kind;
    }
}
