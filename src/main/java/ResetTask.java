// A screen that resets the setup: a menu screen shown from its resource.
public class ResetTask extends Screen {
    public ResetTask(int id, int resource) {
        super(id, resource);
    }
}
