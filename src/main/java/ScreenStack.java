// The open screens: the top one (each links to the one below it) and how many there are.
public class ScreenStack {
    public Screen top;
    public int count;
}
