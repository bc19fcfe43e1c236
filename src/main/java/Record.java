// A save record: its bytes, the read/write position, whether it holds a save, and its place in the RecordStore.
import javax.microedition.rms.RecordStore;

public class Record {
    public byte[] data;
    public int size;
    public int position;
    public boolean changed;
    public boolean hasData;
    public RecordStore store;
    public int id;

    public Record() {
    }

    public Record(int size) {
        this.size = size;
        data = new byte[size];
    }

    // Data: a varshort length, then that many bytes (a record's saved contents).
    public void read(ByteReader input) {
        size = ActionRunner.readVarShort(input);
        data = new byte[size];
        ActionRunner.readFully(data, 0, size, input.archive);
        hasData = true;
    }
}
