// The panel a scene plays into (its diff, then its token layer), focused with the runner of its screen.
public class Target extends Panel {
    /**
     * Set from the game setup's owner when the board scene is built.
     */
    public ActionRunner runner;
}
