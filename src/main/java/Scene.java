// The scene on show: the game screen (its key handler), its HUD, the active player's slot and the runner of its actions.
public class Scene {
    public ClockTask keyHandler;
    public Hud hud;
    /**
     * At game start, this is a slot wrapping the profile's record counter.
     */
    public Slot activeSlot;
    public ActionRunner runner;
}
