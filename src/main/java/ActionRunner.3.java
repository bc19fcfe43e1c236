public final class ActionRunner
{

    private static final int TURN_ROUND = 8;

    public boolean enabled;

    public ByteBuffer buffer;

    public Archive primary;

    public Archive secondary;

    public Queue state;

    public byte mode;

    public Bounds bounds;

    public Anchor audioState;

    public Context context;

    public ByteBuffer cache;

    public Chunk chunk;

    /**
     * Returns 0 when the input was consumed, 1 when it marks the entity as handled, 2 when ignored.
     */
    private static boolean handleEntityAction(int input, Entity entity) {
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
                int value = Core.clamp(Core.session.selection.value + 1, 0, 5);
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
                if (isDone(session.slots[session.slotIndex]) && entity.state == 4) {
                    executeStep(6, entity);
                    return true;
                }
            }
            Core core = Core.forEntity(entity);
            byte result;
            switch (core.kind) {
                case 1:
                    {
                        result = 2;
                        Element focused = Core.getFocused();
                        if (input == 4 && focused.enabled) {
                            setRunnerActive(false, Core.getFocused().runner);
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
                                next = Core.clamp(current + 1, 0, last);
                            } else if (input == 2) {
                                next = Core.clamp(current - 1, 0, last);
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
                            Selection active = Core.session.selection;
                            boolean correct;
                            if (chooseTileIndex(Core.getPanel()) == active.answer) {
                                correct = true;
                            } else {
                                correct = false;
                            }
                            Core.markResult(correct, core);
                            int flag = -1;
                            if (correct) {
                                flag = 3;
                            } else if (Core.hasVibration()) {
                                vibrate(500, Core.settings.vibration);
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
                        Brush brush = Core.getScene(getKeyHandler()).brush;
                        if (input == 4 && isNotDoneBrush(brush)) {
                            outcome = 0;
                            Core.setVisible(false, brush);
                            Slot node = getNode();
                            int shift = pickAlignment(core);
                            node.flags |= 1 << shift;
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
                        if (!isNotDone(session.slots[session.slotIndex]) && Core.playMode != 1 && !Core.unlocked) {
                            blocked = 0;
                        } else {
                            blocked = 1;
                        }
                        if (blocked == 0) {
                            if (lastAttempt == 0) {
                                if (input != 2 && input != 0) {
                                    if (input == 3 || input == 1) {
                                        Core.openPage(Core.getScene(getKeyHandler()).pageId);
                                        Core.paging = true;
                                        Core.turnPage(true, core);
                                        outcome = 0;
                                    }
                                } else {
                                    Core.openPage(Core.getScene(getKeyHandler()).pageId);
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
                        Brush brush = Core.getScene(getKeyHandler()).brush;
                        if (input == 4 && brush.enabled) {
                            outcome = 0;
                            Core.setVisible(false, brush);
                            Slot node = getNode();
                            int shift = pickAlignment(core);
                            node.flags |= 1 << shift;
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
                        Compilands scene = Core.getScene(getKeyHandler());
                        SessionState session = Core.session;
                        Brush brush = scene.brush;
                        if (input == 4 && brush.type < 19 && brush.type >= 8) {
                            outcome = 0;
                            getNode().flags |= 0x400;
                            Core.setVisible(false, brush);
                            applyValue(Core.getCode(core), core);
                            updatePanels(core);
                        } else if ((input == 4 || input == 5) && scene.screen.enabled) {
                            int keyCode = -53;
                            Screen screen = scene.screen;
                            releaseSlot(20);
                            releaseSlot(21);
                            releaseSlot(22);
                            releaseSlot(23);
                            releaseSlot(24);
                            Core.setVisible(false, Core.findCallback(Core.getResource(147474), 15));
                            Core.setVisible(false, Core.findCallback(Core.getResource(147474), 16));
                            Core.setVisible(false, Core.findCallback(Core.getResource(147474), 18));
                            Core.setVisible(false, Core.findCallback(Core.getResource(147474), 19));
                            Core.setVisible(false, (Element) screen);
                            if (input == 4) {
                                if (Core.isTimed(session)) {
                                    SessionState current = Core.session;
                                    int level = current.level;
                                    if (getElapsedCount() <= 2) {
                                        level = Core.clamp(current.level + 1, 0, 24);
                                    }
                                    Counter base = getNode().counter.parent.base;
                                    boolean fixed = Core.getRules().fixedLimits;
                                    int low;
                                    if (fixed) {
                                        low = 6;
                                    } else {
                                        low = computeLimit(false, base);
                                    }
                                    int high;
                                    if (fixed) {
                                        high = 6;
                                    } else {
                                        high = computeLimit(true, base);
                                    }
                                    int target = getIntSlot(level);
                                    current.level = level;
                                    current.target = target;
                                    Position position = getPos(current);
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
                        Brush brush = Core.getScene(getKeyHandler()).brush;
                        if (input == 4 && isNotDoneBrush(brush)) {
                            Core.setVisible(false, brush);
                            outcome = 1;
                        }
                        if (outcome != 2) {
                            result = (byte) outcome;
                            break;
                        }
                        result = 2;
                        break;
                    }
                case 21:
                case 23:
                    result = 2;
                    if (input == 4) {
                        if (isStageReady(27)) {
                            restartGame(core);
                        }
                        result = 0;
                    }
                    break;
                case 28:
                    {
                        int outcome = 2;
                        Brush brush = Core.getScene(getKeyHandler()).brush;
                        if (input == 4 && brush.type < 19 && brush.type >= 8) {
                            Slot node = getNode();
                            int shift = pickAlignment(core);
                            node.flags |= 1 << shift;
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
                Core.playSound(-56, Core.settings.volume);
                result = 0;
            }
            byte finalResult = result;
            boolean processed;
            if (!entity.handled && result != 1) {
                processed = false;
            } else {
                processed = true;
            }
            entity.handled = processed;
            if (finalResult != 2) {
                handled = true;
            } else {
                handled = false;
            }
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
                        boolean flag;
                        if (readByte(input) != 0) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        value = new Boolean(flag);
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
                            readGraphic(input, graphic);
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
                        text.bytes = null;
                        text.bytes = (byte[]) readArray(length, input);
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
                        Sequence sequence = new Sequence();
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
                        if (context.kind != 1) {
                            Core.readContext(input, context);
                            break;
                        }
                        Core.readSimpleContext(input, context);
                        break;
                    }
                case 20:
                    {
                        Stats stats = new Stats();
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
                        byte[] params = stats.params;
                        byte quarter = (byte) (stats.params[15] >> 2);
                        params[5] = (byte) -quarter;
                        stats.params[6] = (byte) (stats.params[15] - quarter);
                        stats.params[4] = (byte) (stats.params[6] - stats.params[16]);
                        break;
                    }
                case 21:
                    {
                        Graphic graphic = new Graphic(0);
                        value = graphic;
                        if (graphic.kind != 1) {
                            readGraphic(input, graphic);
                            break;
                        }
                        readSimpleGraphic(input, graphic);
                        break;
                    }
                case 22:
                    {
                        Context context = new Context(3);
                        value = context;
                        if (context.kind != 1) {
                            Core.readContext(input, context);
                            break;
                        }
                        Core.readSimpleContext(input, context);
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
        if (!isNotDone(session) && session.slotIndex != 0) {
            flag = 6;
        } else {
            flag = 7;
        }
        if (flag != -1) {
            setFlag(flag);
        }
        Screen screen = Core.getScene(getKeyHandler()).screen;
        loadScreen(3);
        ByteReader reader = screen.reader;
        SessionState current = Core.session;
        boolean ranked = Core.isRanked(current);
        int slotIndex = current.slotIndex;
        Slot slot = current.slots[slotIndex];
        Slot source;
        if (isNotDone(slot)) {
            source = current.slots[0];
        } else {
            source = slot;
        }
        Counter counter = source.counter;
        Counter base = counter.base;
        if (ranked) {
            Label label = Core.findLabel(reader, 146);
            Core.setLabelText(new ByteBuffer(getTotal(base), 1), label);
            Label label1 = Core.findLabel(reader, 147);
            Core.setLabelText(new ByteBuffer((int) getCount(base), 1), label1);
            Label label2 = Core.findLabel(reader, 148);
            Core.setLabelText(new ByteBuffer(counter.values[3], 1), label2);
        } else {
            Label label = Core.findLabel(reader, 150);
            Core.setLabelText(new ByteBuffer((int) getCount(base), 1), label);
            short capacity = base.capacity;
            int amount = counter.values[0];
            Label label1 = Core.findLabel(reader, 152);
            int whole = 0;
            int tenths = 0;
            if (capacity != 0) {
                whole = amount / capacity;
                tenths = (amount - whole * capacity) * 10 / capacity;
            }
            // shown as "whole.tenths"
            ByteBuffer text = new ByteBuffer(whole, 1);
            appendText(Core.textOf("."), text);
            appendText(new ByteBuffer(tenths, 1), text);
            Core.setLabelText(text, label1);
            Label label2 = Core.findLabel(reader, 154);
            Core.setLabelText(new ByteBuffer(counter.values[3], 1), label2);
        }
        Callback callback = Core.findCallback(reader, 158);
        boolean visible;
        if (!ranked) {
            visible = true;
        } else {
            visible = false;
        }
        Core.setVisible(visible, callback);
        Core.setVisible(ranked, Core.findCallback(reader, 157));
        ByteBuffer title;
        if (ranked) {
            if (isNotDone(current)) {
                ByteBuffer text = new ByteBuffer(Core.getText(screen.reader, 220), 1);
                title = text;
                insertText(text, 0, new ByteBuffer(slotIndex + 1, 1));
            } else if (slotIndex == 0) {
                int rank = 0;
                short total = getTotal(base);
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
            SessionState state = current;
            short count = getCount(base);
            int target = state.target;
            if (Core.grade(count, target) != 3 && state.expired) {
                title = Core.getText(screen.reader, 219);
            } else if (isNotDone(current)) {
                ByteBuffer text = new ByteBuffer(Core.getText(screen.reader, 220), 1);
                title = text;
                insertText(text, 0, new ByteBuffer(slotIndex + 1, 1));
            } else if (slotIndex == 0) {
                int percent;
                if (1 > (percent = 100 * count / target)) {
                    percent = 1;
                }
                int shownPercent = percent;
                int rank = 0;
                for (int i = 4; i >= 0; i--) {
                    if (shownPercent > Core.percentThresholds[i]) {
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
        if (Core.isTimed(current)) {
            Label label = Core.findLabel(reader, 156);
            SessionState state = current;
            Counter nodeCounter = getNode().counter;
            Core.setLabelText(Core.formatValue(state.level, nodeCounter), label);
        }
        int grade;
        if (Core.isRanked(current)) {
            short total = getTotal(base);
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
            SessionState state = current;
            grade = Core.grade(getCount(base), state.target);
        }
        Buffer buffer = findBuffer(reader, 159 + grade);
        attachBuffer(screen, buffer);
        layoutBuffer(buffer, buffer.content);
        markDirty();
        screen.buffer = buffer;
        int shownGrade = grade;
        Player player = getPlayer();
        if (grade == 0) {
            Core.play(21, 65536, 0, false, player);
            Player player1 = getPlayer();
            prepareScreen(screen);
            Core.play(23, 65536, 0, false, player1);
            Core.play(24, 65536, 0, false, player1);
        }
        if (shownGrade <= 1) {
            Core.play(20, 65536, 0, false, player);
        }
        if (shownGrade <= 2) {
            Core.play(22, 65536, 0, true, player);
        }
        boolean showExtra;
        if (shownGrade != 3) {
            showExtra = true;
        } else {
            showExtra = false;
        }
        Core.setVisible(showExtra, Core.findCallback(screen.reader, 17));
        if (shownGrade == 2) {
            Player player1 = getPlayer();
            prepareScreen(screen);
            Core.play(23, 65536, 0, false, player1);
            Core.play(24, 65536, 0, false, player1);
        }
        placeScreen(screen.left, screen.top, screen.width, screen.height, screen);
        showScreen(true, screen);
    }

}
