// The panel a scene plays into, focused as a whole (with the runner of its screen): its first child is the
// board's diff, its second the token layer (Board3).
public class Target extends Panel {
    public ActionRunner runner;
}
