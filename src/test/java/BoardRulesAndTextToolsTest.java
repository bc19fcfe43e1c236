// Board rules, question round, slot saves, resource reading, screen input, text tools, openUrl.
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Every test here calls ActionRunner's statics directly, or its private ones through Host.call by
 * name and argument count. Some tests share the global Core state, such as Core.session,
 * Core.chunks, Core.midlet and Core.display, and set only the fields they read.
 */
public class BoardRulesAndTextToolsTest {
    static {
        // The J2SE device is set before Core.display is touched. MainCanvas is then put into
        // Core.display.frame once for the whole class, so every call that reaches the display
        // frame finds one.
        org.microemu.device.DeviceFactory.setDevice(new org.microemu.device.j2se.J2SEDevice());
        Core.display.frame = new MainCanvas();
    }


    /**
     * Makes a Slot over an empty Record(0) with 0 as the second argument and sets only its board
     * square, cast to short. The square has to fit a short, and every other field keeps the value
     * the constructor gives it.
     */
    static Slot slot(int square) {
        Slot slot = new Slot(new Record(0), 0);
        slot.square = (short) square;
        return slot;
    }

    // squares of kinds 1, 7, 8
    static Lookup board(int firstKind, int secondKind) {
        // The 37-byte layout is as follows. Byte 1 is 2, and bytes 3 and 4 hold the two kinds
        // passed in. The loop writes pointer bytes at 17, 19 and 21, with the values 22, 27 and
        // 32. Each pointed-to byte gets 1, 7 or 8, and the byte four past it gets 4, 5 or 6. With
        // i = 2 the last write lands on index 36, the final byte, so the array can't be shorter.
        byte[] data = new byte[37];
        data[1] = 2;
        data[3] = (byte) firstKind;
        data[4] = (byte) secondKind;
        for (int i = 0; i < 3; i++) {
            data[17 + i * 2] = (byte) (22 + i * 5);
            data[22 + i * 5] = (byte) new int[] {1, 7, 8}[i];
            data[26 + i * 5] = (byte) (4 + i);
        }
        return new Lookup(data);
    }

    @Test
    public void boardRules() {
        SessionState session = new SessionState(0);
        session.slots = new Slot[] {slot(3)};
        int[] hits = new int[2];
        // This runs 3000 rolls with the slot's wedges as the constructor left them, then 3000 more
        // with every wedge set. A fair die gives about 500 threes in 3000 rolls, which is under
        // the 650 bound. Above 700 threes in the second half means pickBlock must weight roll 3
        // once all wedges are held, for this slot on square 3.
        for (int i = 0; i < 6000; i++) {
            if (i == 3000) {
                java.util.Arrays.fill(session.slots[0].wedges, true);
            }
            int roll = ActionRunner.pickBlock(session);
            // pickBlock has to return a value in 1..6 and also store that same value in
            // session.roll.
            assertTrue(roll >= 1 && roll <= 6 && roll == session.roll);
            hits[i / 3000] += roll == 3 ? 1 : 0;
        }
        assertTrue(hits[0] < 650 && hits[1] > 700);
        // countSlots takes no session argument, so it reads Core.session. Between the next two
        // asserts the only change is session.finished, yet the count moves from 11 to 20.
        Core.session = session;
        Entity entity = new Entity();
        entity.kind = 1;
        assertEquals(11, ActionRunner.countSlots(entity));
        session.finished = true;
        assertEquals(20, ActionRunner.countSlots(entity));
        // If both kind bytes are 6, square 1 probes to side 2.
        assertEquals(2, ActionRunner.probeSide((short) 1, board(6, 6)));
        Lookup classic = board(3, 2);
        // Setting format to 0 after construction picks the classic rules. Squares 31 and 34 then
        // cost 0 and 6 with kinds 3 and 2.
        classic.format = 0;
        assertEquals(0, ActionRunner.probeKindCost((short) 31, classic));
        assertEquals(6, ActionRunner.probeKindCost((short) 34, classic));
    }

    @Test
    public void answerTimeRunsOutAfterTheCard() {
        // round is never passed to the calls below. The asserts on round.cell and round.link check
        // that applyCode and applyButtonRow still reach this ClockTask.
        ClockTask round = new ClockTask(1, 0);
        round.cell = new Cell();
        Core step = new Core(0);
        step.screenId = 14;
        // With a start of -1, pollTimeoutFlag reports 0, so no timeout counts before the
        // transition starts the clock.
        Core.timeoutStart = -1;
        assertEquals(0, ActionRunner.pollTimeoutFlag(step));
        Core.finishTransition(28, ActionRunner.getHud());
        // Straight after finishTransition the flag is still 0. Only after moving the start back by
        // 600 does it turn 1.
        assertEquals(0, ActionRunner.pollTimeoutFlag(step));
        Core.timeoutStart -= 600;
        assertEquals(1, ActionRunner.pollTimeoutFlag(step));
        ActionRunner.applyCode(5, step);
        assertEquals(5, round.cell.value);
        round.link.brush = new Brush();
        step.screenId = 8;
        // A button row call on screen 8 with value 4 sets the brush type of the round's link to
        // 18.
        ActionRunner.applyButtonRow(4, step);
        assertEquals(18, round.link.brush.type);
    }

    @Test
    public void slotSaveReadsBackWhatWasWritten() throws Exception {
        Slot out = slot(45);
        out.category = 3;
        out.penalty = 1;
        out.wedges[2] = out.wedges[5] = true;
        out.token = 4;
        out.extras[1] = 9;
        Record record = new Record(64);
        // writeSlot writes 24 bytes into a 64-byte record. The read below needs position back at 0
        // and hasData set, or readSlot would not read what was written.
        Host.call("writeSlot", record, out);
        assertEquals(24, record.position);
        record.position = 0;
        record.hasData = true;
        Slot in = slot(0);
        ActionRunner.readSlot(record, in);
        assertEquals(45, in.square);
        assertEquals(3, in.category);
        assertEquals(1, in.penalty);
        assertArrayEquals(out.wedges, in.wedges);
        assertEquals(9, in.extras[1]);
        Counter counter = new Counter();
        counter.base = new Counter();
        Host.call("addCounts", true, 2, true, false, counter);
        Host.call("addCounts", false, 2, true, true, counter);
        Host.call("addCounts", false, 4, false, false, counter);
        // The three addCounts calls differ in the leading flag, the index (2 or 4) and the two
        // trailing flags. Together they leave 2 in the base counter's score and total at index 2,
        // and 2 in its capacity.
        assertArrayEquals(new int[] {2, 2, 2}, new int[] {counter.base.scores[2], counter.base.totals[2], counter.base.capacity});
        assertArrayEquals(new int[] {0, 1, 0, 2}, counter.streaks);
    }

    @Test
    public void branchKeepsItsChunkUnlessForced() {
        Branch branch = new Branch();
        // Direction 6 is paired with Core.chunks[5]. The forced release below clears that very
        // entry.
        branch.direction = 6;
        Chunk chunk = Core.chunks[5] = new Chunk();
        branch.chunk = chunk;
        ActionRunner.releaseBranch(false, branch);
        assertSame(chunk, Core.chunks[5]);
        // The chunk is put back on the branch so the forced call starts from the same state,
        // whatever the unforced call did to the field.
        branch.chunk = chunk;
        ActionRunner.releaseBranch(true, branch);
        assertNull(Core.chunks[5]);
        assertNull(branch.chunk);
    }

    @Test
    public void indexReadsTheArchiveOffsetTable() throws Exception {
        // Both files go into the directory that holds ActionRunner.class, so loadIndex finds them
        // as class-path resources under the name offsettable plus a numeric suffix.
        String dir = new java.io.File(Core.class.getResource("/ActionRunner.class").toURI()).getParent();
        java.io.OutputStream out = new java.io.FileOutputStream(dir + "/offsettable.0");
        // Read big-endian, the bytes are ints 1 and 2, then the short 2, then ints 40 and 90. The
        // second file's bytes are ints 1 and 2, the short 1 and int 55. Only 40 and 90 show up in
        // offsets, and its third entry stays 0.
        out.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 2, 0, 2, 0, 0, 0, 40, 0, 0, 0, 90});
        out.close();
        out = new java.io.FileOutputStream(dir + "/offsettable.1");
        out.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 2, 0, 1, 0, 0, 0, 55});
        out.close();
        Index index = new Index();
        index.name = Core.text("offsettable");
        ActionRunner.loadIndex(index);
        assertArrayEquals(new int[] {40, 90, 0}, index.offsets);
    }

    @Test
    public void sineAtTheDefaultScale() {
        // Steps 5 and 26 are 21 apart and give values of equal size but opposite sign.
        assertEquals(44576, ActionRunner.scaledSine(5, 0));
        assertEquals(-44576, ActionRunner.scaledSine(26, 0));
    }

    @Test
    public void keysBrightnessAndScreens() {
        Core.display.light = new Region();
        Core.display.light.channels = new Chunk[] {new Chunk()};
        Core.display.light.channels[0].source = new Element();
        // Level starts at 230. Action 24 lifts it to 255, and a press/release pair of action 25
        // takes it down to 204.
        Core.display.light.level = 230;
        final Vector events = new Vector();
        Screen screen = new Screen(1, 0);
        screen.target = new Element() {
            public boolean handlePointer(Element target, int event, int key) {
                events.addElement(event + ":" + key);
                return true;
            }
        };
        ActionRunner.applyAction(24, false, screen);
        assertEquals(255, Core.display.light.level);
        ActionRunner.applyAction(25, false, screen);
        ActionRunner.applyAction(25, true, screen);
        assertEquals(204, Core.display.light.level);
        // Action 3 maps to key 7 through actionMap. The two calls, false then true, produce three
        // pointer events in the order -120, -119, -121, each carrying key 7.
        screen.actionMap[3] = 7;
        ActionRunner.applyAction(3, false, screen);
        ActionRunner.applyAction(3, true, screen);
        assertEquals("[-120:7, -119:7, -121:7]", events.toString());
        screen.width = 40;
        screen.height = 20;
        screen.visible = false;
        // Showing a hidden 40x20 screen stores half its width and height, 20 and 10, as
        // savedPosition.
        ActionRunner.setScreenShown(true, screen);
        assertArrayEquals(new short[] {20, 10}, screen.savedPosition);
        Core.camera.x = 500;
        Core.camera.y = 70;
        screen.visible = true;
        screen.pack = new DataPack();
        ActionRunner.setScreenShown(false, screen);
        // Hiding a visible screen with a pack gives it the camera's 500 and 70 as left and top.
        // The same call moves the camera to 496 and 64.
        assertArrayEquals(new int[] {500, 70, 496, 64}, new int[] {screen.left, screen.top, Core.camera.x, Core.camera.y});
    }

    @Test
    public void cellListStaysSorted() {
        Callback list = new Callback();
        Cell[] cells = new Cell[3];
        for (int i = 0; i < 3; i++) {
            cells[i] = new Cell();
            cells[i].list = list;
            // The cells are added with values 1, 2 and 3 in that order. Raising the first to 4
            // moves it behind 3, and lowering it to 0 brings it back to the head, so setCellValue
            // keeps the list in ascending order of value.
            cells[i].value = i + 1;
            ActionRunner.setChild(list, cells[i]);
        }
        ActionRunner.setCellValue(4, 0, cells[0]);
        assertSame(cells[1], ActionRunner.elementAt(0, list));
        assertSame(cells[0], ActionRunner.elementAt(2, list));
        ActionRunner.setCellValue(0, 0, cells[0]);
        assertSame(cells[0], ActionRunner.elementAt(0, list));
    }

    @Test
    public void textTools() throws Exception {
        StreamCursor cursor = new StreamCursor();
        // Words are split on commas, and the spaces around each word are dropped. That makes three
        // words, and green ends up 5 bytes long with no trailing space.
        cursor.source = Core.text(" red , blue,green ");
        assertEquals(3, ActionRunner.countWords(cursor));
        ByteBuffer[] words = ActionRunner.readWords(cursor, 3, null);
        assertEquals("blue", Core.substring(words[1], 0, ActionRunner.strlen(words[1].data)));
        assertEquals(5, ActionRunner.strlen(words[2].data));
        // past the first word, two are left; a text of more words than asked gives the first ones
        cursor.position = 5;
        assertEquals(2, ActionRunner.countWords(cursor));
        cursor.position = 0;
        // trim also drops trailing NUL bytes, because String.trim removes every char at or below
        // U+0020.
        assertEquals("blue", new String(ActionRunner.readWords(cursor, 2, null)[1].data).trim());
        assertEquals(644, Host.call("codeFor", (byte) 'a'));
        short[] narrow = {1, 2, 1, 0, 0, 0, 0, 0, 0};
        ActionRunner.setRow(0, (short) 1, new int[] {1, 2}, narrow);
        // The two row values 1 and 2 are packed into narrow[8] as the high and low byte, giving
        // 0x0102.
        assertEquals(0x0102, narrow[8]);
    }

    /**
     * The proxy emulator records every URL passed to platformRequest here. emulator() clears it
     * each time it is called.
     */
    static Vector requests = new Vector();

    /**
     * The proxy answers platformRequest by recording the URL and returning true. getAppProperty is
     * read from the given Hashtable at each call, so later puts are seen without a new proxy.
     * Every other method returns null. A new trivialpursuit midlet is made once the proxy is in
     * place.
     */
    static void emulator(final Hashtable properties) {
        requests.removeAllElements();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.addElement(args[0]);
                        return Boolean.TRUE;
                    }
                    return method.getName().equals("getAppProperty") ? properties.get(args[0]) : null;
                }));
        Core.midlet = new trivialpursuit();
    }

    @Test
    public void buyLinkOpensOnlyWhenLaunchIsEnabled() throws Exception {
        Hashtable properties = new Hashtable();
        properties.put("MG_BUYURI_", "http://buy");
        emulator(properties);
        // Without Browser-Launch-Enabled, openUrl returns false even though the buy property
        // exists.
        assertEquals(false, Host.call("openUrl", Core.text("MG_BUYURI_"), false, null));
        properties.put("Browser-Launch-Enabled", "1");
        // Once launch is enabled, a key with no property, MG_CATURI_, still returns false and
        // requests nothing.
        assertEquals(false, Host.call("openUrl", Core.text("MG_CATURI_"), false, null));
        assertEquals(true, Host.call("openUrl", Core.text("MG_BUYURI_"), false, null));
        assertEquals("[http://buy]", requests.toString());
        // This resets requests and makes a new midlet. The properties are kept, so launch stays
        // enabled for the call with the flag set to true.
        emulator(properties);
        assertEquals(true, Host.call("openUrl", Core.text("MG_BUYURI_"), true, null));
        assertEquals("[http://buy]", requests.toString());
        assertFalse(Core.midlet.pendingLaunch);
    }
}
