// Label word-wrap, module exit actions, step tables, round outcome, session save, token jump, arctangent.
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Checks single ActionRunner routines on small hand-made objects: text layout, step tables, exit
 * operations, answer scoring, the session record, token blending and fixed-point arctangent.
 */
public class WrapRoundsAndSavesTest {
    static {
        // Runs once before any method, setting the device before the MainCanvas is built and
        // placed in Core.display.
        org.microemu.device.DeviceFactory.setDevice(new org.microemu.device.j2se.J2SEDevice());
        Core.display.frame = new MainCanvas();
    }


    // A label in a font whose glyphs (codes 32 to 255) are all 6 pixels wide; lines 10 + 2 high.
    static Label label(byte[] text, boolean wrapped, int maxWidth) {
        Metrics metrics = new Metrics();
        // The first id is the lowest code, 32, the second the glyph count, 224, and then one glyph
        // index per code.
        metrics.ids = new short[2 + 224];
        metrics.ids[0] = 32;
        metrics.ids[1] = 224;
        Grid grid = new Grid();
        grid.offsets = new short[224 * 8];
        for (int i = 0; i < 224; i++) {
            metrics.ids[2 + i] = (short) i;
            // Eight offsets per glyph; entries 2 and 6 both carry the 6-pixel width.
            grid.offsets[i * 8 + 2] = 6;
            grid.offsets[i * 8 + 6] = 6;
        }
        metrics.params[13] = 1;
        metrics.params[14] = 3;
        metrics.params[15] = 10;
        metrics.params[16] = 2;
        // A Label sees the font only through a Context, which holds both the metrics and the glyph
        // grid.
        Context context = new Context(0);
        context.font = metrics;
        context.glyphs = grid;
        Label label = new Label();
        label.text = new ByteBuffer(text, 1);
        label.length = text.length;
        label.font = context;
        label.wrapped = wrapped;
        label.maxWidth = (short) maxWidth;
        return label;
    }

    static Counter counter() {
        Counter counter = new Counter();
        // Each counter gets a separate base, and slot() adds a separate shared one, so a check can
        // tell which of them a write reached.
        counter.base = new Counter();
        return counter;
    }

    static Slot slot() {
        Slot slot = new Slot(new Record(0), 0);
        slot.counter = counter();
        slot.counter.shared = counter();
        return slot;
    }

    @Test
    public void wrappedLabelBreaksAtSpacesIntoLines() {
        // Each word is 3 glyphs, or 18 pixels, and "aaa bbb" at 42 pixels is wider than 24, so it
        // breaks at the space. Each range packs the first index in the low half and the last in
        // the high half: 0 to 2 and 4 to 6. The height is two 12-pixel lines less the final 2 of
        // spacing, plus the 3 and 1 set in params[14] and params[13]: 24.
        Label label = label("aaa bbb".getBytes(), true, 24);
        ActionRunner.wrapLines(label);
        assertEquals(2, label.lineCount);
        assertArrayEquals(new short[] {18, 18}, label.widths);
        assertEquals(0 | 2 << 16, label.lineRanges[0]);
        assertEquals(4 | 6 << 16, label.lineRanges[1]);
        assertEquals(24, label.width);
        assertEquals(2 * 12 - 2 + 3 + 1, label.height);
    }

    @Test
    public void unwrappedLabelDropsTrailingSpaces() {
        // Unwrapped, the text stays on one line; the blanks after "ab" are cut, leaving length 2
        // and width 12.
        Label label = label("ab \035 ".getBytes(), false, 0);
        ActionRunner.wrapLines(label);
        assertEquals(1, label.lineCount);
        assertEquals(2, label.length);
        assertArrayEquals(new short[] {12}, label.widths);
    }

    @Test
    public void lineFeedsBreakAndSoftHyphensStayAtTheLineEnd() {
        // CR and LF both break and neither is kept, so the second line starts at index 4.
        Label crlf = label("ab\r\ncd".getBytes(), true, 100);
        ActionRunner.wrapLines(crlf);
        assertEquals(2, crlf.lineCount);
        assertEquals(0 | 1 << 16, crlf.lineRanges[0]);
        assertEquals(4 | 5 << 16, crlf.lineRanges[1]);
        // Byte -83 is 0xAD, the Latin-1 soft hyphen. With 30 pixels, five glyphs fit, but the line
        // breaks at the hyphen and keeps it: indexes 0 to 3 and 24 pixels.
        Label hyphen = label(new byte[] {'a', 'b', 'c', -83, 'd', 'e', 'f'}, true, 30);
        ActionRunner.wrapLines(hyphen);
        assertEquals(2, hyphen.lineCount);
        assertEquals(0 | 3 << 16, hyphen.lineRanges[0]);
        assertEquals(24, hyphen.widths[0]);
    }

    @Test
    public void moduleTablesByVariant() {
        Entity entity = new Entity();
        // With default fields there are 20 steps; variant 2 with direction 1 gives 21 and changes
        // the opcode at 9, and variant 1 leaves steps[0] null.
        ActionRunner.allocateCores(entity);
        assertEquals(20, entity.steps.length);
        assertEquals(29, entity.steps[13].opcode);
        assertEquals(3, entity.steps[9].opcode);
        entity.variant = 2;
        entity.direction = 1;
        ActionRunner.allocateCores(entity);
        assertEquals(21, entity.steps.length);
        assertEquals(27, entity.steps[9].opcode);
        assertEquals(20, entity.steps[20].opcode);
        entity.variant = 1;
        ActionRunner.allocateCores(entity);
        assertNull(entity.steps[0]);
    }

    @Test
    public void exitActionsCountMovesAndLoopTheBoard() {
        SessionState session = new SessionState(0);
        Slot slot = slot();
        session.slots = new Slot[] {slot};
        slot.moveRange = 3;
        Core.session = session;
        // Opcode 18 adds one to the slot's count whether the flag is false or true, and 29 adds
        // one more: 3 in all.
        ActionRunner.executeOp(false, new Core(18));
        ActionRunner.executeOp(true, new Core(18));
        assertEquals(2, slot.count);
        ActionRunner.executeOp(false, new Core(29));
        assertEquals(3, slot.count);
        ClockTask handler = new ClockTask(0, 0);
        Target target = new Target();
        TokenLayer board = new TokenLayer();
        // The diff goes in first and the board second, the same order used in TurnScriptTest and
        // the token jump check.
        ActionRunner.setChild(target, new Diff());
        ActionRunner.setChild(target, board);
        handler.link.target = target;
        // Opcode 24 reaches the board through the link target of the ClockTask built just above.
        ActionRunner.executeOp(false, new Core(24));
        assertTrue(board.looping);
    }

    @Test
    public void roundOutcomeWinsAWedgeOnlyOnAHeadquartersNotHeld() {
        SessionState session = new SessionState(0);
        session.config = new SessionConfig(0, 3);
        Slot slot = slot();
        slot.origin = 38;
        slot.square = 38;
        session.slots = new Slot[] {slot};
        // Headquarters 38 has the wedge at flagIndex 1 on offer: a right answer there wins the
        // bonus once. After wedges[1] is held, a second right answer gives none, and a wrong one
        // from origin 39 gives result 2 and clears streaks[2].
        session.flagIndex = 1;
        Core.session = session;
        Core.scene.activeSlot = slot;
        ActionRunner.recordAnswer(true, session);
        assertEquals(1, session.result);
        assertTrue(session.bonus);
        assertEquals(1, slot.counter.streaks[2]);
        assertEquals(1, slot.counter.shared.streaks[2]);
        session.bonus = false;
        slot.wedges[1] = true;
        ActionRunner.recordAnswer(true, session);
        assertFalse(session.bonus);
        assertEquals(2, slot.counter.streaks[3]);
        slot.origin = 39;
        slot.wedges[1] = false;
        ActionRunner.recordAnswer(false, session);
        assertEquals(2, session.result);
        assertFalse(session.bonus);
        assertEquals(0, slot.counter.streaks[2]);
    }

    @Test
    public void sessionHeaderReadsBackAsWritten() throws Exception {
        RecordStoreManager stores = new MemoryRecordStoreManager();
        // The proxy answers only getRecordStoreManager, with the in-memory stores, and returns
        // null for every other method.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? stores : null));
        Record record = new Record(128);
        record.store = RecordStore.openRecordStore("sessionheader", true);
        // Reserves a 128-byte record so writeSession has a store and id to write into.
        record.id = record.store.addRecord(record.data, 0, 128);
        SessionState saved = new SessionState(0);
        saved.stage = 2;
        saved.round = 5;
        saved.timer = 70000;
        saved.result = 1;
        saved.finished = true;
        saved.total = -5;
        saved.phase = 6;
        saved.params.best = 9;
        saved.params.perfect = true;
        saved.params.extra[2] = 7;
        saved.slots = new Slot[] {slot(), slot()};
        saved.slots[1].square = 40;
        saved.slots[1].wedges[3] = true;
        saved.slotCount = 2;
        saved.activeSlot = 1;
        Host.call("writeSession", record, saved);
        // Rewinds the shared record so readSession starts where writeSession began.
        record.position = 0;
        SessionState loaded = new SessionState(0);
        Host.call("readSession", record, loaded);
        assertEquals(2, loaded.stage);
        assertEquals(5, loaded.round);
        assertEquals(70000, loaded.timer);
        assertEquals(1, loaded.result);
        assertTrue(loaded.finished);
        // bonus was never set on the saved session and reads back false; loaded is not set on the
        // saved side but is true after the read.
        assertFalse(loaded.bonus);
        assertEquals(-5, loaded.total);
        assertEquals(6, loaded.phase);
        assertEquals(9, loaded.params.best);
        assertTrue(loaded.params.perfect && loaded.params.loaded);
        assertEquals(7, loaded.params.extra[2]);
        assertEquals(2, loaded.slotCount);
        assertEquals(40, loaded.slots[1].square);
        assertTrue(loaded.slots[1].wedges[3]);
        assertEquals(1, loaded.activeSlot);
    }

    @Test
    public void tokenJumpBlendsSquaresAndArcs() {
        Target target = new Target();
        Diff diff = new Diff();
        // Square 0 at (10, 100) and square 1 at (50, 60), each 8 by 8; originOf packs x in the
        // high half and y in the low half.
        diff.rects = new short[] {10, 100, 8, 8, 50, 60, 8, 8};
        TokenLayer board = new TokenLayer();
        ActionRunner.setChild(target, diff);
        ActionRunner.setChild(target, board);
        board.topCells = new Cell[] {new Cell()};
        board.bottomCells = new Cell[] {new Cell()};
        Slot slot = slot();
        slot.target = 1;
        slot.targetLevel = 1;
        int from = diff.originOf((short) 0);
        int to = diff.originOf((short) 1);
        // Step 2 of 4 is halfway, so both cells sit midway between the two origins.
        ActionRunner.blendSegment(slot, 0, 2, 1, 4, board);
        int x = (from >> 16) + ((to >> 16) - (from >> 16) >> 1);
        int y = (short) from + ((short) to - (short) from >> 1);
        assertEquals(x, board.topCells[0].left);
        assertEquals(y, board.topCells[0].top);
        assertEquals(x, board.bottomCells[0].left);
        // half a level up plus a quarter level of arc, 40 pixels a level
        assertEquals(y - 30, board.bottomCells[0].top);
        // At step 4 of 4 the token reaches square 1 and the raised cell sits one full level, 40
        // pixels, above it.
        ActionRunner.blendSegment(slot, 0, 4, 1, 4, board);
        assertEquals(to >> 16, board.bottomCells[0].left);
        assertEquals((short) to - 40, board.bottomCells[0].top);
    }

    @Test
    public void arctangentInFixedPoint() {
        // Arguments are in fixed point with the given number of fraction bits: 65536 is 1.0 in 16
        // bits, and atan(1) = 0.785398 times 65536 is 51472. atan(2) = 1.107149 gives 72558, and
        // 256 is 1.0 in 8 bits, giving 0.785398 times 256 = 201.
        assertEquals(51472, ActionRunner.atanFixed(16, 65536));
        assertEquals(72558, ActionRunner.atanFixed(16, 2 << 16));
        assertEquals(-72557, ActionRunner.atanFixed(16, -2 << 16));
        assertEquals(201, ActionRunner.atanFixed(8, 256));
    }
}
