// A queued display job: its step, whether it is still pending, the time it has run and its queue handle.
public class Job {
    public boolean pending;
    public int step;
    public int elapsed;
    public Object handle;
}
