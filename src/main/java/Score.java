// A piece of music: its ticker (holding the player) and whether it loops, plays or was stopped.
public class Score {
    /**
     * Each score starts with a ticker of its own.
     */
    public Ticker ticker = new Ticker();
    public boolean looping;
    public boolean playing;
    public boolean stopped;
}
