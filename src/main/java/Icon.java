// An element that shows one image.
public class Icon extends Element {
    /**
     * Starts null until an image region is assigned to the icon.
     */
    public ImageRegion sprite;
}
