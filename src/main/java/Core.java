// The game's globals (statics) and its steps: a step of an entity's script is a Core with its opcode.
import javax.microedition.lcdui.Graphics;

public class Core {
    public int opcode;

    public Core(int opcode) {
        this.opcode = opcode;
    }

    public static ShaderProgram program = new ShaderProgram();

    public static ShaderProgram currentProgram() {
        return program;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    // A text's hash mixed with a seed, never negative.
    public static int hash(int seed, ByteBuffer text) {
        int hash = seed;
        // Stops at the first zero byte, so text.data must hold one; an empty text gives the seed
        // with its sign bit cleared.
        for (int i = 0; text.data[i] != 0; i++) {
            // Overflow just wraps, as Java int arithmetic does.
            hash = hash * 31 + text.data[i];
        }
        // Clearing the sign bit keeps the result non-negative even for Integer.MIN_VALUE, where
        // Math.abs would stay negative.
        return hash & 0x7fffffff;
    }

    // Opens or shuts the gate of a state.
    public static void setState(int index, boolean open, ActionRunner runner) {
        // The runner is not used; getGates makes 16 gates, so index must be 0 to 15.
        getGates()[index].open = open;
    }

    public static SessionState session;
    public static Profile profile;
    // the chance (percent) a unit's answer is right, by its type (0: a player who gave none, 1-3: the computer's levels):
    // the base and the part of it that falls with the question's level
    public static int[] chanceBase = {0, 50, 70, 90};
    public static int[] chanceBonus = {0, 20, 30, 40};
    public static boolean busy;
    public static boolean skipFlag;
    public static boolean refreshPending;
    public static int choiceStage;
    public static int countdown;
    public static int lastIndex;
    public static int timeLimit = Integer.MAX_VALUE;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    private static final java.util.Random random = new java.util.Random();
    public boolean waiting;
    public boolean flag = true;
    public int resultCode;
    public int range;

    // The greatest common divisor.
    public static long gcd(long a, long b) {
        // Euclid's algorithm: gcd(12, 18) goes (18, 12), (12, 6), (6, 0) and returns 6; gcd(a, 0)
        // is a.
        while (b != 0) {
            long rest = a % b;
            a = b;
            b = rest;
        }
        return a;
    }

    // A random number from min to max, both included.
    public static int randomRange(int min, int max) {
        // nextInt needs a positive bound, so max must be at least min; randomRange(1, 6) gives 1
        // to 6 and throws when max < min.
        return min + random.nextInt(max - min + 1);
    }

    public static Link findLink(ClockTask handler) {
        return handler.link;
    }

    // Starts a step: it runs on (0) until its work ends it.
    public static byte startStep(Core step) {
        // Both are cleared so a step run before starts again with no result and not waiting.
        step.waiting = false;
        step.resultCode = 0;
        return 0;
    }

    // Starts a step that ends at once (1) while its flag is set.
    public static byte startOrSkipStep(Core step) {
        startStep(step);
        // flag starts true, so a new step ends at once unless setStepFlag has cleared it.
        return (byte) (step.flag ? 1 : 0);
    }

    // Starts a step that ends at once.
    public static byte startAndEndStep(Core step) {
        startStep(step);
        return 1;
    }

    // Ends the step's work: the move it made spends the session's chosen route.
    public static void finishStep(Core step) {
        step.waiting = false;
        step.resultCode = 1;
        // -1 means no route chosen: confirm then answers 2, and chosenRoute must not be called
        // until one is picked again.
        session.selectedRoute = -1;
    }

    public static void setStepFlag(boolean on, Core step) {
        step.flag = on;
    }

    public static void applyRange(int range, Core step) {
        step.range = range;
    }

    // The active unit holds all six category wedges: it plays for the hub.
    public static boolean hasAllWedges(SessionState session) {
        // activeSlot must be below slotCount.
        Slot unit = session.slots[session.activeSlot];
        // wedges is read at 0 to 5, one per category.
        for (int i = 0; i < 6; i++) {
            if (!unit.wedges[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean canMove(SessionState session) {
        return session.slotCount > 1;
    }

    public static boolean isFailed(SessionState session) {
        return session.result == 2;
    }

    public static int timeLeft(SessionState session) {
        return session.timer;
    }

    // The question's category: the one of the active unit's square, or the one chosen for it on the hub.
    public static int currentCategory(SessionState session) {
        // Square 0 is the hub, which has no category of its own, so the choice made there is used.
        short node = session.slots[session.activeSlot].square;
        return node == 0 ? session.choice : ActionRunner.probeSide(node, session.lookup);
    }

    public static void selectCategory(int category, SessionState session) {
        session.choice = category;
    }

    public static ByteBuffer chosenRoute(SessionState session) {
        // selectedRoute must be a valid index; it is -1 after finishStep.
        return session.routes[session.selectedRoute];
    }

    // The unit stands on the goal square with at least minimum points.
    public static boolean reachedGoal(SessionState session, int minimum, Slot unit) {
        return unit.square == ActionRunner.goalNode(session.lookup) && unit.points >= minimum;
    }

    // Empties the first count route buffers, making them when missing.
    public static void clearRoutes(ByteBuffer[] routes, int count) {
        // routes must hold at least count entries; buffers already there keep their storage, only
        // their count is reset.
        for (int i = 0; i < count; i++) {
            if (routes[i] == null) {
                routes[i] = new ByteBuffer(3);
            }
            routes[i].count = 0;
        }
    }

    // Fills routes with every path of length squares from node that never steps straight back; returns their number.
    public static int collect(Lookup lookup, short node, short previous, ByteBuffer[] routes, int length) {
        // One path buffer is shared by the whole search; collectFrom pushes onto it and pops off
        // it, so only copies go into routes.
        ByteBuffer path = new ByteBuffer(3);
        return collectFrom(lookup, node, previous, path, routes, length, 0);
    }

    private static int collectFrom(Lookup lookup, short node, short previous, ByteBuffer path, ByteBuffer[] routes, int length, int found) {
        // Pushed here and popped again before returning, so the caller's path is left as it was.
        path.values[path.count++] = node;
        if (path.count == length) {
            // A full-length path is copied only while routes has room; further paths are still
            // walked but dropped, so the number returned never exceeds routes.length.
            if (found < routes.length) {
                copySequence(path, routes[found]);
                found++;
            }
        } else {
            // Neighbours are tried from the last down, which fixes the order routes are found in.
            for (int i = neighborCount(node, lookup) - 1; i >= 0; i--) {
                short next = ActionRunner.neighbor(node, i, lookup);
                // A negative value is skipped as no square; skipping previous stops a path
                // stepping straight back, though it can still come round a loop. With length 2
                // each route is the start square and one neighbour.
                if (next != previous && next >= 0) {
                    found = collectFrom(lookup, next, node, path, routes, length, found);
                }
            }
        }
        path.count--;
        return found;
    }

    public static void copySequence(ByteBuffer source, ByteBuffer target) {
        // Grows to the source's whole array length, so afterwards the target holds at least
        // source.count values.
        if (target.values.length < source.count) {
            target.values = new int[source.values.length];
        }
        System.arraycopy(source.values, 0, target.values, 0, source.count);
        target.count = source.count;
    }

    // Cuts the route after its first count squares.
    public static void truncate(int count, ByteBuffer route) {
        route.count = count;
    }

    public static short valueAt(int index, ByteBuffer route) {
        return (short) route.values[index];
    }

    // Orders routes by where they end on screen: left to right, then top to bottom, from the given point.
    public static int rank(ByteBuffer route, short x, short y, Diff diff) {
        // position holds x in its high 16 bits and y in its low 16.
        int position = diff.originOf(valueAt(route.count - 1, route));
        // The weight 1024 makes x count first while the y difference stays within 512 either way:
        // an end 10 right of and 3 below (x, y) ranks 10 * 1024 + 3 = 10243.
        return ((position >> 16) - x) * 1024 + ((short) position - y);
    }

    // Moves the unit along the chosen route to its end.
    public static void moveAlongRoute(SessionState session, TokenLayer grid, Diff diff, boolean animate, Saver saver) {
        ByteBuffer route = chosenRoute(session);
        Slot unit = session.slots[session.activeSlot];
        // The route must hold at least two squares: the last is the target, the one before it is
        // where the unit comes from.
        short target = valueAt(route.count - 1, route);
        ActionRunner.placeUnit(target, valueAt(route.count - 2, route), ActionRunner.unitsOn(target, session), unit);
        if (animate) {
            ActionRunner.startSlotAnimation(unit, session.activeSlot, 2, 750, grid);
        }
        ActionRunner.repaintSquare(target, diff, saver);
    }

    public static void moveUnit(Slot unit, int index, int onset, int kind, int duration, TokenLayer grid) {
        unit.onset = (short) onset;
        ActionRunner.startSlotAnimation(unit, index, kind, duration, grid);
    }

    // Sets every unit's token cell to the state and shows or hides it.
    public static void setAll(short state, boolean shown, SessionState session, TokenLayer grid) {
        for (int i = 0; i < session.slotCount; i++) {
            // grid.topCells needs at least slotCount entries.
            setCellState(state, grid.topCells[i]);
            grid.topCells[i].visible = shown;
        }
    }

    public static void applyGlobalLayer(int layer, int speed, boolean loop) {
        startTransition(layer, speed, 0, loop, ActionRunner.getHud());
    }

    // Shows the category of the square on the panel.
    public static void resetFrame(Lookup lookup, int node, SessionState session, Panel panel) {
        setFrame(ActionRunner.probeSide((short) node, lookup), panel.icon);
    }

    public static void finishPanel(Panel panel) {
        panel.layout();
        ActionRunner.markDirty();
    }

    public static Panel resultPanel() {
        return findLink(ActionRunner.getKeyHandler()).panel;
    }

    // The hints already given, one branch per category.
    public static Branch[] branches() {
        return profile.branches;
    }

    public static boolean containsBranch(int category, Branch[] branches) {
        for (int i = 0; i < branches.length; i++) {
            if (branches[i] != null && branches[i].value == category) {
                return true;
            }
        }
        return false;
    }

    public static void alignTo(Element cell, Element marker) {
        marker.left = cell.left;
        marker.top = cell.top;
    }

    public static void setBrushText(ByteBuffer text, Brush brush) {
        brush.text = text;
    }

    public static short xOf(Label label) {
        return label.left;
    }

    public static Palette loadPalette(ByteReader reader, int index) {
        return (Palette) ActionRunner.loadObject(index, reader);
    }

    // The meter shows the value.
    public static void setMeterValue(int value, boolean animated, Meter meter) {
        meter.value = value;
        ActionRunner.markDirty();
    }

    // Marks every unit's square for repainting.
    public static void applyCounts(SessionState session, Diff diff, boolean repaint, Saver saver) {
        for (int i = 0; i < session.slotCount; i++) {
            ActionRunner.repaintSquare(session.slots[i].square, diff, saver);
        }
        ActionRunner.applySaveFlag(repaint, saver);
    }

    public static void attachMenu(Slot unit, Menu menu) {
        ActionRunner.showRecord(unit, menu);
    }

    public static void bindHud(int layer, Hud hud) {
        finishTransition(layer, hud);
    }

    // A pending move goes on from a square of kind 3.
    public static boolean canContinue(short node, SessionState session) {
        return kindAt(node, session.lookup) == 3;
    }

    public static int compareScore(short score, int par) {
        return score - par;
    }

    // 1 for the unit with the most wedges, plus one per unit holding more than the active one.
    public static int currentRank(SessionState session) {
        int wedges = ActionRunner.countWedges(session, session.slots[session.activeSlot]);
        int rank = 1;
        for (int i = 0; i < session.slotCount; i++) {
            if (ActionRunner.countWedges(session, session.slots[i]) > wedges) {
                rank++;
            }
        }
        return rank;
    }

    // The hub has six ways out, a ring square at a spoke three, every other square two.
    public static int neighborCount(short cell, Lookup map) {
        if (map.type != 3) {
            // Other boards keep the count at byte 6 of the square's record, found through the
            // 16-bit offset at 16 + 2 * cell.
            return map.data[offsetOf(16 + cell * 2, map) + 6];
        }
        // A lookup of type 3 is worked out from the square number, with no table.
        if (cell == 0) {
            return 6;
        }
        return zoneOf(cell) == 1 ? 3 : 2;
    }

    public static void setCellState(int state, Cell cell) {
        cell.value = state;
    }

    public static void setRect(short x, short y, short width, short height) {
        clipLeft = x;
        clipTop = y;
        clipRight = x + width;
        clipBottom = y + height;
    }

    // Marks the chosen route's end square.
    public static void markRouteEnd(short node, Diff diff, Saver saver) {
        // diff.table.values must hold an entry for every square.
        diff.table.values[node] = 1;
        ActionRunner.repaintSquare(node, diff, saver);
    }

    public static void showPanel(Panel panel) {
        panel.visible = true;
        panel.layout();
        ActionRunner.markDirty();
    }

    public static Callback loadCallback(ByteReader reader, int index) {
        return (Callback) ActionRunner.loadObject(index, reader);
    }

    public static byte[] readSequence(ByteReader reader, int index) {
        return ((ByteBuffer) ActionRunner.loadObject(index, reader)).data;
    }

    // A step kept waiting (a running countdown) until it is set inactive.
    public static void setActive(boolean active, Core step) {
        step.waiting = active;
    }

    // 0: the hub or a spoke square, 1: a ring square where a spoke meets the ring, 2: any other ring square.
    public static int zoneOf(short cell) {
        // Squares 0 to 30 are the hub and spokes; the ring starts at 31.
        if (cell < 31) {
            return 0;
        }
        // Every seventh ring square (31, 38, 45, ...) meets a spoke: 38 gives 1, 39 gives 2.
        return (cell - 31) % 7 == 0 ? 1 : 2;
    }

    // the route choice's paging, the key last sent to a countdown, and what lets every player page
    public static boolean paging;
    public static int lastInput;
    public static int playMode;
    public static boolean unlocked;
    public static int page;
    // results: a ranked game's title by score (highest first) and its grade once won; a target game's title by percent
    public static int[] scoreThresholds = {40, 30, 20, 10, 0};
    public static int[] rankThresholds = {40, 30, 20, 0};
    public static int[] percentThresholds = {0, 50, 75, 90, 100};

    // Steps a value around a range: past one end it comes back at the other.
    public static int wrap(int value, int min, int max) {
        // Only one step past an end comes back round: wrap(-1, 0, 5) is 5 and wrap(6, 0, 5) is 0,
        // but wrap(8, 0, 5) is also 0.
        return value < min ? max : value > max ? min : value;
    }

    // The step the entity is at.
    public static Core forEntity(Entity entity) {
        return entity.steps[entity.stepIndex];
    }

    public static Target getFocused() {
        return focused;
    }

    // The panel of the scene on show.
    public static Panel getPanel() {
        return findLink(ActionRunner.getKeyHandler()).panel;
    }

    public static boolean isTimed(SessionState session) {
        return session.timed;
    }

    // A classic game is ranked by its score; a quick game (mode 1) is played to a target.
    public static boolean isRanked(SessionState session) {
        return session.mode != 1;
    }

    public static boolean hasVibration() {
        return settings().vibration;
    }

    // The player's answer counts for the session, once; the question step is over.
    public static void markResult(boolean correct, Core step) {
        session.selection.locked = true;
        ActionRunner.recordAnswer(correct, session);
        finishStep(step);
    }

    // The outcome of the round, the code the results dialog passes on.
    public static int getCode(Core step) {
        return session.result;
    }

    public static void openPage(int id) {
        page = id;
        ActionRunner.markDirty();
    }

    // Shows the next (or previous) route of the choice.
    public static void turnPage(boolean forward, Core step) {
        SessionState current = session;
        if (current.routeCount > 0) {
            // Adding routeCount - 1 steps back without going negative: with 4 routes, back from 0
            // gives (0 + 3) % 4 = 3, and forward from -1 (none chosen) gives 0.
            current.selectedRoute = (current.selectedRoute + (forward ? 1 : current.routeCount - 1)) % current.routeCount;
            ActionRunner.markDirty();
        }
    }

    // Takes the route on show: 0 once one is chosen (the step ends, the route kept for the move), 2 (the key is
    // not used) while none is.
    public static byte confirm(Core step) {
        // Nothing changes while no route is chosen, so the key can be pressed again.
        if (session.selectedRoute < 0) {
            return 2;
        }
        // Unlike finishStep, this keeps selectedRoute so the move can use it.
        step.waiting = false;
        step.resultCode = 1;
        return 0;
    }

    // The key ends the step.
    public static byte activate(Core step) {
        finishStep(step);
        return 0;
    }

    // Takes option index as the step's answer and ends it with result.
    public static void choose(int index, int result, Core step) {
        session.choice = index;
        step.waiting = false;
        step.resultCode = result;
    }

    // The results are left: the session starts over from its first step.
    public static void resetState() {
        ActionRunner.resetSession(session);
    }

    // 0 (target passed by half again) to 3 (target missed).
    public static int grade(short count, int target) {
        // Compared by multiplying to stay in integers: count * 2 >= target * 3 means count is at
        // least 1.5 times the target.
        if (count * 2 >= target * 3) {
            return 0;
        }
        // count at least 1.25 times the target. With target 20: 30 or more gives 0, 25 to 29 gives
        // 1, 20 to 24 gives 2, below 20 gives 3.
        if (count * 4 >= target * 5) {
            return 1;
        }
        if (count >= target) {
            return 2;
        }
        return 3;
    }

    public static Label findLabel(ByteReader reader, int index) {
        return (Label) ActionRunner.loadObject(index, reader);
    }

    public static ByteBuffer getText(ByteReader reader, int index) {
        return (ByteBuffer) ActionRunner.loadObject(index, reader);
    }

    // The level as shown to the player (from 1).
    public static ByteBuffer formatValue(int level, Counter counter) {
        // new ByteBuffer(n, 1) is the decimal text of n, as openReader uses it for a file name;
        // level 0 shows as "1".
        return new ByteBuffer(level + 1, 1);
    }

    public static void setLabelText(ByteBuffer text, Label label) {
        label.text = text;
        label.length = ActionRunner.strlen(text.data);
        ActionRunner.wrapLines(label);
        ActionRunner.markDirty();
    }

    // Data: the font (any object type, usually a reference to a font read before), then the glyph grid.
    public static void readContext(ByteReader reader, Context context) {
        context.font = (Font) ActionRunner.readValue((byte) 0, true, false, reader);
        context.glyphs = (Grid) ActionRunner.readValue((byte) 12, false, false, reader);
    }

    // Data: the offsets (object type 6, a short array).
    public static void readGrid(ByteReader reader, Grid grid) {
        grid.offsets = (short[]) ActionRunner.readValue((byte) 6, false, false, reader);
    }

    // spec is count << 3 | element type: 0 var shorts, 1 bytes, 2 ints.
    public static Object readData(int spec, ByteReader reader) {
        // spec (5 << 3) | 2, which is 42, reads five ints.
        int count = spec >> 3;
        switch (spec & 7) {
            case 1:
                return ActionRunner.readArray(count, reader);
            case 2:
                {
                    int[] values = new int[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = readInt(reader);
                    }
                    return values;
                }
            // Any type but 1 and 2, 0 included, reads shorts.
            default:
                {
                    short[] values = new short[count];
                    ActionRunner.readShorts(reader, values);
                    return values;
                }
        }
    }

    private static Gate[] gates;

    // The gates of the game's states, all shut at first.
    public static Gate[] getGates() {
        // Made on first use; the same 16 gates are kept from then on.
        if (gates == null) {
            gates = new Gate[16];
            for (int i = 0; i < 16; i++) {
                gates[i] = new Gate();
            }
        }
        return gates;
    }

    // A short tone: the note is -id, the volume 0-100 (no sound where the device has none).
    public static void playSound(int id, int volume) {
        try {
            // A 100 ms tone; playTone takes notes 0 to 127, so id must be -127 to 0.
            javax.microedition.media.Manager.playTone(-id, 100, volume);
        } catch (javax.microedition.media.MediaException e) {
        }
    }

    // the value a board of lookup type 3 keeps in the session's save
    public static int extraValue;

    public static byte readByte(Record record) {
        // Moves position on by one; reading past data's end throws ArrayIndexOutOfBoundsException.
        return record.data[record.position++];
    }

    public static void allocateSlots(int count, SessionState session) {
        session.slots = new Slot[count];
        // each unit, and each unit's actor, in play (health 1) and owned by its unit
        session.actors = new Actor[count];
        session.actorCount = count;
        for (int i = 0; i < count; i++) {
            session.slots[i] = new Slot(new Record(), 0);
            session.actors[i] = new Actor();
            ActionRunner.resetActor(0, 1, i, session.actors[i]);
        }
    }

    // Grows the table to hold count entries of table.kind ints each.
    public static void ensureSize(ByteBuffer table, int count) {
        // table.kind is the number of ints per entry.
        int size = count * table.kind;
        if (table.values.length < size) {
            // Grows at least to double its length, so repeated growth stays cheap: 10 entries of
            // kind 3 in a 16-int table give max(30, 32) = 32.
            int[] values = new int[Math.max(size, table.values.length * 2)];
            // Old values are kept; the new part starts at zero.
            System.arraycopy(table.values, 0, values, 0, table.values.length);
            table.values = values;
        }
    }

    // A wrapped label's line table holds three ints a line: the index the line starts at (where the text
    // before it ends), the index of its last character and its width.
    public static int getLineStart(ByteBuffer lines, int line) {
        return lines.values[line * 3];
    }

    public static void setLineEnd(ByteBuffer lines, int line, int end) {
        // The end sits at 3 * line + 1; the width is at + 2.
        lines.values[line * 3 + 1] = end;
    }

    // The active player's points for a right answer in a challenge: its moves (the roll it moved by).
    public static int defaultCount(SessionState session) {
        return session.slots[session.activeSlot].moveRange;
    }

    // The category of the active player's question.
    public static int categoryOf(SessionState session) {
        return session.slots[session.activeSlot].category;
    }

    // Wedges are won on the headquarters: every seventh square of the outer ring, which starts at square 31.
    public static boolean isEligible(short square, Lookup lookup) {
        return square >= 31 && (square - 31) % 7 == 0;
    }

    public static Slot getCurrent() {
        return session.slots[session.activeSlot];
    }

    public static void finish(SessionState session) {
        session.finished = true;
    }

    // Ends a step: unless silent, its result goes to the screen's key handler.
    public static void forward(boolean silent, Core step) {
        if (!silent)
            ActionRunner.getKeyHandler().handle(step.resultCode);
    }

    // An action was asked for while the active actor was busy.
    public static boolean hasPending(SessionState session) {
        return session.pending;
    }

    // The width of a character in the context's font: its advance, or its full width when it ends the text.
    public static int charWidth(byte code, boolean first, boolean last, Context context) {
        return ActionRunner.gridOffset(context.glyphs, code, first, last, true, (Metrics) context.font);
    }

    // A line's height in the label's font: the glyph cell (font parameter 15) and the gap under it (16).
    public static int lineHeight(Label label) {
        Metrics metrics = (Metrics) label.font.font;
        return metrics.params[15] + metrics.params[16];
    }

    public static SessionConfig config() {
        return ActionRunner.configOf(session);
    }

    // The game screen's panels: the objects of its data, by index (null where an object is no panel).
    public static Panel[] getPanels() {
        Object[] items = ActionRunner.getKeyHandler().pack.items;
        Panel[] panels = new Panel[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof Panel) {
                panels[i] = (Panel) items[i];
            }
        }
        return panels;
    }

    // Empties the meter, or fills it with the countdown.
    public static void resetMeter(boolean full, boolean shown, Meter meter) {
        setMeterValue(full ? countdown : 0, shown, meter);
    }

    public static void setLayoutSize(short width, short height, Layout layout) {
        layout.bounds[2] = width;
        layout.bounds[3] = height;
        ActionRunner.markDirty();
    }

    // Puts the cell at (x, y); depth orders it among the cells of its list.
    public static void setPoint(short x, short y, int depth, Cell cell) {
        cell.left = x;
        cell.top = y;
        // The high bits of depth and its low four bits go on separately: depth 0x23 gives 2 and 3.
        ActionRunner.setCellValue(depth >> 4, depth & 15, cell);
    }

    // Shows the panel and lets it take input.
    public static void activate(Panel panel) {
        showPanel(panel);
        panel.setInteractive(true);
    }

    // The session belongs to the player with that id from now on, and is saved for it.
    public static void assignOwner(int id, SessionState session) {
        session.savedIndex = id;
    }

    // Where painting goes while the canvas paints.
    public static javax.microedition.lcdui.Graphics graphics;
    public static int viewX;
    public static int viewY;
    // The pointer: where it is, where its move started, and its travel and settle times (total and left).
    public static Element cursor;
    public static int cursorX;
    public static int cursorY;
    public static int cursorStartX;
    public static int cursorStartY;
    public static int travelTime;
    public static int travelLeft;
    public static int settleTime;
    public static int settleLeft;

    // The character a text byte is drawn as: a soft hyphen shows as '-' at the end of a run and not at all elsewhere.
    public static byte drawnChar(byte c, boolean last, Metrics metrics) {
        // -83 is byte 0xAD, the soft hyphen, as a signed Java byte; 0 draws nothing.
        if (c == -83) {
            return last ? (byte) '-' : 0;
        }
        return c;
    }

    // Draws glyph index of the sheet with its top left at (x, y), after its spacing unless it comes first; returns the next x.
    // A glyph's 8 offsets: x and y in the sheet, width, height, spacing before, y offset, advance.
    public static short drawGlyph(Grid glyphs, ImageRegion sheet, int index, short x, short y, boolean first, Metrics metrics) {
        short[] offsets = glyphs.offsets;
        // index << 3 is index * 8: glyph 5's offsets start at 40.
        int base = index << 3;
        if (!first) {
            // The first glyph of a run gets no spacing before it.
            x += offsets[base + 4];
        }
        graphics.drawRegion(sheet.image, sheet.x + offsets[base], sheet.y + offsets[base + 1], offsets[base + 2], offsets[base + 3], 0, x, y + offsets[base + 5], Graphics.TOP | Graphics.LEFT);
        // The advance, not the width, gives the next x.
        return (short) (x + offsets[base + 6]);
    }

    // Copies the region (srcX, srcY, width, height) of the source to (x, y) of the target's image.
    public static void drawRegion(ImageRegion source, short x, short y, short srcX, short srcY, short width, short height, ImageRegion target) {
        target.image.getGraphics().drawRegion(source.image, source.x + srcX, source.y + srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Writes the tag's characters as two bytes each; returns the position after them.
    public static int putTag(String tag, byte[] bytes, int pos) {
        writeChars(tag, bytes, pos);
        // Two bytes a char: "AB" takes 4 bytes, so the result is pos + 4.
        return pos + tag.length() * 2;
    }

    public static int readBytes(ByteReader in, int count, byte[] bytes, int pos) {
        ActionRunner.readFully(bytes, pos, count, in.archive);
        return pos + count;
    }

    public static void copyInto(ByteBuffer source, ByteBuffer target) {
        target.data = new ByteBuffer(source, 1).data;
    }

    public static void copyFlags(int flags, Element element) {
        element.flags = flags;
        ActionRunner.markDirty();
    }

    public static void setTarget(Element target, Anchor anchor) {
        anchor.target = target;
        ActionRunner.markDirty();
    }

    public static void setSprite(ImageRegion sprite, Icon icon) {
        icon.sprite = sprite;
        ActionRunner.markDirty();
    }

    // The selection's items are the children of its viewport.
    public static Element firstOf(Selection selection) {
        return ActionRunner.elementAt(0, selection.viewport);
    }

    public static Element lastOf(Selection selection) {
        return ActionRunner.elementAt(selection.itemCount - 1, selection.viewport);
    }

    // Points the selection's marker at the selected item.
    public static void finishSelection(Selection selection) {
        if (selection.itemCount > 0) {
            // selection.index must be below itemCount.
            setTarget(ActionRunner.elementAt(selection.index, selection.viewport), selection.anchor);
        }
    }

    // The board: see ActionRunner.columnOf for a square's record.
    public static int cellCount(Lookup map) {
        // The offset table runs from byte 16 up to the first record, two bytes a square: a first
        // record at 76 means (76 - 16) / 2 = 30 squares.
        return (offsetOf(16, map) - 16) / 2;
    }

    public static int rowOf(short cell, Lookup map) {
        return map.data[offsetOf(16 + cell * 2, map) + 1];
    }

    // The hub and the headquarters end a search.
    public static boolean isLocked(short cell, Lookup map) {
        int kind = ActionRunner.kindOf(cell, map);
        return kind == 0 || kind == 3;
    }

    // Headquarters are drawn with the alternate tiles.
    public static boolean isAlternate(int kind) {
        return kind == 3;
    }

    // Whether the active player has won all the wedges.
    public static boolean isComplete(SessionState session) {
        return session.slots[session.activeSlot].remaining <= 0;
    }

    public static void setImage(Picture image, Label label) {
        label.image = image;
        ActionRunner.markDirty();
    }

    public static Picture loadImage(ByteReader reader, int index) {
        return (Picture) ActionRunner.loadObject(index, reader);
    }

    public static Element lookupCell(ByteReader reader, int index) {
        return (Element) ActionRunner.loadObject(index, reader);
    }

    // Puts graphic index of the token resource into the cell.
    public static void placeCell(int index, Cell cell) {
        ActionRunner.addChild(cell, lookupCell(openReader(172053), index));
    }

    // The score of medal level (0 bronze, 1 silver, 2 gold) against a limit.
    public static int thresholdAt(int level, int limit) {
        // Integer division rounds down: with limit 100, bronze is 33, silver 66 and gold 100.
        return limit * (level + 1) / 3;
    }

    // The text of the best score in game mode index.
    public static ByteBuffer recordText(int index, Counter stats) {
        return new ByteBuffer(stats.bestScores[index], 1);
    }

    // Scrolls the bag's row to item index; an arrow shows when arrows are on and, unless the row wraps,
    // there is an item on its side.
    public static void refreshBag(int index, boolean animate, boolean wrap, boolean arrows, Bag bag) {
        // The row moves by whole viewport widths: item 2 of a 100-wide view starts at 200.
        ActionRunner.applyRange((short) (index * bag.viewport.width), (short) 0, bag.viewport);
        setVisible(arrows && (wrap || index > 0), bag.prevArrow);
        setVisible(arrows && (wrap || index < bag.itemCount - 1), bag.nextArrow);
    }

    public static void invalidate(Element element) {
        ActionRunner.markDirty();
    }

    // 1 when the mark reaches the limit, else 0.
    public static int compareRecord(int mark, int limit) {
        return mark >= limit ? 1 : 0;
    }

    public static trivialpursuit midlet;
    public static Board board = new Board();
    public static View camera = new View();
    public static long timeoutStart = -1;
    public static boolean paused;
    // the classic board's square kinds, 3 bits a square and 10 squares an int: 0-5 categories, 6 roll again, 7 the hub
    public static int[] squareKinds = {0x2C6AC68F, 0x08B08B18, 0x1A21A22A, 0x11166444, 0x068D1173, 0x234758D1, 0x31163585, 0x00000163};
    public static Target focused;

    // the UI's transitions by id: when each started, its position then and its speed (16.16 fixed point a second), whether it loops
    public static long[] transitionStart = new long[32];
    public static int[] transitionOffset = new int[32];
    public static int[] transitionSpeed = new int[32];
    public static boolean[] transitionLoop = new boolean[32];
    public byte screenId;

    // The text of a Java string.
    public static ByteBuffer text(String string) {
        return new ByteBuffer(string.getBytes(), 1);
    }

    // The app property named by key; the text NULL when it is not set.
    public static ByteBuffer property(ByteBuffer key) {
        String value = midlet.getAppProperty(substring(key, 0, ActionRunner.strlen(key.data)));
        // A property whose value is the text NULL reads the same as a missing one.
        return text(value == null ? "NULL" : value);
    }

    public static String substring(ByteBuffer text, int start, int end) {
        // The bytes are turned into chars with the platform's default encoding.
        return new String(text.data, start, end - start);
    }

    public static void quit(trivialpursuit midlet) {
        // destroyApp lets the MIDlet release what it holds; notifyDestroyed then tells the
        // platform it has ended.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static boolean isScoring(int points) {
        return points > 0;
    }

    // A big-endian 32-bit value.
    public static int readInt(ByteReader reader) {
        // Java evaluates the left call first, so the first short read is the high half; masking
        // the low one stops its sign spreading: 0x0001 then 0xFFFF give 0x0001FFFF.
        return ActionRunner.nextShort(reader) << 16 | ActionRunner.nextShort(reader) & 0xFFFF;
    }

    public static short readShort(Record record) {
        // Same order as readInt: high byte first, the low one masked.
        return (short) (readByte(record) << 8 | readByte(record) & 0xFF);
    }

    // The big-endian 16-bit value at offset in the board's table.
    public static int offsetOf(int offset, Lookup lookup) {
        // Both bytes masked, so offsets 32768 to 65535 stay positive.
        return (lookup.data[offset] & 0xFF) << 8 | lookup.data[offset + 1] & 0xFF;
    }

    // The kind of a square: the first byte of its record.
    public static int kindAt(short square, Lookup lookup) {
        // Square n's record starts at the 16-bit offset stored at 16 + 2n.
        return lookup.data[offsetOf(16 + square * 2, lookup)];
    }

    public static int packRange(short start, short end) {
        return start << 16 | end & 0xFFFF;
    }

    // Removes count bytes of the text at index.
    public static void deleteRange(int index, int count, ByteBuffer text) {
        // Moves the rest of the text, zero byte included (the + 1), left by count: deleting 2 at 1
        // from "abcde" leaves "ade". index + count must not pass the text's end.
        System.arraycopy(text.data, index + count, text.data, index, ActionRunner.strlen(text.data) + 1 - index - count);
    }

    // The next word of the cursor's text (up to a separator), past which the cursor moves.
    public static ByteBuffer nextWord(StreamCursor cursor) {
        byte[] data = cursor.source.data;
        // Leading separators are skipped; the one after a word is left for the next call to skip.
        while (isSeparator(data[cursor.position], cursor)) {
            cursor.position++;
        }
        int start = cursor.position;
        // Stops at the zero byte too: at the text's end this gives an empty word and leaves
        // position on the zero byte, so later calls give empty words.
        while (data[cursor.position] != 0 && !isSeparator(data[cursor.position], cursor)) {
            cursor.position++;
        }
        return new ByteBuffer(cursor.source, start, cursor.position - start, 1);
    }

    // Moves cell to just after other in the list.
    public static void insertAfter(Cell cell, Cell other, Callback list) {
        // Unlinked first so the cell is never in the list twice; other must be in the list and
        // must not be cell.
        ActionRunner.unlinkNode(cell, list);
        cell.next = other.next;
        other.next = cell;
        // Inserting after the last element makes cell the new last.
        if (list.last == other) {
            list.last = cell;
        }
    }

    public static void reset(int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    // Ends the question round: 1 once the session's last round is over.
    public static byte endRound(Core step) {
        SessionState session = Core.session;
        // round counts up before the test: with rounds 3, the third call gives 1.
        session.round++;
        return (byte) (session.round >= session.rounds ? 1 : 0);
    }

    public static void startTurn(SessionState session) {
        session.phase = 0;
        session.roll = 0;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setBrushType(int type, int frame, Brush brush) {
        brush.type = type;
        ActionRunner.markDirty();
    }

    public static Palette paletteAt(int id) {
        return (Palette) openReader(131088).objects[id];
    }

    // Shows the board from tile's place.
    public static void scrollTo(int[] tile) {
        camera.x = tile[0];
        camera.y = tile[1];
    }

    public static void startTransition(int id, int speed, int offset, boolean loop, Hud hud) {
        transitionStart[id] = now();
        transitionOffset[id] = offset;
        transitionSpeed[id] = speed;
        transitionLoop[id] = loop;
    }

    // Where transition id is now, 0 to 65536 (a looping one wraps).
    public static int transitionAt(int id) {
        // speed is 16.16 a second and time is in ms, hence / 1000: speed 65536 reaches 16384 after
        // 250 ms and 65536 after one second. The product is a long, so long runs do not overflow.
        int position = (int) (transitionOffset[id] + (now() - transitionStart[id]) * transitionSpeed[id] / 1000);
        if (transitionLoop[id]) {
            // A looping transition wraps with & 0xFFFF, so it never reads 65536.
            return position & 0xFFFF;
        }
        return Math.max(0, Math.min(65536, position));
    }

    public static boolean isFinished(int id, Hud hud) {
        int position = transitionAt(id);
        // A forward one ends at 65536 and a backward one at 0; a looping one never ends. After
        // finishTransition it reads 65536 and counts as ended.
        return !transitionLoop[id] && (position == 65536 || position == 0 && transitionSpeed[id] < 0);
    }

    // Puts transition id at its end.
    public static void finishTransition(int id, Hud hud) {
        transitionOffset[id] = 65536;
        transitionSpeed[id] = 0;
        transitionLoop[id] = false;
    }

    public static boolean isAnimating(Toggle toggle) {
        return ActionRunner.getFrames(openReader(147474), 224).owner == toggle && ActionRunner.isNotDone(18);
    }

    public static void focus(Target target) {
        focused = target;
        ActionRunner.markDirty();
    }

    public static Match match = new Match();
    public static int options;

    public static int viewY(View view) {
        return view.y;
    }

    // The place of the tile that holds x, y.
    public static int[] tileAt(int x, int y, int[] tileSize) {
        // With 16-wide tiles, x 37 gives 32; a negative x rounds toward zero, so -5 gives 0.
        return new int[] {x - x % tileSize[0], y - y % tileSize[1]};
    }

    public static int[] targetOf(int[][] layout) {
        return layout[1];
    }

    // How many elements the list holds.
    public static short count(Callback list) {
        short count = 0;
        for (Element element = list.head; element != null; element = element.next) {
            count++;
        }
        return count;
    }

    // Words are separated by commas or line ends.
    public static boolean isSeparator(byte value, StreamCursor cursor) {
        return value == ',' || value == '\n';
    }

    public static Label labelAt(ByteReader reader, int id) {
        return (Label) reader.objects[id];
    }

    // The position of the branch's neighbour in direction (0-5): its child there; direction 6 is none.
    public static int neighbourOf(int direction, int position, Branch branch) {
        if (direction == 6) {
            return position;
        }
        // children must have an entry for each direction 0 to 5.
        return branch.children[direction].position;
    }

    public static void readExtras(Record record, byte[] extras) {
        for (int i = 0; i < extras.length; i++) {
            extras[i] = readByte(record);
        }
    }

    public static void writeExtras(Record record, byte[] extras) {
        for (int i = 0; i < extras.length; i++) {
            ActionRunner.writeByte(extras[i], record);
        }
    }

    public static void setPaused(boolean paused) {
        Core.paused = paused;
    }

    // Sets or clears option bit.
    public static void toggle(int bit, boolean on) {
        if (on) {
            // bit must be 0 to 31; Java shifts an int by bit & 31.
            options |= 1 << bit;
        } else {
            options &= ~(1 << bit);
        }
    }

    // The middle of a width by height area.
    public static short[] centerOf(short width, short height) {
        // >> 1 halves, rounding down: 241 gives 120.
        return new short[] {(short) (width >> 1), (short) (height >> 1)};
    }

    // Stops keeping the chunk.
    public static void release(Chunk chunk) {
        for (int i = 0; i < chunks.length; i++) {
            // Every slot holding the chunk is cleared, not only the first.
            if (chunks[i] == chunk) {
                chunks[i] = null;
            }
        }
    }

    // Repaints the whole screen.
    public static void refresh() {
        ActionRunner.markDirty();
    }

    public static int state;
    public static Core game = new Core(0);
    public int seed = (int) System.currentTimeMillis();
    public ActionRunner runner;
    public Record status;
    public int mode;
    public static Registry registry = new Registry();
    public static SharedChunk sharedChunk = new SharedChunk();
    public static java.util.Hashtable readers = new java.util.Hashtable();
    public static short screenWidth = 240;
    public static short screenHeight = 306;
    public static short viewWidth = 240;
    public static short viewHeight = 306;
    public static short scaleX = 100;
    public static short scaleY = 100;
    public static short originX;
    public static short originY;
    public static short marginX;
    public static short marginY;
    public static short scrollX;
    public static short scrollY;
    public static short scrollXFraction;
    public static short scrollYFraction;
    public static short[] offsetX = new short[6];
    public static short[] offsetY = new short[6];
    public static ByteBuffer[] scratch = new ByteBuffer[14];

    // Resources: id n*8192+n is resource n, read from the files /n.0, /n.1, ... under src/main/resources as one
    // stream (reading on from the end of a part opens the next; there is no part past the last one). A resource is
    // a varshort object count, then its objects, each a type byte and the value readValue reads for that type;
    // an object's index is its slot in reading order (nested values take slots too). Readers are kept by id, so
    // a resource's objects are read once and shared.
    public static ByteReader openReader(int id) {
        // Only the low 13 bits pick the resource, so every id with the same low bits shares one
        // reader.
        Integer key = new Integer(id & 8191);
        ByteReader reader = (ByteReader) readers.get(key);
        if (reader == null) {
            reader = new ByteReader();
            // The name is the resource number as decimal text, so resource 21 reads /21.0, /21.1,
            // and so on.
            reader.archive = new Archive(new ByteBuffer(key.intValue(), 1), 0);
            // The first part must be open before the object count can be read from it.
            openPart(0, reader.archive);
            reader.objectCount = ActionRunner.readVarShort(reader);
            reader.objects = new Object[reader.objectCount];
            // exports is the same array as objects, not a copy.
            reader.exports = reader.objects;
            reader.exportCount = reader.objectCount;
            // Kept from now on, so a second open returns this reader with what it has read so far.
            readers.put(key, reader);
        }
        return reader;
    }

    public static void openPart(int part, Archive archive) {
        // The name ends at its first zero byte.
        String name = "/" + new String(archive.name.data, 0, ActionRunner.strlen(archive.name.data)) + "." + part;
        java.io.InputStream stream = Core.class.getResourceAsStream(name);
        // A missing part fails at once instead of leaving a null stream to fail later.
        if (stream == null) {
            throw new IllegalStateException("no resource part " + name);
        }
        archive.stream = stream;
        archive.part = part;
        archive.position = 0;
        try {
            // available() is taken as the part's length; if it fails, the length is 0.
            archive.length = stream.available();
        } catch (java.io.IOException e) {
            archive.length = 0;
        }
    }

    public static Registry registry() {
        return registry;
    }

    public static SharedChunk chunk() {
        return sharedChunk;
    }

    public static void setVisible(boolean visible, Element element) {
        element.visible = visible;
        ActionRunner.markDirty();
    }

    public static void setFrame(int frame, Palette palette) {
        palette.frame = frame;
        ActionRunner.markDirty();
    }

    public static void moveCallback(short dx, short dy, Callback callback) {
        ActionRunner.moveTo((short) (callback.left + dx), (short) (callback.top + dy), callback);
    }

    public static void clearPath(ByteBuffer path) {
        path.count = 0;
    }

    public static void setButtonChoice(Profile choice, Button button) {
        button.choice = choice;
        ActionRunner.markDirty();
    }

    public static short frameLeft(Frame frame) {
        return ActionRunner.frameBounds(frame)[0];
    }

    // Eases position (16.16 with its fraction) viewport.speed percent of the way to where start..start+size fits in view.
    public static int scrollAxis(short position, short fraction, short start, short size, short view, Viewport viewport) {
        int goal = position;
        // goal is the nearest position that shows the span: a start above the view scrolls up to
        // it.
        if (start < position) {
            goal = start;
        } else if (start + size > position + view) {
            goal = start + size - view;
        }
        // Work is done in long so the shift by 16 and the product with speed cannot overflow.
        long current = (long) position << 16 | fraction & 0xffff;
        // Moves speed percent of what is left: from 0 toward goal 100 at speed 50 gives 50 << 16;
        // speed 100 jumps straight there.
        current += (((long) goal << 16) - current) * viewport.speed / 100;
        return (int) current;
    }

    public static int scaled(int points, boolean bonus) {
        if (bonus) {
            return points * 2;
        }
        return points;
    }

    public static void setOffset(int index, short value, Button button) {
        button.offsets[index] = value;
        ActionRunner.markDirty();
    }

    public static void setButtonIcon(int icon, Button button) {
        button.icon = icon;
        ActionRunner.markDirty();
    }

    public static void drawButton(short x, short y, short width, short height, int color, Object source, boolean shown, Button button) {
        button.color = color;
        button.source = source;
        button.visible = shown;
        ActionRunner.setBounds(x, y, width, height, button);
    }

    public static void yieldFrame() {
        Thread.yield();
    }

    public static Frame frameAt(short col, short row) {
        return frames[row][col];
    }

    // A gauge only moves up: its target is the highest value it was given.
    public static int gaugeTarget(int target, int value, Gauge gauge) {
        // gaugeTarget(5, 3) keeps 5; gaugeTarget(5, 8) gives 8.
        if (value > target) {
            target = value;
        }
        gauge.target = target;
        return target;
    }

    public static ByteBuffer labelFor(int stage) {
        return new ByteBuffer(stage + 1, 1);
    }

    // Row index of an image: the header's row table maps it when there is one.
    public static int pixelOffset(int index, short[] image) {
        // image[0] is the row table's length; rows at or past it keep their own index.
        if (image[0] > index) {
            return image[7 + index];
        }
        return index;
    }

    // Marks each player's square on the board as changed, then shows the changes unless they are kept back.
    public static void applySession(SessionState state, Diff diff, boolean keep, Saver saver) {
        for (int i = state.slotCount - 1; i >= 0; i--) {
            ActionRunner.applyDiffRect(state.slots[i].square, diff, saver);
        }
        if (!keep) {
            ActionRunner.applyDiff(diff);
        }
    }

    // The board's frames by row and column.
    public static Frame[][] frames;

    // Lays out side by side the tokens of the players standing on squares of that kind.
    public static void placeKind(int kind, boolean raised, SessionState state, Layout layout) {
        int count = ActionRunner.countActorsOfKind((short) kind, state);
        int slot = 0;
        for (int i = 0; i < state.actorCount; i++) {
            Actor actor = state.actors[i];
            if (actor.state == kind) {
                int size = raised ? 1 : 0;
                // Places count only the actors of this kind, 0 to count - 1, so each gets its own
                // place among count.
                ActionRunner.placeActor(actor, slot++, count, size, layout);
            }
        }
    }

    public static boolean hasTrack(int kind) {
        // Kinds outside the table or without a track give false instead of an error.
        return kind >= 0 && kind < tracks.length && tracks[kind] != null;
    }

    // The music tracks, by category kind.
    public static Track[] tracks = new Track[10];

    // The table gives the icon its region of the image sheet: x, y, width, height.
    public static void applyPalette(short[] table, Icon icon) {
        ActionRunner.setOffsets(table[0], table[1], table[2], table[3], icon.sprite);
        ActionRunner.markDirty();
    }

    public byte phase;

    public static Display display = new Display();
    public static Scene scene = new Scene();
    // the sound slots
    public static Tile[] soundSlots = new Tile[40];
    // the loaded chunks, by resource number (id & 8191)
    public static Chunk[] chunks = new Chunk[8192];
    // a button's offsets: its content's left, top, right and bottom insets, normal then pressed
    public static final int[] defaultOffsets = {2, 2, 2, 2, 3, 3, 1, 1};
    public static Object pendingRequest;
    public static Object pendingResponse;
    public static short scoreHigh;
    public static short scoreLow;
    public static int startTime;
    public static Dialog activeDialog;

    // Writes each char as two bytes, big-endian, from offset.
    public static void writeChars(String s, byte[] dst, int offset) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Big-endian UTF-16 units: 'A' (0x0041) gives 0x00, 0x41. dst needs 2 * s.length()
            // bytes from offset.
            dst[offset++] = (byte) (c >> 8);
            dst[offset++] = (byte) c;
        }
    }

    // Restarts the timer from the scheduler's clock.
    public static void tick() {
        startTime = display.frame.scheduler.now;
    }

    public static boolean isAttached(Element element) {
        return element.parent != null && element.parent.attached;
    }

    public static void appendChild(Element element, Callback parent) {
        // element becomes the last, so its next must already be null.
        if (parent.last != null) {
            parent.last.next = element;
        } else {
            parent.head = element;
        }
        parent.last = element;
    }

    // The child just before element in parent's list, null when it is the first.
    public static Element findPrevious(Element element, Callback parent) {
        Element previous = null;
        // element must be in parent's list, or the walk runs past its end.
        for (Element node = parent.head; node != element; node = node.next) {
            previous = node;
        }
        return previous;
    }

    public static short count(ElementList list) {
        short n = 0;
        for (Element node = list.head; node != null; node = node.next) {
            n++;
        }
        return n;
    }

    public static void appendBytes(byte[] bytes, ByteBuffer text) {
        int start = ActionRunner.strlen(text.data);
        int length = ActionRunner.strlen(bytes);
        ActionRunner.ensureCapacity(start + length, text);
        // Copies length + 1 bytes so the new text's zero byte comes too.
        ActionRunner.copyBytes(text.data, bytes, start, 0, length + 1);
    }

    public static boolean isActive(Buffer buffer) {
        return buffer.status > 0;
    }

    public static boolean isPlaying(Score score) {
        return score.playing;
    }

    public static int mask(int value, int bits, int shift) {
        // bits is a mask, not a count: mask(0xABCD, 0xFF, 8) is 0xAB.
        return (value >> shift) & bits;
    }

    public static int pack(short high, short low) {
        // The low half is masked so a negative low short does not fill the high half with ones:
        // pack(1, -1) is 0x0001FFFF.
        return (high << 16) | (low & 0xFFFF);
    }

    public static void setEnabled(boolean enabled, Element element) {
        element.enabled = enabled;
        ActionRunner.markDirty();
    }

    public static void setPlayer(int index, int flag, int level, Slot slot) {
        slot.flags[index] = flag;
        slot.levels[index] = level;
    }

    public static void readHistory(Record record, int[] history) {
        ActionRunner.readInts(history, history.length, record);
    }

    public static void writeHistory(Record record, int[] history) {
        ActionRunner.writeInt(history.length, record);
        for (int i = 0; i < history.length; i++) {
            ActionRunner.writeInt(history[i], record);
        }
    }

    public static void clearHistory(int[] history) {
        for (int i = 0; i < history.length; i++) {
            // Every entry becomes -1, not 0 as reset gives.
            history[i] = -1;
        }
    }

    // Redraws the element a channel drives.
    public static void refresh(Element element) {
        element.update();
        ActionRunner.markDirty();
    }

    // A session at speed 0 plays without animation.
    public static boolean isInstant(SessionState session) {
        return session.speed == 0;
    }

    // The 32-bit count kept as two shorts (high, low), one more for each action applied.
    public static int addScore(short high, short low, Renderable target) {
        // The + 1 can carry into the high half: high 0, low -1 (0xFFFF) gives 0x10000.
        return ((high << 16) | (low & 0xFFFF)) + 1;
    }

    public static Modules modules;
    public static UiRoot ui = new UiRoot();
    public static Screen activeScreen;
    public static int layoutMode;
    public static int savedX;
    public static int savedY;
    public static int savedWidth;
    public static int savedHeight;
    // the lengths scaledSine scales a sine to (16.16): index 0 is 1.0
    public static int[] scaleTable = {65536};
    // the sine of steps 0..10 of a 42-step circle, 16.16 fixed point
    public static int[] sineTable = {0, 9768, 19317, 28435, 36918, 44576, 51238, 56756, 61006, 63893, 65353};
    private static final Settings SETTINGS = new Settings();
    private static final Object LOCK = new Object();

    public static Settings settings() {
        return SETTINGS;
    }

    // guards the profile data that the game thread and the menus both use
    public static Object lock() {
        return LOCK;
    }

    public static GameSetup setup() {
        return modules.setup;
    }

    // the app's view (the camera), which an opened link leaves as it is
    public static View app() {
        return camera;
    }

    public static void dispatch(int action, ActionRunner runner) {
        ActionRunner.handle(action, runner);
    }

    public static void push(Screen screen, ScreenStack stack) {
        // count must match the chain, since popTo stops by count and not by below being null.
        screen.below = stack.top;
        stack.top = screen;
        stack.count++;
    }

    // Pops screens until depth + 1 are left (0: only the root), hiding each one.
    public static void popTo(int depth, ScreenStack stack) {
        // popTo(0) keeps only the root; popTo(-1) empties the stack, as clearStack uses it.
        while (stack.count > depth + 1) {
            Screen screen = stack.top;
            screen.visible = false;
            stack.top = screen.below;
            // Cleared so a popped screen keeps no link into the stack.
            screen.below = null;
            stack.count--;
        }
    }

    public static void clearStack(ScreenStack stack) {
        popTo(-1, stack);
    }

    // Pops the runner's top screen unless it is the root; true when one was popped.
    public static boolean popScreen(ActionRunner runner) {
        ScreenStack stack = runner.screens;
        if (stack.count <= 1) {
            return false;
        }
        // A depth of count - 2 leaves count - 1 screens, one fewer than before.
        popTo(stack.count - 2, stack);
        return true;
    }

    public static void closeScreen(ActionRunner runner) {
        if (popScreen(runner)) {
            // The new top is shown so it becomes the active screen again.
            show(ActionRunner.top(runner.screens), runner);
        }
    }

    // Opens the screen and makes it the active one in place of the one shown before.
    public static void show(Screen screen, ActionRunner runner) {
        // The screen shown before is hidden but left on any stack; showing the active screen again
        // only reopens it.
        if (activeScreen != null && activeScreen != screen) {
            activeScreen.visible = false;
        }
        screen.open();
        activeScreen = screen;
    }

    public static void attach(Screen screen, ScreenLayer layer) {
        layer.attached = screen;
        ActionRunner.markDirty();
    }

    public static boolean isOpen(MainView view) {
        return view.open;
    }

    // -96: the main view shows again, in place of the question that led here.
    public static void showMain(MainView view) {
        view.open = true;
        setVisible(true, view);
        closeScreen(modules.main);
    }

    // -88/-87: the vibration setting
    public static void setVibration(boolean on) {
        settings().vibration = on;
    }

    // Whether the setup has a saved game in its record.
    public static boolean hasSave(GameSetup setup) {
        return getRecord(ActionRunner.recordIndex(setup), modules.saves.store).hasData;
    }

    // The index'th save record, read back from its RecordStore record; it holds a save when that is not empty.
    public static Record getRecord(int index, Archive archive) {
        Record record = archive.entries[index];
        // Reset before reading, so a failed read leaves a record at position 0 with no data.
        record.position = 0;
        record.changed = false;
        record.hasData = false;
        try {
            byte[] bytes = record.store.getRecord(record.id);
            // record.data must be at least as long as the stored bytes.
            if (bytes != null && bytes.length > 0) {
                System.arraycopy(bytes, 0, record.data, 0, bytes.length);
                record.hasData = true;
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            // A failing store is only logged; hasData stays false.
            e.printStackTrace();
        }
        return record;
    }

    public static void writeShort(short value, Record record) {
        ActionRunner.writeByte((byte) (value >> 8), record);
        ActionRunner.writeByte((byte) value, record);
    }

    // A resource's objects (see openReader), all read, as a loaded data pack.
    public static DataPack loadPack(int id) {
        ByteReader reader = openReader(id);
        if (reader.objectCount > 0) {
            // Asks for the last object so that reading, which goes in order, reaches every one.
            ActionRunner.loadObject(reader.objectCount - 1, reader);
        }
        DataPack pack = new DataPack();
        pack.items = reader.objects;
        pack.state = 6;
        return pack;
    }

    public static Style getStyle(DataPack pack, int index) {
        return (Style) ActionRunner.get(index, pack);
    }

    public static Object lookup(int id, Registry registry) {
        return registry.objects.get(new Integer(id));
    }

    public static int packPoint(short x, short y) {
        return x << 16 | y & 0xffff;
    }

    public static void refreshPanel(boolean force, Panel panel) {
        if (force) {
            panel.layout();
        }
        ActionRunner.markDirty();
    }

    public static void enablePanel(boolean enabled, Panel panel) {
        panel.setInteractive(enabled);
    }

    public static Cell[] cells(GameSetup setup) {
        return setup.cells;
    }

    public static void resetCell(Cell cell) {
        cell.value = 0;
        ActionRunner.markDirty();
    }

    public static void setPlayerCount(int count, SessionState session) {
        session.slotCount = count;
        allocateSlots(count, session);
    }

    public static void attachProfile(Profile profile, ProfileData data) {
        data.profile = profile;
    }

    // -103: the player's progress starts again
    public static void resetProgress() {
        ActionRunner.resetProfile(modules.player);
    }

    // a track is done when its stack of values is empty
    public static boolean isDone(int[] values) {
        return values[10] == 0;
    }

    public static void setText(ByteBuffer text, ByteBuffer target) {
        target.data = new ByteBuffer(text, 1).data;
        ActionRunner.markDirty();
    }

    public static ByteBuffer concat(byte[] first, ByteBuffer second) {
        return ActionRunner.concat(new ByteBuffer(first, 1), second);
    }

    // Keeps the record's bytes up to its position in its RecordStore record (the position stays, so writing can
    // go on), or, when not kept, empties that record.
    public static void writeRecord(boolean keep, Record record) {
        try {
            if (keep) {
                // Only the bytes before position are kept.
                record.store.setRecord(record.id, record.data, 0, record.position);
            } else {
                // A zero-length record is what getRecord reads as no save.
                record.store.setRecord(record.id, record.data, 0, 0);
            }
            // hasData follows what was written, so no reread is needed.
            record.hasData = keep;
            record.changed = false;
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        }
    }

}
