// The game's canvas: whether it must be repainted, and its scheduler.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas {
    public boolean dirty;
    public Scheduler scheduler = new Scheduler();

    protected void paint(Graphics g) {
    }
}
