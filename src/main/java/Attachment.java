// A popup attached to an element: its frame, the overlay shown over it and its content.
public class Attachment {
    /**
     * The frame the popup is attached by; overlay and content belong to it.
     */
    public Element frame;
    public Object overlay;
    public Element content;
}
