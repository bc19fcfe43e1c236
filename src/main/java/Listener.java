// Told of the callbacks that are started for it.
public class Listener {
    public Callback last;
}
