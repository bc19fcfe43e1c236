// A sound the runner plays: its sound slot and the listener told when it is handed on.
public class AudioTask extends Callback {
    /**
     * Index of the sound slot; Core.soundSlots has 40, so 0 to 39.
     */
    public int slot;
    public Listener listener;
}
