// A table of slots and the selected one (-999: none).
public class SlotTable {
    public Object[] slots;
    public int selected = -999;
}
