// The display: its handler, the frame on screen (with its dirty flag and scheduler), the backlight and the queued jobs.
public class Display {
    public Object handler;
    public MainCanvas frame;
    public Region light;
    public java.util.Hashtable queue = new java.util.Hashtable();
}
