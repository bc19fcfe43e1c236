// The status bar: its display shows the active player's rank.
public class StatusBar extends Element {
    public Label display;
}
