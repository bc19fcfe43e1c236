// A script-driven entity: its kind, type and variant, state and direction, its script steps and run flags.
public class Entity {
    public int kind;
    public int type;
    /**
     * A byte, unlike the int fields, so a variant holds -128 to 127.
     */
    public byte variant;
    public int state;
    public int direction;
    public int flags;
    public Core[] steps;
    public int stepIndex;
    public boolean done;
    public boolean handled;
    public boolean active;
    public boolean wasPaused;
}
