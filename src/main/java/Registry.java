// The registry: the profile choices, the stages, the command handler of each game mode, the stream pool and the objects kept by id.
public class Registry {
    /**
     * Six profiles, made on the first start.
     */
    public Profile[] choices;
    public Stage[] stages;
    public Screen[] handlers;
    public Pool pool;
    public java.util.Hashtable objects = new java.util.Hashtable();
}
