// Holds the media player of a score.
public class Ticker {
    public javax.microedition.media.Player media;
}
