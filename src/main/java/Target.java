// The panel a scene plays into: its first child is the board's diff, its second the token layer (Board3).
public class Target extends Panel {
}
