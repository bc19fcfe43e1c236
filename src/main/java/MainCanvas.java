// The game's canvas.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas {
    protected void paint(Graphics g) {
    }
}
