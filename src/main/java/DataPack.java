// A resource's objects by index, the next index to read, and its load state (6: loaded).
public class DataPack {
    public Object[] items;
    public int cursor;
    public int state;
}
