// The game's modules: the main, saves and player runners, the game setup, the app config and the sound toggle.
public class Modules {
    public ActionRunner main;
    public ActionRunner saves;
    public ActionRunner player;
    public GameSetup setup;
    public Config config;
    public Toggle toggle;
}
