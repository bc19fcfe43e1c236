// The game's growable buffer: kind 1 is a zero-terminated byte text in data, other kinds a table of ints in values.
public class ByteBuffer {
    public byte[] data;
    public int[] values;
    public int count;
    public int kind;

    public ByteBuffer() {
        this(3);
    }

    public ByteBuffer(int kind) {
        this.kind = kind;
        if (kind == 1) {
            data = new byte[16];
        } else {
            values = new int[16];
        }
    }

    // An int table with room for capacity ints (Core.ensureSize grows tables by doubling, so step is not kept).
    public ByteBuffer(int capacity, int step, int kind) {
        this.kind = kind;
        values = new int[capacity];
    }

    // The decimal text of number.
    public ByteBuffer(int number, int kind) {
        this(Integer.toString(number).getBytes(), kind);
    }

    // A copy of the text in bytes (up to its end or its terminating zero).
    public ByteBuffer(byte[] bytes, int kind) {
        this.kind = kind;
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        data = new byte[((length >> 4) + 1) << 4];
        System.arraycopy(bytes, 0, data, 0, length);
    }

    public ByteBuffer(ByteBuffer source, int kind) {
        this.kind = kind;
        if (source.data != null) {
            data = new byte[source.data.length];
            System.arraycopy(source.data, 0, data, 0, data.length);
        }
        if (source.values != null) {
            values = new int[source.values.length];
            System.arraycopy(source.values, 0, values, 0, values.length);
        }
        count = source.count;
    }

    // The count bytes of source's text from start.
    public ByteBuffer(ByteBuffer source, int start, int count, int kind) {
        this.kind = kind;
        data = new byte[((count >> 4) + 1) << 4];
        System.arraycopy(source.data, start, data, 0, count);
    }
}
