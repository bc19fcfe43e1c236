// The main view of the game, open once shown.
public class MainView extends Widget {
    public boolean open;
}
