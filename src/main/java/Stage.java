// A loadable stage (a data pack) of the game.
public class Stage extends DataPack {
}
