// A screen that writes the game: a menu screen shown from its resource.
public class WriteTask extends Screen {
    public WriteTask(int id, int resource) {
        super(id, resource);
    }
}
