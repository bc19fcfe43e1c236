// The main menu, the root of the screen stack: a menu screen shown from its resource.
public class FlushTask extends Screen {
    /**
     * Passes id and resource straight to Screen and adds no state.
     */
    public FlushTask(int id, int resource) {
        super(id, resource);
    }
}
