// A profile's look, kept in the profile pack.
public class Style {
}
