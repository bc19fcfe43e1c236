import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;

public final class ActionRunner {
    public boolean active;
    public Text title;
    public Storage store;
    public Storage backupStore;
    public ScreenStack screens;
    public byte kind;
    public ScreenLayer layer;
    public Panel panel;
    public Profile profile;
    public Text subtitle;
    public AssetHandle asset;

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

    private static void finishSession(Session session) {
        if (session.mode != 1) {
            endSession(session);
            return;
        }
        endSession(session);
        session.active = false;
    }

    public static SessionConfig configOf(Session session) {
        return (SessionConfig) session.config;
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
        UiRoot root = Game.ui;
        if (root.popup == null) {
            root.popup = new Popup();
        }
        return root.popup;
    }

    public static void moveToFront(Element element, ElementList list) {
        if (list.last != list.head) {
            unlink(element, list);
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
        Game.setVisible(visible, (Element) getPanel(screen.pack, 1));
        Game.setVisible(visible, (Element) getPanel(screen.pack, 2));
    }

    // element 10 holds the index of the current value
    public static int current(int[] values) {
        return (byte) values[values[10]];
    }

    public static int trackValue(int index) {
        return current(Game.tracks[index].values);
    }

    public static boolean trackDone(int index) {
        return Game.isDone(Game.tracks[index].values);
    }

    public static void moveAll(ElementList from, ElementList to) {
        for (int i = Game.count(from) - 1; i >= 0; i--) {
            append(to, elementAt(0, from));
        }
    }

    public static void setProfile(Profile profile, ProfileView view) {
        if (view.profile != profile) {
            view.profile = profile;
            if (profile == null) {
                return;
            }
            layout(view);
            invalidate();
        }
    }

    public static void setHudVisible(boolean visible, Hud hud) {
        for (int i = 0; i < 3; i++) {
            Game.setVisible(visible, hud.parts[i]);
        }
    }

    public static void saveView() {
        Game.savedX = Game.viewX;
        Game.savedY = Game.viewY;
        Game.savedWidth = Game.viewWidth;
        Game.savedHeight = Game.viewHeight;
    }

    public static void resetSession(Session session) {
        session.selection = -1;
        session.step = 0;
    }

    public ActionRunner(int kind, int extra) {
        this.kind = (byte) kind;
    }

    private static void addBonus(Text text, Stats stats) {
        stats.totals[0] += length(text) - 1;
    }

    public static void flushAll(Storage storage) {
        for (int i = 0; i < storage.count; i++) {
            Game.writeRecord(false, storage.records[i]);
        }
    }

    public static void setFlag(boolean on, Element element) {
        int value;
        if (on) {
            value = 1;
        } else {
            value = 0;
        }
        setState(element, -128, value, element);
    }

    public static void moveTo(short x, short y, Element element) {
        invalidate();
        element.x = x;
        element.y = y;
        element.update();
        invalidate();
    }

    public static Element elementAt(int index, ElementList list) {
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
        Game.writeShort((short) (value >> 16), record);
        Game.writeShort((short) (value & 0xffff), record);
    }

    public static void setHudValue(int value, Hud hud) {
        hud.counter.value = value;
        invalidate();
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

    public static void close(Storage storage) {
        try {
            storage.stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        storage.stream = null;
    }

    public static Text join(Text first, Text second) {
        return Game.concat(first.value, second);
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
        return flagSet.flags >> 0 & 1;
    }

    public static void setLabel(Text text, Label label) {
        Game.setText(text, label.text);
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

    public static void setPosition(short left, short top, ElementList list) {
        list.left = left;
        list.top = top;
        invalidate();
    }

    public static Screen top(ScreenStack stack) {
        return stack.top;
    }

    public static int readInt(Record record) {
        return Game.readShort(record) << 16 | Game.readShort(record) & 0xffff;
    }

    private static Content contentOf(Holder holder) {
        return (Content) holder.content;
    }

    public static boolean isEntityFlagged(EntityView view) {
        return isFlagged((Entity) view.entity);
    }

    private static void releaseGroup(DataPack pack, Group group) {
        release(pack, (Element) group);
        releaseChildren(pack, group.children);
    }

    public static Panel lookupPanel(int id, Registry registry) {
        return (Panel) Game.lookup(id, registry);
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
        return (Integer) get(0 + index, Game.loadPack(204825));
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
        return Game.scaleTable[index];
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
        int magnitude = Game.sineTable[folded];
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
        return Game.packPoint((short) ((int) ((long) (int) (((long) (int) (((long) (int) (((long) ((int) ((long) x * -65536 >> 16)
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
        return Game.modules.main;
    }

    public static void closeDialog(Dialog dialog) {
        hide(dialog);
        Game.activeDialog = null;
    }

    public static final int width(MainCanvas canvas) {
        return ((Canvas) canvas).getWidth();
    }

    public static void flushSetup(GameSetup setup) {
        if (!setup.preset) {
            ActionRunner saves = Game.modules.saves;
            Game.writeRecord(false, Game.getRecord(recordIndex(setup), saves.store));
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
        DataPack pack = Game.loadPack(122895);
        Profile profile = getProfile(pack, 30);
        Style style = Game.getStyle(pack, 37 + index);
        profile.stats.style = style;
        return profile;
    }

    private static Screen buildScreen(int id, ActionRunner runner) {
        Screen screen = null;
        Config config = Game.modules.config;
        if (id == -63) {
            screen = new ListScreen(16, 81930, 13, 14, 0, 8, -97, 6);
        } else if (id != -67 && id != -68) {
            if (id == -64) {
                screen = new InfoScreen(17, 114702);
            } else if (id == -62) {
                screen = buildScreen(-64, runner);
            } else if (id == -69) {
                Game.app();
                if (!openUrl(new Text(join(config.baseUrl, Game.text("MG_BUYURI_")), 1), false, Game.app())) {
                    screen = createScreen(-105, runner);
                }
            } else if (id == -70) {
                Game.app();
                if (!openUrl(new Text(join(config.baseUrl, Game.text("MG_CATURI_")), 1), false, Game.app())) {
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
        Game.attachProfile(null, runner.profile.data);
    }

    public static void saveAll(ActionRunner runner) {
        for (int i = 0; i < 4; i++) {
            Storage storage = runner.store;
            switch (i) {
                case 0:
                    {
                        Record record = Game.getRecord(0, storage);
                        ActionRunner player = Game.modules.player;
                        boolean active = player.active;
                        ProfileData data = player.profile.data;
                        short points;
                        synchronized (Game.lock()) {
                            points = data.points;
                        }
                        boolean vibration = Game.settings().vibration;
                        if (active) {
                            writeByte((byte) 1, record);
                        } else {
                            writeByte((byte) 0, record);
                        }
                        Game.writeShort(points, record);
                        writeByte((byte) 0, record);
                        writeByte((byte) 0, record);
                        Game.writeShort((short) 0, record);
                        Game.writeShort((short) 0, record);
                        if (vibration) {
                            writeByte((byte) 1, record);
                        } else {
                            writeByte((byte) 0, record);
                        }
                        writeInt(1, record);
                        writeInt(1, record);
                        writeInt(0, record);
                        Game.writeRecord(true, record);
                        break;
                    }
                case 1:
                    {
                        GameSetup setup = Game.modules.setup;
                        Record record = Game.getRecord(1, storage);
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
            if (Game.popScreen(runner)) {
                Game.show(top(stack), runner);
            }
        } else if (action == -109) {
            Screen screen = top(stack);
            if (screen != null && screen.id != 19) {
                Game.popScreen(runner);
                open(createScreen(-71, runner), runner);
            }
        } else if (action == -110) {
            Game.closeScreen(runner);
        } else {
            handled = false;
        }
        boolean result = handled;
        if (!handled) {
            boolean matched = true;
            ScreenStack screens = runner.screens;
            switch (action) {
                case -108:
                    Game.closeScreen(runner);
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
                                Game.push(screen, runner.screens);
                            }
                        }
                        if (!Game.isOpen((MainView) Game.ui.main)) {
                            ScreenStack current = runner.screens;
                            Game.push(createScreen(-71, runner), current);
                        }
                        Game.show(top(runner.screens), runner);
                        break;
                    }
                case -106:
                    Game.popTo(0, screens);
                    open(createScreen(-54, runner), runner);
                    break;
                case -105:
                    Game.popTo(0, screens);
                    open(createScreen(-53, runner), runner);
                    break;
                case -104:
                    {
                        Screen screen = top(runner.screens);
                        if (screen != null) {
                            Game.attach(screen, runner.layer);
                        }
                        break;
                    }
                case -97:
                    Game.closeScreen(runner);
                    break;
                case -86:
                    Game.popTo(0, screens);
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
            MainView view = (MainView) Game.ui.main;
            ActionRunner primary = Game.modules.main;
            Toggle toggle = Game.modules.toggle;
            GameSetup setup = Game.setup();
            boolean matched = true;
            switch (action) {
                case -114:
                    if (Game.hasSave(setup)) {
                        Game.dispatch(-61, runner);
                        break;
                    }
                    startGame(setup, runner);
                    break;
                case -103:
                    {
                        Modules modules = Game.modules;
                        flushAll(modules.saves.store);
                        GameSetup current = modules.setup;
                        if (current.mode != 1) {
                            resetSetup(current);
                        } else {
                            resetSingleSetup(current);
                        }
                        Game.reset();
                        Game.dispatch(-97, runner);
                        break;
                    }
                case -102:
                case -100:
                    {
                        if (Game.session != null) {
                            Game.session = null;
                        }
                        Cell[] cells = Game.cells(currentSetup());
                        for (int i = 0; i < 6; i++) {
                            Game.resetCell(cells[i]);
                        }
                        if (Game.hasSave(setup)) {
                            Session session = createSession(setup, primary);
                            Record record = Game.getRecord(recordIndex(setup), Game.modules.saves.store);
                            if (session.mode != 1) {
                                readSession(record, session);
                            } else {
                                readSession(record, session);
                                if (record.loaded) {
                                    session.rounds = Game.readByte(record);
                                    session.speed = Game.readByte(record);
                                    boolean hints;
                                    if (Game.readByte(record) == 1) {
                                        hints = true;
                                    } else {
                                        hints = false;
                                    }
                                    session.hints = hints;
                                    boolean timed;
                                    if (Game.readByte(record) == 1) {
                                        timed = true;
                                    } else {
                                        timed = false;
                                    }
                                    session.timed = timed;
                                }
                            }
                            Game.session = session;
                        } else {
                            Session session = createSession(setup, primary);
                            int count = countPlayers(3, setup);
                            Game.setPlayerCount(count, session);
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
                            Game.session = session;
                        }
                        Game.dispatch(-106, runner);
                        break;
                    }
                case -101:
                    saveSession(primary);
                    break;
                case -98:
                    {
                        saveAll(Game.modules.saves);
                        Screen activeScreen = Game.activeScreen;
                        if (activeScreen != null) {
                            activeScreen.refresh(1);
                        }
                        break;
                    }
                case -96:
                    Game.showMain(view);
                    break;
                case -95:
                    Game.setToggle(false, toggle);
                    break;
                case -94:
                    Game.setToggle(true, toggle);
                    break;
                case -88:
                    Game.setEnabled(false);
                    break;
                case -87:
                    Game.setEnabled(true);
                    break;
                case -16:
                    {
                        saveSession(primary);
                        Game.dispatch(-105, runner);
                        break;
                    }
                case -12:
                    Game.clearStack(runner.screens);
                    flushSetup(setup);
                    startGame(setup, runner);
                    break;
                case -8:
                    {
                        saveSession(primary);
                        Game.dispatch(-96, runner);
                        break;
                    }
                case -6:
                    {
                        setup.type = 1;
                        setup.preset = false;
                        Game.dispatch(-114, runner);
                        break;
                    }
                case -5:
                    {
                        finishSession(Game.session);
                        Game.dispatch(-106, runner);
                        break;
                    }
                case -2:
                    {
                        setup.preset = true;
                        Game.dispatch(-114, runner);
                        break;
                    }
                case -1:
                    {
                        setup.type = 0;
                        setup.preset = false;
                        Game.dispatch(-114, runner);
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
        int previous = Game.layoutMode;
        Game.layoutMode = mode;
        MainView view = (MainView) Game.ui.main;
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
            Game.refreshPanel(force, runner.panel);
        }
    }

    public static void setPanelState(int state, ActionRunner runner) {
        boolean enabled;
        if (state != 0) {
            enabled = true;
        } else {
            enabled = false;
        }
        Game.enablePanel(enabled, runner.panel);
        Game.setVisible(enabled, (Element) runner.panel);
        runner.panel.state = (byte) state;
    }

    private static Session createSession(GameSetup setup, ActionRunner runner) {
        Session session = null;
        if (setup.type == 0) {
            session = new Session(0);
            session.kind = setup.kind;
            session.config = new SessionConfig(setup.difficulty, 3);
        } else if (setup.type == 1) {
            session = new Session(setup.rows, setup.columns, 1);
            Stats stats = currentSetup().owner.profile.stats;
            int first = 6;
            int second = 6;
            if (!setup.preset) {
                first = statValue(true, stats);
                second = statValue(false, stats);
            }
            session.config = new SessionConfig(second, first, 2);
        }
        return session;
    }

    public static void vibrate(int duration, ActionRunner runner) {
        if (Game.settings().vibration) {
            Settings settings = Game.settings();
            int length = duration / 1;
            if (settings.vibration) {
                try {
                    DeviceControl.startVibra(50, length);
                } catch (IllegalStateException ignored) {}
                System.currentTimeMillis();
            }
        }
    }

    private static void saveSession(ActionRunner runner) {
        Session session = Game.session;
        if (session != null && !isFinished(session) && session.savedIndex != -1) {
            ActionRunner saves = Game.modules.saves;
            int index;
            if (session.type == 0) {
                index = 2;
            } else {
                index = 3;
            }
            Record record = Game.getRecord(index, saves.store);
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
                Game.writeRecord(true, record);
                return;
            }
            writeSession(record, session);
        }
    }

    public static void clearProfile(ActionRunner runner) {
        flushProfile(runner.profile.data);
        Game.attachProfile(null, runner.profile.data);
    }

    private static void open(Screen screen, ActionRunner runner) {
        Game.push(screen, runner.screens);
        Game.show(screen, runner);
    }
}
