// An element holding a linked list of child elements, from head to last.
public class ElementList extends Element {
    public Element head;
    public Element last;
}
