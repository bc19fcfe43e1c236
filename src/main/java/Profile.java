// A player profile: its kind (2: with a primary and a secondary choice), saved data, stats, resource and hints given (a branch per category).
public class Profile {
    public int type;
    public int primary;
    public int secondary;
    public ProfileData data;
    public Stats stats;
    public Object resource;
    public Branch[] branches;
}
