// The screen that closes a program's game: a menu screen shown from its resource.
public class CloseTask extends Screen {
    public CloseTask(int id, int resource) {
        super(id, resource);
    }
}
