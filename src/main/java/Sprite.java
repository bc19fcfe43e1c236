// The board scene (diff and token layer), with its dirty-area saver and the dice label.
public class Sprite extends Target {
    public Saver saver;
    public Label label;
}
