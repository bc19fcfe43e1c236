// A view of an entity.
public class EntityView {
    /**
     * Typed as Object, so users must cast it before use.
     */
    public Object entity;
}
