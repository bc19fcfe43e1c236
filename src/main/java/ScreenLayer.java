// The layer the runner's screens are attached to: the screen attached now.
public class ScreenLayer {
    public Screen attached;
}
