// The game session: the players' units on the board, whose turn it is, the round and the scores.
public class SessionState {
    /**
     * The integer fields start at 0 and the flags at false, except where an initializer below sets
     * them; the constructors set only mode, rounds and speed themselves.
     */
    public int mode;
    public int kind;
    public int type;
    public int variant;
    public int controller;
    public int layoutMode;
    public SessionConfig config;
    public Settings settings;
    public Params params;
    public Position position = new Position();
    public Lookup lookup;
    public GameSetup[] seats = new GameSetup[4];
    public Slot[] slots;
    public int slotCount;
    public int activeSlot;
    public int turn;
    public int round;
    public int rounds;
    public int stage;
    public int step;
    public int phase;
    public int level;
    public int target;
    public int par;
    public int rank;
    public int roll;
    public int score;
    public int result;
    public int total;
    public int timer;
    public int elapsed;
    public int speed;
    public int state;
    public int choice;
    public int flagIndex;
    /**
     * Starts at -1, which lies outside any array index.
     */
    public int savedIndex = -1;
    public int selected;
    public int selectedIndex;
    public int focused;
    public int line;
    public int offset;
    public int capacity;
    public int limit;
    public int reserve;
    public int attempts;
    public int boardSize;
    public Selection selection;
    public Cursor cursor;
    public Tracker tracker;
    public Archive board;
    public int[] markers;
    public int[] items;
    public Actor[] actors;
    public int actorCount;
    public int activeIndex;
    public int currentIndex;
    public ByteBuffer[] routes;
    public int routeCount;
    /**
     * Starts at -1, outside the route indices 0 to routeCount-1; the key tests show the arrow keys
     * wrap this index around routeCount.
     */
    public int selectedRoute = -1;
    public boolean active = true;
    public boolean hints;
    public boolean timed;
    public boolean strict;
    public boolean bonus;
    public boolean busy;
    public boolean extended;
    public boolean expired;
    public boolean finished;
    public boolean ended;
    public boolean newRecord;
    public boolean pending;
    public boolean pendingMove;
    public boolean moved;
    public boolean moving;
    public boolean attacking;

    /**
     * ActionRunner.initSession gets this object before settings, params and lookup are assigned,
     * so it sees them as null, and any value it puts in those three fields is replaced by the
     * lines after it.
     */
    public SessionState(int mode) {
        this.mode = mode;
        ActionRunner.initSession(0, this);
        settings = Core.settings();
        params = new Params();
        // The lookup is built from the sequence read from offset 0 of the Lookup.BOARD resource.
        lookup = new Lookup(Core.readSequence(Core.openReader(Lookup.BOARD), 0));
    }

    /**
     * this(mode) finishes the full setup first, so the rounds and speed set here replace any value
     * initSession gave them.
     */
    public SessionState(int rounds, int speed, int mode) {
        this(mode);
        this.rounds = rounds;
        this.speed = speed;
    }
}
