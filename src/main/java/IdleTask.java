// A screen that waits a time before it goes on: its id, its resource and how long it shows, in milliseconds.
public class IdleTask extends Screen {
    /**
     * In milliseconds, so 2000 keeps the screen up for two seconds.
     */
    public int duration;

    public IdleTask(int id, int resource, int duration) {
        super(id, resource);
        this.duration = duration;
    }
}
