// A dialog shown over the screen.
public class Dialog extends Element {
}
