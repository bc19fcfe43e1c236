// The screen that opens a program's first game: a menu screen shown from its resource.
public class OpenTask extends Screen {
    public OpenTask(int id, int resource) {
        super(id, resource);
    }
}
