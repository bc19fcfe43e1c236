// The turn script's executeStep (roll, move, answer) and the rules it rests on.
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives ActionRunner.executeStep directly on a hand-built two-unit session and scene, with no
 * canvas thread, so each step's effect on the shared static Core state can be checked right after
 * the call.
 */
public class TurnScriptTest {
    private SessionState session;
    private Entity entity;
    private Diff diff;

    @Before
    public void setUp() {
        session = new SessionState(0);
        session.config = new SessionConfig(1, 3);
        // executeStep reads the session through the static Core.session, so it is published here
        // before any step runs.
        Core.session = session;
        Core.setPlayerCount(2, session);
        for (int i = 0; i < 2; i++) {
            Slot unit = new Slot(new Record(), 0);
            // Each unit is its own info, and its counter is its own base and shared counter, so
            // every count a step records lands in one object.
            unit.info = unit;
            unit.stats = new Counter();
            unit.counter = new Counter();
            unit.counter.base = unit.counter;
            unit.counter.shared = unit.counter;
            session.slots[i] = unit;
        }
        // Unit 0 stands on square 40 having come from 39; the move check below relies on this,
        // since the second square of the route must not be 39.
        session.slots[0].square = 40;
        session.slots[0].lastSquare = 39;
        // Type 3 on the second unit matches index 3 of Core.chanceBase and Core.chanceBonus, which
        // the chance check sets while unit 1 is active.
        session.slots[1].type = 3;
        entity = new Entity();
        entity.steps = new Core[] {new Core(0), new Core(9), new Core(6), new Core(2), new Core(12)};
        buildScene();
    }

    // The game screen's link: a rank panel, the board (its diff and token layer), the meter and brush.
    private void buildScene() {
        Link link = new ClockTask(1, 0).link;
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
        Sprite sprite = new Sprite();
        sprite.saver = new Saver();
        diff = new Diff();
        // Four shorts per square for 73 squares, laid out as in the token jump check of
        // WrapRoundsAndSavesTest (x, y, width, height).
        diff.rects = new short[73 * 4];
        diff.table = new ByteBuffer(73, 8, 3);
        diff.current = new ByteBuffer(73, 8, 3);
        diff.previous = new ByteBuffer(73, 8, 3);
        TokenLayer grid = new TokenLayer();
        // One top cell for each of the two units.
        grid.topCells = new Cell[] {new Cell(), new Cell()};
        ActionRunner.setChild(sprite, diff);
        ActionRunner.setChild(sprite, grid);
        link.sprite = sprite;
        link.target = sprite;
        link.meter = new Gauge();
        link.brush = new Brush();
        // The device is set before the MainCanvas is built.
        org.microemu.device.DeviceFactory.setDevice(new org.microemu.device.j2se.J2SEDevice());
        Core.display.frame = new MainCanvas();
        Core.scene.hud = new Hud();
        // Every sound slot gets a tile and buffer, so no entry is left null.
        for (int i = 0; i < Core.soundSlots.length; i++) {
            Core.soundSlots[i] = new Tile();
            Core.soundSlots[i].buffer = new Buffer();
        }
        Core.scene.activeSlot = session.slots[0];
        Core.profile = new Profile();
        Core.profile.stats = new Stats();
        Core.profile.stats.records = new Counter();
    }

    /**
     * Reads session.activeSlot on each call, so it follows the unit that step 4 or the chance
     * check makes active.
     */
    private Slot active() {
        return session.slots[session.activeSlot];
    }

    @Test
    public void aTurnRollsMovesAndAnswers() {
        ActionRunner.executeStep(1, entity);
        int roll = active().moveRange;
        assertTrue(roll >= 1 && roll <= 6);
        assertTrue(entity.done);

        // The first step 2 only builds routes; the route holds the start square and one square per
        // pip, so a roll of 4 gives 5 values, values[0] = 40 and the end at values[4].
        ActionRunner.executeStep(2, entity);
        assertTrue(session.routeCount > 0);
        ByteBuffer route = Core.chosenRoute(session);
        assertEquals(roll + 1, route.count);
        assertEquals(40, route.values[0]);
        assertNotEquals(39, route.values[1]);
        short end = (short) route.values[roll];

        // The second step 2 moves the token to that end square and clears the selection back to
        // -1.
        ActionRunner.executeStep(2, entity);
        assertEquals(end, active().square);
        assertEquals(-1, session.selectedRoute);

        active().levels[2] = 8;
        ActionRunner.executeStep(3, entity);
        assertEquals(2, session.result);
        assertFalse(entity.done);
    }

    // chance = base - bonus + bonus * (base / 100) ^ level: base 100 always passes; base 10 at level 2 leaves 10 * 1/100, none.
    @Test
    public void theChanceFractionDecidesTheComputersAnswer() {
        session.activeSlot = 1;
        Core.chanceBase[3] = 100;
        Core.chanceBonus[3] = 100;
        active().levels[2] = 7;
        ActionRunner.executeStep(3, entity);
        assertEquals(1, session.result);

        // startTurn runs between the two computer answers, so the second is taken in a fresh turn.
        Core.startTurn(session);
        Core.chanceBase[3] = 10;
        Core.chanceBonus[3] = 10;
        active().levels[2] = 2;
        ActionRunner.executeStep(3, entity);
        assertEquals(2, session.result);
        // These tables are static and outlive this method, so it leaves 90 and 40 in them rather
        // than the values set for the check.
        Core.chanceBase[3] = 90;
        Core.chanceBonus[3] = 40;
    }

    @Test
    public void theBestScoreIsKeptByLevel() {
        // An in-memory record store, so the saves written while step 4 finishes a game go to
        // memory.
        org.microemu.MIDletBridge.setMicroEmulator(Host.emulator(new org.microemu.util.MemoryRecordStoreManager()));
        Core.modules = new Modules();
        Core.modules.saves = new ActionRunner(10);
        Core.setPlayerCount(1, session);
        session.slots[0] = new Slot(new Record(), 0);
        Slot unit = session.slots[0];
        unit.info = unit;
        unit.stats = new Counter();
        session.finished = true;
        session.level = 4;
        int[] best = Core.profile.stats.records.bestScores;
        // Starts with -1 in level 4's slot; a score of 30 is then stored. A lower score wins: 35
        // leaves 30 in place with no new record, while 20 replaces it and sets newRecord again.
        best[4] = -1;

        unit.stats.values[0] = 30;
        ActionRunner.executeStep(4, entity);
        assertEquals(30, best[4]);
        assertTrue(session.newRecord);
        assertTrue(entity.done);

        unit.stats.values[0] = 35;
        ActionRunner.executeStep(4, entity);
        assertEquals(30, best[4]);
        assertFalse(session.newRecord);

        unit.stats.values[0] = 20;
        ActionRunner.executeStep(4, entity);
        assertEquals(20, best[4]);
        assertTrue(session.newRecord);
    }

    @Test
    public void theNextUnitPlaysAndTheRoundTurns() {
        // Step 4 passes the turn: 0 goes to 1 within round 0, and 1 wraps back to 0 and advances
        // the round to 1. With phase set to 1, neither unit nor round changes.
        ActionRunner.executeStep(4, entity);
        assertEquals(1, session.activeSlot);
        assertEquals(0, session.round);

        ActionRunner.executeStep(4, entity);
        assertEquals(0, session.activeSlot);
        assertEquals(1, session.round);

        session.phase = 1;
        ActionRunner.executeStep(4, entity);
        assertEquals(0, session.activeSlot);
        assertEquals(1, session.round);
    }
}
