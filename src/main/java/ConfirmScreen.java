// A yes/no question: the action of each answer and the index of the question's text.
import javax.microedition.lcdui.Canvas;

public class ConfirmScreen extends Screen {
    public int yesAction;
    public int noAction;
    public int textIndex;

    public ConfirmScreen(int id, int resource, int yesAction, int noAction, int textIndex) {
        super(id, resource);
        this.yesAction = yesAction;
        this.noAction = noAction;
        this.textIndex = textIndex;
        // FIRE answers yes, the 0 key no
        actionMap[Canvas.FIRE] = yesAction;
        actionMap[13] = noAction;
    }
}
