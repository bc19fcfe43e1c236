// A block of the screen: its container, the grid it shows and the view showing it.
public class Section {
    public Element container;
    public Grid grid;
    public ScreenView view;
}
