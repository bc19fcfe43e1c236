// A popup holding elements; mode 1 keeps them when released.
public class Popup extends Callback {
    public int mode;
}
