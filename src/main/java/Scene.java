// The scene on show: the game screen (its key handler), its HUD and the active player's slot.
public class Scene {
    public ClockTask keyHandler;
    public Hud hud;
    public Slot activeSlot;
}
