// Something the screen's scheduler takes in hand: a sound buffer, a saver, a score.
public class Renderable {
}
