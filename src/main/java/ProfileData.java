// A profile's saved data: its points and the profile it is attached to.
public class ProfileData {
    public short points;
    public Profile profile;
}
