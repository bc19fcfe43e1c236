// A splash screen that shows for a time: its id, its resource and how long it shows, in milliseconds.
public class BufferTask extends Screen {
    public int duration;

    public BufferTask(int id, int resource, int duration) {
        super(id, resource);
        this.duration = duration;
    }
}
