// A screen that only shows its resource's text.
public class InfoScreen extends Screen {
    /**
     * Adds nothing to Screen; the id and resource pass straight through.
     */
    public InfoScreen(int id, int resource) {
        super(id, resource);
    }
}
