// A menu screen: its id, the resource it shows, its data, the keys it maps and the key held down.
public class Screen extends Element {
    public int id;
    public int resource;
    public DataPack pack;
    public ByteReader reader;
    public Screen below;
    public Label title;
    public Buffer buffer;
    public int code;
    public boolean done;
    public int[] actionMap = new int[32];
    public int pressedAction;
    public int holdTime;
    public boolean repeat;
    public Element target;
    public short[] savedPosition = new short[2];

    public Screen(int id, int resource) {
        this.id = id;
        this.resource = resource;
    }

    // Loads the screen's resource the first time and shows it.
    public void open() {
        if (pack == null) {
            pack = Core.loadPack(resource);
            reader = Core.openReader(resource);
            // a screen's data ends with its key map: pairs of a key action and the menu action it makes
            Object[] items = pack.items;
            Object keys = items != null && items.length > 0 ? items[items.length - 1] : null;
            for (int i = 0; keys instanceof short[] && i < ((short[]) keys).length; i += 2) {
                actionMap[((short[]) keys)[i]] = ((short[]) keys)[i + 1];
            }
            target = this;
        }
        visible = true;
        ActionRunner.markDirty();
    }

    public void refresh() {
        refresh(0);
    }

    // Redraws the screen; a non-zero mode reloads its data first (after a save changed it).
    public void refresh(int mode) {
        if (mode != 0) {
            pack = Core.loadPack(resource);
        }
        ActionRunner.markDirty();
    }

    // A command of the game mode this screen handles goes to the menu actions of the main runner.
    public void handle(int code, int value) {
        ActionRunner.handle(code, Core.modules.main);
    }

    // A key action pressed on the screen (event -119) that maps to a menu action makes it.
    public boolean handlePointer(Element target, int event, int action) {
        if (event == -119 && action < 0) {
            handle(action, 0);
            return true;
        }
        return false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        ActionRunner.markDirty();
    }
}
