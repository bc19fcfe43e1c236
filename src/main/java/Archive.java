// A named archive: a resource read part by part as one stream (mode 0), or a RecordStore holding the save records (mode 1).
import java.io.InputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Archive {
    public ByteBuffer name;
    public int mode;
    public InputStream stream;
    public int part;
    public int position;
    public int length;
    public int size;
    public byte[] single = new byte[1];
    public Record[] entries;

    public Archive(ByteBuffer name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    // Opens the RecordStore of this name; record i is kept as RecordStore record i + 1 (made empty the first time).
    public Archive(ByteBuffer name, Record[] records, int count, int mode) {
        this(name, mode);
        entries = records;
        length = count;
        try {
            RecordStore store = RecordStore.openRecordStore(new String(name.data, 0, ActionRunner.strlen(name.data)), true);
            while (store.getNumRecords() < count) {
                store.addRecord(null, 0, 0);
            }
            for (int i = 0; i < count; i++) {
                records[i].store = store;
                records[i].id = i + 1;
            }
        } catch (RecordStoreException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
