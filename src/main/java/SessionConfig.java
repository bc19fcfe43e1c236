// A session's rules: its level, its count and its kind (3: quick game, 2: custom game).
public class SessionConfig {
    public int level;
    public int count;
    public int kind;

    public SessionConfig(int level, int kind) {
        this.level = level;
        this.kind = kind;
    }

    public SessionConfig(int level, int count, int kind) {
        this(level, kind);
        this.count = count;
    }
}
