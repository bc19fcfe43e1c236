// The content of a holder.
public class Content {
}
