// A group of elements, with the group's child list and the saver of its dirty area.
public class Group extends Callback {
    /**
     * A Group is itself a Callback, so groups can nest as children.
     */
    public Callback children;
    public Saver saver;
}
