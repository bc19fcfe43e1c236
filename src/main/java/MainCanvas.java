// The game's canvas: it paints the screen on show and the board, hands keys to the screens and the turn script, and
// ticks the game (its scheduler and the turn script) on its own thread.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements Runnable {
    /**
     * Every key event sets this. tick clears it and asks for a repaint, so the screen updates at
     * most once a tick.
     */
    public boolean dirty;
    public Scheduler scheduler = new Scheduler();
    // the game screen's turn script, and the question on show: its text, then its three answers
    public Entity entity;
    public ByteBuffer[] question;
    // the six categories' colours, then the other squares'; the players' tokens
    public static final int[] COLORS = {0x3070ff, 0xff70c0, 0xffe040, 0xa06830, 0x30c050, 0xff8020, 0xc0c0c0};
    /**
     * There is one colour per unit, so paintBoard can draw at most four units.
     */
    public static final int[] TOKENS = {0xff0000, 0xffffff, 0x00ffff, 0x8000ff};

    public void run() {
        // Runs only while this canvas is the display's frame. Once another frame replaces it, the
        // thread ends after its current sleep.
        while (Core.display.frame == this) {
            tick();
            try {
                // There are about 150 ms between ticks, plus the tick's own time. An interrupt
                // only cuts one sleep short.
                Thread.sleep(150);
            } catch (InterruptedException e) {
            }
        }
    }

    // One frame: the scheduler's clock, the sound of the audio task handed on, then the next step of the turn script
    // while the game screen is on show.
    public synchronized void tick() {
        // Set first so that every step this tick reads the same time.
        scheduler.now = (int) Core.now();
        // Items last only one tick, and each tick starts with an empty list.
        scheduler.items.removeAllElements();
        DisplayHandler handler = (DisplayHandler) Core.display.handler;
        if (handler.pending != null) {
            ActionRunner.startSound(handler.pending.slot);
            // Cleared once started, so the sound is not restarted on the next tick.
            handler.pending = null;
        }
        ClockTask game = ActionRunner.getKeyHandler();
        SessionState session = Core.session;
        // The turn script moves only while the game screen is on show with a session. Otherwise a
        // tick only repaints.
        if (game != null && game == Core.activeScreen && session != null) {
            // The first tick on the game screen builds the scene and takes no step.
            if (game.link.sprite == null) {
                start(game.link, session);
            } else if (session.finished) {
                // This guard makes the end step run once, not on every tick after the game ends.
                if (entity.stepIndex != 12) {
                    ActionRunner.executeStep(12, entity);
                }
            } else if (!waiting(session)) {
                int index = next(session);
                Slot unit = Core.getCurrent();
                if (index == 7) {
                    Core.startTurn(session);
                    // For example, a unit with two wedges needs four more.
                    unit.remaining = 6 - ActionRunner.countWedges(session, unit);
                }
                // Both a person's and the computer's answer set the category, stored as a byte in
                // both places.
                if (index == 9 || index == 14) {
                    session.flagIndex = unit.category = (byte) Core.currentCategory(session);
                }
                // Only a person's answer puts a question on show, and paint shows it only at step
                // 9.
                if (index == 9) {
                    ask(unit.category, session, game.link.panel);
                }
                // Runs after the session is updated, so the step sees the new turn, category and
                // question.
                ActionRunner.executeStep(index, entity);
            }
        }
        if (dirty) {
            dirty = false;
            repaint();
        }
    }

    // The game screen's scene (as the turn script reads it) and the players' units; a new game starts on the hub.
    private void start(Link link, SessionState session) {
        // a saved game's units are read back as kind 2
        boolean fresh = session.slots[0].kind != 2;
        GameSetup setup = Core.setup();
        // seat runs ahead of i past seats the setup leaves off (enabled 0). The setup needs at
        // least slotCount enabled seats, or the inner loop runs off its arrays.
        for (int i = 0, seat = 0; i < session.slotCount; i++, seat++) {
            Slot unit = session.slots[i];
            while (setup.enabled[seat] == 0) {
                seat++;
            }
            unit.type = setup.levels[seat];
            unit.info = unit;
            unit.stats = new Counter();
            unit.counter = new Counter();
            // The counter is its own base and shared counter, and paintBoard reads a unit's
            // answers through counter.base.
            unit.counter.base = unit.counter;
            unit.counter.shared = unit.counter;
        }
        Slot node = new Slot(new Record(), 0);
        // The profile's record counter is made its own base and shared counter, and the scene's
        // active slot wraps it.
        node.counter = Core.profile.stats.records;
        node.counter.base = node.counter;
        node.counter.shared = node.counter;
        Core.scene.activeSlot = node;
        Core.scene.hud = new Hud();
        RankPanel panel = new RankPanel();
        panel.overlay = new Element();
        panel.header = new Element();
        panel.footer = new Element();
        panel.frame = new Element();
        panel.caption = new Label();
        panel.highlight = new Label();
        panel.icon = new Palette();
        panel.ribbon = new Ribbon();
        link.panel = panel;
        // the results screen (resource 18), shown by updatePanels
        link.screen = new Screen(0, 147474);
        // Opened but hidden; paint shows it only once it is made visible.
        link.screen.open();
        link.screen.visible = false;
        link.screen.title = new Label();
        Lookup lookup = session.lookup;
        int squares = Core.cellCount(lookup);
        Diff diff = new Diff();
        // Four shorts a square: x, y, width, height.
        diff.rects = new short[squares * 4];
        diff.table = new ByteBuffer(squares, 8, 3);
        diff.current = new ByteBuffer(squares, 8, 3);
        diff.previous = new ByteBuffer(squares, 8, 3);
        for (short s = 0; s < squares; s++) {
            int kind = ActionRunner.kindOf(s, lookup);
            int place = ActionRunner.screenPosition(Core.rowOf(s, lookup), ActionRunner.columnOf(s, lookup), kind);
            // place packs x in the high 16 bits and y in the low 16. For example, 0x00320014 gives
            // x 50 and y 20.
            diff.rects[s * 4] = (short) (place >> 16);
            diff.rects[s * 4 + 1] = (short) place;
            // Squares are 21 pixels a side for kinds 0 and 3, and 11 for the rest.
            diff.rects[s * 4 + 2] = diff.rects[s * 4 + 3] = (short) (kind == 0 || kind == 3 ? 21 : 11);
        }
        TileGrid grid = new TileGrid();
        grid.marker = new Element();
        grid.topCells = new Cell[session.slotCount];
        for (int i = 0; i < session.slotCount; i++) {
            grid.topCells[i] = new Cell();
        }
        Sprite sprite = new Sprite();
        sprite.saver = new Saver();
        // Order matters: the Diff must be child 0, because paintBoard and TokenLayer.interpolate
        // read it there.
        ActionRunner.setChild(sprite, diff);
        ActionRunner.setChild(sprite, grid);
        link.sprite = sprite;
        link.target = sprite;
        // the scene's target is focused with the runner that owns the game (FIRE at a turn's start acts on it)
        sprite.runner = setup.owner;
        Core.focus(sprite);
        link.meter = new Gauge();
        link.brush = new Brush();
        session.selection = new Selection();
        entity = new Entity();
        entity.variant = 2;
        entity.direction = 1;
        // Cores are allocated before the first step runs.
        ActionRunner.allocateCores(entity);
        ActionRunner.executeStep(0, entity);
        // A saved game skips step 1 and runs only step 0.
        if (fresh) {
            ActionRunner.executeStep(1, entity);
        }
    }

    // A turn (steps of variant 2): the unit's turn (7), roll (16), choose the route and move (4, twice), line up
    // (3), on the hub draw a category (13, not for the final question), show the question (8), answer it (9: a
    // person, 14: the computer), a wedge won (20), the next unit or the end of the game (11; a right answer keeps
    // the turn). A finished game ends on 12, where a key other than FIRE, the arrows and 1-3 goes back to the menu.
    private int next(SessionState session) {
        switch (entity.stepIndex) {
            case 7:
                return 16;
            case 16:
                return 4;
            case 4:
                // A chosen route (0 or more) keeps the move going; -1 means the move is done.
                return session.selectedRoute >= 0 ? 4 : 3;
            case 3:
                // Square 0 is the hub. A unit holding every wedge draws no category there.
                return Core.getCurrent().square == 0 && !Core.hasAllWedges(session) ? 13 : 8;
            case 13:
                return 8;
            case 8:
                int category = Core.currentCategory(session);
                // A category outside 0-5 means no question on this square, so the turn passes on.
                return category < 0 || category > 5 ? 11 : ActionRunner.isComputer(Core.getCurrent()) ? 14 : 9;
            case 9:
            case 14:
                return session.bonus ? 20 : 11;
            case 20:
                return 11;
            default:
                // Covers 11 and the start steps 0 and 1, so a turn always begins at 7.
                return 7;
        }
    }

    // A person's route choice and answer wait for their key.
    private boolean waiting(SessionState session) {
        int index = entity.stepIndex;
        // && binds before ||, so step 9 always waits and step 4 waits only while a route is
        // chosen. Any nonzero result code ends the wait.
        return !ActionRunner.isComputer(Core.getCurrent()) && (index == 9 || index == 4 && session.selectedRoute >= 0)
                && Core.forEntity(entity).resultCode == 0;
    }

    // Puts a question of the category (resource 26: three texts a category, the question and its answers, the right
    // one first) on show, its right answer at a random place.
    private void ask(int category, SessionState session, Panel panel) {
        StreamCursor cursor = new StreamCursor();
        // Texts run in threes by category, so category 2 draws from text 6 on.
        cursor.source = Core.getText(Core.openReader(213018), category * 3 + Core.randomRange(0, 2));
        // Four words: the question, then its three answers with the right one first.
        question = ActionRunner.readWords(cursor, 4, new Scope());
        Selection selection = session.selection;
        selection.count = 3;
        selection.index = 0;
        selection.locked = false;
        // Swaps the right answer into place. With answer 2 it moves to question[3], and the answer
        // there moves to question[1].
        selection.answer = Core.randomRange(0, 2);
        ByteBuffer right = question[1];
        question[1] = question[1 + selection.answer];
        question[1 + selection.answer] = right;
        // The highlight starts on the first answer.
        ActionRunner.selectItem(0, selection, panel);
    }

    protected synchronized void keyPressed(int code) {
        key(code, false);
    }

    protected synchronized void keyReleased(int code) {
        key(code, true);
    }

    // A key goes to the turn script while the game screen plays (arrows 0-3, FIRE 4, keys 1-3 pick 6-8, others 5),
    // and to the screen on show as a key action (the game action, or 13 + the digit).
    private void key(int code, boolean released) {
        // Digit keys win over their game actions. Keys 0-9 give 13-22, and the canvas's game
        // action constants are all below 13, so the two never collide.
        int action = code >= KEY_NUM0 && code <= KEY_NUM9 ? code - KEY_NUM0 + 13 : getGameAction(code);
        Screen screen = Core.activeScreen;
        // Only presses reach the turn script; releases go to the screen alone.
        if (!released && entity != null && screen == ActionRunner.getKeyHandler() && Core.session != null) {
            int input = action == LEFT ? 0 : action == RIGHT ? 1 : action == UP ? 2 : action == DOWN ? 3 : 5;
            if (action == FIRE || action >= 14 && action <= 16) {
                // Keys 1-3 give actions 14-16, so action - 8 is input 6-8. For example, key 2
                // gives 15, then 7.
                input = action == FIRE ? 4 : action - 8;
            }
            ActionRunner.handleEntityAction(input, entity);
        }
        if (screen != null) {
            ActionRunner.applyAction(action, released, screen);
        }
        // Every key event is repainted on the next tick, not at once.
        dirty = true;
    }

    protected synchronized void paint(Graphics g) {
        // Kept so that code painting through Core uses this call's graphics.
        Core.graphics = g;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0);
        // Cleared to black on every paint, so nothing drawn before carries over.
        g.fillRect(0, 0, getWidth(), getHeight());
        Screen screen = Core.activeScreen;
        // With no screen or no pack, the screen stays black.
        if (screen == null || screen.pack == null) {
            return;
        }
        Object[] items = screen.pack.items;
        // Other screens show their pack's second-to-last item, so a pack needs at least two items.
        int index = screen instanceof ConfirmScreen ? ((ConfirmScreen) screen).textIndex : items.length - 2;
        String text = string((ByteBuffer) items[index]);
        int y = 2;
        // The board is drawn only once start() has built the scene.
        if (screen instanceof ClockTask && ((ClockTask) screen).link.sprite != null) {
            Link link = ((ClockTask) screen).link;
            SessionState session = Core.session;
            if (entity.stepIndex == 9 && Core.forEntity(entity).resultCode == 0) {
                text = string(question[0]);
                for (int i = 1; i < 4; i++) {
                    // chooseTileIndex is 0-based while the answers are numbered 1-3. The
                    // highlighted answer gets "> ".
                    text += (ActionRunner.chooseTileIndex(link.panel) == i - 1 ? "\n> " : "\n  ") + i + " "
                            + string(question[i]);
                }
            } else if (entity.stepIndex == 4 && waiting(session)) {
                text = "FIRE: move to the framed square";
            } else if (session.finished) {
                text = Core.hasAllWedges(session) ? "P" + (session.activeSlot + 1) + " wins!" : "Game over";
                text += "\n#: main menu";
            }
            // The results screen, once visible, replaces any other text.
            if (link.screen.visible) {
                text = results(link.screen, session);
            }
            text = paintBoard(g, font, link, session) + "\n" + text;
            // Text starts at 106, so the status line sits where paintBoard draws the wedge marks
            // at 108.
            y = 106;
        }
        g.setColor(0xffffff);
        // start <= length lets a trailing newline give an empty last line. Each line moves down
        // one font height.
        for (int start = 0, end; start <= text.length(); start = end + 1, y += font.getHeight()) {
            end = text.indexOf('\n', start) < 0 ? text.length() : text.indexOf('\n', start);
            g.drawString(text.substring(start, end), 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The results screen that updatePanels fills: its title and the labels it sets.
    private static String results(Screen screen, SessionState session) {
        String text = string(screen.title.text);
        // Each label's caption is the text 30 past it. For example, label 146 shows text 176
        // before its own text.
        int[] labels = Core.isRanked(session) ? new int[] {146, 147, 148} : new int[] {150, 152, 154};
        for (int i = 0; i < labels.length; i++) {
            text += "\n" + string(Core.getText(screen.reader, labels[i] + 30)) + " "
                    + string(Core.findLabel(screen.reader, labels[i]).text);
        }
        return text;
    }

    // The board at 7/11 of its size (the chosen route's end framed) and the units' tokens; returns a line of each
    // unit's right answers and questions (its wedges drawn after it), the last roll and the last answer.
    private String paintBoard(Graphics g, Font font, Link link, SessionState session) {
        // Child 0 of the sprite is the Diff built in start().
        short[] r = ((Diff) ActionRunner.elementAt(0, link.sprite)).rects;
        ByteBuffer route = entity.stepIndex == 4 && waiting(session) ? Core.chosenRoute(session) : null;
        for (short s = 0; s < Core.cellCount(session.lookup); s++) {
            int side = ActionRunner.probeSide(s, session.lookup);
            // Sides outside 0-5 get the grey of colour 6.
            g.setColor(COLORS[side >= 0 && side < 6 ? side : 6]);
            // Integer scaling by 7/11, one pixel short to leave a gap. x 110 draws at 70, and a
            // 21-pixel square draws as 12.
            g.fillRect(r[s * 4] * 7 / 11, r[s * 4 + 1] * 7 / 11, r[s * 4 + 2] * 7 / 11 - 1, r[s * 4 + 3] * 7 / 11 - 1);
            // The frame sits one pixel outside the square at the route's last entry.
            if (route != null && s == Core.valueAt(route.count - 1, route)) {
                g.setColor(0xffffff);
                g.drawRect(r[s * 4] * 7 / 11 - 1, r[s * 4 + 1] * 7 / 11 - 1, r[s * 4 + 2] * 7 / 11,
                        r[s * 4 + 3] * 7 / 11);
            }
        }
        String line = "";
        for (int i = 0; i < session.slotCount; i++) {
            short s = session.slots[i].square;
            g.setColor(TOKENS[i]);
            // A token is centred on its square, then shifted 2 pixels per unit so all tokens on a
            // shared square show. At x 44, width 22: (44 + 11) * 7 / 11 - 4 is 31 for P1 and 33
            // for P2.
            int x = (r[s * 4] + r[s * 4 + 2] / 2) * 7 / 11 - 4 + i * 2;
            int y = (r[s * 4 + 1] + r[s * 4 + 3] / 2) * 7 / 11 - 4 + i * 2;
            g.fillArc(x, y, 6, 6, 0, 360);
            g.setColor(0);
            g.drawArc(x, y, 6, 6, 0, 360);
            Counter counter = session.slots[i].counter.base;
            int asked = 0;
            for (int c = 0; c < 6; c++) {
                // Questions asked are the totals summed over the six categories.
                asked += counter.totals[c];
            }
            line += (i == session.activeSlot ? ">P" : " P") + (i + 1) + " " + ActionRunner.getCount(counter) + "/"
                    + asked + " ";
            // The marks follow the line's current width, 2 pixels wide every 3 pixels, on a fixed
            // row at y 108.
            for (int c = 0, marksX = 2 + font.stringWidth(line); c < 6; c++) {
                g.setColor(COLORS[session.slots[i].wedges[c] ? c : 6]);
                g.fillRect(marksX + c * 3, 108, 2, font.getHeight() - 4);
            }
            // Pads by at least 21 pixels of spaces, leaving room for the six marks (18 pixels)
            // before the next unit.
            for (int padWidth = font.stringWidth(line) + 21; font.stringWidth(line) < padWidth; ) {
                line += " ";
            }
        }
        // result 1 adds " right", 2 adds " wrong", and anything else adds nothing.
        return line + "roll " + session.roll + (session.result == 1 ? " right" : session.result == 2 ? " wrong" : "");
    }

    private static String string(ByteBuffer text) {
        // Takes the bytes up to the terminator, decoded with the platform's default encoding.
        return new String(text.data, 0, ActionRunner.strlen(text.data));
    }
}
