// The owner of a set of chunks.
public class Owner {
}
