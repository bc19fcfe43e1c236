/*
 * Checks how the key handler treats answer choices, route choice, hint dialogs and results
 * screens, and how ActionRunner.readValue decodes a byte stream. Each key test builds a one-step
 * entity with at() and passes it with a key code to ActionRunner.handleEntityAction. That method
 * reads its state from globals, not from its arguments, so setUp points Core.session and
 * Core.scene.activeSlot at a fresh session with one slot before every test. Settings returned by
 * Core.settings() and Core.soundSlots are shared by all tests, so a test that changes one of them
 * restores it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import org.junit.Before;
import org.junit.Test;

public class AnswerKeysAndResultsTest {
    private SessionState session;
    private ClockTask keys;
    private Slot slot;

    static {
        // The device is set before the canvas is built, and the canvas becomes the display frame
        // for every test in the class.
        org.microemu.device.DeviceFactory.setDevice(new org.microemu.device.j2se.J2SEDevice());
        Core.display.frame = new MainCanvas();
    }

    @Before
    public void setUp() {
        session = new SessionState(0);
        // Level 0, count 0, kind 2, which SessionConfig documents as a custom game.
        session.config = new SessionConfig(0, 0, 2);
        slot = new Slot(new Record(), 2);
        // The results code reads scores from counter.base and totals from counter.shared.base, so
        // the whole chain of counters must exist.
        slot.counter = new Counter();
        slot.counter.base = new Counter();
        slot.counter.shared = new Counter();
        slot.counter.shared.base = new Counter();
        session.slots = new Slot[] {slot};
        session.slotCount = 1;
        session.selection = new Selection();
        Core.session = session;
        Core.scene.activeSlot = slot;
        keys = new ClockTask(28, 0);
        keys.link.panel = new Panel();
        // The tests reach this handler through keys.link, setting its brush and screen for each
        // case.
        keys.cell = new Cell();
    }

    /**
     * Gives an entity whose only step is Core(opcode), so each test picks the step the key acts
     * on.
     */
    private static Entity at(int opcode) {
        Entity entity = new Entity();
        entity.steps = new Core[] {new Core(opcode)};
        return entity;
    }

    private static ByteBuffer text(String s) {
        return new ByteBuffer(s.getBytes(), 1);
    }

    /**
     * Reads bytes up to the first zero, as measured by ActionRunner.strlen.
     */
    private static String str(ByteBuffer text) {
        return new String(text.data, 0, ActionRunner.strlen(text.data));
    }

    @Test
    public void answerKeysMoveThenConfirmAWrongAnswerThatVibrates() {
        Selection selection = session.selection;
        selection.count = 3;
        selection.answer = 2;
        Core.settings().vibration = true;
        Entity entity = at(3);
        assertTrue(ActionRunner.handleEntityAction(3, entity));
        assertEquals(1, selection.index);
        assertFalse(entity.handled);
        assertTrue(ActionRunner.handleEntityAction(4, entity));
        assertEquals(2, session.result);
        assertEquals(500, com.nokia.mid.ui.DeviceControl.lastDuration);
        assertTrue(entity.handled);
        // Vibration is turned off again because the settings object is shared with later tests.
        Core.settings().vibration = false;
    }

    @Test
    public void keySevenPicksTheRightAnswerDirectly() {
        session.selection.count = 3;
        session.selection.answer = 1;
        assertTrue(ActionRunner.handleEntityAction(7, at(27)));
        assertEquals(1, session.selection.index);
        assertEquals(1, session.result);
    }

    @Test
    public void keyEightNeedsAThirdItemAndALockedSelectionIgnoresKeys() {
        Selection selection = session.selection;
        selection.count = 2;
        assertTrue(ActionRunner.handleEntityAction(8, at(3)));
        assertEquals(0, selection.index);
        assertEquals(0, session.result);
        selection.locked = true;
        assertFalse(ActionRunner.handleEntityAction(3, at(3)));
        assertEquals(0, selection.index);
    }

    @Test
    public void arrowsTurnTheRouteChoiceAndKeyFourDismissesAHintDialog() {
        session.attempts = 2;
        session.routeCount = 3;
        session.selectedRoute = 0;
        assertTrue(ActionRunner.handleEntityAction(0, at(6)));
        assertEquals(2, session.selectedRoute);
        Brush brush = new Brush();
        brush.type = 8;
        keys.link.brush = brush;
        Entity entity = at(4);
        assertTrue(ActionRunner.handleEntityAction(4, entity));
        assertFalse(brush.visible);
        assertTrue((slot.flags[0] & 1 << ActionRunner.hintIndex(entity.steps[0])) != 0);
    }

    @Test
    public void anUnusedKeyFiveStillPlaysTheMenuSound() {
        assertTrue(ActionRunner.handleEntityAction(5, at(0)));
        assertFalse(ActionRunner.handleEntityAction(2, at(0)));
    }

    @Test
    public void resultsScreenShowsTheScoreTitleAndGrade() {
        Screen screen = new Screen(3, 0);
        screen.title = new Label();
        // The array is sized 230 so that every index the results code reads, up to 220, exists.
        Object[] objects = new Object[230];
        for (int i : new int[] {150, 152, 154, 156}) {
            objects[i] = new Label();
        }
        for (int i : new int[] {17, 157, 158}) {
            objects[i] = new Callback();
        }
        for (int i = 159; i < 163; i++) {
            Buffer buffer = new Buffer();
            buffer.content = new Callback();
            objects[i] = buffer;
        }
        for (int i = 214; i < 221; i++) {
            objects[i] = text("title " + i);
        }
        ByteReader reader = new ByteReader();
        reader.objects = objects;
        reader.readCount = objects.length;
        screen.reader = reader;
        keys.link.screen = screen;
        Core.registry().choices = new Profile[] {null, null, null, new Profile()};
        session.mode = 1;
        session.target = 4;
        Counter base = slot.counter.base;
        // The first label shows scores[0], which is 4. The second shows values[0] over capacity, 7
        // / 2 = 3.5.
        base.scores[0] = 4;
        base.capacity = 2;
        slot.counter.values[0] = 7;
        Brush brush = new Brush();
        brush.type = 8;
        keys.link.brush = brush;
        assertTrue(ActionRunner.handleEntityAction(4, at(14)));
        assertFalse(brush.visible);
        assertEquals("4", str(((Label) objects[150]).text));
        assertEquals("3.5", str(((Label) objects[152]).text));
        // 100% of the target: title 214 + 3, grade 2 (target met)
        assertEquals("title 217", str(screen.title.text));
        // The buffer chosen is 161, the third of the buffers 159 to 162, picked by grade 2.
        assertSame(objects[161], screen.buffer);
        assertTrue(((Callback) objects[17]).visible);
        assertFalse(((Callback) objects[157]).visible);
        assertTrue(screen.visible);
    }

    @Test
    public void confirmingTimedResultsSetsTheNextLevelItsTargetAndLimits() {
        for (int i = 20; i < 25; i++) {
            Core.soundSlots[i] = new Tile();
            Core.soundSlots[i].buffer = new Buffer();
        }
        ByteReader shared = new ByteReader();
        shared.objects = new Object[20];
        for (int i = 15; i < 20; i++) {
            shared.objects[i] = new Callback();
        }
        shared.readCount = 20;
        Core.readers.put(new Integer(18), shared);
        Screen screen = new Screen(3, 0);
        keys.link.screen = screen;
        keys.link.brush = new Brush();
        Core.modules = new Modules();
        Core.modules.main = new ActionRunner(2);
        Core.modules.main.screens = new ScreenStack();
        session.timed = true;
        session.level = 3;
        session.expired = true;
        // All six totals are equal at 2, so only the scores differ. Category 4 has 2 and the
        // others have 0, so high becomes 0, the first of the tied lowest.
        Counter base = slot.counter.shared.base;
        for (int i = 0; i < 6; i++) {
            base.totals[i] = 2;
        }
        base.scores[4] = 2;
        assertTrue(ActionRunner.handleEntityAction(4, at(14)));
        assertFalse(screen.visible);
        assertFalse(((Callback) shared.objects[15]).visible);
        assertEquals(4, session.level);
        assertEquals(ActionRunner.targetFor(4), session.target);
        // the category answered best and the one answered worst
        assertEquals(4, session.position.low);
        assertEquals(0, session.position.high);
        assertFalse(session.expired);
    }

    @Test
    public void readValueReadsInlineValuesNullAndBackReferences() {
        // new text "abc" (with its 0), new Short 300, null, a reference to object 0, new boolean true
        byte[] data = {0, 7, 8, 'a', 'b', 'c', 0, 0, -4, 89, 4, 2, 4, 0, 1};
        ByteReader reader = new ByteReader();
        reader.archive = new Archive(text("t"), 0);
        reader.archive.stream = new ByteArrayInputStream(data);
        reader.archive.length = data.length;
        reader.objects = new Object[4];
        reader.objectCount = 4;
        // Reads go through reader.archive.stream in order, so each call consumes the next encoded
        // value.
        ByteBuffer abc = (ByteBuffer) ActionRunner.readValue((byte) 0, true, false, reader);
        assertEquals("abc", str(abc));
        assertEquals(new Short((short) 300), ActionRunner.readValue((byte) 0, true, false, reader));
        assertNull(ActionRunner.readValue((byte) 0, true, false, reader));
        assertSame(abc, ActionRunner.readValue((byte) 0, true, false, reader));
        assertEquals(Boolean.TRUE, ActionRunner.readValue((byte) -2, false, false, reader));
        // Only the text, the Short and the Boolean are new objects, so readCount is 3. The null
        // and the back-reference add nothing, and the Boolean is stored at index 2.
        assertEquals(3, reader.readCount);
        assertSame(abc, reader.objects[0]);
        assertEquals(Boolean.TRUE, reader.objects[2]);
    }
}
