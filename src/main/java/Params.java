// The session's challenge record, saved in its header: best score, hits and misses, streaks and three extra bytes.
public class Params {
    public int best;
    public int hits;
    public int misses;
    public int attempts;
    public int streak;
    public int bestStreak;
    public boolean completed;
    public boolean perfect;
    public boolean loaded;
    /**
     * Always three bytes, allocated with the record.
     */
    public byte[] extra = new byte[3];
}
