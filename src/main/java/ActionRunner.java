import com.nokia.mid.ui.DeviceControl;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Runs the runner's tasks: audio dispatch, the enable toggle, the command factory and slot lookup.
public final class ActionRunner {
    public boolean active;
    public ByteBuffer title;
    public Archive store;
    public Archive backupStore;
    public ScreenStack screens;
    public byte kind;
    public ScreenLayer layer;
    public Panel panel;
    public Profile profile;
    public ByteBuffer subtitle;
    public AssetHandle asset;

    public static void runAudioTask(boolean withDisplay, ActionRunner runner) {
        AudioTask task = (AudioTask) get(0, runner.asset.pack);
        if (withDisplay) {
            dispatch((DisplayHandler) Core.display.handler, task);
            return;
        }
        dispatch((Listener) null, task);
    }

    public static void setEnabled(boolean enable, ActionRunner runner) {
        runner.active = enable;
        if (!enable) {
            release(runner.profile.resource);
        }
    }

    public static Screen createScreen(int index, ActionRunner runner) {
        Screen command = null;
        ShaderProgram program = Core.currentProgram();
        switch (index) {
            case -72:
                command = new ConfirmScreen(26, 90123, -103, -97, 14);
                break;
            case -71:
                command = new InfoScreen(19, 106509);
                break;
            case -61:
                command = new ConfirmScreen(25, 90123, -102, -12, 13);
                break;
            case -60:
                command = new ConfirmScreen(24, 90123, -16, -97, 12);
                break;
            case -59:
                command = new ConfirmScreen(22, 90123, -96, -97, 10);
                break;
            case -58:
                command = new ReadTask(11, 57351);
                break;
            case -57:
                command = new WriteTask(13, 65544);
                break;
            case -56:
                command = new SyncTask(15, 73737);
                break;
            case -54:
                command = new ClockTask(28, Core.currentTime());
                break;
            case -53:
                command = new FlushTask(9, 49158);
                break;
            case -52:
                command = new BufferTask(4, 24579, 6050);
                break;
            case -51:
                command = new ResetTask(6, 98316);
                break;
            case -45:
                command = new IdleTask(2, 40965, 3000);
                break;
            case -15:
                command = new ConfirmScreen(23, 90123, -96, -97, 17);
                break;
            case -14:
                command = new ConfirmScreen(24, 90123, -105, -97, 16);
                break;
            case -11:
                command = new RetryTask(34, 163860);
                break;
            case -10:
                if (program.kind == 0) {
                    command = new OpenTask(32, 180246);
                    break;
                }
                command = new CloseTask(33, 196632);
                break;
            case -7:
                command = new ConfirmScreen(23, 90123, -8, -97, 11);
                break;
            case -4:
                command = new ConfirmScreen(26, 90123, -5, -97, 15);
                break;
            case -3:
                command = new QueueTask(12, 155667);
                break;
            default:
                break;
        }
        // Indices not handled above are built elsewhere.
        if (command == null) {
            command = buildScreen(index, runner);
        }
        return command;
    }

    public static int lookupSlot(int index, ActionRunner runner) {
        int slot = Core.hash(index, runner.title) % runner.subtitle.count;
        return runner.subtitle.values[slot];
    }

    private static void applyFlagAction(ShaderProgram program, ActionRunner runner) {
        if (program.linked) {
            Core.dispatch(-11, runner);
            return;
        }
        Core.dispatch(-10, runner);
    }

    public static void delegateState(int index, boolean flag, ActionRunner runner) {
        Core.setState(index, flag, runner);
    }

    // Hands an audio task to the display's handler, which starts it on its next frame.
    private static void dispatch(DisplayHandler handler, AudioTask task) {
        handler.pending = task;
    }

    // Starts a callback's sound now; the listener, if any, is told.
    private static void dispatch(Listener listener, Callback callback) {
        AudioTask task = (AudioTask) callback;
        task.listener = listener;
        if (listener != null) {
            listener.last = callback;
        }
        releaseStreamSlot(task.slot);
    }

    // Frees a resource the runner holds: a player is closed, a pack unloaded.
    private static void release(Object resource) {
        if (resource instanceof Player) {
            ((Player) resource).close();
        } else if (resource instanceof DataPack) {
            ((DataPack) resource).state = 0;
        }
    }

    public static int stageOf(short level) {
        int stage;
        if (level >= 31) {
            stage = 6;
        } else if (level == 0) {
            stage = 0;
        } else {
            stage = (level - 1) % 5 + 1;
        }
        return stage;
    }

    private static void finishSession(SessionState session) {
        if (session.mode != 1) {
            endSession(session);
            return;
        }
        endSession(session);
        session.active = false;
    }

    public static SessionConfig configOf(SessionState session) {
        return session.config;
    }

    public static short total(Stats stats) {
        short sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += stats.counts[i];
        }
        return sum;
    }

    public static boolean isSpecialKind(GameSetup setup) {
        if (setup.kind == 3) {
            return true;
        }
        return false;
    }

    public static void setCell(int index, int value, Widget widget) {
        widget.focus = 0;
        widget.cells[index] = (short) value;
    }

    public static Popup popup() {
        UiRoot root = Core.ui;
        if (root.popup == null) {
            root.popup = new Popup();
        }
        return root.popup;
    }

    public static void moveToFront(Element element, Callback list) {
        if (list.last != list.head) {
            unlinkNode(element, list);
            element.next = list.head;
            list.head = element;
        }
    }

    public static int extent(Layout layout) {
        int[] bounds = layout.bounds;
        if (layout.expanded != 0) {
            return bounds[0] + bounds[4];
        }
        return bounds[0];
    }

    public static Object get(int index, DataPack pack) {
        // -1 reads the next item in sequence
        if (index == -1) {
            index = pack.cursor++;
        }
        return pack.items[index];
    }

    public static void setScreenVisible(boolean visible, Screen screen) {
        Core.setVisible(visible, getPanel(screen.pack, 1));
        Core.setVisible(visible, getPanel(screen.pack, 2));
    }

    // element 10 holds the index of the current value
    public static int current(int[] values) {
        return (byte) values[values[10]];
    }

    public static int trackValue(int index) {
        return current(Core.tracks[index].values);
    }

    public static boolean trackDone(int index) {
        return Core.isDone(Core.tracks[index].values);
    }

    public static void moveAll(Callback from, Callback to) {
        for (int i = Core.count(from) - 1; i >= 0; i--) {
            setChild(to, elementAt(0, from));
        }
    }

    public static void setProfile(Profile profile, ProfileView view) {
        if (view.profile != profile) {
            view.profile = profile;
            if (profile == null) {
                return;
            }
            layout(view);
            markDirty();
        }
    }

    public static void setHudVisible(boolean visible, Hud hud) {
        for (int i = 0; i < 3; i++) {
            Core.setVisible(visible, hud.parts[i]);
        }
    }

    public static void saveView() {
        Core.savedX = Core.viewX;
        Core.savedY = Core.viewY;
        Core.savedWidth = Core.viewWidth;
        Core.savedHeight = Core.viewHeight;
    }

    public static void resetSession(SessionState session) {
        session.selected = -1;
        session.step = 0;
    }

    public ActionRunner(int kind, int extra) {
        this.kind = (byte) kind;
    }

    private static void addBonus(ByteBuffer text, Stats stats) {
        stats.totals[0] += getLength(text) - 1;
    }

    public static void flushAll(Archive storage) {
        for (int i = 0; i < storage.length; i++) {
            Core.writeRecord(false, storage.entries[i]);
        }
    }

    public static void setFlag(boolean on, Element element) {
        int value;
        if (on) {
            value = 1;
        } else {
            value = 0;
        }
        dispatchEvent(element, -128, value, element);
    }

    public static void moveTo(short x, short y, Element element) {
        markDirty();
        element.left = x;
        element.top = y;
        element.update();
        markDirty();
    }

    public static Element elementAt(int index, Callback list) {
        Element node = list.head;
        for (int i = 0; i < index; i++) {
            node = node.next;
        }
        return node;
    }

    public static Panel getPanel(DataPack pack, int index) {
        return (Panel) get(index, pack);
    }

    public static Animation getAnimation(DataPack pack, int index) {
        return (Animation) get(index, pack);
    }

    public static Clip getClip(DataPack pack, int index) {
        return (Clip) get(index, pack);
    }

    public static byte[] getBytes(DataPack pack, int index) {
        return (byte[]) get(index, pack);
    }

    public static Profile getProfile(DataPack pack, int index) {
        return (Profile) get(index, pack);
    }

    private static Layout getLayout(DataPack pack, int index) {
        return (Layout) get(index, pack);
    }

    public static Table getTable(DataPack pack, int index) {
        return (Table) get(index, pack);
    }

    public static void writeInt(int value, Record record) {
        Core.writeShort((short) (value >> 16), record);
        Core.writeShort((short) (value & 0xffff), record);
    }

    public static void setHudValue(int value, Hud hud) {
        hud.counter.value = value;
        markDirty();
    }

    public static boolean isFlagged(Entity entity) {
        if ((entity.flags & 1) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasSelection(SlotTable table) {
        if (table.selected != -999 && table.slots[table.selected] != null) {
            return true;
        }
        return false;
    }

    public static void close(Archive storage) {
        try {
            storage.stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        storage.stream = null;
    }

    public static ByteBuffer join(ByteBuffer first, ByteBuffer second) {
        return Core.concat(first.data, second);
    }

    public static boolean isLoaded(DataPack pack) {
        if (pack.state == 6) {
            return true;
        }
        return false;
    }

    // entries are eight shorts wide
    public static short fourthField(int index, FrameTable table) {
        return table.data[(index << 3) + 3];
    }

    public static short secondField(int index, FrameTable table) {
        return table.data[(index << 3) + 1];
    }

    public static short firstField(int index, FrameTable table) {
        return table.data[(index << 3) + 0];
    }

    public static boolean isReady(AssetHandle handle) {
        if (handle.pack != null && isLoaded(handle.pack)) {
            return true;
        }
        return false;
    }

    public static int lowBit(FlagSet flagSet) {
        return flagSet.flags & 1;
    }

    public static void setLabel(ByteBuffer text, Label label) {
        Core.setText(text, label.text);
    }

    public static int worldOf(short level) {
        int world;
        if (level >= 31) {
            world = level - 31;
        } else {
            world = (level - 1) / 5 * 7;
        }
        return world;
    }

    public static boolean isRegularKind(GameSetup setup) {
        if (!isSpecialKind(setup)) {
            return true;
        }
        return false;
    }

    // length of a zero-terminated byte string
    public static int strlen(byte[] bytes) {
        int length;
        for (length = 0; bytes[length] != 0; length++) {}
        return length;
    }

    public static void setPosition(short left, short top, Callback list) {
        list.left = left;
        list.top = top;
        markDirty();
    }

    public static Screen top(ScreenStack stack) {
        return stack.top;
    }

    public static int readInt(Record record) {
        return Core.readShort(record) << 16 | Core.readShort(record) & 0xffff;
    }

    private static Content contentOf(Holder holder) {
        return (Content) holder.content;
    }

    public static boolean isEntityFlagged(EntityView view) {
        return isFlagged((Entity) view.entity);
    }

    private static void releaseGroup(DataPack pack, Group group) {
        release(pack, group);
        releaseChildren(pack, group.children);
    }

    public static Panel lookupPanel(int id, Registry registry) {
        return (Panel) Core.lookup(id, registry);
    }

    private static Record[] newRecords() {
        Record[] records = new Record[4];
        records[0] = new Record(22);
        records[1] = new Record(277);
        records[2] = new Record(156);
        records[3] = new Record(137);
        return records;
    }

    public static int slotIndex(int id) {
        int index;
        switch (id) {
            case 1:
                index = 2;
                break;
            case 2:
                index = 3;
                break;
            case 3:
                index = 0;
                break;
            case 4:
                index = 1;
                break;
            case 5:
                index = 4;
                break;
            case 6:
                index = 5;
                break;
            case 8:
            case 9:
            case 10:
                index = 6 + (id - 8);
                break;
            case 17:
                index = 9;
                break;
            default:
                index = 10;
                break;
        }
        return index;
    }

    public static int packedValue(int index) {
        return (Integer) get(index, Core.loadPack(204825));
    }

    // folds an angle of a 42-step circle into the first quarter
    public static int foldAngle(int angle) {
        if (angle > 10) {
            if (angle <= 21) {
                angle = 21 - angle;
            } else if (angle <= 31) {
                angle -= 21;
            } else {
                angle = 42 - angle;
            }
        }
        return angle;
    }

    public static int scale(int index) {
        return Core.scaleTable[index];
    }

    public static int scaledSine(int angle, int scaleIndex) {
        int factor = scale(scaleIndex);
        int folded = foldAngle(angle);
        int positive;
        if (angle < 22) {
            positive = 1;
        } else {
            positive = 0;
        }
        int magnitude = Core.sineTable[folded];
        int value;
        if (positive != 0) {
            value = magnitude;
        } else {
            value = -magnitude;
        }
        return (int) ((long) value * factor >> 16);
    }

    // fixed-point perspective projection of a 3D point
    public static int project(int x, int y, int z) {
        int depth = (int) (x * 0L >> 16) + (int) ((long) y * -46361 >> 16) + (int) ((long) z * 46320 >> 16) - 693460;
        return Core.packPoint((short) ((int) ((long) (int) (((long) (int) (((long) (int) (((long) ((int) ((long) x * -65536 >> 16)
                + (int) (y * 0L >> 16) + (int) (z * 0L >> 16) + 0) << 16) / depth) << 16) / 14614) << 16) / 131072)
                * 70385664 >> 16) >> 16),
                (short) ((int) ((long) (int) (((long) (int) (((long) (int) (((long) ((int) (x * 0L >> 16)
                + (int) ((long) y * 46361 >> 16) + (int) ((long) z * 46320 >> 16) + 0) << 16) / depth) << 16) / 14614)
                << 16) / 131072) * 70385664 >> 16) >> 16));
    }

    public ActionRunner(AssetHandle asset) {
        this.asset = asset;
    }

    private static ActionRunner mainRunner() {
        return Core.modules.main;
    }

    public static void closeDialog(Dialog dialog) {
        hide(dialog);
        Core.activeDialog = null;
    }

    public static final int width(MainCanvas canvas) {
        return canvas.getWidth();
    }

    public static void flushSetup(GameSetup setup) {
        if (!setup.preset) {
            ActionRunner saves = Core.modules.saves;
            Core.writeRecord(false, Core.getRecord(recordIndex(setup), saves.store));
        }
    }

    public static int recordIndex(GameSetup setup) {
        int index;
        if (setup.type == 0) {
            index = 2;
        } else {
            index = 3;
        }
        return index;
    }

    public static Profile loadProfile(int index) {
        DataPack pack = Core.loadPack(122895);
        Profile profile = getProfile(pack, 30);
        Style style = Core.getStyle(pack, 37 + index);
        profile.stats.style = style;
        return profile;
    }

    private static Screen buildScreen(int id, ActionRunner runner) {
        Screen screen = null;
        Config config = Core.modules.config;
        if (id == -63) {
            screen = new ListScreen(16, 81930, 13, 14, 0, 8, -97, 6);
        } else if (id != -67 && id != -68) {
            if (id == -64) {
                screen = new InfoScreen(17, 114702);
            } else if (id == -62) {
                screen = buildScreen(-64, runner);
            } else if (id == -69) {
                if (!openUrl(new ByteBuffer(join(config.baseUrl, Core.text("MG_BUYURI_")), 1), false, Core.app())) {
                    screen = createScreen(-105, runner);
                }
            } else if (id == -70) {
                if (!openUrl(new ByteBuffer(join(config.baseUrl, Core.text("MG_CATURI_")), 1), false, Core.app())) {
                    screen = createScreen(-105, runner);
                }
            }
        } else {
            int confirmAction = -69;
            if (id == -68) {
                confirmAction = -70;
            }
            screen = new ConfirmScreen(18, 90123, confirmAction, -97, 23);
        }
        return screen;
    }

    public static void resetProfile(ActionRunner runner) {
        flushProfile(runner.profile.data);
        Core.attachProfile(null, runner.profile.data);
    }

    public static void saveAll(ActionRunner runner) {
        for (int i = 0; i < 4; i++) {
            Archive storage = runner.store;
            switch (i) {
                case 0:
                    {
                        Record record = Core.getRecord(0, storage);
                        ActionRunner player = Core.modules.player;
                        boolean active = player.active;
                        ProfileData data = player.profile.data;
                        short points;
                        synchronized (Core.lock()) {
                            points = data.points;
                        }
                        boolean vibration = Core.settings().vibration;
                        if (active) {
                            writeByte((byte) 1, record);
                        } else {
                            writeByte((byte) 0, record);
                        }
                        Core.writeShort(points, record);
                        writeByte((byte) 0, record);
                        writeByte((byte) 0, record);
                        Core.writeShort((short) 0, record);
                        Core.writeShort((short) 0, record);
                        if (vibration) {
                            writeByte((byte) 1, record);
                        } else {
                            writeByte((byte) 0, record);
                        }
                        writeInt(1, record);
                        writeInt(1, record);
                        writeInt(0, record);
                        Core.writeRecord(true, record);
                        break;
                    }
                case 1:
                    {
                        GameSetup setup = Core.modules.setup;
                        Record record = Core.getRecord(1, storage);
                        if (setup.mode != 1) {
                            writeSetup(record, setup);
                            break;
                        }
                        writeSingleSetup(record, setup);
                        break;
                    }
                case 2:
                    saveSession(mainRunner());
                    break;
                default:
                    break;
            }
        }
    }

    public static boolean handle(int action, ActionRunner runner) {
        boolean handled = true;
        ScreenStack stack = runner.screens;
        if (action == -99) {
            if (Core.popScreen(runner)) {
                Core.show(top(stack), runner);
            }
        } else if (action == -109) {
            Screen screen = top(stack);
            if (screen != null && screen.id != 19) {
                Core.popScreen(runner);
                open(createScreen(-71, runner), runner);
            }
        } else if (action == -110) {
            Core.closeScreen(runner);
        } else {
            handled = false;
        }
        boolean result = handled;
        if (!handled) {
            boolean matched = true;
            switch (action) {
                case -108:
                    Core.closeScreen(runner);
                    break;
                case -107:
                    {
                        int[] ids = new int[5];
                        ids[0] = -53;
                        ids[1] = -52;
                        ids[2] = -45;
                        ids[3] = -51;
                        ids[4] = 0;
                        for (int i = 0; ids[i] != 0; i++) {
                            Screen screen = createScreen(ids[i], runner);
                            if (screen != null) {
                                if (i > 0) {
                                    screen.flags |= 8;
                                }
                                Core.push(screen, runner.screens);
                            }
                        }
                        if (!Core.isOpen((MainView) Core.ui.main)) {
                            Core.push(createScreen(-71, runner), runner.screens);
                        }
                        Core.show(top(runner.screens), runner);
                        break;
                    }
                case -106:
                    Core.popTo(0, stack);
                    open(createScreen(-54, runner), runner);
                    break;
                case -105:
                    Core.popTo(0, stack);
                    open(createScreen(-53, runner), runner);
                    break;
                case -104:
                    {
                        Screen screen = top(runner.screens);
                        if (screen != null) {
                            Core.attach(screen, runner.layer);
                        }
                        break;
                    }
                case -97:
                    Core.closeScreen(runner);
                    break;
                case -86:
                    Core.popTo(0, stack);
                    break;
                default:
                    {
                        Screen screen = createScreen(action, runner);
                        if (screen != null) {
                            open(screen, runner);
                            break;
                        }
                        matched = false;
                        break;
                    }
            }
            result = matched;
        }
        if (!result) {
            MainView view = (MainView) Core.ui.main;
            ActionRunner primary = Core.modules.main;
            Toggle toggle = Core.modules.toggle;
            GameSetup setup = Core.setup();
            boolean matched = true;
            switch (action) {
                case -114:
                    if (Core.hasSave(setup)) {
                        Core.dispatch(-61, runner);
                        break;
                    }
                    startGame(setup, runner);
                    break;
                case -103:
                    {
                        Modules modules = Core.modules;
                        flushAll(modules.saves.store);
                        GameSetup current = modules.setup;
                        if (current.mode != 1) {
                            resetSetup(current);
                        } else {
                            resetSingleSetup(current);
                        }
                        Core.resetProgress();
                        Core.dispatch(-97, runner);
                        break;
                    }
                case -102:
                case -100:
                    {
                        Core.session = null;
                        Cell[] cells = Core.cells(currentSetup());
                        for (int i = 0; i < 6; i++) {
                            Core.resetCell(cells[i]);
                        }
                        if (Core.hasSave(setup)) {
                            SessionState session = createSession(setup, primary);
                            Record record = Core.getRecord(recordIndex(setup), Core.modules.saves.store);
                            if (session.mode != 1) {
                                readSession(record, session);
                            } else {
                                readSession(record, session);
                                if (record.hasData) {
                                    session.rounds = Core.readByte(record);
                                    session.speed = Core.readByte(record);
                                    session.hints = Core.readByte(record) == 1;
                                    session.timed = Core.readByte(record) == 1;
                                }
                            }
                            Core.session = session;
                        } else {
                            SessionState session = createSession(setup, primary);
                            int count = countPlayers(3, setup);
                            Core.setPlayerCount(count, session);
                            int seat = 0;
                            int kind = session.kind;
                            for (int slot = 0; slot < 4; slot++) {
                                int enabled = setup.enabled[slot];
                                int level = setup.levels[slot];
                                GameSetup seatSetup = null;
                                if (enabled != 0) {
                                    seatSetup = new GameSetup(kind, count - seat - 1, level, 2);
                                }
                                if (enabled != 0) {
                                    session.seats[seat] = seatSetup;
                                    seat++;
                                }
                            }
                            Core.session = session;
                        }
                        Core.dispatch(-106, runner);
                        break;
                    }
                case -101:
                    saveSession(primary);
                    break;
                case -98:
                    {
                        saveAll(Core.modules.saves);
                        Screen activeScreen = Core.activeScreen;
                        if (activeScreen != null) {
                            activeScreen.refresh(1);
                        }
                        break;
                    }
                case -96:
                    Core.showMain(view);
                    break;
                case -95:
                    setFlagged(false, toggle);
                    stopScores();
                    break;
                case -94:
                    setFlagged(true, toggle);
                    break;
                case -88:
                    Core.setVibration(false);
                    break;
                case -87:
                    Core.setVibration(true);
                    break;
                case -16:
                    {
                        saveSession(primary);
                        Core.dispatch(-105, runner);
                        break;
                    }
                case -12:
                    Core.clearStack(runner.screens);
                    flushSetup(setup);
                    startGame(setup, runner);
                    break;
                case -8:
                    {
                        saveSession(primary);
                        Core.dispatch(-96, runner);
                        break;
                    }
                case -6:
                    {
                        setup.type = 1;
                        setup.preset = false;
                        Core.dispatch(-114, runner);
                        break;
                    }
                case -5:
                    {
                        finishSession(Core.session);
                        Core.dispatch(-106, runner);
                        break;
                    }
                case -2:
                    {
                        setup.preset = true;
                        Core.dispatch(-114, runner);
                        break;
                    }
                case -1:
                    {
                        setup.type = 0;
                        setup.preset = false;
                        Core.dispatch(-114, runner);
                        break;
                    }
                default:
                    matched = false;
                    break;
            }
            result = matched;
        }
        return result;
    }

    public static int setLayoutMode(int mode, ActionRunner runner) {
        int previous = Core.layoutMode;
        Core.layoutMode = mode;
        MainView view = (MainView) Core.ui.main;
        if (mode == 3) {
            setCell(26, 0, view);
            setCell(27, 0, view);
        } else {
            setCell(26, 5, view);
            setCell(27, 6, view);
        }
        return previous;
    }

    public static void updatePanel(boolean force, ActionRunner runner) {
        if (runner.panel != null && runner.panel.shown) {
            Core.refreshPanel(force, runner.panel);
        }
    }

    public static void setPanelState(int state, ActionRunner runner) {
        boolean enabled;
        if (state != 0) {
            enabled = true;
        } else {
            enabled = false;
        }
        Core.enablePanel(enabled, runner.panel);
        Core.setVisible(enabled, runner.panel);
        runner.panel.state = (byte) state;
    }

    private static SessionState createSession(GameSetup setup, ActionRunner runner) {
        SessionState session = null;
        if (setup.type == 0) {
            session = new SessionState(0);
            session.kind = setup.kind;
            session.config = new SessionConfig(setup.difficulty, 3);
        } else if (setup.type == 1) {
            session = new SessionState(setup.rounds, setup.speed, 1);
            Stats stats = currentSetup().owner.profile.stats;
            int count = 6;
            int level = 6;
            if (!setup.preset) {
                count = statValue(true, stats);
                level = statValue(false, stats);
            }
            session.config = new SessionConfig(level, count, 2);
        }
        return session;
    }

    public static void vibrate(int duration, ActionRunner runner) {
        if (Core.settings().vibration) {
            Settings settings = Core.settings();
            if (settings.vibration) {
                try {
                    DeviceControl.startVibra(50, duration);
                } catch (IllegalStateException ignored) {}
            }
        }
    }

    private static void saveSession(ActionRunner runner) {
        SessionState session = Core.session;
        if (session != null && !isFinished(session) && session.savedIndex != -1) {
            ActionRunner saves = Core.modules.saves;
            int index;
            if (session.mode == 0) {
                index = 2;
            } else {
                index = 3;
            }
            Record record = Core.getRecord(index, saves.store);
            if (session.mode == 1) {
                writeSession(record, session);
                writeByte((byte) session.rounds, record);
                writeByte((byte) session.speed, record);
                if (session.hints) {
                    writeByte((byte) 1, record);
                } else {
                    writeByte((byte) 0, record);
                }
                if (session.timed) {
                    writeByte((byte) 1, record);
                } else {
                    writeByte((byte) 0, record);
                }
                Core.writeRecord(true, record);
                return;
            }
            writeSession(record, session);
        }
    }

    public static void clearProfile(ActionRunner runner) {
        flushProfile(runner.profile.data);
        Core.attachProfile(null, runner.profile.data);
    }

    private static void open(Screen screen, ActionRunner runner) {
        Core.push(screen, runner.screens);
        Core.show(screen, runner);
    }

    // How many of the setup's four seats are taken by a kind in mask (1: a person, 2: the computer).
    private static int countPlayers(int mask, GameSetup setup) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if ((setup.enabled[i] & mask) != 0) {
                count++;
            }
        }
        return count;
    }

    private static GameSetup currentSetup() {
        return Core.setup();
    }

    // A finished session is over: its saved game is erased.
    private static void endSession(SessionState session) {
        Core.finish(session);
        Core.writeRecord(false, Core.getRecord(2 + session.mode, Core.modules.saves.store));
    }

    private static boolean isFinished(SessionState session) {
        return session.finished;
    }

    // The custom game's choices the player made last, kept in the stats.
    private static int statValue(boolean first, Stats stats) {
        if (first) {
            return stats.choices[0];
        }
        return stats.choices[1];
    }

    private static void flushProfile(ProfileData data) {
        synchronized (Core.lock()) {
            data.points = 0;
        }
    }

    private static void hide(Dialog dialog) {
        Core.setVisible(false, dialog);
    }

    private static void layout(ProfileView view) {
        view.layout();
    }

    // Detaches the element and drops it from the pack.
    private static void release(DataPack pack, Element element) {
        setChild(null, element);
        for (int i = 0; i < pack.items.length; i++) {
            if (pack.items[i] == element) {
                pack.items[i] = null;
            }
        }
    }

    private static void releaseChildren(DataPack pack, Callback list) {
        for (int i = Core.count(list) - 1; i >= 0; i--) {
            release(pack, elementAt(0, list));
        }
    }

    // The single-player setup's choices back to their first values.
    private static void resetSingleSetup(GameSetup setup) {
        setup.type = 0;
        setup.kind = 0;
        setup.difficulty = 0;
        setup.rounds = 0;
        setup.speed = 0;
        setup.preset = false;
    }

    // The setup's choices back to their first values: one person in the first seat.
    private static void resetSetup(GameSetup setup) {
        resetSingleSetup(setup);
        for (int i = 0; i < 4; i++) {
            setup.enabled[i] = 0;
            setup.levels[i] = 0;
        }
        setup.enabled[0] = 1;
    }

    // Record: type, kind, difficulty, rounds, speed, preset (bytes).
    private static void writeSingleSetup(Record record, GameSetup setup) {
        writeByte((byte) setup.type, record);
        writeByte((byte) setup.kind, record);
        writeByte((byte) setup.difficulty, record);
        writeByte((byte) setup.rounds, record);
        writeByte((byte) setup.speed, record);
        if (setup.preset) {
            writeByte((byte) 1, record);
        } else {
            writeByte((byte) 0, record);
        }
        Core.writeRecord(true, record);
    }

    // Record: the single-player fields, then each seat's enabled kind and level (bytes).
    private static void writeSetup(Record record, GameSetup setup) {
        writeSingleSetup(record, setup);
        for (int i = 0; i < 4; i++) {
            writeByte((byte) setup.enabled[i], record);
            writeByte((byte) setup.levels[i], record);
        }
        Core.writeRecord(true, record);
    }

    // A new game of the setup: a new session (-100), as there is no saved one to continue.
    private static void startGame(GameSetup setup, ActionRunner runner) {
        Core.dispatch(-100, runner);
    }

    // Patches the data length into the header, appends the data and decodes the result as an image.
    private static void loadImage(byte[] header, byte[] data, Picture chunk) {
        int length = data.length - 4;
        header[33] = 0;
        header[34] = 0;
        header[35] = (byte) (length >>> 8);
        header[36] = (byte) (length & 255);
        Core.writeChars("\u504c\u5445", header, 37);
        System.arraycopy(data, 0, header, 41, data.length);
        Image image = Image.createImage(header, 0, header.length);
        chunk.width = (short) image.getWidth();
        chunk.height = (short) image.getHeight();
        chunk.image = image;
    }

    private static void setBrightness(short level, Region region) {
        if (level > 255) {
            level = 255;
        }

        if (level < 0) {
            level = 0;
        }

        region.level = level;
        region.current = region.level;

        for (int i = 0; i < 1; ++i) {
            Core.refresh(region.channels[i].source);
        }
    }

    public static void advanceTimer() {
        Core.session.elapsed += getElapsed();
        Core.tick();
    }

    public static void applyParams(short[] bounds, Element element) {
        setBounds(bounds[0], bounds[1], bounds[2], bounds[3], element);
    }

    public static void releaseStreamSlot(int slot) {
        Core.display.frame.scheduler.schedule(Core.soundSlots[slot].buffer);
    }

    // Binary search over the entries, which are sorted by the packed key.
    private static int findIndex(short p0, short p1, Metrics metrics) {
        final int key = (p0 << 16) & 0xFFFF0000 | p1 & 0x0000FFFF;
        int low = 0;
        int high = metrics.entryCount - 1;
        while (low <= high) {
            final int i = (low + high) >> 1;
            final int midVal = metrics.entries[i].key;
            if (key == midVal) {
                return i;
            } else if (key < midVal) {
                high = i - 1;
            } else {
                low = i + 1;
            }
        }
        return -1;
    }

    public static int readInt(Writer reader) {
        final byte[] data = reader.data;
        final int offset = reader.position;
        final int value = ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
        reader.position += 4;
        return value;
    }

    public static void setStartTime(int elapsed) {
        Core.startTime = (Core.display.frame.scheduler.now - elapsed);
    }

    public static int measure(ByteBuffer text, Context font) {
        return measureText(text, 0, strlen(text.data), true, font);
    }

    public static void setChild(Callback parent, Element element) {
        Callback oldParent = element.parent;
        if (oldParent != null) {
            if (Core.isAttached(element)) {
                markDirty();
                element.setAttached(false);
            }

            unlinkNode(element, oldParent);
        }

        element.parent = parent;
        if (parent != null) {
            Core.appendChild(element, parent);
            if (Core.isAttached(element)) {
                markDirty();
                element.setAttached(true);
            }
        }
    }

    public static void applyCell(int index, Hud hud) {
        Tile cell = Core.soundSlots[index];
        Buffer buffer = cell.buffer;
        int value = 0;
        if (isNonNegative(getStatus(buffer))) {
            value = cell.value;
        }

        buffer.value = value;
        buffer.seek(0, 0);
    }

    public static void stopPlayer(Score score) {
        try {
            synchronized (Core.registry()) {
                if (!Core.isPlaying(score)) {
                    return;
                }
                score.ticker.media.stop();
                score.stopped = true;
            }
        } catch (Throwable ignored) {
        }
    }

    public static int getLength(ByteBuffer buffer) {
        return buffer.count;
    }

    public static int getElapsed() {
        return Core.display.frame.scheduler.now - Core.startTime;
    }

    public static void setRange(short onset, short duration, int compensation, Slot slot) {
        if (Core.isInstant(Core.session)) {
            duration = onset;
        }
        slot.duration = duration;
        slot.onset = onset;
        slot.compensation = compensation;
    }

    public static void ensureCapacity(int requiredLength, ByteBuffer buffer) {
        requiredLength += 1;
        if (requiredLength > getCapacity(buffer)) {
            byte[] old = buffer.data;
            buffer.data = new byte[((requiredLength >> 4) + 1) << 4];
            byte[] newData = buffer.data;

            for (int i = 0; ; i++) {
                byte b = old[i];
                newData[i] = b;
                if (b == 0)
                    break;
            }
        }
    }

    public static boolean isCellValid(int slot, Hud hud) {
        Tile cell = Core.soundSlots[slot];
        Buffer buffer = cell.buffer;
        int value = buffer.value;
        if (Core.isActive(buffer))
            if (value > 0 && value < cell.value)
                return true;
        return false;
    }

    public static Pattern findMatch(Pattern[] patterns, int count, ByteBuffer key, Intro intro) {
        for (int i = 0; i < count; i++) {
            Pattern pattern = patterns[i];
            if (pattern != null && sameBytes(key, pattern.key))
                return pattern;
        }
        return null;
    }

    public static void initBlock(Section block) {
        ScreenView view = new ScreenView(3);
        block.view = view;
        setScreen(block.grid, view);
        setChild((Callback) block.container, view);
        resize(block.container.width, block.container.height, view);
    }

    public static void applyAction(short action, SessionState state, Diff changes, boolean repaint, Saver saver) {
        applyDiffRect(action, changes, saver);
        applyDiffLayers(action, state.lookup, changes, saver);
        repaintClip();
        clearClip();
        updateScore(saver);
        applySaveFlag(repaint, saver);
    }

    public static void packFlags(boolean hasPrincipal, boolean isSoundFont, short exponent, short leadingBytes, ItemList output) {
        int flags = (hasPrincipal ? 1073741824 : 0) | (isSoundFont ? -2147483648 : 0) | exponent | (leadingBytes << 15);
        output.bits = flags;
    }

    public static int calcOffset(short baseIndex, int i, Lookup lookup) {
        int offset = 16 + baseIndex * 2;
        offset = Core.offsetOf(offset, lookup);
        offset += 7 + i * 2;
        return offset;
    }

    public static void readState(Record decoder, Slot state) {
        if (decoder.hasData) {
            state.points = readInt(decoder);
            state.ready = Core.readByte(decoder) == 1;
            Core.readHistory(decoder, state.history);
            Core.readExtras(decoder, state.extras);
        }
    }

    public static void removeAt(int index, ByteBuffer buffer) {
        if (index < 0 || index >= buffer.count)
            return;
        if (buffer.count > 0)
            buffer.count--;
        for (int j = index; j < buffer.count; j++)
            buffer.values[j] = buffer.values[j + 1];
    }

    public static void closeStream(Stream stream) {
        if (stream.connection == null)
            return;
        synchronized (Core.registry()) {
            detachStream(stream, Core.registry().pool);
            try {
                stream.connection.close();
            } catch (Exception exception) {
            }
            stream.connection = null;
        }
    }

    public static boolean hasPending(Bounds bounds) {
        return (Core.activeDialog == null && (Core.pendingRequest != null || Core.pendingResponse != null));
    }

    public static boolean isFlagSet(short entity, Diff changes) {
        short flag = (short) changes.table.values[entity];
        if (flag == 0)
            return false;
        return true;
    }

    // Divides by 1475 after the linear combination, rounding half away from zero when the sign matches.
    public static int computeDelta(short p0, short p1, boolean sign) {
        int value = p0 * 35 - p1 * -18;
        int bias = 0;
        if ((value >= 0) == sign)
            bias = sign ? 1475 : -1475;
        return (value * 2 + bias) / 2950;
    }

    public static void initLayout(Button button) {
        button.offsets = new short[8];
        button.content = new Callback();
        for (int i = 0; i < 8; i++)
            Core.setOffset(i, (short) Core.defaultOffsets[i], button);
        setChild(button, button.content);
    }

    public static void setRound(int round, Entity entity) {
        Core.session.round = round;
        executeStep(round, entity);
    }

    public static void resetPlayers(Slot slot) {
        Core.setPlayer(0, 1, 3, slot);
        for (int i = 1; i < 4; i++)
            Core.setPlayer(i, 0, 3, slot);
    }

    public static int writeBytes(byte[] data, int length, Writer writer) {
        System.arraycopy(data, 0, writer.data, writer.position, length);
        writer.position += length;
        if (writer.position > writer.size) {
            writer.size = writer.position;
            writer.end = writer.position;
        }
        return length;
    }

    // Writes the decimal digits right-aligned before index 15 and returns the index of the first character.
    public static int formatInt(byte[] buffer, int value) {
        boolean neg = false;
        if (value < 0) {
            neg = true;
            value = -value;
        }
        int i = 15;
        buffer[i] = 0;
        do {
            i--;
            buffer[i] = (byte) ('0' + (value % 10));
            value /= 10;
        } while (value != 0);
        if (neg) {
            i--;
            buffer[i] = '-';
        }
        return i;
    }

    public static void detachStream(Stream stream, Pool pool) {
        synchronized (pool) {
            for (int i = 0; i < 4; i++)
                if (pool.streams[i] == stream) {
                    pool.streams[i] = null;
                    return;
                }
            return;
        }
    }

    private static void setLineStart(ByteBuffer dst, int index, int start) {
        dst.values[index * 3] = start;
    }

    public static void writeInt(int value, Writer writer) {
        byte[] bytes = writer.scratch;
        bytes[0] = (byte) ((value >> 24) & 255);
        bytes[1] = (byte) ((value >> 16) & 255);
        bytes[2] = (byte) ((value >> 8) & 255);
        bytes[3] = (byte) (value & 255);
        writeBytes(bytes, 4, writer);
    }

    public static void setScreen(Grid grid, ScreenView view) {
        view.selection = null;
        view.grid = grid;
        markDirty();
    }

    public static ByteBuffer copyBuffer(ByteBuffer tail, ByteBuffer head) {
        ByteBuffer result = new ByteBuffer(head.data, 1);
        Core.appendBytes(tail.data, result);
        return result;
    }

    public static int getCapacity(ByteBuffer buffer) {
        if (buffer.kind != 1)
            return buffer.values == null ? 0 : buffer.values.length;
        return buffer.data.length;
    }

    // Maps a byte through the table; 255 when it lies outside the table's range.
    private static int lookupByte(byte from, Metrics metrics) {
        final short idx = (short) ((from & 0xFF) - (metrics.ids[0] & 0xFF));
        if (idx < 0 || idx >= (metrics.ids[1] & 0xFF)) {
            return 0xFF;
        }
        return metrics.ids[2 + idx] & 0xFF;
    }

    public static void initSession(int startLine, SessionState state) {
        state.routes = createArray(14);
        state.slots = null;
        state.line = startLine;
        state.round = 0;
        state.selected = -1;
        state.focused = -1;
        state.step = 1;
        state.speed = 1;
        state.offset = 0;
        state.capacity = 6;
        state.limit = 6;
        state.reserve = 5;
        state.tracker = new Tracker();
    }

    public static void resetSlot(Slot slot) {
        slot.points = 0;
        slot.bonus = 0;
        slot.used = 0;
        slot.remaining = 6;
        slot.ready = false;
        slot.flags[0] = 1;
        slot.levels[0] = 3;
        for (int i = 1; i < 4; i++) {
            slot.flags[i] = 0;
            slot.levels[i] = 3;
        }
    }

    public static void copyBytes(byte[] dst, byte[] src, int dstOffset, int srcOffset, int length) {
        for (int i = 0; i < length; i++) {
            dst[i + dstOffset] = src[i + srcOffset];
            if (src[i + srcOffset] == 0)
                return;
        }
    }

    public static boolean isCaturi(ByteBuffer prefix, Scope scope) {
        boolean result = hasContent(Core.property(join(prefix, Core.text("MG_CATURI_"))));
        if (scope.type == 2) {
            result = false;
        }
        return result;
    }

    public static int findByType(Bag inventory, int type) {
        final int itemCount = inventory.itemCount;
        for (int i = 0; i < itemCount; i++)
            if (lookupItem(i, inventory).type == type)
                return i;
        return -1;
    }

    private static int findActive(Panel panel) {
        for (int i = 0; i < 3; i++) {
            if (panel.tabs[i].control.selected) {
                return i;
            }
        }
        return 5;
    }

    public static boolean checkInRange(short cell, int minRow, int maxRow, int minColumn, int maxColumn, Lookup map, Surface target, Tileset tileset) {
        int column = columnOf(cell, map);
        if (column > maxColumn)
            return false;
        if (column < minColumn)
            return false;
        return drawTile(cell, minRow, maxRow, map, target, tileset);
    }

    public static boolean hasMultiple(SessionState state) {
        int people = 0;
        for (int i = 0; i < state.slotCount; i++) {
            Slot slot = state.slots[i];
            if (!isComputer(slot))
                people++;
        }
        if (people > 1)
            return true;
        return false;
    }

    private static void writeState(Record record, Slot state) {
        writeInt(state.points, record);
        if (state.ready)
            writeByte((byte) 1, record);
        else
            writeByte((byte) 0, record);
        Core.writeHistory(record, state.history);
        Core.writeExtras(record, state.extras);
        Core.writeRecord(true, record);
    }

    public static void dispatchEvent(Element target, int x, int y, Element parent) {
        do {
            if (parent.handlePointer(target, x, y))
                return;
            if (parent.handlePointerDefault(target, x, y))
                return;
            parent = parent.parent;
        } while (parent != null);
    }

    public static void setStatus(int value, Buffer buffer) {
        buffer.status = value;
    }

    public static ClockTask getKeyHandler() {
        return Core.scene.keyHandler;
    }

    public static int updateScore(Renderable target) {
        int packed = Core.addScore(Core.scoreHigh, Core.scoreLow, target);
        Core.scoreHigh = (short) (packed >> 16);
        Core.scoreLow = (short) (packed & 0xffff);
        return packed;
    }

    public static int calcParam(int start, int dx, int mode) {
        final int offsetX;
        final int offsetY;
        if (mode == 0) {
            offsetX = -39;
            offsetY = -8;
        } else if (mode == 1) {
            offsetX = -19;
            offsetY = -45;
        } else {
            offsetX = -28;
            offsetY = -20;
        }
        return combine(start, dx, offsetX, offsetY);
    }

    public static byte[] readBytes(ByteReader reader) {
        final int length = readVarShort(reader);
        return readBytesN(length, reader);
    }

    public static int getStatus(Buffer buffer) {
        return buffer.status;
    }

    public static void pushValue(int value, int[] values) {
        final int newLen = values[10] + 1;
        values[10] = newLen;
        values[newLen] = value;
    }

    public static void setDisplay(boolean enabled, Brush brush) {
        Core.setEnabled(enabled, brush.owner.shade);
        if (brush.overlay != null) {
            Core.setEnabled(enabled, brush.overlay);
        }
    }

    public static int combine(int base, int dx, int offsetX, int offsetY) {
        final int a00 = 37;
        final int a01 = -18;
        final int a10 = 10;
        final int a11 = 35;
        final int x = base * a00 + dx * a01 + offsetX;
        final int y = base * a10 + dx * a11 + offsetY;
        return Core.pack((short) x, (short) y);
    }

    public static void clearArray(Counter counter) {
        int[] values = counter.values;
        for (int i = 0; i < 4; i++)
            values[i] = 0;
        for (int i = 0; i < 25; i++)
            counter.history[i] = -1;
        values[2] = -1;
        values[3] = -1;
    }

    public static void resetFrame(Slot slot) {
        Core.clearHistory(slot.history);
        Slot partner = slot.partner;
        if (partner.kind != 1)
            resetSlot(partner);
        else
            resetFrame(partner);
        slot.locked = false;
        slot.ready = true;
        slot.points = 0;
    }

    public static short screenTop(Element node) {
        int top = node.top;
        Callback parent = node.parent;
        if (parent != null)
            top += screenTop(parent) - parent.scrollY;
        return (short) top;
    }

    public static void linkNodes(Element existing, Element leaf, Callback parent) {
        if (parent.last == parent.head)
            return;
        if (existing == leaf)
            return;
        unlinkNode(existing, parent);
        Element previous = Core.findPrevious(leaf, parent);
        existing.next = leaf;
        if (previous != null)
            previous.next = existing;
        else
            parent.head = existing;
    }

    public static Hud getHud() {
        return Core.scene.hud;
    }

    public static boolean isNonNegative(int val) {
        return val >= 0;
    }

    private static void setGroup(boolean enabled, GroupConfig config) {
        ByteReader resource = Core.openReader(147474);
        for (int i = 0; i < 4; i++) {
            Core.setEnabled(enabled, (Element) loadObject(53 + i, resource));
        }
    }

    public static void updateAll(Surface surface, ItemList list) {
        short count = Core.count(list);
        for (int i = 0; i < count; i++) {
            Element child = elementAt(i, list);
            if (child.visible) {
                child.paint(surface);
            }
        }
    }

    private static boolean isSpecial(Core engine) {
        byte phase = engine.phase;
        if (phase != 11 && phase != 30 && phase != 2 && phase != 14)
            return true;
        return false;
    }

    public static void onRelease(Popup popup) {
        if (popup.mode != 1) {
            moveAll(popup, null);
            return;
        }
    }

    public static Slot getActiveSlot() {
        return Core.scene.activeSlot;
    }

    public static short[] makeShorts(short a, short b, short c, short d) {
        short[] arr = new short[4];
        arr[0] = a;
        arr[1] = b;
        arr[2] = c;
        arr[3] = d;
        return arr;
    }

    public static void copyShorts(int dst, int src, Frames frames) {
        for (int i = 0; i < 4; i++) {
            frames.values[dst + i] = frames.values[src + i];
        }
    }

    public static ByteBuffer[] createArray(int size) {
        ByteBuffer[] result = new ByteBuffer[size];
        for (int i = 0; i < size; i++)
            result[i] = new ByteBuffer(8, 5, 3);
        return result;
    }

    private static void submit(Renderable item) {
        Core.display.frame.scheduler.schedule(item);
    }

    public static short getKind(Lookup lookup) {
        return (short) ((lookup.mode != 2) ? 0 : 1);
    }

    public static int countFlags(int flags, Slot slot) {
        byte c = 0;
        for (byte i = 0; i < 4; i++) {
            if ((slot.flags[i] & flags) != 0) {
                c++;
            }
        }
        return c;
    }

    public static void setBounds(short left, short top, short width, short height, Element node) {
        markDirty();
        node.left = left;
        node.top = top;
        node.width = width;
        node.height = height;
        node.layout();
        markDirty();
    }

    public static void unlinkNode(Element node, Callback parent) {
        Element following = node.next;
        Element previous = Core.findPrevious(node, parent);
        if (following == null)
            parent.last = previous;
        if (previous != null)
            previous.next = following;
        else
            parent.head = following;
        node.next = null;
        markDirty();
    }

    public static void handleKey(Anchor anchor, int key, boolean force) {
        if (key != -127 && key != -126 && key != -125) {
            return;
        }
        if (anchor.active)
            updateAnchorFrame(anchor, force);
        return;
    }

    public static void removeTree(Element node) {
        if (node instanceof Callback) {
            Callback uiElementContainer = (Callback) node;
            for (int i = Core.count(uiElementContainer) - 1; i >= 0; i--)
                removeTree(elementAt(0, uiElementContainer));
        }
        setChild(null, node);
    }

    public static void releaseAll(Chunk[] chunks, int count, Owner owner) {
        for (int i = 0; i < count; i++) {
            if (chunks[i] == null)
                continue;
            Core.release(chunks[i]);
            chunks[i] = null;
        }
    }

    public static boolean hasActiveSlot(Panel panel) {
        Hud hud = getHud();
        if (!isCellValid(7, hud) && !isCellValid(8, hud) && !isCellValid(9, hud) && !isCellValid(10, hud))
            return false;
        return true;
    }

    public static void resetBg(boolean isLeft, Branch branch) {
        releaseBranch(isLeft, branch);
        branch.position = 0;
        branch.selected = -1;
    }

    public static byte remainingCapacity(SessionState state, Slot slot) {
        return (byte) (state.capacity - slot.used);
    }

    public static void markDirty() {
        Core.display.frame.dirty = true;
    }

    public static boolean containsLink(Link link, Buffer ioBuffer) {
        if (ioBuffer.links.indexOf(link) >= 0)
            return true;
        return false;
    }

    public static short getShortSum(Frames frames) {
        int[] values = frames.values;
        if (frames.extended != 0)
            return (short) (values[1] + values[5]);
        return (short) values[1];
    }

    public static int identity(int value) {
        return value;
    }

    public static void clearSlot(int code) {
        if (Core.soundSlots[code] != null) {
            releaseStreamSlot(code);
            Core.soundSlots[code] = null;
        }
    }

    public static void writeByte(byte value, Record decoder) {
        final int idx = decoder.position;
        if (decoder.data[idx] != value) {
            decoder.data[idx] = value;
            decoder.changed = true;
        }
        decoder.position = idx + 1;
    }

    public static AiState getAi() {
        return (AiState) Core.findLink(getKeyHandler()).target;
    }

    public static int stepCount(Entity source) {
        int count = 20;
        if (source.direction != 0) {
            count = 21;
        }
        return count;
    }

    private static short[] copyPair(short[] source) {
        short[] pair = new short[2];
        pair[0] = source[0];
        pair[1] = source[1];
        return pair;
    }

    public static short getWidth(Surface source) {
        return source.width;
    }

    public static boolean isAncestor(Element child, Element candidate) {
        for (; child != null; child = child.parent) {
            if (child == candidate)
                return true;
        }
        return false;
    }

    private static byte[] readBytesN(int length, ByteReader reader) {
        byte[] data = new byte[length];
        readFully(data, 0, length, reader.archive);
        return data;
    }

    public static short lerpStep(byte transitionType, short from, short to) {
        short out = 0;
        if (transitionType != 0) {
            out = (short) (from - to);
            if (transitionType == 1)
                out = (short) (out >> 1);
        }
        return out;
    }

    public static Chunk chunkAt(int idx) {
        return Core.chunks[Core.mask(idx, 8191, 0)];
    }

    public static void setSlotValue(int code, int status) {
        setStatus(status, Core.soundSlots[code].buffer);
    }

    public static void readInts(int[] buffer, int length, Record decoder) {
        readInt(decoder);
        for (int i = 0; i < length; i++) {
            buffer[i] = readInt(decoder);
        }
    }

    public static void writeShorts(short[] buffer, int length, Record decoder) {
        writeInt(length, decoder);
        for (int i = 0; i < length; i++)
            Core.writeShort(buffer[i], decoder);
    }

    public static void clearOverlay(Brush brush) {
        ByteReader reader = Core.openReader(172053);
        for (int i = 0; i < 6; i++) {
            Element element = (Element) loadObject(158 + i, reader);
            setChild(null, element);
        }
        brush.overlay = null;
    }

    public static void setFlag(int flag) {
        Core.toggle(flag, false);
    }

    public static void setRect(short left, short top, short width, short height, ScreenView view) {
        view.rectLeft = left;
        view.rectTop = top;
        view.rectWidth = width;
        view.rectHeight = height;
        setBounds(left, top, width, height, view);
    }

    // Whether a property value is set: not the text NULL and not empty.
    public static boolean hasContent(ByteBuffer value) {
        return !sameBytes(Core.text("NULL"), value) && value.data[0] != 0;
    }

    public ActionRunner(int id) {
        switch (id) {
        case 0:
            Core.state = 2;
            break;

        case 1:
            Core.session = null;
            break;

        case 4:
            profile = Core.registry().choices[0];
            active = true;
            Core.chunk().ready = true;
            break;

        case 7:
            title = new ByteBuffer(3);
            subtitle = new ByteBuffer(3);
            break;

        case 10:
            ByteBuffer name = new ByteBuffer(concat(Core.text("a"), new ByteBuffer(1)), 1);

            store = new Archive(concat(new ByteBuffer(1, 1), name), newRecords(), 4, 1);
            backupStore = new Archive(concat(new ByteBuffer(2, 1), name), newRecords(), 4, 1);
            break;
        }
    }

    public static void readFrameBounds(final ByteReader byteReader, final Element element) {
        element.left = readVarShort(byteReader);
        element.top = readVarShort(byteReader);
        element.width = readVarShort(byteReader);
        element.height = readVarShort(byteReader);
        element.visible = (readByte(byteReader) & 1) != 0;
    }

    public byte mode;

    /**
     * Returns the summed scores as a percentage of the stat total, or 0 when that total is 0.
     */
    public static short scorePercent(final Counter counter) {
        short total = sumStats(counter);
        short scoreSum = 0;

        for (int i = 0; i < 6; i++) {
            scoreSum += counter.scores[i];
        }

        short percent = 0;
        if (total != 0) {
            percent = (short) ((scoreSum * 100) / total);
        }

        return percent;
    }

    public static boolean sameBytes(final ByteBuffer a, final ByteBuffer b) {
        final int bLen = strlen(b.data);

        if (strlen(a.data) != bLen) {
            return false;
        }

        final byte[] aArr = a.data;
        for (int i = 0; i < bLen; i++) {
            if (b.data[i] != aArr[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads three unsigned bytes into dest.
     */
    private static void readThreeBytes(final ByteReader byteReader, final short[] dest) {
        dest[0] = (short) (readByte(byteReader) & 255);
        dest[1] = (short) (readByte(byteReader) & 255);
        dest[2] = (short) (readByte(byteReader) & 255);
    }

    public static void assignPalettes(final Selection selection, final int i) {
        ByteReader byteReader = Core.openReader(122895);
        Callback callback = selection.callback;
        Anchor anchor = selection.anchor;
        Palette palette = (Palette) elementAt(0, callback);
        Palette anchorPalette = (Palette) elementAt(0, anchor);
        int base = 18;
        if (callback.kind == -7) {
            base = 24;
        }
        Grid grid = (Grid) loadObject(base + i, byteReader);
        palette.grid = grid;

        Core.setFrame(palette.frame, palette);
        anchorPalette.grid = grid;
        Core.setFrame(anchorPalette.frame, anchorPalette);
    }

    public static void fillSlots(final ByteReader byteReader, final int first, final int offset, final int count, final Hud hud) {
        byteReader.index = offset;
        for (int slot = first, last = first + count - 1; slot <= last; ++slot) {
            final Buffer slotBuffer = readBuffer(byteReader, -1);
            final int value = (Integer) loadObject(-1, byteReader);
            Tile tile = new Tile();
            tile.buffer = slotBuffer;
            tile.value = value;
            tile.locked = false;
            Core.soundSlots[slot] = tile;
        }

    }

    private static void updateTrack(final Menu menu) {
        SessionState state = Core.session;

        if (Core.hasTrack(currentKind(Core.session))
                && !canLand(state)) {
            setFlags(currentKind(state), true, menu);
        }
    }

    private static void setFlags(final int kind, final boolean shown, final Menu menu) {
        ByteReader selectTbl = Core.openReader(188439);
        int frame = 0;
        if (kind == 4) {
            frame = 1;
        } else if (kind == 6) {
            frame = 2;
        } else if (kind == 8) {
            frame = 3;
        } else if (kind == 9) {
            frame = 4;
        } else if (kind == 3) {
            frame = 0;
        }

        Palette data = Core.loadPalette(selectTbl, 113);
        Core.setFrame(frame, data);
        Core.setVisible(shown, data);
        Palette data2 = Core.loadPalette(selectTbl, 112);
        if (shown) {
            Core.setFrame(3, data2);
        }

        Core.setVisible(shown, data2);
    }

    public static void setPlayerLoop(final boolean loop, final Score score) {
        synchronized (Core.registry()) {
            score.looping = loop;

            if (score.ticker != null && score.ticker.media != null) {
                Player media = score.ticker.media;
                media.setLoopCount(loop ? -1 : 1);
            }
        }
    }

    public static void stopScore(final Score score) {
        final Ticker ticker = score.ticker;

        if ((ticker != null) && (ticker.media != null)) {
            stopPlayer(score);

            try {
                synchronized (Core.registry()) {
                    score.playing = false;
                    ticker.media.setMediaTime(0L);
                }
            } catch (final Throwable throwable) {
            }
        }
    }

    // Stops the score of every sound slot (sound off, and the MIDlet paused).
    public static void stopScores() {
        for (int i = 0; i < Core.soundSlots.length; i++) {
            stopScore(Core.soundSlots[i].score);
        }
    }

    // Starts a sound slot's sound, resource 27 + the slot (a MIDI file), in a player its score holds, while the sound
    // toggle is on.
    public static void startSound(int slot) {
        if (!isFlagSet(Core.modules.toggle)) {
            return;
        }
        Score score = Core.soundSlots[slot].score;
        try {
            if (score.ticker.media == null) {
                Archive archive = new Archive(new ByteBuffer(27 + slot, 1), 0);
                Core.openPart(0, archive);
                score.ticker.media = javax.microedition.media.Manager.createPlayer(archive.stream, "audio/midi");
            }
            stopScore(score);
            setPlayerLoop(score.looping, score);
            score.ticker.media.start();
            score.playing = true;
        } catch (Throwable throwable) {
        }
    }

    public static void loadTable(final Table table) {
        final short[] data = (short[]) loadObject(20 + Core.randomRange(0, 5), table.reader);
        final Callback callback = Core.loadCallback(Core.openReader(147474), 18);
        final Callback callback2 = Core.loadCallback(Core.openReader(147474), 19);
        short count = Core.count(callback);

        for (int i = 0; i < count; i++) {
            if (elementAt(i, callback) instanceof Icon) {
                Core.applyPalette(data, (Icon) elementAt(i, callback));
            }
        }

        int pick = Core.randomRange(0, 5);
        Core.moveCallback(Core.offsetX[pick], Core.offsetY[pick], callback);
        Core.moveCallback(Core.offsetX[pick], Core.offsetY[pick], callback2);
    }

    public static int currentPoints() {
        SessionState state = Core.session;

        return Core.scaled(getCapacity(state.actors[state.activeIndex].path), state.bonus);
    }

    public static void refreshDisplay(final Entity entity) {
        setEntityFlag(true, entity);
        Link link = Core.findLink(getKeyHandler());
        Group group = link.group;
        SessionState state = Core.session;
        Saver saver = group.saver;
        Core.applySession(state, (Diff) elementAt(0, group), false, saver);
        link.panel.setActive(true);
    }

    public static void releaseSlot(final int i) {
        final Tile tile = Core.soundSlots[i];

        int rewind = 0;

        if (getStatus(tile.buffer) < 0) {
            rewind = 1;
        }

        Buffer slotBuffer = tile.buffer;

        if (rewind == 0) {
            slotBuffer.value = tile.value;
        } else {
            slotBuffer.value = 0;
        }

        slotBuffer.seek(slotBuffer.value, 0);
        releaseStreamSlot(i);
    }

    public static void applyDiffRect(short index, Diff diff, Saver saver) {
        final int origin = diff.originOf(index);
        final short x = (short) (origin >> 16);
        final short y = (short) (origin & 0xFFFF);
        final int extent = diff.extentOf(index);
        final short width = (short) (extent >> 16);
        final short height = (short) (extent & 0xFFFF);

        applyRect(x, y, width, height, saver);
    }

    public static void applyLayer(int i, final Button button) {
        byte style = button.style;
        if (style != 1) {
            if (style != 2) {
                Core.setButtonIcon(i, button);

                if (i < 6) {
                    Core.setButtonChoice(loadScreen(i), button);
                }
            } else {
                Core.setButtonIcon(i, button);
                if (i < 6) {
                    Core.setButtonChoice(loadScreen(i), button);
                }

                Core.setFrame(i, button.badge);
            }
        } else {
            Core.setButtonIcon(i, button);
        }
    }

    public static void setOffsets(short dx, short dy, short width, short height, final ImageRegion image) {
        image.x = (short) (image.originX + dx);
        image.y = (short) (image.originY + dy);
        image.width = width;
        image.height = height;
    }

    private static void clearFlags(final SessionState state) {
        resetSession(state);
        state.phase = 6;
        state.moving = false;
        state.attacking = false;
        state.cursor.mode = 3;
    }

    public static byte readByte(final ByteReader byteReader) {
        final Archive archive = byteReader.archive;
        if (archive.position >= archive.length) {
            close(archive);
            ++archive.part;
            Core.openPart(archive.part, archive);
        }
        final byte[] single = archive.single;
        // read failures are ignored
        try {
            while (true) {
                int read = archive.stream.read(single, 0, 1);
                if (read >= 1) {
                    break;
                }
                if (read < 0) {
                    throw new IOException();
                }
            }
        } catch (Exception e) {
        }
        ++archive.position;
        return single[0];
    }

    public static int readFully(final byte[] array, final int offset, final int count, final Archive archive) {
        int remaining = count;
        final int end = offset + count;
        int chunk;
        do {
            chunk = archive.length - archive.position;
            if (chunk <= 0) {
                close(archive);
                ++archive.part;
                Core.openPart(archive.part, archive);
                chunk = archive.length;
            }

            if (remaining < chunk) {
                chunk = remaining;
            }
            try {
                int done = 0;
                while (true) {
                    done += archive.stream.read(array, end - remaining + done, chunk - done);
                    if (done == chunk) {
                        break;
                    }
                    if (done < 0) {
                        throw new IOException();
                    }
                }
            } catch (Exception ex) {
            }
            archive.position += chunk;
        } while ((remaining -= chunk) > 0);
        return count;
    }

    /**
     * Reads a variable-length value of up to three bytes; the low bit of each byte marks that another follows.
     */
    public static short readVarShort(final ByteReader byteReader) {
        final byte byte1 = readByte(byteReader);
        int value = byte1 >> 1;
        if ((byte1 & 0x1) != 0x0) {
            final byte byte2 = readByte(byteReader);
            value = (((byte2 << 6 & 0xFFFFFF80) | (value & 0x7F)));
            if ((byte2 & 0x1) != 0x0) {
                value = (((readByte(byteReader) << 13 & 0xFFFFC000) | (value & 0x3FFF)));
            }
        }
        return (short) value;
    }

    public static void finishJob(Job job) {
        if (job.pending) {
            ActionRunner runner = Core.game.runner;
            if (Core.state == 0) {
                job.step = advanceJob(job.step, runner);
            }
            job.pending = false;
        }
        job.elapsed = 0;
        Core.display.queue.remove(job.handle);
    }

    public static boolean handleEntityAction(int action, Entity entity) {
        if (entity.type != 2) {
            return performAction(action, entity);
        }
        if (action == 4) {
            SessionState state = Core.session;
            if (isActive(state.actors[state.activeIndex]) && isReady(Core.forEntity(entity))) {
                state.pending = true;
            }
        }
        return performAction(action, entity);
    }

    /**
     * Picks the slot with the lowest (or highest) score-to-total ratio; a random slot when no slot has a total.
     */
    private static int pickExtremeIndex(boolean lowest, Counter counter) {
        int best = Core.randomRange(0, 5);
        int bestRatio;
        if (lowest) {
            bestRatio = 1000;
        } else {
            bestRatio = 0;
        }
        for (int i = 5; i >= 0; i--) {
            short total = counter.totals[i];
            short score = counter.scores[i];
            if (total > 0) {
                int ratio = score * 1000 / total;
                if (lowest && ratio <= bestRatio || !lowest && ratio >= bestRatio) {
                    best = i;
                    bestRatio = ratio;
                }
            }
        }
        return best;
    }

    public static int entityLimit(Entity entity) {
        if (entity.type != 0) {
            int limit = 2;
            if (Core.session.extended) {
                limit = 12;
            }
            return limit;
        }
        SessionState state = Core.session;
        int limit = 2;
        if (state.extended) {
            limit = 12;
        }
        return limit;
    }

    public static void setWidgetExpanded(boolean expanded, Widget widget) {
        Button button = widget.button;
        int param;
        if (expanded) {
            param = 6;
        } else {
            param = 12;
        }
        Core.setOffset(2, (short) param, button);
        boolean positive = button.offset > 0;
        if (positive != expanded) {
            button.offset = (short) -button.offset;
        }
        Core.setVisible(expanded, button.label);
        Core.setVisible(expanded, (Element) button.glyph);
    }

    public static int resolveKind(int kind, Lookup lookup) {
        if (lookup.type != 2) {
            int resolved = kind;
            if (kind == 6) {
                resolved = Core.randomRange(0, 5);
            }
            return resolved;
        }
        int resolved;
        if (kind == 7) {
            resolved = lookup.firstKind;
        } else if (kind == 8) {
            resolved = lookup.secondKind;
        } else {
            resolved = kind;
            if (kind == 6) {
                resolved = Core.randomRange(0, 5);
            }
        }
        return resolved;
    }

    public static void sendCommand(int value, Screen command) {
        int code = command.code;
        Core.game.status.changed = true;
        handlerFor(Core.game.mode).handle(code, value);
        if (code == 15) {
            command.done = true;
        }
    }

    /**
     * Core.scrollAxis returns the new position in the high 16 bits and its fraction in the low 16 bits.
     */
    public static void scrollViewport(short x, short y, short width, short height, Viewport viewport) {
        int horizontal = Core.scrollAxis(Core.scrollX, Core.scrollXFraction, x, width, Core.viewWidth, viewport);
        int vertical = Core.scrollAxis(Core.scrollY, Core.scrollYFraction, y, height, Core.viewHeight, viewport);
        Core.scrollX = (short) (horizontal >> 16);
        Core.scrollY = (short) (vertical >> 16);
        Core.scrollXFraction = (short) (horizontal & 0xffff);
        Core.scrollYFraction = (short) (vertical & 0xffff);
    }

    public static void updateAnchorFrame(Anchor anchor, boolean force) {
        Palette palette = (Palette) elementAt(0, anchor);
        int row = palette.frame / 3;
        if (anchor.enabled && (force || anchor.focused)) {
            if (anchor.pressed) {
                Core.setFrame(row * 3 + 1, palette);
                return;
            }
            Core.setFrame(row * 3 + 0, palette);
            return;
        }
        Core.setFrame(row * 3 + 2, palette);
    }

    public static void showActorFlags(Actor actor, Side side) {
        for (int i = 5; i >= 0; i--) {
            Core.setVisible(actor.flags[i], readEntry(Core.openReader(172053), 120 + side.index * 6 + i));
        }
    }

    public static void updateGauge(int value, Gauge gauge) {
        int target = Core.gaugeTarget(gauge.target, value, gauge);
        Stage stage = stageAt(target);
        int loaded;
        if (stage != null && isLoaded(stage)) {
            loaded = 1;
        } else {
            loaded = 0;
        }
        if (loaded == 0) {
            gauge.label = Core.labelFor(target);
        }
    }

    public static void applyCurrentActor(boolean flag, Layout layout) {
        SessionState state = Core.session;
        Core.placeKind(state.actors[state.activeIndex].state, flag, state, layout);
    }

    /**
     * Reads one row of pixels; with one byte per pixel, two pixels are packed per short, high byte first.
     */
    public static void readPixels(int index, int[] pixels, int offset, short[] image) {
        short header = image[0];
        short bytesPerPixel = image[2];
        short width = image[1];
        int dataStart = 7 + header;
        int pos = Core.pixelOffset(index, image) * bytesPerPixel * width;
        if (bytesPerPixel > 1) {
            pos = (pos >> 1) + dataStart;
        }
        for (int i = 0; i < width; i++) {
            short pixel;
            if (bytesPerPixel == 2) {
                pixel = image[pos];
            } else {
                pixel = (byte) (image[dataStart + (pos >> 1)] >> ((~pos & 1) << 3));
            }
            pos++;
            pixels[i + offset] = pixel;
        }
    }

    public static void resetView(Core core) {
        Hud hud = getHud();
        releaseStreamSlot(29);
        applyCell(29, hud);
        Diff diff = (Diff) elementAt(0, Core.findLink(getKeyHandler()).group);
        Core.setVisible(false, diff);
        applyDiff(diff);
    }

    public static int countActorsOfKind(short kind, SessionState state) {
        int count = 0;
        for (int i = state.actorCount - 1; i >= 0; i--) {
            if (state.actors[i].state == kind) {
                count++;
            }
        }
        return count;
    }

    public static void shiftElements(Callback callback, int axis, short amount) {
        short dx = 0;
        short dy = 0;
        if (axis == 0) {
            dx = amount;
        } else {
            dy = amount;
        }
        for (int i = Core.count(callback) - 1; i >= 0; i--) {
            Element element = elementAt(i, callback);
            moveTo((short) (element.left + dx), (short) (element.top + dy), element);
        }
    }

    public static short[] frameBounds(Frame frame) {
        int[] coords = frame.coords;
        if (frame.offset != 0) {
            return packRect((short) (coords[0] + coords[4]), (short) (coords[1] + coords[5]), (short) (coords[2] + coords[6]), (short) (coords[3] + coords[7]));
        }
        return packRect((short) coords[0], (short) coords[1], (short) coords[2], (short) coords[3]);
    }

    public static void setTabSelected(boolean selected, Tab tab) {
        Core.setVisible(selected, tab.marker);
        Profile choice;
        Grid grid;
        if (selected) {
            choice = tab.activeChoice;
            grid = tab.activeGrid;
        } else {
            choice = tab.idleChoice;
            grid = tab.idleGrid;
        }
        Core.setButtonChoice(choice, tab.control);
        tab.body.background = grid;
        markDirty();
        Core.setVisible(!selected, tab.icon);
        Core.setVisible(selected, tab.content);
    }

    public static int profileValue(short index, Lookup lookup) {
        return Core.offsetOf(Core.offsetOf(16 + index * 2, lookup) + 2, lookup);
    }

    public static boolean isCellAt(int col, int row, Cell cell) {
        short[] bounds = frameBounds(Core.frameAt(cell.col, cell.row));
        if (bounds[0] == col && bounds[1] == row) {
            return true;
        }
        return false;
    }

    public static int isqrt(int value) {
        return (int) Math.sqrt(value);
    }

    public static void alignAttachment(Element element, Attachment attachment) {
        if (element instanceof Anchor) {
            byte kind = ((Anchor) element).kind;
            if (kind == -10 || kind == -11 || kind == -12 || kind == -13) {
                Element frame = attachment.frame;
                short offset = anchorOffset(element);
                short x = frame.left;
                short width = frame.width;
                short height = element.height;
                setBounds(x, offset, width, height, frame);
                resize(width, height, (Element) attachment.overlay);
            }
        }
    }

    public static void applyDiffLayers(short index, Lookup lookup, Diff diff, Saver saver) {
        ByteBuffer[] records = Core.scratch;
        Core.clearRoutes(records, 14);
        int count = Core.collect(lookup, index, (short) -1, records, 7);
        for (int layer = 1; layer <= 6; layer++) {
            for (int i = count - 1; i >= 0; i--) {
                ByteBuffer record = records[i];
                if (getLength(record) > layer) {
                    applyDiffRect(Core.valueAt(layer, record), diff, saver);
                }
            }
            Core.yieldFrame();
        }
    }

    public static void renderButton(short x, short y, short width, short height, int color, Object source, Button button) {
        if (button.style != 1) {
            Core.drawButton(x, y, width, height, color, source, true, button);
            return;
        }
        Core.drawButton(x, y, width, height, color, source, true, button);
    }

    public static int archiveSize(Archive archive) {
        if (archive.mode != 0) {
            int size = 8;
            for (int i = 0; i < archive.length; i++) {
                size += 4 + archive.entries[i].size;
            }
            return size;
        }
        return archive.size;
    }

    /**
     * Linear congruential step on the engine seed.
     */
    public static int nextRandom(boolean small) {
        int seed = Core.game.seed;
        int value;
        if (!small) {
            long next = seed * 214013L + 2531011L;
            value = (int) (next >> 32) & 0x7fffffff;
            Core.game.seed = (int) next;
        } else {
            int next = seed * 214013 + 2531011;
            value = next >> 16 & 0x7fff;
            Core.game.seed = next;
        }
        return value;
    }

    public static void centerInParent(Element element) {
        Element parent = element.parent;
        moveTo((short) (parent.width - element.width >> 1), (short) (parent.height - element.height >> 1), element);
    }

    public static void insertByte(int index, byte value, ByteBuffer buffer) {
        int length = strlen(buffer.data);
        if (index <= length) {
            ensureCapacity(length + 1, buffer);
            for (int i = length + 1; i > index; i--) {
                buffer.data[i] = buffer.data[i - 1];
            }
            buffer.data[index] = value;
        }
    }

    public static void setSwitch(int index, int state, Switcher switcher) {
        if (switcher.states[index] != state) {
            ByteBuffer record = (ByteBuffer) loadObject(3 + state, Core.openReader(147474));
            switcher.states[index] = state;
            Core.setLabelText(record, switcher.targets[index]);
        }
    }

    public static void detach(Attachment attachment) {
        if (attachment.overlay != null) {
            setChild(null, (Element) attachment.overlay);
        }
        attachment.overlay = null;
        if (attachment.content != null) {
            if (isShown(attachment.content)) {
                if (attachment.frame != null) {
                    Core.setVisible(false, attachment.frame);
                }
                Element frame = attachment.frame;
                if (frame != null) {
                    setChild(null, frame);
                }
            }
            removeTree(attachment.content);
            attachment.content = null;
        }
    }

    public static void resetScroll() {
        Core.originX = (short) (Core.originX - Core.marginX - (Core.viewWidth - Core.screenWidth) * Core.scaleX / 100);
        Core.originY = (short) (Core.originY - Core.marginY - Core.scaleY * (Core.viewHeight - Core.screenHeight) / 100);
        Core.screenWidth = 240;
        Core.screenHeight = 306;
    }

    public static boolean isPresent(ByteBuffer value) {
        if (strlen(value.data) > 0 && !sameBytes(Core.text("NULL"), value) && !sameBytes(Core.text("null"), value)) {
            return true;
        }
        return false;
    }

    public static void setTarget(ImageRegion target, Mover mover) {
        mover.target = target;
        if (mover.target != null && !mover.moving && !mover.locked) {
            moveTo(mover.target.x, mover.target.y, mover);
        }
    }

    public static void selectTab(int index, Roster roster, Panel tabSet) {
        int count = roster.count;
        for (int i = 0; i < count; i++) {
            Tab tab = tabSet.tabs[i];
            if (tab.marker.visible) {
                setTabSelected(false, tab);
            }
        }
        setTabSelected(true, tabSet.tabs[index]);
    }

    public static void showCaption(Caption caption) {
        Core.setLabelText(caption.texts[Core.session.activeIndex], caption.label);
    }

    public static int currentKind(SessionState state) {
        return resolveKind(state.actors[state.activeIndex].state, state.lookup);
    }

    public static void resetActor(int kind, int health, int owner, Actor actor) {
        actor.state = 0;
        actor.counter = 0;
        actor.health = health;
        actor.target = 0;
        actor.maxHealth = health;
        actor.timer = 0;
        actor.kind = kind;
        for (int i = 0; i < 6; i++) {
            actor.flags[i] = false;
        }
        actor.owner = owner;
        Core.clearPath(actor.path);
    }

    public static int gridOffset(Grid grid, byte glyph, boolean compact, boolean alternate, boolean primary, Metrics style) {
        short[] offsets = grid.offsets;
        int index = lookupByte(Core.drawnChar(glyph, alternate, style), style);
        int result;
        if (index == 255) {
            result = 0;
        } else {
            int base = index << 3;
            if (alternate && primary) {
                result = offsets[base + 2];
            } else {
                result = offsets[base + 6];
            }
            if (!compact) {
                result += offsets[base + 4];
            }
        }
        return result;
    }

    public static void placeActor(Actor actor, int x, int y, int size, Layout layout) {
        int offset;
        if (actor.target == actor.state) {
            offset = size;
        } else {
            offset = 0;
        }
        placeActorAt(actor, x, offset, y, size, layout);
    }

    public static void syncFrame(boolean apply, Frame frame, Cursor cursor) {
        if (apply) {
            syncCursor(Core.frameLeft(frame), frameTop(frame), cursor);
            markDirty();
            return;
        }
        frame.coords[4] = cursor.col;
        frame.coords[5] = cursor.row;
    }

    public static boolean isCurrentActor(Actor actor, SessionState state) {
        if (actorIndex(state.currentIndex) == actor.state) {
            return true;
        }
        return false;
    }

    /**
     * Object index of the reader's resource (see Core.openReader); -1 takes the object at the reader's index and
     * moves the index on. Objects are read in order up to the one asked for.
     */
    public static Object loadObject(int index, ByteReader reader) {
        if (index < 0) {
            index = reader.index++;
        }
        while (reader.readCount <= index) {
            readValue((byte) 0, true, false, reader);
        }
        return reader.objects[index];
    }

    public static Buffer readBuffer(ByteReader reader, int index) {
        return (Buffer) loadObject(index, reader);
    }

    public static Element readEntry(ByteReader reader, int index) {
        return (Element) loadObject(index, reader);
    }

    public static Profile loadScreen(int index) {
        return Core.registry().choices[index];
    }

    public static ByteBuffer concat(ByteBuffer first, ByteBuffer second) {
        int length = strlen(first.data);
        int added = strlen(second.data);
        ByteBuffer text = new ByteBuffer(first, 1);
        ensureCapacity(length + added, text);
        System.arraycopy(second.data, 0, text.data, length, added);
        text.data[length + added] = 0;
        return text;
    }

    public static short[] packRect(short x, short y, short width, short height) {
        return new short[] {x, y, width, height};
    }

    public static short frameTop(Frame frame) {
        return frameBounds(frame)[1];
    }

    public static boolean isActive(Actor actor) {
        return actor.health > 0;
    }

    public static boolean isShown(Element element) {
        return element.visible && element.attached;
    }

    public static Stage stageAt(int index) {
        return Core.registry().stages[index];
    }

    public static short sumStats(Counter counter) {
        short total = 0;
        for (int i = 0; i < 6; i++) {
            total += counter.totals[i];
        }
        return total;
    }

    public static void placeActorAt(Actor actor, int x, int offset, int y, int size, Layout layout) {
        int[] bounds = layout.bounds;
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = size;
        bounds[3] = size;
        bounds[4] = offset;
        layout.expanded = offset;
        markDirty();
    }

    public static int actorIndex(int index) {
        return Core.session.actors[index].state;
    }

    public static int advanceJob(int step, ActionRunner runner) {
        return step + 1;
    }

    public static short anchorOffset(Element element) {
        return (short) (element.top + element.height);
    }

    public static void applyRect(short x, short y, short width, short height, Saver saver) {
        short[] dirty = saver.dirty;
        if (dirty[2] <= dirty[0] || dirty[3] <= dirty[1]) {
            dirty[0] = x;
            dirty[1] = y;
            dirty[2] = (short) (x + width);
            dirty[3] = (short) (y + height);
        } else {
            dirty[0] = (short) Math.min(dirty[0], x);
            dirty[1] = (short) Math.min(dirty[1], y);
            dirty[2] = (short) Math.max(dirty[2], x + width);
            dirty[3] = (short) Math.max(dirty[3], y + height);
        }
        markDirty();
    }

    public static void resize(short width, short height, Element element) {
        setBounds(element.left, element.top, width, height, element);
    }

    public static Screen handlerFor(int mode) {
        return Core.registry().handlers[mode];
    }

    public static void syncCursor(short col, short row, Cursor cursor) {
        cursor.col = col;
        cursor.row = row;
    }

    // A step takes input once it has an opcode.
    public static boolean isReady(Core step) {
        return step.opcode != 0;
    }

    public static int countSlots(final Entity entity) {
        if (entity.kind != 0) {
            int code;
            if (Core.session.finished) {
                code = 20;
            }
            else {
                code = 11;
            }
            return code;
        }
        final SessionState session = Core.session;
        final int single = (session.variant == 1) ? 1 : 0;
        int code = 4;
        if (Core.isScoring(currentPoints()) && !canLand(session)) {
            if (single != 0) {
                code = 18;
            }
            else {
                code = 19;
            }
        }
        if (Core.canMove(session) && (single != 0 || canAdvance(session))) {
            code = 11;
        }
        return code;
    }

    public static void applyLevel(final int x, final int y, final boolean open, final boolean keepTarget, final Screen screen) {
        final short[] position = copyPair(Core.centerOf(screen.width, screen.height));
        if (x == position[0] && y == position[1]) {
            return;
        }
        final int[] tile = Core.tileAt(x, y, Core.board.layout[2]);
        final int[] target = Core.targetOf(Core.board.layout);
        if (keepTarget) {
            target[0] = x;
            target[1] = y;
        }
        Core.scrollTo(tile);
        moveTo((short)x, (short)y, screen);
        Core.camera.board = Core.board;
        if (open && !screen.visible) {
            screen.open();
        }
    }

    public static void applyPanelMode(final Anchor anchor, final int side, final Panel panel) {
        final ByteReader reader = Core.openReader(131088);
        final Hud handler = getHud();
        int transition;
        if (side == 1) {
            transition = 2;
            resetTransition(2);
            final Frames frame = getFrames(reader, 54);
            frame.owner = anchor;
            frame.offset = 0;
            final Element previous = panel.primary;
            if (previous != null) {
                moveTo((short)66, previous.top, previous);
            }
            panel.primary = anchor;
            moveTo((short)96, anchor.top, anchor);
            final Palette first = Core.paletteAt(70);
            final Palette second = Core.paletteAt(71);
            Core.setVisible(false, first);
            Core.setVisible(false, second);
        }
        else {
            transition = 3;
            resetTransition(3);
            final Frames frame = getFrames(reader, 55);
            frame.owner = anchor;
            frame.offset = 0;
            if (panel.secondary != null) {
                moveTo((short)96, panel.secondary.top, panel.secondary);
            }
            panel.secondary = anchor;
            moveTo((short)66, anchor.top, anchor);
        }
        Core.startTransition(transition, 65536, 0, false, handler);
    }

    // Packs the lowest start and highest end of the listed elements along one axis (0 = horizontal).
    public static int rangeOf(final Callback list, final int axis) {
        final short count = Core.count(list);
        short start = 0;
        short end = 0;
        if (count > 0) {
            final Element first = elementAt(0, list);
            final short position = (axis == 0) ? first.left : first.top;
            final short extent = (axis == 0) ? first.width : first.height;
            start = position;
            end = (short)(position + extent);
        }
        for (int i = count - 1; i > 0; --i) {
            final Element element = elementAt(i, list);
            final short position = (axis == 0) ? element.left : element.top;
            final short extent = (axis == 0) ? element.width : element.height;
            short low = position;
            if (start < position) {
                low = start;
            }
            start = low;
            short high = (short)(position + extent);
            if (end > high) {
                high = end;
            }
            end = high;
        }
        return Core.packRange(start, end);
    }

    private static boolean openUrl(final ByteBuffer key, final boolean deferred, final View view) {
        final ByteBuffer url = Core.property(key);
        if (!sameBytes(Core.text("NULL"), url) && url.data[0] != 0) {
            final trivialpursuit midlet = Core.midlet;
            final String address = Core.substring(url, 0, strlen(url.data));
            boolean started = false;
            final ByteBuffer setting = Core.property(Core.text("Browser-Launch-Enabled"));
            final String launchEnabled = Core.substring(setting, 0, strlen(setting.data));
            if (launchEnabled != null && launchEnabled.equals("1")) {
                try {
                    if (deferred) {
                        midlet.pendingLaunch = true;
                        midlet.pendingUrl = address;
                        Core.quit(midlet);
                    }
                    else if (midlet.platformRequest(address)) {
                        Core.quit(midlet);
                    }
                    started = true;
                }
                catch (Throwable t) {}
            }
            return started;
        }
        return false;
    }

    private static byte finishRound(final Core core) {
        final byte result = Core.endRound(core);
        Core.timeoutStart = -1;
        final Link link = Core.findLink(getKeyHandler());
        final Sprite sprite = link.sprite;
        sprite.label.value = Core.session.roll;
        markDirty();
        final Hud handler = getHud();
        Core.setVisible(true, sprite);
        Core.toggle(5, true);
        Core.startTransition(27, 65536, 0, false, handler);
        Core.startTransition(29, 65536, 0, true, handler);
        Core.focus(link.target);
        return result;
    }

    public static void applyButtonRow(final int button, final Core core) {
        final byte screenId = core.screenId;
        if (screenId == 28) {
            final Brush brush = Core.findLink(getKeyHandler()).brush;
            int code = 19;
            if (button == 0) {
                code = 9;
            }
            else if (button == 8) {
                code = 14;
            }
            else if (button == 2) {
                code = 13;
            }
            Core.setBrushType(code, 0, brush);
        }
        else if (screenId == 8) {
            final Brush brush = Core.findLink(getKeyHandler()).brush;
            int code = 19;
            if (button == 3) {
                code = 15;
            }
            else if (button == 4) {
                code = 18;
            }
            else if (button == 7) {
                code = 16;
            }
            else if (button == 5) {
                code = 17;
            }
            else if (button == 6) {
                code = 8;
            }
            Core.setBrushType(code, 0, brush);
        }
        else {
            final Brush brush = Core.findLink(getKeyHandler()).brush;
            int code = 19;
            if (button == 1) {
                code = 10;
            }
            else if (button == 9) {
                code = 11;
            }
            Core.setBrushType(code, 0, brush);
        }
    }

    public static void setFlagged(final boolean on, final Toggle toggle) {
        final boolean current = isFlagSet(toggle);
        final boolean animating = Core.isAnimating(toggle);
        if (animating || on != current) {
            final Hud handler = getHud();
            final Frames frame = getFrames(Core.openReader(147474), 224);
            if (frame.owner != toggle && isNotDone(18)) {
                Core.finishTransition(18, handler);
            }
            frame.owner = toggle;
            frame.offset = 0;
            int toggleState;
            if (on) {
                toggleState = 3;
            }
            else {
                toggleState = 2;
            }
            toggle.state = toggleState;
            final int speed = on ? 65536 : -65536;
            if (animating) {
                animateToggle(18, speed);
                return;
            }
            toggle.setOn(on);
            Core.startTransition(18, speed, 0, false, handler);
        }
    }

    private static ByteBuffer trimSpaces(final ByteBuffer source) {
        final ByteBuffer trimmed = new ByteBuffer(source, 1);
        while (strlen(trimmed.data) > 0 && trimmed.data[0] == 32) {
            Core.deleteRange(0, 1, trimmed);
        }
        for (int last = strlen(trimmed.data) - 1; last >= 0 && trimmed.data[last] == 32; last = strlen(trimmed.data) - 1) {
            Core.deleteRange(last, 1, trimmed);
        }
        return trimmed;
    }

    private static void readBranch(final Record decoder, final Branch branch) {
        switch (branch.type) {
            case 3: {
                if (decoder.hasData) {
                    branch.value = readInt(decoder);
                    branch.limit = readInt(decoder);
                    branch.position = readInt(decoder);
                    branch.direction = Core.readByte(decoder);
                    break;
                }
                break;
            }
            case 1: {
                final Branch[] parts = branch.parts;
                if (decoder.hasData) {
                    for (int i = 0; i >= 0; --i) {
                        readBranch(decoder, parts[i]);
                    }
                    branch.value = readInt(decoder);
                    break;
                }
                break;
            }
            default: {
                if (decoder.hasData) {
                    branch.value = readInt(decoder);
                    branch.direction = readInt(decoder);
                    final Branch[] children = branch.children;
                    if (decoder.hasData) {
                        for (int i = 0; i < 6; ++i) {
                            readBranch(decoder, children[i]);
                        }
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    private static void readPicture(final ByteReader reader, final Picture picture) {
        final ImageData image = (ImageData)readValue((byte)(-20), true, false, reader);
        picture.width = image.width;
        picture.height = image.height;
        loadImage(image.data, (byte[])readValue((byte)3, false, false, reader), picture);
        picture.data = null;
    }

    public static void setScreenShown(final boolean visible, final Screen screen) {
        if (screen.visible != visible) {
            screen.visible = visible;
            if (visible) {
                applyAction(screen.pressedAction, true, screen);
                final short[] saved = screen.savedPosition;
                final short[] center = Core.centerOf(screen.width, screen.height);
                saved[0] = center[0];
                saved[1] = center[1];
                screen.refresh();
            }
            else if (!tryMoveTo(viewX(Core.camera), Core.viewY(Core.camera), screen)) {
                applyLevel(viewX(Core.camera), Core.viewY(Core.camera), true, true, screen);
            }
        }
    }

    public static void applyDiff(final Diff diff) {
        final ByteBuffer current = diff.current;
        final ByteBuffer previous = diff.previous;
        for (int i = previous.count - 1; i >= 0; --i) {
            final int value = current.values[i];
            if (value != previous.values[i]) {
                Core.display.frame.dirty = true;
                previous.values[i] = value;
            }
        }
    }

    public static int pickBlock(final SessionState session) {
        final Slot slot = session.slots[session.activeSlot];
        final short square = slot.square;
        int roll = Core.randomRange(1, 6);
        if (Core.hasAllWedges(session) && slot.penalty <= 0) {
            final boolean onRing = square != 0 && square < 31;
            if (!onRing) {
                final short spoke = (short)(square - 31);
                if (spoke < 0 || spoke % 7 != 0) {
                    session.roll = roll;
                    return roll;
                }
            }
            if (Core.randomRange(0, 9999) < 1633) {
                roll = rollToHub(square);
            }
        }
        session.roll = roll;
        return roll;
    }

    private static void readLabel(final ByteReader reader, final Label label) {
        readFrameBounds(reader, label);
        label.text = (ByteBuffer)readValue((byte)7, false, false, reader);
        label.length = strlen(label.text.data);
        label.font = (Context)readValue((byte)19, false, false, reader);
        label.style = Core.readInt(reader);
        nextShort(reader);
        label.wrapped = (Core.readInt(reader) != 0);
        wrapLines(label);
    }

    private static void resetToFirstRound(final SessionState session) {
        session.round = 0;
        resetCounters(session);
        session.turn = 0;
        session.step = 0;
        if (session.controller != 1) {
            Core.startTurn(session);
        }
        else {
            clearFlags(session);
        }
        session.moved = false;
        Core.reset(session.markers);
        final int count = session.slotCount;
        for (int i = 0; i < count; ++i) {
            final int size = session.boardSize;
            final Slot slot = session.slots[i];
            resetToStart(size, count - i - 1, slot.token, slot);
        }
    }

    public static int probeSide(final short square, final Lookup lookup) {
        final int offset = Core.offsetOf(16 + square * 2, lookup) + 4;
        byte side = lookup.data[offset];
        final int kind = Core.kindAt(square, lookup);
        if (kind == 7 && lookup.firstKind == 6) {
            return 2;
        }
        if (kind == 8 && lookup.secondKind == 6) {
            side = 8;
        }
        return side;
    }

    public static void setLadder(final int selected, final Ladder ladder) {
        final int previous = ladder.selected;
        if (previous != -1) {
            for (int i = 0; i <= previous; ++i) {
                final Element element = ladder.items[i];
                moveTo((short)(element.left + 16), element.top, element);
            }
        }
        ladder.selected = selected;
        for (int i = 0; i <= selected; ++i) {
            final Element element = ladder.items[i];
            moveTo((short)(element.left - 16), element.top, element);
        }
        for (int i = 0; i < 4; ++i) {
            final Label label = Core.labelAt(Core.openReader(172053), 79 + i);
            Core.setVisible(i == selected, label);
        }
    }

    // Reads up to count words from the cursor, each trimmed of surrounding spaces.
    public static ByteBuffer[] readWords(final StreamCursor cursor, final int count, final Scope scope) {
        ByteBuffer[] words = null;
        if (count > 0) {
            words = new ByteBuffer[count];
            int next = 0;
            while (next < count) {
                int found;
                if (cursor.source.data[cursor.position] != 0) {
                    int index = cursor.position;
                    while (true) {
                        if (cursor.source.data[index] == 0) {
                            found = 0;
                            break;
                        }
                        if (!Core.isSeparator(cursor.source.data[index], cursor)) {
                            found = 1;
                            break;
                        }
                        ++index;
                    }
                }
                else {
                    found = 0;
                }
                if (found == 0) {
                    return words;
                }
                words[next++] = new ByteBuffer(trimSpaces(Core.nextWord(cursor)), 1);
            }
        }
        return words;
    }

    public static void setCellValue(final int high, final int low, final Cell cell) {
        final int previous = cell.value;
        cell.value = (high << 4 | low);
        if (previous == cell.value) {
            return;
        }
        final Callback list = cell.list;
        if (list == null) {
            return;
        }
        final int size = Core.count(list);
        int position;
        for (position = size - 1; elementAt(position, list) != cell && position > 0; --position) {}
        if (cell.value < previous) {
            for (int i = 0; i < position; ++i) {
                final Cell other = (Cell)elementAt(i, list);
                if (other.value > cell.value) {
                    linkNodes(cell, other, list);
                    return;
                }
            }
        }
        else {
            for (int i = size - 1; i > position; --i) {
                final Cell other = (Cell)elementAt(i, list);
                if (other.value < cell.value) {
                    Core.insertAfter(cell, other, list);
                    return;
                }
            }
        }
    }

    public static void setEntityFlag(final boolean active, final Entity entity) {
        if (entity.kind != 2) {
            entity.active = active;
            return;
        }
        if (active) {
            entity.wasPaused = Core.isPaused();
            setGroup(false, Core.match.runner);
        }
        else {
            Core.setPaused(entity.wasPaused);
        }
        entity.active = active;
    }

    public static int countWords(final StreamCursor cursor) {
        int count = 0;
        for (int i = 1; i < strlen(cursor.source.data) - cursor.position + 1; ++i) {
            if ((Core.isSeparator(cursor.source.data[cursor.position + i], cursor) || cursor.source.data[cursor.position + i] == 0) && !Core.isSeparator(cursor.source.data[cursor.position + i - 1], cursor)) {
                ++count;
            }
        }
        return count;
    }

    public static boolean applyAction(final int action, final boolean released, final Screen screen) {
        if (action == 0) {
            return false;
        }
        if (action == 24) {
            if (!released) {
                final Region light = Core.display.light;
                setBrightness((short)(light.level + 51), light);
            }
            return true;
        }
        if (action == 25) {
            if (!released) {
                final Region light = Core.display.light;
                setBrightness((short)(light.level - 51), light);
            }
            return true;
        }
        int mapped = action;
        if (screen.actionMap[action] != 0) {
            mapped = screen.actionMap[action];
        }
        final int pressed = screen.pressedAction;
        final Element target = screen.target;
        if (released) {
            if (pressed == action) {
                screen.pressedAction = 0;
                dispatchEvent(target, -121, mapped, target);
            }
            else if (screen.repeat) {
                applyAction(pressed, true, screen);
            }
        }
        else if (pressed != 0) {
            applyAction(pressed, true, screen);
            if (!screen.repeat) {
                applyAction(action, false, screen);
            }
        }
        else {
            screen.pressedAction = action;
            screen.holdTime = Integer.MAX_VALUE;
            dispatchEvent(target, -120, mapped, target);
            if (screen.target == target) {
                dispatchEvent(target, -119, mapped, target);
            }
        }
        return true;
    }

    public static void loadIndex(final Index index) {
        if (index.archive == null) {
            index.archive = new Archive(index.name, 0);
            Core.openPart(0, index.archive);
            final ByteReader reader = new ByteReader();
            reader.archive = index.archive;
            Core.readInt(reader);
            Core.readInt(reader);
            final short count = nextShort(reader);
            index.offsets = new int[count + 1];
            for (int i = 0; i < count; ++i) {
                index.offsets[i] = Core.readInt(reader);
            }
        }
    }

    public static void readSlot(final Record decoder, final Slot slot) {
        if (decoder.hasData) {
            slot.square = Core.readShort(decoder);
            slot.category = Core.readByte(decoder);
            slot.lastSquare = Core.readShort(decoder);
            slot.lastCategory = Core.readByte(decoder);
            slot.startSquare = Core.readShort(decoder);
            slot.startCategory = Core.readByte(decoder);
            slot.penalty = Core.readByte(decoder);
            final boolean[] wedges = slot.wedges;
            readInt(decoder);
            for (int i = 0; i < 6; ++i) {
                wedges[i] = (Core.readByte(decoder) == 1);
            }
            slot.token = Core.readByte(decoder);
            if (hasExtras(slot)) {
                Core.readExtras(decoder, slot.extras);
            }
        }
    }

    // Stores one row of samples into the packed table; entries are 16 bits or two 8-bit halves per short.
    public static void setRow(final int row, final short header, final int[] samples, final short[] table) {
        table[7 + row] = header;
        for (int i = 0; i < table[1]; ++i) {
            samples[i] >>= -table[3];
        }
        final int base = 7 + table[0];
        final short width = table[2];
        int index = row * (width * table[1]);
        if (width > 1) {
            index = (index >> 1) + base;
        }
        for (int i = 0; i < table[1]; ++i) {
            final int sample = samples[i];
            if (width == 2) {
                table[index] = (short)sample;
            }
            else {
                final int slot = base + (index >> 1);
                table[slot] = (short)(table[slot] & 255 << ((index & 0x1) << 3) | (sample & 0xFF) << ((~index & 0x1) << 3));
            }
            ++index;
        }
    }

    public static void applyCode(final int code, final Core core) {
        int selection;
        if (core.screenId != 14) {
            int choice = 0;
            final SessionState session = Core.session;
            if (!isFlagSetSlot(session.slots[session.activeSlot])) {
                choice = code;
            }
            else if (isSpecial(core)) {
                choice = 2;
            }
            selection = choice;
        }
        else {
            selection = code;
        }
        setCellValue(0, selection, getKeyHandler().cell);
    }

    public static byte pollTimeoutFlag(final Core core) {
        int expired = 0;
        if (Core.isFinished(28, getHud())) {
            resetTransition(28);
            Core.timeoutStart = Core.now();
            applyCode(0, core);
        }
        if (Core.timeoutStart != -1 && Core.now() - Core.timeoutStart > 500) {
            expired = 1;
        }
        return (byte)expired;
    }

    private static void writeSlot(final Record decoder, final Slot slot) {
        Core.writeShort(slot.square, decoder);
        writeByte(slot.category, decoder);
        Core.writeShort(slot.lastSquare, decoder);
        writeByte(slot.lastCategory, decoder);
        Core.writeShort(slot.startSquare, decoder);
        writeByte(slot.startCategory, decoder);
        writeByte(slot.penalty, decoder);
        final boolean[] wedges = slot.wedges;
        writeInt(6, decoder);
        for (int i = 0; i < 6; ++i) {
            if (wedges[i]) {
                writeByte((byte)1, decoder);
            }
            else {
                writeByte((byte)0, decoder);
            }
        }
        writeByte(slot.token, decoder);
        if (hasExtras(slot)) {
            Core.writeExtras(decoder, slot.extras);
        }
    }

    private static void addCounts(final boolean counted, final int category, final boolean correct, final boolean skipped, final Counter counter) {
        final int[] streaks = counter.streaks;
        final Counter totals = counter.base;
        if (correct) {
            ++totals.scores[category];
        }
        ++totals.totals[category];
        if (!skipped) {
            ++totals.capacity;
        }
        if (correct) {
            ++streaks[2];
            if (streaks[2] > streaks[3]) {
                streaks[3] = streaks[2];
            }
        }
        else {
            streaks[2] = 0;
        }
        if (counted) {
            ++streaks[1];
        }
    }

    public static boolean canLand(final SessionState session) {
        final int points = currentPoints();
        if (Core.isScoring(currentPoints()) && (Core.isEligible(session.slots[session.activeSlot].square, session.lookup) || points == 6 || points == 9)) {
            return true;
        }
        return false;
    }

    public static int probeKindCost(final short square, final Lookup lookup) {
        int cost;
        if (lookup.format != 2) {
            cost = (Core.squareKinds[square / 10] >> (square % 10) * 3 & 0x7);
        }
        else {
            final int kind = Core.kindAt(square, lookup);
            cost = kind;
            if (kind == 7) {
                cost = lookup.firstKind;
            }
            else if (kind == 8) {
                cost = lookup.secondKind;
            }
        }
        return cost;
    }

    public static void releaseBranch(final boolean force, final Branch branch) {
        final Chunk owned = branch.chunk;
        if (owned != null && isKept(owned)) {
            boolean release = force;
            if (!force) {
                final int neighbour = Core.neighbourOf(branch.direction, branch.position, branch);
                if (branch.direction != 6) {
                    final Chunk other = chunkAt(neighbour);
                    release = (other != null && isKept(other));
                }
                else {
                    release = false;
                }
            }
            if (release) {
                Core.release(owned);
            }
        }
        branch.chunk = null;
    }

    private static int codeFor(final byte value) {
        final int unsigned = value & 0xFF;
        int code;
        if (value == 0) {
            code = 14;
        }
        else if (value != 32 && value != 29 && value != -83 && value != 9) {
            if (value != 13 && value != 10 && value != 13) {
                if (value == 31) {
                    code = 32;
                }
                else if (value == 13) {
                    code = 30;
                }
                else if (unsigned <= 47) {
                    code = 2180;
                }
                else if (unsigned <= 57) {
                    code = 1156;
                }
                else if (unsigned <= 64) {
                    code = 2180;
                }
                else if (unsigned <= 90) {
                    code = 644;
                }
                else if (unsigned <= 96) {
                    code = 2180;
                }
                else if (unsigned <= 122) {
                    code = 644;
                }
                else if (unsigned <= 191) {
                    code = 2180;
                }
                else if (unsigned <= 255) {
                    code = 644;
                }
                else {
                    code = 2180;
                }
            }
            else {
                code = 30;
            }
        }
        else {
            code = 14;
        }
        return code;
    }

    public static void restartFrom(final Core core) {
        final Hud handler = getHud();
        applyCode(0, core);
        resetTransition(27);
        Core.finishTransition(27, handler);
        Core.startTransition(28, 65536, 0, false, handler);
        Core.refresh();
        setFlag(4);
        restartGame(core);
    }

    // The frame table the reader holds at index id (a blank one where the data has none).
    public static Frames getFrames(ByteReader reader, int id) {
        if (reader.objects[id] == null) {
            reader.objects[id] = new Frames();
        }
        return (Frames) reader.objects[id];
    }

    // A big-endian 16-bit value.
    public static short nextShort(ByteReader reader) {
        return (short) (readByte(reader) << 8 | readByte(reader) & 0xFF);
    }

    // The roll that takes a player from a spoke square or a headquarters straight to the hub.
    private static int rollToHub(short square) {
        if (square < 31) {
            return (square - 1) % 5 + 1;
        }
        return 6;
    }

    // On or turning on.
    public static boolean isFlagSet(Toggle toggle) {
        return (toggle.state & 1) != 0;
    }

    public static boolean hasExtras(Slot slot) {
        return slot.extras != null;
    }

    public static boolean isFlagSetSlot(Slot slot) {
        return slot.flags[0] != 0;
    }

    // Whether transition id is running.
    public static boolean isNotDone(int id) {
        return Core.transitionSpeed[id] != 0 && !Core.isFinished(id, getHud());
    }

    // Stops transition id back at its start.
    public static void resetTransition(int id) {
        Core.transitionSpeed[id] = 0;
        Core.transitionOffset[id] = 0;
    }

    // Goes on with transition id from where it is, at the new speed.
    public static void animateToggle(int id, int speed) {
        Core.transitionOffset[id] = Core.transitionAt(id);
        Core.transitionStart[id] = Core.now();
        Core.transitionSpeed[id] = speed;
    }

    public static int viewX(View view) {
        return view.x;
    }

    // Puts the player's token back on its start square, in turn order index.
    public static void resetToStart(int size, int index, byte token, Slot slot) {
        slot.square = slot.startSquare;
        slot.category = slot.startCategory;
        slot.order = index;
    }

    // Moves the screen to x, y when that lies on the board.
    public static boolean tryMoveTo(int x, int y, Screen screen) {
        final int[] size = Core.board.layout[0];
        if (x < 0 || y < 0 || x >= size[0] || y >= size[1]) {
            return false;
        }
        moveTo((short) x, (short) y, screen);
        return true;
    }

    // Whether the chunk is still kept.
    public static boolean isKept(Chunk chunk) {
        for (int i = 0; i < Core.chunks.length; i++) {
            if (Core.chunks[i] == chunk) {
                return true;
            }
        }
        return false;
    }

    // Maps the trimmed, lower-cased "MG_Impl" property to the index of the matching name in the meter.
    public static int implementationIndex(Meter meter) {
        ByteBuffer name = new ByteBuffer(Core.property(Core.text("MG_Impl")), 1);
        int length = strlen(name.data);
        int start = 0;
        int end = length - 1;
        // skip leading and trailing spaces and tabs
        for (; start < length && (name.data[start] == ' ' || name.data[start] == '\t'); start++) {}
        for (; end > start && (name.data[end] == ' ' || name.data[end] == '\t'); end--) {}
        int trimmedLength = end - start + 1;
        int count = trimmedLength;
        int fullLength = strlen(name.data);
        ByteBuffer trimmed;
        if (start >= fullLength) {
            trimmed = new ByteBuffer(1);
        } else {
            int available = fullLength - start;
            if (trimmedLength < 0 || trimmedLength > available) {
                count = available;
            }
            trimmed = new ByteBuffer(name, start, count, 1);
        }
        Core.copyInto(trimmed, name);
        int lowerLength = strlen(name.data);
        for (int i = 0; i < lowerLength; i++) {
            byte c = name.data[i];
            if (c >= 'A' && c <= 'Z') {
                name.data[i] = (byte) (c - 'A' + 'a');
            }
        }
        if (sameBytes(meter.primary, name)) {
            return 0;
        }
        if (sameBytes(meter.secondary, name)) {
            return 1;
        }
        if (sameBytes(meter.tertiary, name)) {
            return 2;
        }
        if (sameBytes(meter.quaternary, name)) {
            return 3;
        }
        return 0;
    }

    public static Element copyElement(Element src) {
        if (src == null) return null;

        Element copy = null;
        if (src instanceof Callback) {
            Callback srcN = (Callback) src;
            Callback dstN;
            if (srcN instanceof Anchor) {
                Anchor srcA = (Anchor) srcN;
                Anchor dstA = new Anchor();
                dstN = dstA;
                Core.setTarget(srcA.target, dstA);
                dstA.direction = srcA.direction;
                dstA.spacing = srcA.spacing;
            } else {
                dstN = new Callback();
            }

            copy = dstN;
            dstN.layout = srcN.layout;

            applyRange(srcN.scrollX, srcN.scrollY, dstN);

            dstN.alignment = srcN.alignment;
            int i = Core.count(srcN) - 1;
            while (i >= 0) {
                addChild(dstN, copyElement(elementAt(i, srcN)));
                i--;
            }
        } else if (src instanceof Label) {
            Label srcL = (Label) src;
            Label dstL = new Label();
            copy = dstL;

            setStyle(srcL.style, dstL);

            byte idx = srcL.fontIndex;
            if (dstL.fontIndex != idx) {
                dstL.fontIndex = idx;
                markDirty();
            }

            Core.setImage(srcL.image, dstL);

            ByteBuffer text = srcL.text;
            if (text != null) {
                text = new ByteBuffer(text, 1);
            }

            Core.setLabelText(text, dstL);
        } else if (src instanceof Icon) {
            Icon srcI = (Icon) src;
            Icon dstI = new Icon();
            copy = dstI;
            Core.setSprite(srcI.sprite, dstI);
        }

        moveTo(src.left, src.top, copy);
        resize(src.width, src.height, copy);
        Core.copyFlags(src.flags, copy);
        applyBounds(src.bounds, copy);

        return copy;
    }

    public static int hintIndex(Core core) {
        byte type = (byte) core.opcode;
        if (type != 28) {
            if (type != 8) {
                int hint = 12;
                SessionState session = Core.session;
                if (Core.isTimed(session)) {
                    if (session.phase == 1) {
                        hint = 9;
                    }
                } else {
                    if (Core.kindAt(session.slots[session.activeSlot].target, session.lookup) == 1) {
                        hint = 1;
                    }
                }
                return hint;
            }
            int hint = 12;
            int phase = Core.session.phase;
            if (phase == 4) {
                hint = 3;
            } else if (phase == 6) {
                hint = 4;
            } else if (phase == 9) {
                hint = 7;
            } else if (phase == 3) {
                hint = 5;
            } else if (phase == 8) {
                hint = 6;
            }
            return hint;
        }
        SessionState session = Core.session;
        int hint = 12;
        if (Core.isComplete(session)) {
            hint = 0;
        } else {
            Slot slot = Core.getCurrent();
            Lookup map = lookupFor(Core.session);
            boolean flagged = (slot.flags[0] & 4) != 0;
            if (!flagged) {
                hint = 2;
            } else {
                boolean found = false;
                for (short cell = (short) (Core.cellCount(map) - 1); cell >= 0; cell--) {
                    int cellType = Core.kindAt(cell, map);
                    if (cellType == 7 || cellType == 8) {
                        found = true;
                    }
                }
                if (found) {
                    hint = 8;
                }
            }
        }
        return hint;
    }

    public static void layoutGrid(TokenLayer parent) {
        SessionState session = Core.session;

        int layoutMode = session.layoutMode;
        int rows = Core.session.slotCount;

        // ---- upper cells (66 .. 66+rows-1) ----
        for (int r = rows - 1; r >= 0; --r) {
            Cell top = parent.topCells[r];

            // attach to parent
            addChild(parent, top);

            if (layoutMode == 0) {
                top.offsetX = -0x0e;
                top.offsetY = -0x16;
            }

            Core.placeCell(66 + r, top);
            Core.setCellState(0, top);
        }

        // ---- lower cells (62 .. 62+rows-1), one per slot ----
        for (int r = rows - 1; r >= 0; --r) {
            Slot item = session.slots[r];
            Cell bottom = parent.bottomCells[r];

            // attach to parent
            addChild(parent, bottom);
            bottom.index = r;                            // store row id

            Core.placeCell(62 + r, bottom);

            Core.setCellState(1 + item.level, bottom);

            if (layoutMode == 0) {
                bottom.offsetX = -0x0e;
                bottom.offsetY = -0x16;

                // find button 116+r inside resource 172053
                Element special = Core.lookupCell(Core.openReader(172053), 116 + r);
                addChild(bottom, special);

                buildPalette(item, bottom);
            }

            startSlotAnimation(session.slots[r], r, 2, 750, parent);
        }
    }

    // Lays out the bag: a centered container with the current item, two arrows beside it
    // and a full-size panel; then places every item in a row inside the container.
    public static void layoutButtons(Bag bag, int opacity, byte lineSpacing) {
        // --- lookups ---
        Callback container  = (Callback) elementAt(0, bag);
        Callback arrowPanel = (Callback) elementAt(1, bag);
        Element text = lookupItem(0, bag);

        Anchor prevArrow  = (Anchor) elementAt(0, arrowPanel);
        Anchor nextArrow  = (Anchor) elementAt(1, arrowPanel);

        if (lineSpacing != 0) { prevArrow.spacing = lineSpacing; nextArrow.spacing = lineSpacing; }

        // --- geometry setup ---
        short bagWidth  = bag.width;
        short bagHeight = bag.height;

        short textWidth  = text.width;
        short textHeight = text.height;
        short textTop    = text.top;                       // text top y
        short arrowWidth = prevArrow.width;

        int arrowTopY    = (textHeight - prevArrow.height) / 2 + textTop;
        int startX       = (bagWidth - textWidth) / 2;      // center text horizontally

        moveTo((short) startX, (short) 0, container);
        resize(textWidth, textHeight, container);

        bag.nextArrow = nextArrow;
        bag.prevArrow = prevArrow;
        bag.viewport = container;

        resize(bagWidth, bagHeight, arrowPanel);
        moveTo((short) 0, (short) 0, arrowPanel);

        moveTo((short) (startX - arrowWidth), (short) arrowTopY, prevArrow);
        moveTo((short) (startX + textWidth), (short) arrowTopY, nextArrow);

        int itemCount = bag.itemCount;
        int currentX = 0;

        for (int i = 0; i < itemCount; i++) {
            Anchor item = lookupItem(i, bag);
            addChild(container, item);

            moveTo((short) currentX, textTop, item);
            currentX += textWidth;

            // center the arrows vertically on the item's label, if it has one
            if (elementAt(0, item) instanceof Label) {
                Element inner = elementAt(0, item);
                moveTo(prevArrow.left, (short) (inner.top + (inner.height - prevArrow.height) / 2), prevArrow);
                moveTo(nextArrow.left, (short) (inner.top + (inner.height - nextArrow.height) / 2), nextArrow);
            }
        }

        bag.layout();
        Core.refreshBag(opacity, false, false, true, bag);
    }

    // Replaces the first "%X" token (X = 'Z' - index) in buf with value.
    public static boolean replaceFormatToken(ByteBuffer buf, int index, ByteBuffer value) {
        int pos = 0;
        byte marker = (byte) ('Z' - index);

        while (true) {
            // find the next '%'
            int length = strlen(buf.data);
            while (true) {
                if (pos >= length) {
                    pos = -1;
                    break;
                }
                if (buf.data[pos] == '%') {
                    break;
                }
                pos++;
            }
            if (pos == -1) return false;           // no token found

            if (buf.data[pos + 1] == marker) {
                // insert 'value' at pos, replacing the "%X" (2 chars)
                int litLen = strlen(value.data);
                if (litLen < 2) {
                    // case A: copy value, then remove the extra 2-litLen
                    for (int i = 0; i < litLen; i++) {
                        buf.data[pos + i] = value.data[i];
                    }
                    Core.deleteRange(pos + litLen, 2 - litLen, buf);
                } else {
                    // case B: replace first 2, insert the rest
                    for (int i = 0; i < 2; i++) {
                        buf.data[pos + i] = value.data[i];
                    }
                    for (int i = 2; i < litLen; i++) {
                        insertByte(pos + i, value.data[i], buf);
                    }
                }
                return true;
            } else {
                pos++;
            }
        }
    }

    private static int measureText(ByteBuffer buf, int pos, int count, boolean longVariant, Context ctx) {
        if (count == 0) return 0;
        Font f = ctx.font;
        Grid sheet = ctx.glyphs;
        int x = 0;
        int n = (count >= 0) ? count : (strlen(buf.data) - pos);
        if (n <= 0) return 0;
        boolean first = true;

        // Trim trailing 0xFF bytes, newlines and characters without a glyph.
        while (n > 0) {
            byte b = buf.data[pos + n - 1];
            if (b == -1 || b == '\n' || lookupByte(b, (Metrics) f) == 0xFF) {
                n--;
            } else break;
        }

        int i = pos;
        byte cur = buf.data[i++];

        while (n-- > 1) {
            byte nxt = buf.data[i++];
            x += gridOffset(sheet, cur, first, false, longVariant, (Metrics) f);

            if (((Metrics) f).params[0] > 3) {
                short left = Core.drawnChar(cur, false, (Metrics) f);
                short right = Core.drawnChar(nxt, n == 1, (Metrics) f);
                int idx = findIndex(left, right, (Metrics) f);
                if (idx != -1) x += ((Metrics) f).entries[idx].adjust;
            }
            cur = nxt;
            first = false;
        }

        // final glyph
        x += gridOffset(sheet, cur, first, true, longVariant, (Metrics) f);
        return x;
    }

    // Rebuilds a chunked image stream from the resource and decodes it into the image.
    private static void readImage(ByteReader in, ImageData image) {
        int dataLength = Core.readInt(in);
        int imageDataLength = dataLength;
        short paletteSize = readShort(in);
        short alphaSize = readShort(in);
        boolean keepBytes = readByte(in) != 0;
        int size = 33;
        int paletteChunk = paletteSize * 3;
        if (paletteSize > 0) {
            paletteChunk += 12;
            size = 33 + paletteChunk;
        }
        if (alphaSize > 0) {
            size += alphaSize + 12;
            imageDataLength = dataLength - (alphaSize + 4);
        }
        byte[] bytes = new byte[size + (4 + imageDataLength - 21 + 10 + 4)];
        int pos = Core.readBytes(in, 17, bytes, Core.putTag("\u8950\u4e47\u0d0a\u1a0a\u0000\r\u4948\u4452", bytes, 0)) + paletteChunk;
        if (alphaSize > 0) {
            bytes[pos++] = 0;
            bytes[pos++] = 0;
            bytes[pos++] = (byte) (alphaSize >>> 8);
            bytes[pos++] = (byte) (alphaSize & 0xff);
            pos = Core.readBytes(in, alphaSize + 4, bytes, Core.putTag("\u7452\u4e53", bytes, pos));
        }
        Core.putTag("\u0000\u0000\u4945\u4e44\uae42", bytes, Core.readBytes(in, imageDataLength - 21, bytes, Core.putTag("\u4944\u4154", bytes, Core.readBytes(in, 4, bytes, pos))));
        loadImage(bytes, (byte[]) readValue((byte) 3, false, false, in), image);
        if (!keepBytes) {
            bytes = null;
        }
        image.data = bytes;
    }

    public static void drawGlyphs(ImageRegion sheet, ByteBuffer buf, short x, short y,
                                  int pos, int count, Context ctx) {
        Font f = ctx.font;
        Grid glyphs = ctx.glyphs;
        if (count == 0) return;
        int n = (count >= 0) ? count : (strlen(buf.data) - pos);
        int p = pos;
        boolean first = true;

        if (((Metrics) f).params[0] <= 3) {
            // Simple path: draw each char without pair adjustment
            while (true) {
                byte cur = buf.data[p++];
                boolean lastOfRun = (n == 1);
                byte drawn = Core.drawnChar(cur, lastOfRun, (Metrics) f);
                if (drawn != 0) {
                    int idx = lookupByte(drawn, (Metrics) f);
                    if (idx != 0xFF) {
                        x = Core.drawGlyph(glyphs, sheet, idx, x, y, first, (Metrics) f);
                        first = false;
                    }
                }
                n--;
                if (n == 0) break;
            }
            return;
        }

        // Pair kerning path
        // The first character is the previous one for the second.
        byte cur0 = buf.data[p++];
        byte drawn = Core.drawnChar(cur0, n == 1, (Metrics) f);
        // Loop through the rest
        while (n-- > 1) {
            byte previous = drawn;
            byte cur = buf.data[p++];
            boolean last = (n == 1);
            drawn = Core.drawnChar(cur, last, (Metrics) f);
            if (previous != 0) {
                int idx0 = lookupByte(previous, (Metrics) f);
                if (idx0 != 0xFF) {
                    // Draw left glyph and advance
                    x = Core.drawGlyph(glyphs, sheet, idx0, x, y, first, (Metrics) f);
                    first = false;
                    // Optional inter-glyph adjust from pair table
                    int pi = findIndex(previous, drawn, (Metrics) f);
                    if (pi != -1) x += ((Metrics) f).entries[pi].adjust;
                }
            }
        }
        // Draw last glyph
        if (drawn != 0) {
            int idx1 = lookupByte(drawn, (Metrics) f);
            if (idx1 != 0xFF) {
                Core.drawGlyph(glyphs, sheet, idx1, x, y, first, (Metrics) f);
            }
        }
    }

    // Scrolls the viewport along the selection's axis (vertical when sel.vertical is set).
    // If the items fit and centerWhenFits is set, they are centered in the viewport;
    // otherwise the viewport is aligned to the first item.
    public static void adjustSelection(Selection sel) {
        if (sel.itemCount > 0) {
            // first/last items
            Element first = Core.firstOf(sel);
            Element last = Core.lastOf(sel);
            Callback dest = sel.viewport;

            // --- compute overflow vs destination size ---
            boolean overflows;
            if (sel.vertical) {
                // vertical: distance from first.top to last.bottom - 1
                short end = (short) (last.top + last.height - 1);
                overflows = (end - first.top) > dest.height;
            } else {
                // horizontal: distance from first.left to last.right - 1
                short end = (short) (last.left + last.width - 1);
                overflows = (end - first.left) > dest.width;
            }

            // --- current scroll offsets of dest ---
            short destX = dest.scrollX;
            short destY = dest.scrollY;

            if (sel.centerWhenFits && !overflows) {
                // center the items inside the dest
                if (sel.vertical) {
                    short end = (short) (last.top + last.height - 1);
                    destY = (short) (-((dest.height + first.top) - end) / 2);
                } else {
                    short end = (short) (last.left + last.width - 1);
                    destX = (short) (-((dest.width + first.left) - end) / 2);
                }
            } else {
                // align to the first item's edge
                if (sel.vertical) destY = first.top;
                else destX = first.left;
            }

            // --- apply view scroll offsets ---
            applyRange(destX, destY, dest);
        }

        Core.finishSelection(sel);

        sel.refresh();
    }

    // Whether the session may advance from its current state.
    public static boolean canAdvance(SessionState session) {
        if (session.mode != 1) {
            Slot s = session.slots[session.activeSlot];
            boolean hasAll   = (countItems(session.items) == s.target);
            boolean noTimer  = (s.remaining <= 0);
            boolean badTimer = (session.strict && s.remaining == 0);

            return session.state == 1 && hasAll && noTimer && !badTimer;
        } else {
            return session.state == 1 && isFinished(session);
        }
    }

    public static void showRecord(Slot slot, Menu menu) {
        ByteReader res = Core.openReader(188439);
        short recorded = total(slot.stats.records);
        int index = Core.session.selectedIndex;
        int limit = limitFor(index);
        short value = 1;
        if (recorded > 1) {
            value = recorded;
        }
        int level = 0;
        int threshold;
        // pick the first threshold above the value, at most level 2
        while (true) {
            threshold = Core.thresholdAt(level, limit);
            if (value < threshold || level == 2) {
                break;
            }
            level++;
        }
        Label iconLabel = Core.findLabel(res, 74);
        Core.setImage(Core.loadImage(res, 75 + level), iconLabel);
        Label valueLabel = Core.findLabel(res, 72);
        Label placeholderLabel = Core.findLabel(res, 73);
        boolean reached = Core.compareRecord(Core.getCurrent().stats.bestScores[index], limit) != 0;
        ByteBuffer text;
        if (reached) {
            text = new ByteBuffer(threshold, 1);
        } else {
            text = Core.recordText(index, Core.getCurrent().stats);
        }
        Core.setLabelText(text, valueLabel);
        Core.setVisible(!reached, placeholderLabel);
        Core.setVisible(reached, iconLabel);
    }

    // Neighbouring cell of 'cell' in the given direction; layout 3 is a ring grid of 42 sectors.
    public static short neighbor(short cell, int direction, Lookup map) {
        short result;
        if (map.type != 3) {
            result = (short) Core.offsetOf(calcOffset(cell, direction, map), map);
        } else if (cell == 0) {
            result = (short) (direction * 5 + 1);
        } else {
            int zone = Core.zoneOf(cell);
            int ring = ringOf(cell);
            int sector = sectorOf(cell);
            if (zone == 1) {
                if (direction == 0) {
                    int next = (sector + 1) % 42;
                    if (next < 0) {
                        next += 42;
                    }
                    sector = next;
                } else if (direction == 1) {
                    int next = (sector - 1) % 42;
                    if (next < 0) {
                        next += 42;
                    }
                    sector = next;
                } else {
                    ring--;
                }
            } else if (zone != 2 && (zone != 0 || ring != 6)) {
                if (direction == 0) {
                    ring++;
                } else if (ring == 1) {
                    ring = 0;
                    sector = 0;
                } else {
                    ring--;
                }
            } else if (direction == 0) {
                int next = (sector + 1) % 42;
                if (next < 0) {
                    next += 42;
                }
                sector = next;
            } else {
                int next = (sector - 1) % 42;
                if (next < 0) {
                    next += 42;
                }
                sector = next;
            }
            short next;
            if (ring < 6) {
                next = (short) (sector / 7 * 5 + ring);
            } else {
                next = (short) (31 + sector);
            }
            result = next;
        }
        return result;
    }

    public static boolean drawTile(short cell, int minRow, int maxRow, Lookup map, ImageRegion target, Tileset tileset) {
        int row = Core.rowOf(cell, map);
        int column = columnOf(cell, map);
        if (row <= maxRow && row >= minRow) {
            int kind = kindOf(cell, map);
            int tile;
            if (kind != 0 && kind != 1) {
                boolean alternate = Core.isAlternate(kind);
                int variant = probeSide(cell, map);
                if (variant == 8) {
                    variant = map.secondKind;
                } else if (variant == 7) {
                    variant = map.firstKind;
                } else if (alternate && variant == 6) {
                    variant = cell % 6;
                }
                int base = 1 + variant;
                tile = base;
                if (alternate) {
                    tile = base + 8 - 1;
                }
            } else {
                tile = 0;
            }
            // screen position packed as (x << 16) | y
            int packed = screenPosition(row, column, kind);
            short x = (short) (packed >> 16);
            short y = (short) (packed & 0xffff);
            if (tile != 30) {
                if (isHighlighted(cell, tileset)) {
                    tile += 14;
                }
                ImageRegion source = tileset.tiles[tile];
                Core.drawRegion(source, x, y, (short) 0, (short) 0, source.width, source.height, target);
            }
            return true;
        }
        return false;
    }

    // Depth-limited search for the cheapest path cost from 'cell', not stepping back to 'previous'.
    private static int searchBestCost(Lookup map, short cell, short previous, int depth, int cost, Slot slot) {
        boolean stop = false;
        boolean active = slot.remaining > 0;
        boolean locked = Core.isLocked(cell, map);
        boolean start = cell == 0;
        if (!active) {
            if (start) {
                stop = true;
            }
        } else if (locked) {
            if (start) {
                stop = true;
            } else {
                int key = keyIndex(probeSide(cell, map), map);
                stop = !slot.wedges[key];
            }
        }
        if (stop) {
            return cost;
        }
        int stepCost;
        if (Core.zoneOf(cell) == 2) {
            stepCost = 20;
        } else {
            stepCost = 100;
        }
        int total = cost + stepCost;
        int best = 66666;
        if (depth > 0) {
            for (int i = Core.neighborCount(cell, map) - 1; i >= 0; i--) {
                short next = neighbor(cell, i, map);
                if (next != previous) {
                    int candidate = searchBestCost(map, next, cell, depth - 1, total, slot);
                    if (candidate < best) {
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    // Moves the cursor to its home position, animated when requested and the session is idle.
    public static void updatePointer(boolean animate, Animation animation) {
        short targetX = (short) (Core.viewX + 120);
        short targetY = (short) (Core.viewY + 153);
        int currentX = Core.cursorX;
        int currentY = Core.cursorY;
        int dx = targetX - currentX;
        int dy = targetY - currentY;
        int absX = dx;
        if (dx < 0) {
            absX = -dx;
        }
        if (absX < 3) {
            int absY = dy;
            if (dy < 0) {
                absY = -dy;
            }
            if (absY < 3) {
                return;
            }
        }
        if (!Core.session.busy && animate) {
            Core.cursorStartX = currentX;
            Core.cursorStartY = currentY;
            int distance = isqrt(dx * dx + dy * dy);
            int overflow = 0;
            int near = distance;
            if (distance > 625) {
                near = 625;
                overflow = distance - 625;
            }
            Core.travelTime = Core.travelLeft = overflow * 80 / 50;
            Core.settleTime = Core.settleLeft = isqrt(near) * 80;
            Core.display.frame.scheduler.schedule(animation);
            return;
        }
        Core.cursorX = targetX;
        Core.cursorY = targetY;
        Core.invalidate(Core.cursor);
    }

    // Links the element in as the parent's first child.
    public static void addChild(Callback parent, Element element) {
        setChild(parent, element);
        moveToFront(element, parent);
    }

    public static void applyBounds(short[] bounds, Element element) {
        if (bounds != null) {
            element.bounds = new short[bounds.length];
            System.arraycopy(bounds, 0, element.bounds, 0, bounds.length);
        }
        markDirty();
    }

    // Scrolls the container's children to (x, y).
    public static void applyRange(short x, short y, Callback container) {
        container.scrollX = x;
        container.scrollY = y;
        markDirty();
    }

    public static Anchor lookupItem(int index, Bag bag) {
        return bag.items[index];
    }

    // How many of the items are set.
    public static int countItems(int[] items) {
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != 0) {
                count++;
            }
        }
        return count;
    }

    // A big-endian 16-bit value.
    public static short readShort(ByteReader in) {
        return (short) (readByte(in) << 8 | readByte(in) & 0xFF);
    }

    // The wheel (layout 3): square 0 is the hub, 1..30 the six spokes of five squares (ring 1 next to the hub .. 5),
    // 31..72 the outer ring of 42 (ring 6), whose every seventh square, from 31, is where spoke sector / 7 meets it.
    public static int ringOf(short cell) {
        if (cell == 0) {
            return 0;
        }
        return cell <= 30 ? (cell - 1) % 5 + 1 : 6;
    }

    public static int sectorOf(short cell) {
        return cell <= 30 ? (cell - 1) / 5 * 7 : cell - 31;
    }

    // A square's record (at Core.offsetOf(16 + square * 2)): +0 kind (Core.kindAt), +1 row, +2 column, +3 tile kind
    // (0 hub, 1 roll again, 2 category square, 3 headquarters), +4 side (probeSide), +6 neighbour count, +7 the neighbours.
    public static int columnOf(short cell, Lookup map) {
        return map.data[Core.offsetOf(16 + cell * 2, map) + 2];
    }

    public static int kindOf(short cell, Lookup map) {
        return map.data[Core.offsetOf(16 + cell * 2, map) + 3];
    }

    // The key a square's category needs: categories 7 and 8 stand for the board's first and second kind.
    public static int keyIndex(int category, Lookup map) {
        if (category == 7) {
            return map.firstKind;
        }
        return category == 8 ? map.secondKind : category;
    }

    // Where a square's tile goes on the board image, packed x << 16 | y: squares sit on an 11-pixel grid,
    // and the bigger tiles of the hub and the headquarters are centred on theirs.
    public static int screenPosition(int row, int column, int kind) {
        int shift = kind == 0 || kind == 3 ? -5 : 0;
        return (column * 11 + shift) << 16 | (row * 11 + shift) & 0xFFFF;
    }

    // Whether the square ends one of the routes offered to the player.
    public static boolean isHighlighted(short cell, Tileset tileset) {
        SessionState session = Core.session;
        for (int i = session.routeCount - 1; i >= 0; i--) {
            ByteBuffer route = session.routes[i];
            if (Core.valueAt(route.count - 1, route) == cell) {
                return true;
            }
        }
        return false;
    }

    public static void setStyle(int style, Label label) {
        if (label.style != style) {
            label.style = style;
            markDirty();
        }
    }

    // The score a record in game mode index is measured against: ten more for each mode.
    public static int limitFor(int index) {
        return (index + 1) * 10;
    }

    // Fixed-point polynomial approximation with "bits" fractional bits; the constants
    // are written for 16 fractional bits and rescaled to the requested precision.
    public static int atanFixed(int bits, int value)
    {
        int magnitude;
        if(value < 0)
            magnitude = -value;
        else
            magnitude = value;
        if(magnitude > 1 << bits)
        {
            if(value >= 0)
            {
                int pi;
                if(bits == 16)
                    pi = 205887;
                else
                if(bits < 16)
                    pi = 205887 >> 16 - bits;
                else
                    pi = 205887 << bits - 16;
                return (pi >> 1) - atanFixed(bits, (int)(0x4000000000000000L / value >> 62 - 2 * bits));
            }
            int pi;
            if(bits == 16)
                pi = 205887;
            else
            if(bits < 16)
                pi = 205887 >> 16 - bits;
            else
                pi = 205887 << bits - 16;
            return -(pi >> 1) - atanFixed(bits, (int)(0x4000000000000000L / value >> 62 - 2 * bits));
        }
        int square = (int)((long)value * value >> bits);
        int coefficient;
        if(bits == 16)
            coefficient = 1365;
        else
        if(bits < 16)
            coefficient = 1365 >> 16 - bits;
        else
            coefficient = 1365 << bits - 16;
        int term = (int)((long)coefficient * square >> bits);
        if(bits == 16)
            coefficient = 5579;
        else
        if(bits < 16)
            coefficient = 5579 >> 16 - bits;
        else
            coefficient = 5579 << bits - 16;
        term = (int)((long)(term - coefficient) * square >> bits);
        if(bits == 16)
            coefficient = 11805;
        else
        if(bits < 16)
            coefficient = 11805 >> 16 - bits;
        else
            coefficient = 11805 << bits - 16;
        term = (int)((long)(term + coefficient) * square >> bits);
        if(bits == 16)
            coefficient = 21646;
        else
        if(bits < 16)
            coefficient = 21646 >> 16 - bits;
        else
            coefficient = 21646 << bits - 16;
        term = (int)((long)(term - coefficient) * square >> bits);
        if(bits == 16)
            coefficient = 65527;
        else
        if(bits < 16)
            coefficient = 65527 >> 16 - bits;
        else
            coefficient = 65527 << bits - 16;
        return (int)((long)(term + coefficient) * value >> bits);
    }

    public static void blendSegment(Slot slot, int waypointIndex, int progress, int arcScale, int range, TokenLayer board)
    {
        short origin = slot.origin;
        int originLevel = slot.originLevel;
        short target = slot.target;
        int targetLevel = slot.targetLevel;
        int scale = board.getScale();
        int alpha = (int)(((long)(progress << 16) << 16) / (range << 16));
        boolean atEndpoint = progress == 0 || progress == range;
        int level;
        if(progress * 2 > range)
            level = targetLevel;
        else
            level = originLevel;
        // linear blend between both levels plus a parabolic arc
        int height = (int)((long)(65536 - alpha) * (int)((long)(originLevel << 16) * scale >> 16) >> 16)
                + (int)((long)alpha * (int)((long)(targetLevel << 16) * scale >> 16) >> 16) + ((int)((long)(-arcScale << 16)
                * (int)((long)alpha * alpha >> 16) >> 16) + (int)((long)(arcScale << 16) * alpha >> 16));
        int point = board.interpolate(origin, target, alpha, 0);
        short x = (short)(point >> 16);
        short groundY = (short)(point & 0xFFFF);
        Core.setPoint(x, groundY, groundY, board.topCells[waypointIndex]);
        short tokenY;
        if(!atEndpoint)
        {
            point = board.interpolate(origin, target, alpha, height);
            x = (short)(point >> 16);
            tokenY = (short)(point & 0xFFFF);
        } else
        {
            tokenY = (short)(groundY - (short)((int)((long)(int)(((long)height << 16) / board.getScale()) * (board.getSpan() << 16) >> 16) >> 16));
        }
        Cell end = board.bottomCells[waypointIndex];
        Core.setCellState(1 + level, end);
        Core.setPoint(x, tokenY, groundY + ((int)((long)height * 2621440 >> 16) >> 16), end);
    }

    public static void allocateCores(Entity entity)
    {
        byte variant = entity.variant;
        if(variant != 0)
            if(variant == 2)
            {
                entity.steps = new Core[stepCount(entity)];
                entity.steps[0] = new Core(28);
                entity.steps[1] = new Core(5);
                entity.steps[2] = new Core(11);
                entity.steps[3] = new Core(24);
                entity.steps[18] = new Core(17);
                entity.steps[19] = new Core(21);
                entity.steps[4] = new Core(6);
                entity.steps[7] = new Core(1);
                entity.steps[8] = new Core(10);
                entity.steps[9] = new Core(27);
                entity.steps[10] = new Core(13);
                entity.steps[5] = new Core(4);
                entity.steps[6] = new Core(15);
                entity.steps[13] = new Core(26);
                entity.steps[14] = new Core(2);
                entity.steps[15] = new Core(30);
                entity.steps[16] = new Core(9);
                entity.steps[17] = new Core(23);
                entity.steps[11] = new Core(12);
                entity.steps[12] = new Core(14);
                entity.steps[20] = new Core(20);
            } else {
                entity.steps = new Core[stepCount(entity)];
            }
        else
        {
            entity.steps = new Core[stepCount(entity)];
            entity.steps[0] = new Core(28);
            entity.steps[1] = new Core(5);
            entity.steps[2] = new Core(11);
            entity.steps[3] = new Core(24);
            entity.steps[7] = new Core(1);
            entity.steps[4] = new Core(6);
            entity.steps[8] = new Core(10);
            entity.steps[9] = new Core(3);
            entity.steps[10] = new Core(13);
            entity.steps[5] = new Core(4);
            entity.steps[6] = new Core(15);
            entity.steps[11] = new Core(12);
            entity.steps[12] = new Core(14);
            entity.steps[14] = new Core(18);
            entity.steps[15] = new Core(7);
            entity.steps[13] = new Core(29);
            entity.steps[17] = new Core(8);
            entity.steps[19] = new Core(22);
            entity.steps[18] = new Core(19);
            entity.steps[16] = new Core(25);
        }
    }

    public static void executeOp(boolean silent, Core core)
    {
        switch(core.opcode)
        {
        case 1:
            Core.assignOwner(Core.getCurrent().info.id, Core.session);
            break;

        case 2:
            releaseSlot(12);
            releaseSlot(13);
            Panel keyPanel = Core.findLink(getKeyHandler()).panel;
            Core.showPanel(keyPanel);
            setChild(null, keyPanel.header);
            setChild(null, keyPanel.footer);
            break;

        case 3:
            SessionState activeSession = Core.session;
            Slot slot = activeSession.slots[activeSession.activeSlot];
            Menu menu = getMenu(Core.findLink(getKeyHandler()));
            Panel panel = getAi();
            Core.attachMenu(slot, menu);
            buildPalette(slot, menu);
            advanceTimer();
            releaseSlot(36);
            releaseSlot(35);
            Button button = panel.button;
            Layout layout = panel.layout;
            setChild(button, layout);
            Core.setLayoutSize((short)193, (short)4, layout);
            break;

        case 6:
            Link link = Core.findLink(getKeyHandler());
            Target target = link.target;
            releaseSlot(14);
            releaseSlot(16);
            releaseSlot(15);
            Diff diff = (Diff)openTarget(0, target);
            Core.setVisible(false, diff);
            applyDiff(diff);
            if(!silent)
            {
                SessionState state = Core.session;
                Slot current = state.slots[state.activeSlot];
                Counter slotCounter = current.counter;
                addBonus(Core.chosenRoute(state), slotCounter);
                Counter nodeCounter = getActiveSlot().counter;
                ByteBuffer route = Core.chosenRoute(state);
                int index = state.activeSlot;
                if(!Core.config().locked && index == 0)
                    addBonus(route, nodeCounter.shared);
                resetCounters(state);
            }
            Core.resetMeter(false, false, link.meter);
            break;

        case 8:
            releaseSlot(38);
            break;

        case 11:
            Link loopLink = Core.findLink(getKeyHandler());
            Target loopTarget = loopLink.target;
            if(Core.hasPending(Core.session))
            {
                releaseSlot(29);
                Diff pendingDiff = (Diff)openTarget(0, loopLink.target);
                Core.setVisible(false, pendingDiff);
                applyDiff(pendingDiff);
            }
            SessionState ending = Core.session;
            if(ending.mode != 1)
                Core.finish(ending);
            else
                clearFlags(ending);
            setLoop(true, (TokenLayer)openTarget(1, loopTarget));
            break;

        case 13:
            Hud hud = getHud();
            releaseSlot(12);
            Core.finishTransition(12, hud);
            releaseSlot(13);
            Core.finishTransition(13, hud);
            Core.activate(Core.getPanels()[15]);
            break;

        case 15:
            Link meterLink = Core.findLink(getKeyHandler());
            Meter meter = meterLink.meter;
            Core.setVisible(false, meter);
            Core.resetMeter(true, false, meter);
            meter.setInteractive(true);
            Core.setActive(false, core);
            break;

        case 18:
            if(!silent)
            {
                SessionState stepping = Core.session;
                Slot stepSlot = stepping.slots[stepping.activeSlot];
                stepSlot.count += 2;
            }
            break;

        case 21:
            Core.forward(silent, core);
            break;

        case 22:
            releaseSlot(39);
            releaseSlot(38);
            break;

        case 23:
            Core.forward(silent, core);
            break;

        case 24:
            Link resumeLink = Core.findLink(getKeyHandler());
            Target resumeTarget = resumeLink.target;
            setLoop(true, (TokenLayer)openTarget(1, resumeTarget));
            break;

        case 28:
            Brush brush = Core.findLink(getKeyHandler()).brush;
            if(isDialogOpen(brush))
                Core.setVisible(false, brush);
            break;

        case 29:
            SessionState scored = Core.session;
            scored.slots[scored.activeSlot].count = Core.defaultCount(scored);
            break;

        default:
            break;
        }
    }

    public static void wrapLines(Label label)
    {
        if(!label.wrapped)
        {
            label.lineCount = 1;
            ByteBuffer text = label.text;
            int end = label.length;
            if(text != null && label.font != null)
            {
                if(!label.keepTrailing)
                {
                    // drop trailing characters 32 and 29
                    while(end > 0 && (text.data[end - 1] == 32 || text.data[end - 1] == 29))
                        end--;
                    label.length = end;
                }
                label.widths = new short[] {
                    (short)measureText(text, 0, end, true, label.font)
                };
            } else
            if(text == null)
                label.length = 0;
        } else
        {
            short maxWidth = label.maxWidth;
            Context font = label.font;
            if(maxWidth != 0 && font != null)
            {
                // three ints per line; the third holds the line's width
                ByteBuffer lineTable = new ByteBuffer(192, 192, 3);
                ByteBuffer text = label.text;
                short lineIndex = 1;
                int status = 4;
                short breakIndex = -1;
                int lineWidth = 0;
                int breakWidth = 0;
                int afterReturn = 0;
                short dropCount = 0;
                Core.ensureSize(lineTable, 2);
                setLineStart(lineTable, 0, 0);
                short arrayIndex = 0;
                byte thisByte = text.data[0];
                byte thisCode = thisByte;
                int nextFlags = breakClass(thisByte);

                if(thisByte == 0)
                {
                    Core.setLineEnd(lineTable, 0, 0);
                    setLineStart(lineTable, 1, 1);
                    lineIndex = 2;
                }
                while(thisCode != 0)
                {
                    byte current = thisCode;
                    int flags = nextFlags;
                    byte nextCode = text.data[arrayIndex + 1];
                    thisCode = nextCode;
                    nextFlags = breakClass(nextCode);
                    int fits = 1;
                    int widened = lineWidth + Core.charWidth(current, lineWidth == 0, true, font);
                    if(widened > maxWidth)
                    {
                        fits = 0;
                    } else
                    if(widened == maxWidth)
                        fits = (nextFlags & 8) != 0 ? 1 : 0;
                    lineWidth += Core.charWidth(current, lineWidth == 0, false, font);
                    int breakFound = 0;
                    if(current == 13 && nextCode == 10)
                    {
                        afterReturn = 1;
                    } else
                    {
                        if((flags & 0x10) != 0)
                        {
                            short skip = (short)(1 + (afterReturn != 0 ? 1 : 0));
                            if(status == 1 && breakIndex == arrayIndex - skip)
                                dropCount += skip;
                            else
                                dropCount = skip;
                            status = 0;
                            breakFound = 1;
                        } else
                        if(status >= 1 && (flags & 8) != 0)
                        {
                            if(current != -83 || fits != 0)
                            {
                                int skip = 1;
                                if(current == -83)
                                    skip = 0;
                                if(status == 1 && breakIndex == arrayIndex - 1)
                                    dropCount += skip;
                                else
                                    dropCount = (short)skip;
                                status = 1;
                                breakFound = 1;
                            }
                        } else
                        if(status >= 3 && (flags & 0x20) != 0)
                        {
                            status = 3;
                            dropCount = 1;
                            breakFound = 1;
                        }
                        if(fits != 0)
                        {
                            if(status >= 2 && (flags & 4) != 0 && (nextFlags & 2) != 0)
                            {
                                status = 2;
                                dropCount = 0;
                                breakFound = 1;
                            }
                            if(status != 0 && nextCode == 0)
                            {
                                status = 0;
                                if(breakFound == 0)
                                    dropCount = 0;
                                breakFound = 1;
                            }
                        } else
                        if(status == 4)
                        {
                            breakIndex = (short)(arrayIndex - 1);
                            breakWidth = lineWidth - Core.charWidth(current, lineWidth == 0, false, font);
                        }
                        if(breakFound != 0)
                        {
                            breakIndex = arrayIndex;
                            breakWidth = lineWidth;
                        }
                        if(status == 0 || fits == 0)
                        {
                            // close the line at the last break point and start the next one
                            arrayIndex = breakIndex;
                            byte last = text.data[breakIndex];
                            while(arrayIndex - dropCount < breakIndex)
                            {
                                breakWidth = breakWidth - Core.charWidth(last, breakWidth == 0, false, font);
                                breakIndex--;
                                if(breakIndex >= 0)
                                    last = text.data[breakIndex];
                            }
                            if(breakIndex > Core.getLineStart(lineTable, lineIndex - 1))
                            {
                                int trimmed = breakWidth - Core.charWidth(last, breakWidth == 0, false, font);
                                breakWidth = trimmed + Core.charWidth(last, trimmed == 0, true, font);
                            }
                            Core.ensureSize(lineTable, lineIndex + 1);
                            lineTable.values[(lineIndex - 1) * 3 + 2] = breakWidth;
                            Core.setLineEnd(lineTable, lineIndex - 1, breakIndex);
                            setLineStart(lineTable, lineIndex, arrayIndex + 1);
                            lineIndex++;
                            nextFlags = breakClass(thisCode = text.data[arrayIndex + 1]);
                            breakIndex = -1;
                            lineWidth = 0;
                            afterReturn = 0;
                            status = 4;
                            dropCount = 0;
                        }
                    }
                    arrayIndex++;
                }
                Core.ensureSize(lineTable, lineIndex + 1);
                setLineStart(lineTable, lineIndex, arrayIndex);
                Core.setLineEnd(lineTable, lineIndex, -1);
                int lines = lineIndex - 1;
                int[] ranges = new int[lines + 1];
                for(int line = 0; line <= lines; line++)
                {
                    ranges[line] = ranges[line] & ~0xffff | (short)Core.getLineStart(lineTable, line);
                    ranges[line] = ranges[line] & 0xffff | lineTable.values[line * 3 + 1] << 16;
                }
                short[] widths = new short[lines];
                for(int line = 0; line < lines; line++)
                    widths[line] = (short)lineTable.values[line * 3 + 2];

                label.lineRanges = ranges;
                label.widths = widths;
                label.wrapWidth = maxWidth;
                label.lineCount = (short)lines;
                int height = lines * Core.lineHeight(label) - ((Metrics)label.font.font).params[16];
                Font glyphs = label.font.font;
                byte topMetric = ((Metrics)glyphs).params[13];
                setLabelMetrics(maxWidth, (short)(height + (((Metrics)glyphs).params[14] + topMetric)), label);
            }
        }
    }

    public static void recordAnswer(boolean passed, SessionState session)
    {
        int result;
        if(session.mode != 1)
        {
            if(passed)
                result = 1;
            else
                result = 2;
            session.result = result;
        } else
        {
            if(passed)
                result = 1;
            else
                result = 2;
            session.result = result;
            int correct = 1;
            if(passed)
                correct = Core.defaultCount(session);
            session.score = correct;
            session.slots[session.activeSlot].count = correct;
        }
        Slot slot = session.slots[session.activeSlot];
        int category = Core.categoryOf(session);
        if(isDone(slot))
            session.params.completed = true;
        boolean bonus = false;
        if(passed)
        {
            session.phase = 1;
            boolean eligible = Core.isEligible(slot.origin, session.lookup);
            boolean used = slot.wedges[session.flagIndex];
            boolean matched = isOnHub(slot, session) && slot.remaining <= 0;
            if(eligible && !used && !matched)
            {
                bonus = true;
                session.bonus = true;
            }
        }
        Counter slotCounter = slot.counter;
        addCounts(bonus, category, passed, isOnHub(slot, session), slotCounter);
        Counter nodeCounter = getActiveSlot().counter;
        int index = session.activeSlot;
        boolean nodeMatched = isOnHub(slot, session);
        if(!Core.config().locked && index == 0)
            addCounts(bonus, category, passed, nodeMatched, nodeCounter.shared);
    }

    private static void readSession(Record record, SessionState session)
    {
        if(record.hasData)
        {
            session.stage = Core.readByte(record);
            session.round = Core.readByte(record);
            byte slotCount = Core.readByte(record);
            session.slotCount = slotCount;
            session.timer = readInt(record);
            session.score = Core.readByte(record);
            session.result = Core.readByte(record);
            session.turn = Core.readByte(record);
            session.finished = Core.readByte(record) == 1;
            session.bonus = Core.readByte(record) == 1;
            session.total = readInt(record);
            session.flagIndex = Core.readByte(record);
            session.phase = Core.readByte(record);
            Params params = session.params;
            if(record.hasData)
            {
                params.best = readInt(record);
                params.hits = readInt(record);
                params.misses = readInt(record);
                params.attempts = readInt(record);
                params.completed = Core.readByte(record) == 1;
                params.streak = readInt(record);
                params.bestStreak = readInt(record);
                params.perfect = Core.readByte(record) == 1;
                params.loaded = true;
                byte[] extra = params.extra;
                // length prefix of the extra bytes
                readInt(record);
                for(int k = 0; k < 3; k++)
                {
                    extra[k] = Core.readByte(record);
                }

            }
            Core.allocateSlots(slotCount, session);

            for(int k = 0; k < slotCount; k++)
            {
                Slot slot = new Slot(record, 2);
                session.slots[k] = slot;
            }

            Lookup lookup = session.lookup;
            byte lookupType = lookup.type;
            if(lookupType != 2)
            {
                if(lookupType == 3 && record.hasData)
                {
                    Core.extraValue = readInt(record);
                }
            } else
            if(record.hasData)
            {
                lookup.rangeStart = Core.readByte(record);
                lookup.rangeEnd = Core.readByte(record);
            }
            session.activeSlot = Core.readByte(record);
        }
    }

    private static void writeSession(Record record, SessionState session)
    {
        writeByte((byte)session.stage, record);
        writeByte((byte)session.round, record);
        writeByte((byte)session.slotCount, record);
        writeInt(session.timer, record);
        writeByte((byte)session.score, record);
        writeByte((byte)session.result, record);
        writeByte((byte)session.turn, record);
        if(session.finished)
            writeByte((byte)1, record);
        else
            writeByte((byte)0, record);
        if(session.bonus)
            writeByte((byte)1, record);
        else
            writeByte((byte)0, record);
        writeInt(session.total, record);
        writeByte((byte)session.flagIndex, record);
        writeByte((byte)session.phase, record);
        Params params = session.params;
        writeInt(params.best, record);
        writeInt(params.hits, record);
        writeInt(params.misses, record);
        writeInt(params.attempts, record);
        if(params.completed)
            writeByte((byte)1, record);
        else
            writeByte((byte)0, record);
        writeInt(params.streak, record);
        writeInt(params.bestStreak, record);
        if(params.perfect)
            writeByte((byte)1, record);
        else
            writeByte((byte)0, record);
        byte[] extra = params.extra;
        writeInt(3, record);
        for(int i = 0; i < 3; i++)
        {
            writeByte(extra[i], record);
        }

        Core.writeRecord(true, record);
        for(int i = 0; i < session.slotCount; i++)
        {
            Slot slot = session.slots[i];
            if(slot.kind != 1)
                writeSlot(record, slot);
            else
                writeState(record, slot);
        }

        Lookup lookup = session.lookup;
        byte lookupType = lookup.type;
        if(lookupType != 2)
        {
            if(lookupType == 3)
            {
                writeInt(Core.extraValue, record);
                Core.writeRecord(true, record);
            }
        } else
        {
            writeByte((byte)lookup.rangeStart, record);
            writeByte((byte)lookup.rangeEnd, record);
            Core.writeRecord(true, record);
        }
        writeByte((byte)session.activeSlot, record);
        Core.writeRecord(true, record);
    }

    // The line-break class of a character: 0x10 breaks the line (CR, LF), 8 allows a break after it (space,
    // soft hyphen), 0x20 as a last resort (29, a narrow space), 4 before a character of class 2 (a hyphen before
    // a letter or digit).
    private static int breakClass(byte code) {
        if (code == 10 || code == 13)
            return 0x10;
        if (code == 32 || code == -83)
            return 8;
        if (code == 29)
            return 0x20;
        if (code == '-')
            return 4;
        if (code >= '0' && code <= '9' || code >= 'A' && code <= 'Z' || code >= 'a' && code <= 'z' || (code & 0xFF) >= 0xC0)
            return 2;
        return 0;
    }

    // Brushes of types 8 to 18 are dialogs.
    private static boolean isDialogOpen(Brush brush) {
        return brush.type >= 8 && brush.type < 19;
    }

    // Whether the slot plays for the game: it stands on the board's hub, square 0.
    private static boolean isOnHub(Slot slot, SessionState session) {
        return slot.square == 0;
    }

    // The target's child at index (0 its diff, 1 its token layer).
    private static Element openTarget(int index, Target target) {
        return elementAt(index, target);
    }

    // Clears the outcome of the last round.
    private static void resetCounters(SessionState session) {
        session.result = 0;
        session.score = 0;
        session.bonus = false;
    }

    private static void setLabelMetrics(short width, short height, Label label) {
        label.width = width;
        label.height = height;
        markDirty();
    }

    private static void setLoop(boolean looping, TokenLayer board) {
        board.looping = looping;
        markDirty();
    }

    private static final int TURN_ROUND = 8;

    /**
     * Whether the entity's step used the input (its result 0, or 1, which also marks the entity as handled);
     * false when the step ignored it (result 2) or the entity has no form.
     */
    private static boolean performAction(int input, Entity entity) {
        boolean handled = false;
        if (hasForm(entity)) {
            Gate[] gates = Core.getGates();
            if (input == 1 && gates[15].open) {
                SessionState session = Core.session;
                int state = entity.state;
                if (state == 8 || state == 9) {
                    session.selection.locked = true;
                    setRound(TURN_ROUND, entity);
                }
            } else if (input == 0 && gates[15].open) {
                int value = Core.wrap(Core.session.selection.value + 1, 0, 5);
                int state = entity.state;
                SessionState session = Core.session;
                if (state == 8 || state == 9) {
                    if (value >= 0 && value < 9 && value < 6) {
                        session.choice = value;
                        session.selection.locked = true;
                    }
                    setRound(TURN_ROUND, entity);
                }
            }
            if (input == 9) {
                SessionState session = Core.session;
                if (isDone(session.slots[session.activeSlot]) && entity.state == 4) {
                    executeStep(6, entity);
                    return true;
                }
            }
            Core core = Core.forEntity(entity);
            byte result;
            switch (core.opcode) {
                case 1:
                    {
                        result = 2;
                        Element focused = Core.getFocused();
                        if (input == 4 && focused.enabled) {
                            setEnabled(false, Core.getFocused().runner);
                            result = 0;
                        }
                        break;
                    }
                case 3:
                case 27:
                    {
                        int outcome = 0;
                        Panel panel = Core.getPanel();
                        Selection selection = Core.session.selection;
                        int current = selection.index;
                        int next = current;
                        int last = selection.count - 1;
                        int confirm = 0;
                        if (!selection.locked) {
                            if (input == 3) {
                                next = Core.wrap(current + 1, 0, last);
                            } else if (input == 2) {
                                next = Core.wrap(current - 1, 0, last);
                            } else if (input != 6 && input != 7 && input != 8) {
                                if (input == 4) {
                                    confirm = 1;
                                } else {
                                    outcome = 2;
                                }
                            } else if (input != 8 || last >= 2) {
                                // keys 6..8 pick an item directly
                                next = input - 6;
                                confirm = 1;
                            }
                        } else {
                            outcome = 2;
                        }
                        if (current != next) {
                            selection.index = next;
                            selectItem(next, selection, panel);
                        }
                        if (confirm != 0) {
                            boolean correct = chooseTileIndex(Core.getPanel()) == selection.answer;
                            Core.markResult(correct, core);
                            int flag = -1;
                            if (correct) {
                                flag = 3;
                            } else if (Core.hasVibration()) {
                                vibrate(500, Core.game.runner);
                            } else {
                                flag = 9;
                            }
                            if (flag != -1) {
                                setFlag(flag);
                            }
                            outcome = 1;
                        }
                        result = (byte) outcome;
                        break;
                    }
                case 4:
                case 29:
                    {
                        int outcome = 2;
                        Brush brush = Core.findLink(getKeyHandler()).brush;
                        if (input == 4 && isDialogOpen(brush)) {
                            outcome = 0;
                            Core.setVisible(false, brush);
                            Slot node = getActiveSlot();
                            int shift = hintIndex(core);
                            node.flags[0] |= 1 << shift;
                        }
                        result = (byte) outcome;
                        break;
                    }
                case 6:
                    {
                        byte outcome = 2;
                        int lastAttempt;
                        if (Core.session.attempts <= 1) {
                            lastAttempt = 1;
                        } else {
                            lastAttempt = 0;
                        }
                        SessionState session = Core.session;
                        int blocked;
                        if (!isComputer(session.slots[session.activeSlot]) && Core.playMode != 1 && !Core.unlocked) {
                            blocked = 0;
                        } else {
                            blocked = 1;
                        }
                        if (blocked == 0) {
                            if (lastAttempt == 0) {
                                if (input != 2 && input != 0) {
                                    if (input == 3 || input == 1) {
                                        Core.openPage(Core.findLink(getKeyHandler()).pageId);
                                        Core.paging = true;
                                        Core.turnPage(true, core);
                                        outcome = 0;
                                    }
                                } else {
                                    Core.openPage(Core.findLink(getKeyHandler()).pageId);
                                    Core.paging = true;
                                    Core.turnPage(false, core);
                                    outcome = 0;
                                }
                            }
                            if (input == 4) {
                                outcome = Core.confirm(core);
                            }
                        }
                        result = outcome;
                        break;
                    }
                case 8:
                    {
                        int outcome = 2;
                        Brush brush = Core.findLink(getKeyHandler()).brush;
                        if (input == 4 && brush.enabled) {
                            outcome = 0;
                            Core.setVisible(false, brush);
                            Slot node = getActiveSlot();
                            int shift = hintIndex(core);
                            node.flags[0] |= 1 << shift;
                        }
                        result = (byte) outcome;
                        break;
                    }
                case 11:
                    result = 2;
                    if (input == 4) {
                        result = Core.activate(core);
                    }
                    break;
                case 14:
                    {
                        int outcome = 2;
                        Link scene = Core.findLink(getKeyHandler());
                        SessionState session = Core.session;
                        Brush brush = scene.brush;
                        if (input == 4 && brush.type < 19 && brush.type >= 8) {
                            outcome = 0;
                            getActiveSlot().flags[0] |= 0x400;
                            Core.setVisible(false, brush);
                            applyCode(Core.getCode(core), core);
                            updatePanels(core);
                        } else if ((input == 4 || input == 5) && scene.screen.enabled) {
                            int keyCode = -53;
                            Screen screen = scene.screen;
                            releaseSlot(20);
                            releaseSlot(21);
                            releaseSlot(22);
                            releaseSlot(23);
                            releaseSlot(24);
                            Core.setVisible(false, Core.loadCallback(Core.openReader(147474), 15));
                            Core.setVisible(false, Core.loadCallback(Core.openReader(147474), 16));
                            Core.setVisible(false, Core.loadCallback(Core.openReader(147474), 18));
                            Core.setVisible(false, Core.loadCallback(Core.openReader(147474), 19));
                            Core.setVisible(false, screen);
                            if (input == 4) {
                                if (Core.isTimed(session)) {
                                    int level = session.level;
                                    if (missedCount() <= 2) {
                                        level = Core.wrap(session.level + 1, 0, 24);
                                    }
                                    Counter base = getActiveSlot().counter.shared.base;
                                    boolean fixed = Core.config().fixedLimits;
                                    int low;
                                    if (fixed) {
                                        low = 6;
                                    } else {
                                        low = pickExtremeIndex(false, base);
                                    }
                                    int high;
                                    if (fixed) {
                                        high = 6;
                                    } else {
                                        high = pickExtremeIndex(true, base);
                                    }
                                    int target = targetFor(level);
                                    session.level = level;
                                    session.target = target;
                                    Position position = getPos(session);
                                    position.low = low;
                                    position.high = high;
                                }
                                finishUnit(session);
                                keyCode = -104;
                            } else {
                                Core.resetState();
                            }
                            getKeyHandler().handle(keyCode);
                            outcome = 0;
                        }
                        result = (byte) outcome;
                        break;
                    }
                case 15:
                    {
                        int outcome = 2;
                        if (input != 5 && input != 9) {
                            Core.lastInput = input;
                            Core.refresh();
                            if (input >= 0 && input <= 3) {
                                Core.choose(input, 1, core);
                                outcome = 0;
                            }
                        } else {
                            outcome = 1;
                        }
                        result = (byte) outcome;
                        break;
                    }
                case 20:
                    {
                        int outcome = 2;
                        Brush brush = Core.findLink(getKeyHandler()).brush;
                        if (input == 4 && isDialogOpen(brush)) {
                            Core.setVisible(false, brush);
                            outcome = 1;
                        }
                        result = (byte) outcome;
                        break;
                    }
                case 21:
                case 23:
                    result = 2;
                    if (input == 4) {
                        if (isTransitionDone(27)) {
                            restartGame(core);
                        }
                        result = 0;
                    }
                    break;
                case 28:
                    {
                        int outcome = 2;
                        Brush brush = Core.findLink(getKeyHandler()).brush;
                        if (input == 4 && brush.type < 19 && brush.type >= 8) {
                            Slot node = getActiveSlot();
                            int shift = hintIndex(core);
                            node.flags[0] |= 1 << shift;
                            Core.setVisible(false, brush);
                            outcome = 0;
                        }
                        result = (byte) outcome;
                        break;
                    }
                default:
                    result = 2;
                    break;
            }
            if (result == 2 && input == 5) {
                Core.playSound(-56, Core.settings().volume);
                result = 0;
            }
            entity.handled = entity.handled || result == 1;
            handled = result != 2;
        }
        return handled;
    }

    /**
     * A leading 0 reads a new inline value, 1 stands for null, anything else refers back
     * to a value already read by a linked reader or by this one.
     */
    public static Object readValue(byte expectedType, boolean readTypeFlag, boolean supportsCompressedShort,
            ByteReader input) {
        short referenceIndex = readVarShort(input);
        if (referenceIndex == 0) {
            byte valueType = expectedType;
            if (readTypeFlag) {
                valueType = readByte(input);
            }
            int slot = input.readCount;
            input.readCount = slot + 1;
            Object[] objects = input.objects;
            Object value;
            switch (valueType) {
                case -4:
                    value = new Short(readVarShort(input));
                    break;
                case -3:
                    value = new Byte(readByte(input));
                    break;
                case -2:
                    {
                        value = new Boolean(readByte(input) != 0);
                        break;
                    }
                case 1:
                    {
                        Buffer buffer = new Buffer();
                        value = buffer;
                        buffer.read(input);
                        break;
                    }
                case 2:
                    {
                        Graphic graphic = new Graphic(1);
                        value = graphic;
                        if (graphic.kind != 1) {
                            readImage(input, graphic);
                            break;
                        }
                        readSimpleGraphic(input, graphic);
                        break;
                    }
                case 3:
                    value = readArray(readVarShort(input) * 3 + 4, input);
                    break;
                case 4:
                    {
                        Callback callback = new Callback();
                        value = callback;
                        callback.read(input);
                        break;
                    }
                case 5:
                    {
                        Mapping mapping = new Mapping();
                        value = mapping;
                        mapping.indices = (short[]) readValue((byte) 6, false, false, input);
                        mapping.table = (MappingTable) readValue((byte) -20, true, false, input);
                        break;
                    }
                case 6:
                    value = Core.readData(readVarShort(input) << 3, input);
                    break;
                case 7:
                    {
                        ByteBuffer text = new ByteBuffer(1);
                        value = text;
                        short length = readVarShort(input);
                        text.data = readArray(length, input);
                        break;
                    }
                case 8:
                    {
                        Record record = new Record();
                        value = record;
                        record.read(input);
                        break;
                    }
                case 9:
                    {
                        Anchor anchor = new Anchor();
                        value = anchor;
                        anchor.read(input);
                        break;
                    }
                case 10:
                    {
                        Label label = new Label();
                        value = label;
                        readLabel(input, label);
                        break;
                    }
                case 11:
                    {
                        Track track = new Track();
                        value = track;
                        track.read(input);
                        break;
                    }
                case 12:
                    {
                        Grid grid = new Grid();
                        value = grid;
                        Core.readGrid(input, grid);
                        break;
                    }
                case 13:
                    value = Core.readData(readVarShort(input), input);
                    break;
                case 14:
                    value = new Integer(Core.readInt(input));
                    break;
                case 15:
                    {
                        ByteBuffer sequence = new ByteBuffer();
                        value = sequence;
                        readSequence(input, sequence);
                        break;
                    }
                case 16:
                    {
                        Animation animation = new Animation();
                        value = animation;
                        animation.read(input);
                        break;
                    }
                case 17:
                    {
                        Palette palette = new Palette();
                        value = palette;
                        palette.read(input);
                        break;
                    }
                case 18:
                    {
                        Effect effect = new Effect();
                        value = effect;
                        effect.read(input);
                        break;
                    }
                case 19:
                    {
                        Context context = new Context(1);
                        value = context;
                        Core.readContext(input, context);
                        break;
                    }
                case 20:
                    {
                        Metrics stats = new Metrics();
                        value = stats;
                        stats.ids = (short[]) readValue((byte) 6, false, false, input);
                        stats.values = new short[Core.readInt(input)];
                        stats.params[15] = readByte(input);
                        stats.params[16] = readByte(input);
                        stats.params[0] = readByte(input);
                        if (stats.params[0] > 3) {
                            stats.params[1] = readByte(input);
                            stats.params[2] = readByte(input);
                            stats.params[3] = readByte(input);
                            stats.params[4] = readByte(input);
                            stats.params[5] = readByte(input);
                            stats.params[6] = readByte(input);
                            stats.params[7] = readByte(input);
                            stats.params[8] = readByte(input);
                        }
                        if (stats.params[0] > 4) {
                            stats.params[9] = readByte(input);
                            stats.params[10] = readByte(input);
                            stats.params[11] = readByte(input);
                            stats.params[12] = readByte(input);
                        }
                        if (stats.params[0] > 5) {
                            stats.params[13] = readByte(input);
                            stats.params[14] = readByte(input);
                        }
                        if (stats.params[0] > 3) {
                            stats.entryCount = readVarShort(input);
                            stats.entries = new StatEntry[stats.entryCount];
                            for (int i = 0; i < stats.entryCount; i++) {
                                stats.entries[i] = (StatEntry) readValue((byte) -88, false, false, input);
                            }
                            break;
                        }
                        // older format: derive the missing parameters from entries 15 and 16
                        byte quarter = (byte) (stats.params[15] >> 2);
                        stats.params[5] = (byte) -quarter;
                        stats.params[6] = (byte) (stats.params[15] - quarter);
                        stats.params[4] = (byte) (stats.params[6] - stats.params[16]);
                        break;
                    }
                case 21:
                    {
                        Graphic graphic = new Graphic(0);
                        value = graphic;
                        if (graphic.kind != 1) {
                            readImage(input, graphic);
                            break;
                        }
                        readSimpleGraphic(input, graphic);
                        break;
                    }
                case 22:
                    {
                        Context context = new Context(3);
                        value = context;
                        Core.readContext(input, context);
                        break;
                    }
                case 23:
                    readShorts(input, (short[]) (value = new short[3]));
                    break;
                case 24:
                    value = readExtended(input);
                    break;
                default:
                    value = null;
                    break;
            }
            objects[slot] = value;
            return value;
        }
        if (referenceIndex == 1) {
            return null;
        }
        short index = (short) (referenceIndex - 2);
        int linkCount = input.linkCount;
        for (int i = 0; i < linkCount; i++) {
            ByteReader link = input.links[i];
            if (link != null) {
                if (index < link.exportCount) {
                    return link.exports[index];
                }
                index -= link.exportCount;
            }
        }
        if (index < input.objectCount) {
            return input.objects[index];
        }
        return null;
    }

    private static void updatePanels(Core core) {
        SessionState session = Core.session;
        int flag;
        if (!hasMultiple(session) && session.activeSlot != 0) {
            flag = 6;
        } else {
            flag = 7;
        }
        setFlag(flag);
        Screen screen = Core.findLink(getKeyHandler()).screen;
        loadScreen(3);
        ByteReader reader = screen.reader;
        boolean ranked = Core.isRanked(session);
        int slotIndex = session.activeSlot;
        Slot slot = session.slots[slotIndex];
        Slot source;
        if (isComputer(slot)) {
            source = session.slots[0];
        } else {
            source = slot;
        }
        Counter counter = source.counter;
        Counter base = counter.base;
        if (ranked) {
            Label totalLabel = Core.findLabel(reader, 146);
            Core.setLabelText(new ByteBuffer(total(base), 1), totalLabel);
            Label rightLabel = Core.findLabel(reader, 147);
            Core.setLabelText(new ByteBuffer(getCount(base), 1), rightLabel);
            Label label2 = Core.findLabel(reader, 148);
            Core.setLabelText(new ByteBuffer(counter.values[3], 1), label2);
        } else {
            Label rightLabel = Core.findLabel(reader, 150);
            Core.setLabelText(new ByteBuffer(getCount(base), 1), rightLabel);
            short capacity = base.capacity;
            int amount = counter.values[0];
            Label averageLabel = Core.findLabel(reader, 152);
            int whole = 0;
            int tenths = 0;
            if (capacity != 0) {
                whole = amount / capacity;
                tenths = (amount - whole * capacity) * 10 / capacity;
            }
            // shown as "whole.tenths"
            ByteBuffer text = new ByteBuffer(whole, 1);
            appendText(Core.text("."), text);
            appendText(new ByteBuffer(tenths, 1), text);
            Core.setLabelText(text, averageLabel);
            Label label2 = Core.findLabel(reader, 154);
            Core.setLabelText(new ByteBuffer(counter.values[3], 1), label2);
        }
        Callback callback = Core.loadCallback(reader, 158);
        Core.setVisible(!ranked, callback);
        Core.setVisible(ranked, Core.loadCallback(reader, 157));
        ByteBuffer title;
        if (ranked) {
            if (hasMultiple(session)) {
                ByteBuffer text = new ByteBuffer(Core.getText(screen.reader, 220), 1);
                title = text;
                replaceFormatToken(text, 0, new ByteBuffer(slotIndex + 1, 1));
            } else if (slotIndex == 0) {
                int rank = 0;
                short total = total(base);
                for (int i = 0; i < 5; i++) {
                    if (total >= Core.scoreThresholds[i]) {
                        rank = i;
                        break;
                    }
                }
                title = Core.getText(screen.reader, 214 + rank);
            } else {
                title = Core.getText(screen.reader, 218);
            }
        } else {
            short count = getCount(base);
            int target = session.target;
            if (Core.grade(count, target) != 3 && session.expired) {
                title = Core.getText(screen.reader, 219);
            } else if (hasMultiple(session)) {
                ByteBuffer text = new ByteBuffer(Core.getText(screen.reader, 220), 1);
                title = text;
                replaceFormatToken(text, 0, new ByteBuffer(slotIndex + 1, 1));
            } else if (slotIndex == 0) {
                int percent = 100 * count / target;
                if (percent < 1) {
                    percent = 1;
                }
                int rank = 0;
                for (int i = 4; i >= 0; i--) {
                    if (percent > Core.percentThresholds[i]) {
                        rank = i;
                        break;
                    }
                }
                title = Core.getText(screen.reader, 214 + rank);
            } else {
                title = Core.getText(screen.reader, 218);
            }
        }
        setTitle(title, screen);
        Label caption = screen.title;
        if (caption.state != 1) {
            caption.state = 1;
            markDirty();
        }
        if (Core.isTimed(session)) {
            Label label = Core.findLabel(reader, 156);
            Counter nodeCounter = getActiveSlot().counter;
            Core.setLabelText(Core.formatValue(session.level, nodeCounter), label);
        }
        int grade;
        if (Core.isRanked(session)) {
            short total = total(base);
            if (isDone(slot)) {
                int rank = -1;
                for (int i = 0; i < 4; i++) {
                    if (total >= Core.rankThresholds[i]) {
                        rank = i;
                        break;
                    }
                }
                grade = rank;
            } else {
                grade = 3;
            }
        } else {
            grade = Core.grade(getCount(base), session.target);
        }
        Buffer buffer = readBuffer(reader, 159 + grade);
        attachBuffer(screen, buffer);
        layoutBuffer(buffer, buffer.content);
        markDirty();
        screen.buffer = buffer;
        Hud hud = getHud();
        if (grade == 0) {
            Core.startTransition(21, 65536, 0, false, hud);
            prepareScreen(screen);
            Core.startTransition(23, 65536, 0, false, hud);
            Core.startTransition(24, 65536, 0, false, hud);
        }
        if (grade <= 1) {
            Core.startTransition(20, 65536, 0, false, hud);
        }
        if (grade <= 2) {
            Core.startTransition(22, 65536, 0, true, hud);
        }
        Core.setVisible(grade != 3, Core.loadCallback(screen.reader, 17));
        if (grade == 2) {
            prepareScreen(screen);
            Core.startTransition(23, 65536, 0, false, hud);
            Core.startTransition(24, 65536, 0, false, hud);
        }
        placeScreen(screen.left, screen.top, screen.width, screen.height, screen);
        setScreenShown(true, screen);
    }

    // A slot is done with the categories once it holds all six wedges (it then plays for the hub).
    public static boolean isDone(Slot slot) {
        for (int i = 0; i < 6; i++) {
            if (!slot.wedges[i]) {
                return false;
            }
        }
        return true;
    }

    // The right answers of the counter, over all categories.
    public static short getCount(Counter counter) {
        short sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += counter.scores[i];
        }
        return sum;
    }

    // The questions of the active player missed so far (asked but not answered right).
    public static int missedCount() {
        Counter base = getActiveSlot().counter.base;
        int missed = 0;
        for (int i = 0; i < 6; i++) {
            missed += base.totals[i] - base.scores[i];
        }
        return missed;
    }

    // The right answers the timed mode asks for at a level.
    public static int targetFor(int level) {
        return 5 + level;
    }

    public static Position getPos(SessionState session) {
        return session.position;
    }

    // The unit is over: the next one starts from its first round with the clock reset.
    public static void finishUnit(SessionState session) {
        session.round = 0;
        session.elapsed = 0;
        session.expired = false;
    }

    // Whether transition id has stopped.
    public static boolean isTransitionDone(int id) {
        return !isNotDone(id);
    }

    // Starts the game again from its first round.
    public static void restartGame(Core step) {
        resetToFirstRound(Core.session);
    }

    // Highlights item index of the selection: the panel keeps it as its chosen tile and the view follows it.
    public static void selectItem(int index, Selection selection, Panel panel) {
        panel.state = (byte) index;
        adjustSelection(selection);
    }

    public static int chooseTileIndex(Panel panel) {
        return panel.state;
    }

    public static void appendText(ByteBuffer text, ByteBuffer target) {
        Core.appendBytes(text.data, target);
    }

    public static void setTitle(ByteBuffer text, Screen screen) {
        Core.setLabelText(text, screen.title);
    }

    // The buffer's content is shown with the screen: it is attached when the screen is.
    public static void attachBuffer(Screen screen, Buffer buffer) {
        buffer.content.setAttached(screen.attached);
    }

    public static void layoutBuffer(Buffer buffer, Callback content) {
        content.layout();
        markDirty();
    }

    // Redraws the screen before its jingles start.
    public static void prepareScreen(Screen screen) {
        screen.refresh();
    }

    public static void placeScreen(short left, short top, short width, short height, Screen screen) {
        screen.left = left;
        screen.top = top;
        screen.width = width;
        screen.height = height;
        markDirty();
    }

    // length bytes of the stream (a text's bytes, object type 7, end with its 0).
    public static byte[] readArray(int length, ByteReader reader) {
        byte[] bytes = new byte[length];
        if (length > 0) {
            readFully(bytes, 0, length, reader.archive);
        }
        return bytes;
    }

    public static void readShorts(ByteReader reader, short[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = readVarShort(reader);
        }
    }

    // Data: a count, then that many values (var shorts) of the int table.
    public static void readSequence(ByteReader reader, ByteBuffer sequence) {
        int count = readVarShort(reader);
        sequence.values = new int[count];
        for (int i = 0; i < count; i++) {
            sequence.values[i] = readVarShort(reader);
        }
        sequence.count = count;
    }

    // Data: a count, then that many objects, each with its type.
    public static Object[] readExtended(ByteReader reader) {
        Object[] values = new Object[readVarShort(reader)];
        for (int i = 0; i < values.length; i++) {
            values[i] = readValue((byte) 0, true, false, reader);
        }
        return values;
    }

    // Data: the width and height (var shorts), then the PNG (an int length and its bytes) with room for a
    // palette chunk at byte 33, as readPicture expects.
    public static void readSimpleGraphic(ByteReader reader, Graphic graphic) {
        graphic.width = readVarShort(reader);
        graphic.height = readVarShort(reader);
        graphic.data = readArray(Core.readInt(reader), reader);
    }

   /** Ends the entity's current step, switches to the given one and runs its opcode. */
   public static void executeStep(int index, Entity entity) {
      if (hasForm(entity)) {
         Core step = entity.steps[entity.stepIndex];
         executeOp(!entity.done, step);
      }

      entity.stepIndex = index;
      if (hasForm(entity)) {
         Core step = entity.steps[entity.stepIndex];
         byte result;
         switch (step.opcode) {
            case 0 -> {
               result = 0;
            }
            case 1 -> {
               Core.startStep(step);
               runAudioTask(true, Core.scene.runner);
               Core.showPanel(Core.findLink(getKeyHandler()).panel);
               result = 0;
            }
            case 2 -> {
               byte stepResult = Core.startStep(step);
               SessionState session = Core.session;
               Panel panel = Core.findLink(getKeyHandler()).panel;
               Slot unit = session.slots[session.activeSlot];
               Hud hud = getHud();
               Core.resetFrame(session.lookup, unit.key, session, panel);
               Core.setVisible(true, panel);
               Core.finishPanel(panel);
               boolean won = session.phase == 1;
               if (session.phase == 0) {
                  int level = unit.info.levels[2];
                  int type = unit.type;
                  // chance = base - bonus + bonus * (base / 100) ^ level, kept as a reduced fraction
                  int chance = 0;
                  if (level <= 7) {
                     int base = Core.chanceBase[type];
                     int bonus = Core.chanceBonus[type];
                     int numerator = 1;
                     int denominator = 1;

                     for (int power = 0; power < level; power++) {
                        int nextNumerator = numerator * base;
                        int nextDenominator = denominator * 100;
                        int divisor = (int) Core.gcd(nextNumerator, nextDenominator);
                        numerator = nextNumerator / divisor;
                        denominator = nextDenominator / divisor;
                     }

                     chance = base - bonus + bonus * numerator / denominator;
                  }

                  boolean success = Core.randomRange(1, 100) <= chance;
                  won = success;
                  recordAnswer(success, session);
               }

               Label label;
               if (won) {
                  label = panel.highlight;
                  Core.setVisible(true, label);
               } else {
                  label = panel.caption;
               }

               Core.setVisible(false, panel.overlay);
               setChild(panel, label);
               placeSprite((short) 197, (short) 268, label);
               int shownLayer = 13;
               int hiddenLayer = 12;
               if (won) {
                  shownLayer = 12;
                  hiddenLayer = 13;
               }

               Core.startTransition(shownLayer, 65536, 0, true, hud);
               releaseSlot(hiddenLayer);
               Core.finishTransition(hiddenLayer, hud);
               result = stepResult;
            }
            case 3 -> {
               byte flagResult = Core.startOrSkipStep(step);
               SessionState session = Core.session;
               RankPanel rankPanel = getRankPanel();
               int rank = Core.currentRank(Core.session);
               session.rank = rank;
               setLadderRank(rank, rankPanel);
               Hud hud = getHud();
               Core.setVisible(true, rankPanel.ribbon);
               rankPanel.setInteractive(true);
               Callback callback = Core.loadCallback(rankPanel.source, 79);
               setChild(rankPanel, callback);
               placeSprite((short) 176, (short) -1, callback);
               Ribbon ribbon = rankPanel.ribbon;
               setChild(rankPanel, ribbon);
               placeSprite((short) 195, (short) 18, ribbon);
               int elapsed = session.elapsed;
               int offset = elapsed % 2000;
               if (session.extended) {
                  offset = elapsed % 4000;
               }

               int layer;
               if (session.extended) {
                  layer = 36;
               } else {
                  layer = 35;
               }

               Core.startTransition(layer, 65536, offset, false, hud);
               Core.startTransition(26, 65536, offset, true, hud);
               updateTrack(getMenu(Core.findLink(getKeyHandler())));
               step.waiting = Core.timeLeft(session) - session.elapsed < 4000;
               result = flagResult;
            }
            case 4 -> {
               result = Core.startAndEndStep(step);
            }
            case 5 -> {
               byte stepResult = Core.startStep(step);
               SessionState session = Core.session;
               int last = session.slotCount - 1;
               Link link = Core.findLink(getKeyHandler());
               TokenLayer grid = (TokenLayer) openTarget(1, link.sprite);
               Core.setVisible(false, link.meter);
               Core.showPanel(link.panel);
               setStartTime(500);
               Core.lastIndex = last;

               for (int unitIndex = last; unitIndex >= 0; unitIndex--) {
                  int order = last - unitIndex;
                  Slot unit = session.slots[unitIndex];
                  unit.targetOrder = order;
                  unit.order = order;
                  placeUnit((short) 0, unit.square, order, unit);
                  Core.moveUnit(unit, unitIndex, 500, 5, 1000, grid);
               }

               Core.setAll((short) 0, true, session, grid);
               result = stepResult;
            }
            case 6 -> {
               byte stepResult = Core.startStep(step);
               SessionState session = Core.session;
               Link link = Core.findLink(getKeyHandler());
               Sprite sprite = link.sprite;
               Diff diff = (Diff) openTarget(0, sprite);
               TokenLayer grid = (TokenLayer) openTarget(1, sprite);
               Panel panel = link.panel;
               Saver saver = sprite.saver;
               Lookup lookup = session.lookup;
               Core.skipFlag = false;
               Core.choiceStage = 0;
               Core.busy = true;
               Core.setVisible(true, panel.overlay);
               panel.setInteractive(true);
               Core.setVisible(true, panel);
               if (session.selectedRoute < 0) {
                  Slot unit = session.slots[session.activeSlot];
                  short node = unit.square;
                  short previousNode = unit.lastSquare;
                  int moveRange = unit.moveRange;
                  ByteBuffer[] scratch = session.routes;
                  Core.clearRoutes(scratch, 14);
                  session.routeCount = Core.collect(session.lookup, node, previousNode, scratch, moveRange + 1);
                  ByteBuffer[] routes = session.routes;
                  int routeCount = session.routeCount;
                  int position = diff.originOf(session.slots[session.activeSlot].square);
                  short positionX = (short) (position >> 16);
                  short positionY = (short) (position & 0xffff);

                  // sort routes by rank, swapping their contents
                  for (int first = 0; first < routeCount - 1; first++) {
                     for (int second = first + 1; second < routeCount; second++) {
                        if (Core.rank(routes[first], positionX, positionY, diff)
                           > Core.rank(routes[second], positionX, positionY, diff)) {
                           ByteBuffer later = routes[second];
                           ByteBuffer earlier = routes[first];
                           ByteBuffer saved = new ByteBuffer(earlier, 3);
                           Core.copySequence(later, earlier);
                           Core.copySequence(saved, later);
                        }
                     }
                  }

                  if (Core.hasAllWedges(session)) {
                     int count = session.routeCount;
                     ByteBuffer[] candidates = session.routes;
                     short goal = goalNode(session.lookup);

                     search:
                     for (int routeIndex = count - 1; routeIndex >= 0; routeIndex--) {
                        ByteBuffer route = candidates[routeIndex];
                        for (int nodeIndex = getLength(route) - 1; nodeIndex > 0; nodeIndex--) {
                           if (Core.valueAt(nodeIndex, route) == goal) {
                              ByteBuffer head = candidates[0];
                              ByteBuffer found = candidates[routeIndex];
                              if (head != found) {
                                 Core.copySequence(found, head);
                              }

                              Core.truncate(nodeIndex + 1, head);
                              session.routeCount = 1;
                              break search;
                           }
                        }
                     }
                  }

                  int count = session.routeCount;
                  ByteBuffer[] candidates = session.routes;
                  int chosen;
                  if (Core.hasAllWedges(session)) {
                     int best = 0;
                     int bestCost = 99999;

                     for (int routeIndex = count - 1; routeIndex >= 0; routeIndex--) {
                        ByteBuffer route = candidates[routeIndex];
                        int cost = rollToHub(Core.valueAt(getLength(route) - 1, route));
                        if (cost < bestCost) {
                           bestCost = cost;
                           best = routeIndex;
                        }
                     }

                     chosen = best;
                  } else {
                     Slot current = session.slots[session.activeSlot];
                     int bestCost = 66666;
                     chosen = 0;

                     for (int routeIndex = count - 1; routeIndex >= 0; routeIndex--) {
                        ByteBuffer route = candidates[routeIndex];
                        short end = Core.valueAt(getLength(route) - 1, route);
                        int depth;
                        if (Core.zoneOf(end) == 2) {
                           depth = 6;
                        } else {
                           depth = 0;
                        }

                        int cost = searchBestCost(lookup, end, end, depth, -12345, current) + Core.randomRange(0, 5);
                        if (cost < bestCost) {
                           bestCost = cost;
                           chosen = routeIndex;
                        }

                        int farCost = searchBestCost(lookup, end, end, 19, 0, current) + Core.randomRange(0, 5);
                        if (farCost < bestCost) {
                           bestCost = farCost;
                           chosen = routeIndex;
                        }
                     }
                  }

                  session.selectedRoute = chosen;
                  Core.applyRange(14, step);
                  Core.choiceStage = 1;
                  int currentIndex = session.activeSlot;
                  short currentNode = session.slots[session.activeSlot].square;
                  ByteBuffer[] drawnRoutes = session.routes;
                  int drawnCount = session.routeCount;
                  ByteBuffer firstRoute = drawnRoutes[0];
                  Core.markRouteEnd(Core.valueAt(getLength(firstRoute) - 1, firstRoute), diff, saver);

                  for (int routeIndex = drawnCount - 1; routeIndex >= 1; routeIndex--) {
                     ByteBuffer route = drawnRoutes[routeIndex];
                     repaintSquare(Core.valueAt(getLength(route) - 1, route), diff, saver);
                  }

                  // an empty clip area is replaced by the current unit's cell
                  boolean clipOpen = Core.clipLeft < Core.clipRight && Core.clipTop < Core.clipBottom;
                  if (clipOpen) {
                     repaintClip();
                  } else {
                     Element cell = grid.topCells[currentIndex];
                     Core.setRect(cell.left, cell.top, cell.width, cell.height);
                  }

                  repaintSquare(currentNode, diff, saver);
                  repaintClip();

                  for (int routeIndex = drawnCount - 1; routeIndex >= 0; routeIndex--) {
                     ByteBuffer route = drawnRoutes[routeIndex];
                     repaintSquare(Core.valueAt(getLength(route) - 1, route), diff, saver);
                  }

                  markDirty();
                  repaintClip();
                  clearClip();
                  submit(saver);
                  applySaveFlag(true, saver);
                  ByteBuffer chosenRoute = Core.chosenRoute(session);
                  short target = Core.valueAt(getLength(chosenRoute) - 1, chosenRoute);
                  setBounds((short) 2, (short) 306, (short) 235, (short) 34, panel.frame);
                  setOverlayShown(false, panel);
                  Core.resetFrame(lookup, target, session, panel);
                  setPanelRank(session.rank, panel);
               } else {
                  Core.applyRange(16, step);
                  Core.choiceStage = 3;
                  Core.moveAlongRoute(session, grid, diff, true, saver);
                  ByteBuffer chosenRoute = Core.chosenRoute(session);
                  short target = Core.valueAt(getLength(chosenRoute) - 1, chosenRoute);
                  setBounds((short) 2, (short) 306, (short) 235, (short) 34, panel.frame);
                  setOverlayShown(false, panel);
                  Core.resetFrame(lookup, target, session, panel);
                  Core.finishStep(step);
                  Core.busy = false;
               }

               Meter meter = Core.findLink(getKeyHandler()).meter;
               Core.setMeterValue(moveRangeOf(session.slots[session.activeSlot]), false, meter);
               result = stepResult;
            }
            case 7 -> {
               Core.startStep(step);
               Core.session.extended = true;
               result = 1;
            }
            case 8 -> {
               byte stepResult = Core.startStep(step);
               SessionState session = Core.session;
               Menu menu = getMenu(Core.findLink(getKeyHandler()));
               updateTrackView(sessionItem(session), false, menu);
               Core.applyGlobalLayer(38, 65536, false);
               startTransition(10);
               result = stepResult;
            }
            case 9 -> {
               Core.startOrSkipStep(step);
               SessionState session = Core.session;
               int roll = pickBlock(session);
               session.slots[session.activeSlot].moveRange = roll;
               result = 1;
            }
            case 10 -> {
               byte stepResult = Core.startStep(step);
               Core.refreshPending = false;
               Branch[] branches = Core.branches();
               SessionState session = Core.session;
               int category = Core.currentCategory(session);
               Panel panel = Core.resultPanel();
               Core.showPanel(panel);
               Core.setVisible(true, panel);
               if (session.settings.hintsEnabled && !Core.containsBranch(category, branches)) {
                  runAudioTask(true, Core.scene.runner);
               }

               if (Core.hasAllWedges(session)) {
                  updateTrack(getMenu(Core.findLink(getKeyHandler())));
               }

               result = stepResult;
            }
            case 11 -> {
               byte stepResult = Core.startStep(step);
               SessionState session = Core.session;
               Slot unit = session.slots[session.activeSlot];
               if (session.phase != 1 && session.slotCount != 1) {
                  Link link = Core.findLink(getKeyHandler());
                  Sprite sprite = link.sprite;
                  Diff diff = (Diff) openTarget(0, sprite);
                  Brush brush = link.brush;
                  Panel panel = link.panel;
                  int currentIndex = session.activeSlot;
                  session.pendingMove = false;
                  Core.applyCounts(session, diff, true, sprite.saver);
                  if (Core.canMove(session)) {
                     highlightTurn(currentIndex, (Gauge) link.meter);
                     Core.startTransition(29, 65536, 0, true, getHud());
                  }

                  int timeLimit = Integer.MAX_VALUE;
                  if (isComputer(unit)) {
                     timeLimit = 1500;
                  }

                  Core.timeLimit = timeLimit;
                  int maskOffset = 0;
                  if (isComputer(session.slots[1])) {
                     maskOffset = 4;
                  }

                  int maskIndex = maskOffset + currentIndex;
                  int maskValue = 0;
                  if (currentIndex == 1) {
                     maskValue = 1;
                  } else if (currentIndex == 2) {
                     maskValue = 4;
                  } else if (currentIndex == 3) {
                     maskValue = 2;
                  }

                  Core.setBrushType(maskIndex, maskValue, brush);
                  Core.showPanel(panel);
               } else {
                  stepResult = 1;
               }

               if (Core.hasAllWedges(session)) {
                  Menu menu = getMenu(Core.findLink(getKeyHandler()));
                  Core.attachMenu(unit, menu);
                  buildPalette(unit, menu);
               }

               result = stepResult;
            }
            case 12 -> {
               Core.startStep(step);
               SessionState session = Core.session;
               session.settings.active = false;
               if (isGameWon(session)) {
                  session.finished = true;
               }

               if (session.finished) {
                  Counter records = Core.profile.stats.records;
                  endSession(session);
                  if (Core.canMove(session)) {
                     boolean firstUnit = session.activeSlot == 0;
                     short[] totals = records.totals;
                     if (!Core.config().replay) {
                        totals[0]++;
                        if (firstUnit) {
                           totals[1]++;
                        }
                     }
                  } else {
                     Slot unit = session.slots[session.activeSlot];
                     if (isComputer(unit)) {
                        unit = session.slots[0];
                     }

                     Counter unitStats = unit.info.stats;
                     short score = unitScore(unitStats);
                     int level = session.level;
                     boolean nearPar = Core.compareScore(score, session.par) <= 2;
                     if (!isComputer(session.slots[session.activeSlot])) {
                        int best = records.bestScores[level];
                        session.newRecord = score < best || best == -1;
                     }

                     int[] bestScores = records.bestScores;
                     int best = bestScores[level];
                     if (score < best || best == -1) {
                        bestScores[level] = score;
                     }

                     short[] totals = records.totals;
                     if (level > totals[2] && nearPar) {
                        totals[2] = (short) level;
                     }

                     if (nearPar) {
                        totals[3] = (short) level;
                     }
                  }
               } else {
                  if (session.phase != 1) {
                     int next = Core.wrap(session.activeSlot + 1, 0, session.slotCount - 1);
                     session.activeSlot = next;
                     if (next == 0) {
                        session.round++;
                     }
                  }
               }

               result = 1;
            }
            case 13 -> {
               byte stepResult = Core.startStep(step);
               SessionState session = Core.session;
               Settings settings = session.settings;
               Panel panel = Core.resultPanel();
               Hud hud = getHud();
               Core.setVisible(true, panel);
               setPanelRank(session.rank, panel);
               Core.showPanel(panel);
               if (Core.canMove(session)) {
                  Core.setVisible(false, panel.overlay);
                  panel.setInteractive(false);
               } else {
                  updateTrack(getMenu(Core.findLink(getKeyHandler())));
               }

               if (Core.isFailed(session)) {
                  Core.startTransition(13, 65536, 0, false, hud);
                  Core.bindHud(13, hud);
               } else {
                  int selection = settings.selection;
                  int answer = answerOf(panel);
                  if (answer != selection) {
                     placeSprite((short) 0, (short) 0, panel.caption);
                     attachTrack(panel.tracks[answer], panel.caption);
                     Indicator indicator = (SelectionIndicator) loadObject(115, panel.assets);
                     indicator.target = panel.tracks[answer];
                     indicator.tick = 0;
                  }

                  Label label = panel.highlight;
                  Core.setVisible(false, label);
                  placeSprite((short) 0, (short) 0, label);
                  attachTrack(panel.tracks[selection], label);
                  Callback callback = Core.loadCallback(panel.assets, 229);
                  setChild(panel, callback);
                  placeSprite((short) (Core.xOf(label) - 14), (short) (yOf(label) - 13), callback);
                  if (Core.hasAllWedges(session)) {
                     if (session.phase != 1) {
                        setLadderRank(1, (RankPanel) Core.findLink(getKeyHandler()).panel);
                     }
                  }

                  int layer = 13;
                  if (session.phase == 1) {
                     layer = 12;
                     Core.startTransition(26, 65536, 0, true, hud);
                  }

                  Core.startTransition(layer, 65536, 0, false, hud);
               }

               result = stepResult;
            }
            case 14 -> {
               byte stepResult = Core.startStep(step);
               SessionState session = Core.session;
               boolean reachedGoal = false;
               if (Core.hasAllWedges(session)) {
                  Slot unit = sessionItem(session);
                  reachedGoal = session.level == 24 && Core.reachedGoal(session, 10, unit);
               }

               if (reachedGoal) {
                  Brush brush = Core.findLink(getKeyHandler()).brush;
                  Core.applyRange(8, step);
                  Core.setBrushType(12, 0, brush);
               } else {
                  Core.finishStep(step);
               }

               result = stepResult;
            }
            case 15 -> {
               byte stepResult = Core.startStep(step);
               Core.countdown = 10;
               Core.showPanel(Core.findLink(getKeyHandler()).panel);
               Meter meter = Core.findLink(getKeyHandler()).meter;
               Core.setVisible(true, meter);
               Core.resetMeter(false, false, meter);
               meter.setInteractive(false);
               Core.setActive(true, step);
               result = stepResult;
            }
            case 16 -> {
               result = Core.startStep(step);
            }
            case 17 -> {
               result = Core.startOrSkipStep(step);
            }
            case 18 -> {
               Core.startStep(step);
               result = 1;
            }
            case 19 -> {
               byte stepResult = Core.startStep(step);
               Menu menu = getMenu(Core.findLink(getKeyHandler()));
               Callback callback = Core.loadCallback(Core.openReader(188439), 79);
               setChild(menu, callback);
               callback.setAttached(true);
               Core.startTransition(26, 65536, 0, true, getHud());
               updateTrackView(sessionItem(Core.session), false, menu);
               if (!isNonNegativeTrack(Core.session)) {
                  startTransition(10);
               }

               result = stepResult;
            }
            case 20 -> {
               byte stepResult = Core.startStep(step);
               startTransition(8);
               SessionState session = Core.session;
               TileGrid tileGrid = (TileGrid) openTarget(1, Core.findLink(getKeyHandler()).sprite);
               step.waiting = true;
               int category = Core.currentCategory(session);
               if (!session.slots[session.activeSlot].wedges[category]) {
                  ByteReader reader = Core.openReader(172053);
                  Palette palette = Core.loadPalette(reader, 113);
                  Palette shadePalette = Core.loadPalette(reader, 114);
                  Core.loadPalette(reader, 115);
                  Core.setFrame(category, palette);
                  Core.setFrame(category, shadePalette);
                  Core.alignTo(tileGrid.topCells[Core.session.activeSlot], tileGrid.marker);
                  Core.startTransition(30, 65536, 0, true, getHud());
                  Core.setVisible(true, tileGrid.marker);
                  session.slots[session.activeSlot].wedges[category] = true;
               }

               result = stepResult;
            }
            case 21 -> {
               result = Core.startStep(step);
            }
            case 22 -> {
               byte stepResult = Core.startStep(step);
               SessionState session = Core.session;
               Menu menu = getMenu(Core.findLink(getKeyHandler()));
               updateTrackView(sessionItem(session), true, menu);
               startTransition(11);
               Menu refreshedMenu = getMenu(Core.findLink(getKeyHandler()));
               updateTrackView(sessionItem(session), true, refreshedMenu);
               Core.applyGlobalLayer(39, 65536, false);
               result = stepResult;
            }
            case 23 -> {
               byte stepResult = Core.startStep(step);
               SessionState session = Core.session;
               StatusBar statusBar = Core.findLink(getKeyHandler()).statusBar;
               statusBar.display.value = session.rank;
               markDirty();
               Core.showPanel(Core.findLink(getKeyHandler()).panel);
               step.waiting = false;
               result = stepResult;
            }
            case 24 -> {
               Core.startStep(step);
               SessionState session = Core.session;
               int currentIndex = session.activeSlot;
               Slot unit = session.slots[currentIndex];
               TokenLayer grid = (TokenLayer) openTarget(1, Core.findLink(getKeyHandler()).sprite);
               int unitCount = session.slotCount;
               short node = unit.square;
               int lastOrder = unitsOn(node, session) - 1;
               int oldOrder = unit.order;

               // units behind this one on the same node move up by one
               for (int unitIndex = unitCount - 1; unitIndex >= 0; unitIndex--) {
                  Slot other = session.slots[unitIndex];
                  if (other.square == node) {
                     int otherOrder = other.order;
                     if (otherOrder > oldOrder) {
                        int newOrder = otherOrder - 1;
                        other.targetOrder = newOrder;
                        other.order = newOrder;
                        startSlotAnimation(other, unitIndex, 2, 750, grid);
                     }
                  }
               }

               unit.targetOrder = lastOrder;
               unit.order = lastOrder;
               startSlotAnimation(unit, currentIndex, 2, 750, grid);
               if (oldOrder != lastOrder) {
                  Core.setStepFlag(false, step);
                  Core.applyGlobalLayer(17, 65536, true);
               }

               result = 0;
            }
            case 25 -> {
               Core.startStep(step);
               SessionState session = Core.session;
               session.ended = true;
               session.settings.state = 2;
               result = 1;
            }
            case 26 -> {
               Core.startStep(step);
               SessionState session = Core.session;
               Slot unit = session.slots[session.activeSlot];
               int remaining = Core.randomRange(1, 6 - countWedges(session, unit));
               int category = 0;

               // pick the n-th category whose wedge the unit does not hold yet
               for (int categoryIndex = 0; categoryIndex < 6; categoryIndex++) {
                  if (!unit.wedges[categoryIndex] && --remaining <= 0) {
                     category = categoryIndex;
                     break;
                  }
               }

               Core.selectCategory(category, session);
               result = 1;
            }
            case 27 -> {
               result = Core.startOrSkipStep(step);
            }
            case 28 -> {
               byte stepResult = Core.startStep(step);
               SessionState session = Core.session;
               Lookup lookup = session.lookup;
               Link link = Core.findLink(getKeyHandler());
               Sprite sprite = link.sprite;
               TokenLayer grid = (TokenLayer) openTarget(1, sprite);
               Diff diff = (Diff) openTarget(0, sprite);
               Meter meter = link.meter;
               Saver saver = sprite.saver;
               setEndMark(goalNode(lookup), session, diff, false, saver);
               setEndMark((short) 0, session, diff, true, saver);
               Core.setAll((short) 0, false, session, grid);
               Core.setVisible(false, link.meter);
               Core.setVisible(false, meter);
               meter.setInteractive(false);
               Core.showPanel(link.panel);
               if (Core.hasAllWedges(session)) {
                  ByteBuffer text = new ByteBuffer(Core.readSequence(Core.openReader(188439), 126), 1);
                  replaceFormatToken(text, 0, new ByteBuffer(Core.session.level + 1, 1));
                  Brush brush = link.brush;
                  brush.duration = 20;
                  Core.setBrushText(text, brush);
                  Core.setVisible(true, brush);
               }

               result = stepResult;
            }
            case 29 -> {
               int stayed = 0;
               SessionState session = Core.session;
               short node = session.slots[session.activeSlot].square;
               short target = node;
               if (Core.kindAt(node, lookupFor(session)) == 3) {
                  Lookup lookup = lookupFor(session);
                  int kind;
                  if (Core.kindAt(node, lookup) == 3) {
                     kind = 1;
                  } else {
                     kind = 0;
                  }

                  if (kind == 2) {
                     target = neighbor(node, 0, lookup);
                  } else if (kind == 0) {
                     target = -1;
                  } else {
                     target = neighbor(node, 0, lookup);
                  }
               }

               Slot unit = session.slots[session.activeSlot];
               if (target != unit.square) {
                  placeUnit(target, target, unitsOn(target, session), unit);
               } else {
                  stayed = 1;
               }

               Core.startAndEndStep(step);
               result = (byte) stayed;
            }
            default -> {
               Core.startStep(step);
               SessionState session = Core.session;
               boolean canContinue = session.pendingMove && Core.canContinue(session.slots[session.activeSlot].square, session);
               if (canContinue) {
                  session.pendingMove = false;
               }

               step.resultCode = canContinue ? 2 : 0;
               result = 0;
            }
         }

         entity.done = result == 1;
      }
   }

   public static boolean hasForm(Entity entity) {
      return entity.steps != null && entity.steps[entity.stepIndex] != null;
   }

   public static Lookup lookupFor(SessionState session) {
      return session.lookup;
   }

   // The unit the session is playing now.
   public static Slot sessionItem(SessionState session) {
      return session.slots[session.activeSlot];
   }

   // The hub square every route ends in once a unit has all six wedges (header bytes 7 and 8).
   public static short goalNode(Lookup lookup) {
      return (short) ((lookup.data[7] << 8) | (lookup.data[8] & 255));
   }

   // How many units stand on the square.
   public static int unitsOn(short node, SessionState session) {
      int count = 0;
      for (int i = 0; i < session.slotCount; i++) {
         if (session.slots[i].square == node) {
            count++;
         }
      }
      return count;
   }

   // A unit played by the computer.
   public static boolean isComputer(Slot unit) {
      return unit.type != 0;
   }

   // The unit's score: the turns it took.
   public static short unitScore(Counter stats) {
      return (short) stats.values[0];
   }

   public static short yOf(Label label) {
      return label.top;
   }

   public static RankPanel getRankPanel() {
      return (RankPanel) Core.findLink(getKeyHandler()).panel;
   }

   public static void setLadderRank(int rank, RankPanel panel) {
      panel.ribbon.rank = rank;
      markDirty();
   }

   public static void setPanelRank(int rank, Panel panel) {
      setLadderRank(rank, (RankPanel) panel);
   }

   public static void highlightTurn(int index, Gauge gauge) {
      gauge.target = index;
      markDirty();
   }

   // The game is won: the unit with all wedges answered right on the hub.
   public static boolean isGameWon(SessionState session) {
      return Core.hasAllWedges(session) && session.phase == 1 && sessionItem(session).square == goalNode(session.lookup);
   }

   public static void startTransition(int layer) {
      Core.applyGlobalLayer(layer, 65536, false);
   }

   public static void setOverlayShown(boolean shown, Panel panel) {
      Core.setVisible(shown, panel.overlay);
   }

   // What the meter shows for the unit: its move range.
   public static int moveRangeOf(Slot unit) {
      return unit.moveRange;
   }

   // The correct answer shown on the panel.
   public static int answerOf(Panel panel) {
      return panel.answer;
   }

   // Shows the unit's six wedges on the menu.
   public static void buildPalette(Slot unit, Callback menu) {
      ByteReader reader = Core.openReader(188439);
      for (int i = 0; i < 6; i++) {
         Core.setVisible(unit.wedges[i], Core.loadPalette(reader, 116 + i));
      }
      menu.layout();
   }

   // Marks the square's rectangle for repainting.
   public static void repaintSquare(short node, Diff diff, Saver saver) {
      int origin = diff.originOf(node);
      int extent = diff.extentOf(node);
      applyRect((short) (origin >> 16), (short) origin, (short) (extent >> 16), (short) extent, saver);
   }

   // Sets or clears a square's end mark.
   public static void setEndMark(short node, SessionState session, Diff diff, boolean marked, Saver saver) {
      diff.table.values[node] = marked ? 1 : 0;
      repaintSquare(node, diff, saver);
   }

   // Repaints the pending clip area.
   public static void repaintClip() {
      if (Core.clipLeft < Core.clipRight && Core.clipTop < Core.clipBottom) {
         markDirty();
      }
   }

   // Empties the clip area.
   public static void clearClip() {
      Core.clipRight = Core.clipLeft;
      Core.clipBottom = Core.clipTop;
   }

   public static void placeSprite(short x, short y, Element element) {
      element.left = x;
      element.top = y;
      markDirty();
   }

   // Puts the unit on the square, coming from previous, at the order among the units there.
   public static void placeUnit(short node, short previous, int order, Slot unit) {
      unit.lastSquare = previous;
      unit.square = node;
      unit.origin = node;
      unit.order = order;
      unit.targetOrder = order;
   }

   // Starts the unit's token moving to its square and order in its cell of the token layer.
   public static void startSlotAnimation(Slot unit, int index, int kind, int duration, TokenLayer grid) {
      setRange(unit.onset, (short) duration, kind, unit);
      Core.setCellState(kind, grid.topCells[index]);
      grid.looping = true;
   }

   public static Menu getMenu(Link link) {
      return (Menu) link.group;
   }

   public static void updateTrackView(Slot unit, boolean shown, Menu menu) {
      buildPalette(unit, menu);
      Core.setVisible(shown, menu);
   }

   public static boolean isNonNegativeTrack(SessionState session) {
      return isNonNegative(session.selected);
   }

   // Repaints the saver's dirty area, or drops it.
   public static void applySaveFlag(boolean repaint, Saver saver) {
      if (repaint) {
         markDirty();
      } else {
         saver.dirty[2] = saver.dirty[0];
         saver.dirty[3] = saver.dirty[1];
      }
   }

   // How many category wedges the unit holds.
   public static int countWedges(SessionState session, Slot unit) {
      int count = 0;
      for (int i = 0; i < 6; i++) {
         if (unit.wedges[i]) {
            count++;
         }
      }
      return count;
   }

   // Puts the label on the track's current row.
   public static void attachTrack(Track track, Label label) {
      label.top = (short) (label.top + current(track.values));
      markDirty();
   }

}
