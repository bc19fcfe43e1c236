// The network state a pending request waits on.
public class Bounds {
}
