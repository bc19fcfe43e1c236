// The player's settings: vibration on or off, the selected entry, whether play is active, whether hints are given, and the state.
public class Settings {
    public boolean vibration;
    public int selection;
    public boolean active = true;
    public boolean hintsEnabled = true;
    public int state;
}
