// The owner of a brush: the shade element it enables.
public class Owner {
    public Element shade;
}
