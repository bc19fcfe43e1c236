// A screen that asks to play again: a menu screen shown from its resource.
public class RetryTask extends Screen {
    public RetryTask(int id, int resource) {
        super(id, resource);
    }
}
