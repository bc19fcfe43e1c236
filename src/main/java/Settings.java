// The player's settings: vibration on or off, the selected entry, whether play is active, whether hints are given, the state and the sound volume (0-100).
public class Settings {
    public boolean vibration;
    public int selection;
    public boolean active = true;
    public boolean hintsEnabled = true;
    public int state;
    public int volume = 100;
}
