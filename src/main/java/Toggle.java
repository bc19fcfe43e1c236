// An on/off toggle: state 0 off, 1 on, 2 turning off, 3 turning on.
public class Toggle extends Element {
    public int state;

    public void setOn(boolean on) {
        if (on) {
            state = 1;
        } else {
            state = 0;
        }
        ActionRunner.markDirty();
    }
}
