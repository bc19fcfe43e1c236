// A list of entries: the texts of its first and last entries, the one selected, the rows shown, the back action and the columns.
public class ListScreen extends Screen {
    public int firstText;
    public int lastText;
    public int selected;
    public int rows;
    public int backAction;
    public int columns;

    /**
     * The values are kept as passed, with no range checks.
     */
    public ListScreen(int id, int resource, int firstText, int lastText, int selected, int rows, int backAction, int columns) {
        super(id, resource);
        this.firstText = firstText;
        this.lastText = lastText;
        this.selected = selected;
        this.rows = rows;
        this.backAction = backAction;
        this.columns = columns;
    }
}
