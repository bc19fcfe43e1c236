// Images, byte I/O, text buffers, element tree, sound slots, timer, slot resets, maths, scene accessors.
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.*;
import org.microemu.device.j2se.*;

/**
 * Each test runs on a headless J2SE device built from proxy stubs, and gets a new emulator and
 * canvas before it starts.
 */
public class ByteIoAndElementTreeTest {
    /**
     * App properties returned by every stub's getAppProperty. Tests add keys to it as they need
     * them.
     */
    static final Hashtable props = new Hashtable();
    /**
     * Maps a method name to the value any stub returns for it, whatever the arguments. Names
     * missing from the map give null.
     */
    static final Hashtable answers = new Hashtable();

    static Object stub(Class type) {
        // Looked up on each call, so entries put into answers after the proxy is made are still
        // seen.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) ->
                m.getName().equals("getAppProperty") ? props.get(a[0]) : answers.get(m.getName()));
    }

    static {
        // Answers are filled in after the context proxy is made but before device.init(context).
        // The emulator stub made in setUp reads the same map, so its record store manager is this
        // in-memory one.
        EmulatorContext context = (EmulatorContext) stub(EmulatorContext.class);
        answers.put("getDeviceDisplay", new J2SEDeviceDisplay(context));
        answers.put("getDeviceFontManager", new J2SEFontManager());
        answers.put("getRecordStoreManager", new org.microemu.util.MemoryRecordStoreManager());
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        org.microemu.device.DeviceFactory.setDevice(device);
    }

    @org.junit.Before
    public void setUp() {
        // A new emulator stub and canvas per test mean the canvas dirty flag and scheduler items
        // don't carry over from test to test.
        MIDletBridge.setMicroEmulator((MicroEmulator) stub(MicroEmulator.class));
        Core.display.frame = new MainCanvas();
    }


    static Slot slot() {
        return new Slot(new Record(), 0);
    }

    @Test
    public void images() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Image type 13 is BufferedImage.TYPE_BYTE_INDEXED. The PNG is 5 pixels wide.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(5, 3, 13), "png", out);
        byte[] png = out.toByteArray();
        // Signature and IHDR take the first 33 bytes. The next chunk's length sits at 33..36, and
        // its low two bytes are read here. Its data starts at 41, so data holds that chunk's data
        // plus its 4-byte CRC.
        byte[] data = java.util.Arrays.copyOfRange(png, 41, 45 + ((png[35] & 255) << 8 | png[36] & 255));
        byte[] header = png.clone();
        // This zeroes that whole chunk, length, type, data and CRC, from 33 to 41 + data.length.
        // loadImage must write it back, since the assert wants header equal to the PNG again.
        java.util.Arrays.fill(header, 33, 41 + data.length, (byte) 0);
        Picture picture = new Picture();
        Host.call("loadImage", header, data, picture);
        assertArrayEquals(png, header);
        assertEquals(5, picture.width);
        Region light = new Region();
        light.channels = new Chunk[] {new Chunk()};
        light.channels[0].source = new Element();
        light.level = 230;
        Core.display.light = light;
        // With a null screen, action 24 still sets the light's current value to 255.
        ActionRunner.applyAction(24, false, null);
        assertEquals(255, light.current);
    }

    @Test
    public void byteIo() throws Exception {
        Writer writer = new Writer();
        writer.data = new byte[8];
        ActionRunner.writeInt(0x1234ABCD, writer);
        writer.position = 0;
        assertEquals(0x1234ABCD, ActionRunner.readInt(writer));
        Record record = new Record(200);
        // openRecordStore goes through the stub emulator's memory manager, so the store lives only
        // in memory.
        record.store = RecordStore.openRecordStore("slotstate", true);
        record.id = record.store.addRecord(null, 0, 0);
        Slot slot = slot();
        slot.points = 4321;
        slot.history[3] = 77;
        Host.call("writeState", record, slot);
        Record saved = new Record();
        // Reading the bytes straight from the store checks that writeState saved the slot into the
        // record store, not just into the Record's buffer.
        saved.data = record.store.getRecord(record.id);
        saved.hasData = true;
        ActionRunner.readState(saved, slot = slot());
        assertEquals(4321, slot.points);
        assertEquals(77, slot.history[3]);
        saved.position = 0;
        ActionRunner.writeByte((byte) 1, saved);
        // writeByte marks the record as changed.
        assertTrue(saved.changed);
        assertEquals(11, ActionRunner.formatInt(new byte[16], -407));
    }

    @Test
    public void textBuffer() throws Exception {
        ByteBuffer text = new ByteBuffer("abc".getBytes(), 1);
        // A request for 20 rounds the capacity up to 32 and keeps "abc", which the copy below then
        // extends with "de".
        ActionRunner.ensureCapacity(20, text);
        assertEquals(32, ActionRunner.getCapacity(text));
        assertEquals("abcde", Core.substring(ActionRunner.copyBuffer(Core.text("de"), text), 0, 5));
        ByteBuffer table = ActionRunner.createArray(2)[1];
        table.values[2] = 3;
        table.count = 3;
        // Removing index 0 of three values shifts the rest down, so the 3 at index 2 moves to
        // index 1.
        ActionRunner.removeAt(0, table);
        assertEquals(2, ActionRunner.getLength(table));
        assertEquals(3, table.values[1]);
        Core.midlet = new trivialpursuit();
        Scope scope = new Scope();
        assertFalse(ActionRunner.isCaturi(Core.text("MG_"), scope));
        props.put("MG_MG_CATURI_", "http://cat");
        // For "MG_" the property looked up is MG_MG_CATURI_, so isCaturi is true only once that
        // key exists.
        assertTrue(ActionRunner.isCaturi(Core.text("MG_"), scope));
    }

    @Test
    public void elementTree() {
        Callback root = new Callback();
        root.attached = true;
        Element a = new Element();
        final int[] hits = {0};
        Callback inner = new Callback() {
            public boolean handlePointer(Element target, int x, int y) {
                return (hits[0] = x) > 0;
            }
        };
        Core.display.frame.dirty = false;
        // root is attached, so adding children marks the frame dirty.
        ActionRunner.setChild(root, a);
        ActionRunner.setChild(root, inner);
        assertTrue(Core.display.frame.dirty);
        ActionRunner.linkNodes(inner, a, root);
        assertSame(inner, root.head);
        Element leaf = new Element();
        ActionRunner.setChild(inner, leaf);
        // With root.top 10 and scrollY 2, the leaf's screen top of 13 fits 10 − 2 + 5, where 5 is
        // the second of inner's params.
        ActionRunner.applyParams(new short[] {4, 5, 30, 20}, inner);
        root.top = 10;
        root.scrollY = 2;
        assertEquals(13, ActionRunner.screenTop(leaf));
        // The leaf has no pointer handler of its own. The event reaches inner, which records x =
        // 3.
        ActionRunner.dispatchEvent(leaf, 3, 4, leaf);
        assertEquals(3, hits[0]);
        ActionRunner.removeTree(inner);
        assertNull(leaf.parent);
        // Removing inner detaches its subtree, and root is left with the one child a.
        assertEquals(1, Core.count(root));
        Anchor anchor = new Anchor();
        Palette palette = new Palette();
        ActionRunner.setChild(anchor, palette);
        anchor.active = anchor.pressed = true;
        // With the anchor active and pressed, key -126 moves the palette to frame 1.
        ActionRunner.handleKey(anchor, -126, true);
        assertEquals(1, palette.frame);
    }

    @Test
    public void soundAndStreamSlots() {
        Tile tile = new Tile();
        Buffer buffer = tile.buffer = new Buffer();
        tile.value = 9;
        Core.soundSlots[3] = tile;
        // With status 1 set on the buffer, applyCell leaves cell 3 invalid until the buffer's
        // value is set to 4.
        ActionRunner.setStatus(1, buffer);
        ActionRunner.applyCell(3, null);
        assertFalse(ActionRunner.isCellValid(3, null));
        buffer.value = 4;
        assertTrue(ActionRunner.isCellValid(3, null));
        ActionRunner.clearSlot(3);
        // Clearing sound slot 3 hands its buffer to the canvas scheduler.
        assertTrue(Core.display.frame.scheduler.items.contains(buffer));
        Stream stream = new Stream();
        stream.connection = new ByteArrayInputStream(new byte[1]);
        Core.registry().pool = new Pool();
        Core.registry().pool.streams[2] = stream;
        // closeStream finds the stream in the pool by identity and empties slot 2.
        ActionRunner.closeStream(stream);
        assertNull(Core.registry().pool.streams[2]);
        final int[] stops = {0};
        Score score = new Score();
        score.ticker = new Ticker();
        score.ticker.media = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (p, m, a) -> m.getName().equals("stop") ? stops[0]++ : null);
        // Not playing yet, so nothing is stopped. Only the call after playing is set reaches stop,
        // giving one stop.
        ActionRunner.stopPlayer(score);
        score.playing = true;
        ActionRunner.stopPlayer(score);
        assertEquals(1, stops[0]);
    }

    @Test
    public void timerAndScore() {
        Core.display.frame.scheduler.now = 1000;
        // With scheduler time at 1000 and a start of 300, advancing at 1500 gives 1500 − 1000 +
        // 300 = 800 elapsed. getElapsed reads 0 afterwards.
        ActionRunner.setStartTime(300);
        Core.display.frame.scheduler.now = 1500;
        Core.session = new SessionState(0);
        ActionRunner.advanceTimer();
        assertEquals(800, Core.session.elapsed);
        assertEquals(0, ActionRunner.getElapsed());
        Core.scoreHigh = 0;
        Core.scoreLow = -1;
        // A high part of 0 with a low part of -1 gives 0x10000.
        assertEquals(0x10000, ActionRunner.updateScore(null));
        Slot slot = slot();
        ActionRunner.setRange((short) 5, (short) 9, 2, slot);
        assertEquals(9, slot.duration);
    }

    @Test
    public void slotResets() {
        SessionState state = new SessionState(0);
        ActionRunner.initSession(4, state);
        assertEquals(14, state.routes.length);
        Slot slot = slot();
        slot.partner = slot();
        slot.partner.flags[2] = 1;
        // resetFrame sets history[0] to -1 and leaves the partner's flag at index 2 alone.
        ActionRunner.resetFrame(slot);
        assertEquals(1, ActionRunner.countFlags(1, slot.partner));
        assertEquals(-1, slot.history[0]);
        state.slots = new Slot[] {slot, slot()};
        state.slotCount = 2;
        assertTrue(ActionRunner.hasMultiple(state));
        // Two slots count as multiple only while the first slot's type is 0.
        slot.type = 1;
        assertFalse(ActionRunner.hasMultiple(state));
    }

    @Test
    public void smallMaths() throws Exception {
        assertEquals(1, ActionRunner.computeDelta((short) 42, (short) 0, true));
        assertEquals(0xFFFE0002, ActionRunner.calcParam(1, 0, 0));
        byte[] data = new byte[24];
        // Byte 17 points to 18, the same pointer position used by the board tables in the other
        // test. Byte 20 is 7, and for square 0 with argument 1 the offset comes out as 27.
        data[17] = 18;
        data[20] = 7;
        Lookup board = new Lookup(data);
        assertEquals(27, ActionRunner.calcOffset((short) 0, 1, board));
        assertFalse(ActionRunner.checkInRange((short) 0, 0, 0, 0, 5, board, null, null));
        Metrics metrics = new Metrics();
        metrics.entries = new StatEntry[] {new StatEntry(), new StatEntry()};
        metrics.entries[1].key = 0x20003;
        metrics.entryCount = 2;
        // The key 0x20003 packs 2 in its high half and 3 in its low half, so the lookup for (2, 3)
        // finds entry 1.
        assertEquals(1, Host.call("findIndex", (short) 2, (short) 3, metrics));
    }

    @Test
    public void sceneAccessors() throws Exception {
        // assertSame holds only if making a ClockTask(3, 0) installs it as the key handler that
        // getKeyHandler returns.
        assertSame(new ClockTask(3, 0), ActionRunner.getKeyHandler());
        Saver saver = new Saver();
        Host.call("submit", saver);
        assertTrue(Core.display.frame.scheduler.items.contains(saver));
        Core.activeDialog = null;
        Core.pendingRequest = "x";
        // A pending request counts only while no dialog is open.
        assertTrue(ActionRunner.hasPending(null));
        Core.activeDialog = new Dialog();
        assertFalse(ActionRunner.hasPending(null));
        Core core = new Core(0);
        core.phase = 11;
        assertEquals(false, Host.call("isSpecial", core));
    }
}
