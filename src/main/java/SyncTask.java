// A screen that brings the settings in line: a menu screen shown from its resource.
public class SyncTask extends Screen {
    public SyncTask(int id, int resource) {
        super(id, resource);
    }
}
