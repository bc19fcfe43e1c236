// The game screen: the time it started, its scene link and board cell; it takes the keys and step codes of the game.
public class ClockTask extends Screen {
    public long startTime;
    public Link link = new Link();
    public Cell cell = new Cell();

    public ClockTask(int id, long startTime) {
        super(id, 0);
        this.startTime = startTime;
        Core.scene.keyHandler = this;
    }

    // A key or step code goes to the menu actions of the main runner.
    public boolean handle(int code) {
        return ActionRunner.handle(code, Core.modules.main);
    }
}
