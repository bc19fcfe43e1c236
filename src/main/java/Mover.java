// An element that moves to its target image unless it is already moving or locked.
public class Mover extends Element {
    public ImageRegion target;
    public boolean moving;
    public boolean locked;
}
