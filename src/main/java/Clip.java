// A sound clip kept in a data pack.
public class Clip {
}
