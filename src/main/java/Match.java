// The match in play: the settings of its group of entries.
public class Match {
    public GroupConfig runner;
}
