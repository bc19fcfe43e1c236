// A screen that reads a saved game: a menu screen shown from its resource.
public class ReadTask extends Screen {
    public ReadTask(int id, int resource) {
        super(id, resource);
    }
}
