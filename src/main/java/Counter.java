// A player's answer statistics: right answers per category, streaks, recent history, best scores by level.
public class Counter extends Stats {
    public short[] scores = new short[6];
    public int[] values = new int[4];
    public int[] streaks = new int[4];
    public int[] history = new int[25];
    public int[] bestScores = new int[25];
    public short capacity;
    // the number a HUD shows for it
    public int value;
    public Counter base;
    public Counter shared;
}
