// A player's slot: the player's place on the board, wedges, points, flags, timing and turn order.
public class Slot {
    public byte kind;
    public Slot partner;
    public Slot info;
    public int id;
    public int key;

    public int type;
    public int points;
    public int bonus;
    public int used;
    public int remaining;
    public boolean ready;
    public boolean locked;
    public int[] flags = new int[4];
    public int[] levels = new int[4];
    public int level;
    /**
     * Holds 25 entries, the same length as Counter.history and Counter.bestScores.
     */
    public int[] history = new int[25];
    public byte[] extras = new byte[3];
    public short onset;
    public short duration;
    public int compensation;
    public int count;
    public Counter counter;
    public Counter stats;
    public short square;
    public byte category;
    public short lastSquare;
    public byte lastCategory;
    public short startSquare;
    public byte startCategory;
    public byte penalty;
    /**
     * Holds six flags, one per category wedge, like Actor.flags.
     */
    public boolean[] wedges = new boolean[6];
    public byte token;
    public short origin;
    public int originLevel;
    public short target;
    public int targetLevel;
    public int moveRange;
    public int order;
    public int targetOrder;

    // A slot read back from a saved record.
    public Slot(Record record, int kind) {
        // The cast keeps only the low eight bits of kind, so a kind of 300 is stored as 44 and 200
        // as -56.
        this.kind = (byte) kind;
        // Kind is set first, so it is already in place while ActionRunner.readSlot fills the other
        // fields from the record.
        ActionRunner.readSlot(record, this);
    }
}
