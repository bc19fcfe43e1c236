// Where the game runs: its type (2 has no catalogue link).
public class Scope {
    public int type;
}
