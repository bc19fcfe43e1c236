// A screen listing the queued players: a menu screen shown from its resource.
public class QueueTask extends Screen {
    public QueueTask(int id, int resource) {
        super(id, resource);
    }
}
