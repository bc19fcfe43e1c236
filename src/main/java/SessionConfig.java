// A session's rules: level, count, kind (3: quick game, 2: custom game), fixed limits, and whether stats are locked or it is a replay.
public class SessionConfig {
    public int level;
    public int count;
    public int kind;
    public boolean fixedLimits;
    public boolean locked;
    public boolean replay;

    public SessionConfig(int level, int kind) {
        this.level = level;
        this.kind = kind;
    }

    public SessionConfig(int level, int count, int kind) {
        this(level, kind);
        this.count = count;
    }
}
