import javax.microedition.midlet.MIDlet;

public final class ActionRunner
{
    public boolean enabled;
    public ByteBuffer buffer;
    public Archive primary;
    public Archive secondary;
    public Queue state;
    public byte mode;
    public Bounds bounds;
    public Anchor audioState;
    public Context context;
    public ByteBuffer spareBuffer;
    public Chunk chunk;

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
        final SessionState session = (SessionState)Core.session;
        final int single = (session.variant == 1) ? 1 : 0;
        int code = 4;
        if (Core.isScoring(currentPoints((SessionState)Core.session)) && !canLand(session)) {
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
        final short[] position = sameBytes(Core.centerOf(screen.width, screen.height));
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
        setTriple((short)x, (short)y, (Element)screen);
        Core.camera.board = (Board)Core.board;
        if (open && !screen.visible) {
            screen.open();
        }
    }

    public static void applyPanelMode(final Anchor anchor, final int side, final Panel panel) {
        final ByteReader reader = Core.openResource(131088);
        final Hud handler = getHandler();
        int transition;
        if (side == 1) {
            transition = 2;
            resetTransition(2);
            final Frames frame = getFrames(reader, 54);
            final int index = frame.index;
            frame.owner = anchor;
            frame.index = index;
            frame.offset = 0;
            frame.offset = 0;
            final Element previous = panel.primary;
            if (previous != null) {
                Core.moveTo((short)66, previous.y, previous);
            }
            panel.primary = anchor;
            Core.moveTo((short)96, anchor.y, anchor);
            final Palette first = Core.paletteAt(70);
            final Palette second = Core.paletteAt(71);
            Core.setPaletteVisible(false, first);
            Core.setPaletteVisible(false, second);
        }
        else {
            transition = 3;
            resetTransition(3);
            final Frames frame = getFrames(reader, 55);
            final int index = frame.index;
            frame.owner = anchor;
            frame.index = index;
            frame.offset = 0;
            frame.offset = 0;
            if (panel.secondary != null) {
                Core.moveTo((short)96, panel.secondary.y, panel.secondary);
            }
            panel.secondary = anchor;
            Core.moveTo((short)66, anchor.y, anchor);
        }
        Core.startTransition(transition, 65536, 0, false, handler);
    }

    // Packs the lowest start and highest end of the listed elements along one axis (0 = horizontal).
    public static int countRange(final Callback list, final int axis) {
        final short count = Core.sizeOf(list);
        short start = 0;
        short end = 0;
        if (count > 0) {
            final Element first = elementAt(0, list);
            final short position = (axis == 0) ? first.x : first.y;
            final short extent = (axis == 0) ? first.width : first.height;
            start = position;
            end = (short)(position + extent);
        }
        for (int i = count - 1; i > 0; --i) {
            final Element element = elementAt(i, list);
            final short position = (axis == 0) ? element.x : element.y;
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
        if (!sameText(Core.text("NULL"), url) && url.text[0] != 0) {
            final trivialpursuit midlet = Core.midlet;
            final String address = Core.substring(url, 0, lengthOf(url.text));
            boolean started = false;
            final ByteBuffer setting = Core.property(Core.text("Browser-Launch-Enabled"));
            final String launchEnabled = Core.substring(setting, 0, lengthOf(setting.text));
            if (launchEnabled != null && launchEnabled.equals("1")) {
                try {
                    if (deferred) {
                        midlet.pendingLaunch = true;
                        midlet.pendingUrl = address;
                        Core.quit(midlet);
                    }
                    else if (((MIDlet)midlet).platformRequest(address)) {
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
        final Link link = Core.detailsOf(currentRound());
        final Sprite sprite = link.sprite;
        sprite.label.value = Core.session.roll;
        markDirty();
        final Hud handler = getHandler();
        Core.setSpriteVisible(true, sprite);
        Core.setOption(5, true);
        Core.startTransition(27, 65536, 0, false, handler);
        Core.startTransition(29, 65536, 0, true, handler);
        Core.focus(link.target);
        return result;
    }

    public static void applyButtonRow(final int button, final Core core) {
        final byte screenId = core.screenId;
        if (screenId == 28) {
            final Brush brush = Core.detailsOf(currentRound()).brush;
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
            Core.paint(code, 0, brush);
        }
        else if (screenId == 8) {
            final Brush brush = Core.detailsOf(currentRound()).brush;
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
            Core.paint(code, 0, brush);
        }
        else {
            final Brush brush = Core.detailsOf(currentRound()).brush;
            int code = 19;
            if (button == 1) {
                code = 10;
            }
            else if (button == 9) {
                code = 11;
            }
            Core.paint(code, 0, brush);
        }
    }

    public static void setFlagged(final boolean on, final Toggle toggle) {
        final boolean current = isFlagSet(toggle);
        final boolean animating = Core.isAnimating(toggle);
        if ((!animating && on == current) ^ true) {
            final Hud handler = getHandler();
            final Frames frame = lookupFrames(Core.openResource(147474), 224);
            if (frame.owner != toggle && isNotDone(18)) {
                clearFlags(18);
            }
            final int index = frame.index;
            frame.owner = toggle;
            frame.index = index;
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
        while (lengthOf(trimmed.text) > 0 && trimmed.text[0] == 32) {
            Core.deleteRange(0, 1, trimmed);
        }
        for (int last = lengthOf(trimmed.text) - 1; last >= 0 && trimmed.text[last] == 32; last = lengthOf(trimmed.text) - 1) {
            Core.deleteRange(last, 1, trimmed);
        }
        return trimmed;
    }

    private static void readBranch(final Decoder decoder, final Branch branch) {
        switch (branch.type) {
            case 3: {
                if (decoder.ready) {
                    branch.value = decodeInt(decoder);
                    branch.limit = decodeInt(decoder);
                    branch.position = decodeInt(decoder);
                    branch.direction = Core.readByte(decoder);
                    break;
                }
                break;
            }
            case 1: {
                final Branch[] parts = branch.parts;
                if (decoder.ready) {
                    for (int i = 0; i >= 0; --i) {
                        readBranch(decoder, parts[i]);
                    }
                    branch.value = decodeInt(decoder);
                    break;
                }
                break;
            }
            default: {
                if (decoder.ready) {
                    branch.value = decodeInt(decoder);
                    branch.direction = decodeInt(decoder);
                    final Branch[] children = branch.children;
                    if (decoder.ready) {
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

    public static void setScreenVisible(final boolean visible, final Screen screen) {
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
        for (int i = previous.size - 0 - 1; i >= 0; --i) {
            final int value = current.data[i];
            if (value != previous.data[i]) {
                Core.display.frame.dirty = true;
                previous.data[i] = value;
            }
        }
    }

    public static int pickBlock(final SessionState session) {
        final Slot slot = session.slots[session.turn];
        final short square = slot.square;
        int roll = Core.randomBetween((short)1, (short)6);
        if (Core.canBonus(session) && slot.penalty <= 0) {
            final boolean onRing = square != 0 && square < 31;
            if (!onRing) {
                final short spoke = (short)(square - 31);
                if (spoke < 0 || spoke % 7 != 0) {
                    session.roll = roll;
                    return roll;
                }
            }
            if (Core.randomInt(0, 9999) < 1633) {
                roll = lookupByte(square) - 0;
            }
        }
        session.roll = roll;
        return roll;
    }

    private static void readLabel(final ByteReader reader, final Label label) {
        readElement(reader, (Element)label);
        label.caption = null;
        label.caption = (ByteBuffer)readValue((byte)7, false, false, reader);
        label.length = lengthOf(label.caption.text);
        label.context = (Context)readValue((byte)19, false, false, reader);
        label.style = nextInt(reader);
        nextShort(reader);
        label.wrapped = (nextInt(reader) != 0);
        readTile(label);
    }

    private static void resetCore(final SessionState session) {
        session.round = 0;
        resetCounters(session);
        session.turn = 0;
        session.step = 0;
        if (session.controller != 1) {
            Core.startTurn(session);
        }
        else {
            turnPhaseState(session);
        }
        session.moved = false;
        Core.reset(session.markers);
        final int count = session.slotCount;
        for (int i = 0; i < count; ++i) {
            final int size = session.boardSize;
            final Slot slot = session.slots[i];
            placeSpriteSlot(size, count - i - 1, slot.token, slot);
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
                Core.moveTo((short)(element.x + 16), element.y, element);
            }
        }
        ladder.selected = selected;
        for (int i = 0; i <= selected; ++i) {
            final Element element = ladder.items[i];
            Core.moveTo((short)(element.x - 16), element.y, element);
        }
        for (int i = 0; i < 4; ++i) {
            final Label label = Core.labelAt(Core.openResource(172053), 79 + i);
            Core.setVisible(i == selected, (Element)label);
        }
    }

    // Reads up to count words from the cursor, each trimmed of surrounding spaces.
    public static ByteBuffer[] readWords(final StreamCursor cursor, final int count, final Scope scope) {
        ByteBuffer[] words = null;
        if (count > 0) {
            words = new ByteBuffer[count];
            int next = 0;
            while (true) {
                int found;
                if (cursor.source.text[cursor.position] != 0) {
                    int index = cursor.position;
                    while (true) {
                        if (cursor.source.text[index] == 0) {
                            found = 0;
                            break;
                        }
                        if (!Core.isSeparator(cursor.source.text[index], cursor)) {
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
        final int size = Core.sizeOf(list);
        int position;
        for (position = size - 1; elementAt(position, list) != cell && position > 0; --position) {}
        if (cell.value < previous) {
            for (int i = 0; i < position; ++i) {
                final Cell other = (Cell)elementAt(i, list);
                if (other.value > cell.value) {
                    moveCell(cell, other, list);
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
        Object pending = null;
        if (active) {
            boolean paused;
            if (Core.isPaused()) {
                paused = true;
            }
            else {
                paused = false;
            }
            entity.wasPaused = paused;
            setGroup(false, Core.match.runner);
        }
        else {
            Core.setPaused(entity.wasPaused);
        }
        entity.active = active;
    }

    public static int countFlags(final StreamCursor cursor) {
        int count = 0;
        for (int i = 1; i < lengthOf(cursor.source.text) + 1; ++i) {
            if ((Core.isSeparator(cursor.source.text[cursor.position + i], cursor) || cursor.source.text[cursor.position + i] == 0) && !Core.isSeparator(cursor.source.text[cursor.position + i - 1], cursor)) {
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
                dispatch(target, -121, mapped, target);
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
            dispatch(target, -120, mapped, target);
            if (screen.target == target) {
                dispatch(target, -119, mapped, target);
            }
        }
        return true;
    }

    public static void loadIndex(final Index index) {
        if (index.archive == null) {
            index.archive = new Archive(index.name, 0);
            final ByteReader reader = new ByteReader();
            reader.archive = index.archive;
            Core.readInt(reader);
            Core.readInt(reader);
            final short count = nextShort(reader);
            index.offsets = new int[count + 1];
            for (int i = 0; i < count; ++i) {
                final int offset = Core.readInt(reader);
                index.offsets[i] = offset;
            }
        }
    }

    public static void readSlot(final Decoder decoder, final Slot slot) {
        if (decoder.ready) {
            slot.square = Core.readShort(decoder);
            slot.category = Core.readByte(decoder);
            slot.lastSquare = Core.readShort(decoder);
            slot.lastCategory = Core.readByte(decoder);
            slot.startSquare = Core.readShort(decoder);
            slot.startCategory = Core.readByte(decoder);
            slot.penalty = Core.readByte(decoder);
            final boolean[] wedges = slot.wedges;
            decodeInt(decoder);
            for (int i = 0; i < 6; ++i) {
                wedges[i] = (Core.readByte(decoder) == 1);
            }
            slot.token = Core.readByte(decoder);
            if (isDialogOpen(slot)) {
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
            if (!isFlagSetSlot(session.slots[session.turn])) {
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
        setCellValue(0, selection, currentRound().cell);
    }

    public static byte pollTimeoutFlag(final Core core) {
        int expired = 0;
        if (Core.isFinished(28, getHandler())) {
            resetTransition(28);
            Core.timeoutStart = Core.now();
            applyCode(0, core);
        }
        if (Core.timeoutStart != -1 && Core.now() - Core.timeoutStart > 500) {
            expired = 1;
        }
        return (byte)expired;
    }

    private static void writeSlot(final Decoder decoder, final Slot slot) {
        Core.writeShort(slot.square, decoder);
        writeByte((byte)slot.category, decoder);
        Core.writeShort(slot.lastSquare, decoder);
        writeByte((byte)slot.lastCategory, decoder);
        Core.writeShort(slot.startSquare, decoder);
        writeByte((byte)slot.startCategory, decoder);
        writeByte((byte)slot.penalty, decoder);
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
        writeByte((byte)slot.token, decoder);
        if (isDialogOpen(slot)) {
            Core.writeExtras(decoder, slot.extras);
        }
    }

    private static void addCounts(final boolean counted, final int category, final boolean correct, final boolean skipped, final Counter counter) {
        final int[] streaks = counter.streaks;
        final Counter totals = counter.totals;
        if (correct) {
            ++totals.correct[category];
        }
        ++totals.asked[category];
        if (!skipped) {
            ++totals.misses;
        }
        if (correct) {
            ++streaks[2];
            if (streaks[2] > streaks[3]) {
                streaks[3] = streaks[2];
            }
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
        final int points = currentPoints(session);
        if (Core.isScoring(currentPoints((SessionState)Core.session)) && (Core.isSpecialSquare(session.slots[session.turn].square, session) || points == 6 || points == 9)) {
            return true;
        }
        return false;
    }

    public static int probeKindCost(final short square, final Lookup lookup) {
        int cost;
        if (lookup.format != 2) {
            cost = (Core.costTable[square / 10] >> (square % 10) * 3 & 0x7);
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
        if (owned != null && isFlagSetChunk(owned)) {
            boolean release = force;
            if (!force) {
                final int neighbour = Core.neighbourOf(branch.direction, branch.position, branch);
                if (branch.direction != 6) {
                    final Chunk other = chunkFor(neighbour);
                    release = (other != null && isFlagSetChunk(other));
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
        final Hud handler = getHandler();
        applyCode(0, core);
        resetTransition(27);
        Core.finishTransition(27, handler);
        Core.startTransition(28, 65536, 0, false, handler);
        Core.refresh();
        setPanelModeFlag(4);
        restartGame(core);
    }
}
