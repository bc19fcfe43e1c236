// An element that holds child elements (the head/last list of ElementList), scrolls them and passes attachment on to them.
public class Callback extends ElementList {
    public byte kind;
    public Layout layout;
    public byte alignment;
    public short scrollX;
    public short scrollY;

    public void setAttached(boolean attached) {
        super.setAttached(attached);
        for (Element child = head; child != null; child = child.next) {
            child.setAttached(attached);
        }
    }

    // Data: the frame bounds, then a count and that many child elements.
    public void read(ByteReader input) {
        ActionRunner.readFrameBounds(input, this);
        for (int i = ActionRunner.readVarShort(input); i > 0; i--) {
            ActionRunner.setChild(this, (Element) ActionRunner.readValue((byte) 0, true, false, input));
        }
    }
}
