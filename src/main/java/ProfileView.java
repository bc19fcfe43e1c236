// An element showing a profile.
public class ProfileView extends Element {
    public Profile profile;
}
