// A loaded chunk of resource data, kept by resource id.
public class Chunk {
}
