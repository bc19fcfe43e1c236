// A game's setup (type 0 quick, 1 custom, 2 a seat; mode 1 single player): its choices, four seats, six category cells and owner.
public class GameSetup {
    public int type;
    public int kind;
    public int order;
    public int difficulty;
    public int mode;
    public int rounds;
    public int speed;
    public boolean preset;
    public int[] enabled = new int[4];
    public int[] levels = new int[4];
    public Cell[] cells = new Cell[6];
    public ActionRunner owner;

    /**
     * Leaves mode, rounds, speed and preset at their defaults, 0 or false.
     */
    public GameSetup(int kind, int order, int difficulty, int type) {
        this.kind = kind;
        this.order = order;
        this.difficulty = difficulty;
        this.type = type;
        // Fills all six cells, so cells[i] needs no null check after construction.
        for (int i = 0; i < 6; i++) {
            cells[i] = new Cell();
        }
    }
}
