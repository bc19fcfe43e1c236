// The program the runner is in: its kind (0: the first) and whether it is linked to a game.
public class ShaderProgram {
    public int kind;
    public boolean linked;
}
