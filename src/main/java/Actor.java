// A player's token: its square state and target, health, timers, owner and the six category wedges.
public class Actor {
    public int state;
    public int counter;
    public int health;
    public int maxHealth;
    public int target;
    public int timer;
    public int kind;
    public int owner;
    public boolean[] flags = new boolean[6];
    public ByteBuffer path = new ByteBuffer(8, 5, 3);
}
