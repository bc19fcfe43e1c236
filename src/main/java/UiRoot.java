// The UI's roots: the main view and the popup.
public class UiRoot {
    public Widget main;
    public Popup popup;
}
