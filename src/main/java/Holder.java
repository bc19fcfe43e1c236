// Holds a content object.
public class Holder {
    /**
     * Typed as Object and null until set, so callers cast it.
     */
    public Object content;
}
