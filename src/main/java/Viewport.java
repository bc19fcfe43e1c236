// The scrolled view over the board: speed is the percentage of the way it scrolls each step.
public class Viewport {
    public int speed = 100;
}
