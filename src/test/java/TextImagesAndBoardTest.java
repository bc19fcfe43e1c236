// Bitmap text, images, layout, the board, rules and hints.
import static org.junit.Assert.*;

import java.util.Hashtable;
import javax.microedition.lcdui.*;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.*;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.*;

/**
 * Exercises text drawing, image, layout and board helpers against one headless device that is set
 * up once for the whole class. The MIDlet, the display frame and a Core session with a single slot
 * are shared by every test, so values one test writes into them are seen by later tests.
 */
public class TextImagesAndBoardTest {
    static Hashtable props = new Hashtable();
    /**
     * The proxy reads this at call time, so it can be assigned after the proxy, which the display
     * itself needs, has been created.
     */
    static Object display;

    @BeforeClass
    public static void device() {
        // One proxy acts as both emulator and emulator context. It answers app property, device
        // display and font manager lookups, with a new J2SEFontManager on each call, and returns
        // null for everything else.
        Object emulator = java.lang.reflect.Proxy.newProxyInstance(Core.class.getClassLoader(),
                new Class[] {MicroEmulator.class, EmulatorContext.class}, (p, m, a) -> m.getName().equals("getAppProperty")
                        ? props.get(a[0]) : m.getName().equals("getDeviceDisplay") ? display
                        : m.getName().equals("getDeviceFontManager") ? new J2SEFontManager() : null);
        display = new J2SEDeviceDisplay((EmulatorContext) emulator);
        J2SEDevice device = new J2SEDevice();
        DeviceFactory.setDevice(device);
        // The device is registered with the factory before init runs with the proxy context.
        device.init((EmulatorContext) emulator);
        MIDletBridge.setMicroEmulator((MicroEmulator) emulator);
        Core.midlet = new trivialpursuit();
        Core.display.frame = new MainCanvas();
        Core.session = new SessionState(0);
        Core.session.slots = new Slot[] {new Slot(new Record(), 0)};
    }

    static ByteBuffer t(String s) {
        return Core.text(s);
    }

    static String s(ByteBuffer b) {
        // Reads only up to strlen, so bytes after the terminator are ignored.
        return Core.substring(b, 0, ActionRunner.strlen(b.data));
    }

    // Glyphs A (sheet x 0, width 5, advance 6) and B (x 6, width 4, advance 5), spacing 1; pair AB kerned by -2.
    static Context font() {
        Metrics m = new Metrics();
        m.ids = new short[] {'A', 2, 0, 1};
        m.params[0] = 4;
        m.entries = new StatEntry[] {new StatEntry()};
        // The kerning key packs the first glyph into the high 16 bits and the second into the low
        // 16, here 'A' then 'B'.
        m.entries[0].key = 'A' << 16 | 'B';
        m.entries[0].adjust = -2;
        m.entryCount = 1;
        Context c = new Context(1);
        c.font = m;
        c.glyphs = new Grid();
        c.glyphs.offsets = new short[] {0, 0, 5, 7, 1, 0, 6, 0, 6, 0, 4, 7, 1, 0, 5, 0};
        return c;
    }

    static ImageRegion image(int size, int rgb) {
        ImageRegion i = new ImageRegion();
        i.image = Image.createImage(size, size);
        Graphics g = i.image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, size, size);
        i.width = i.height = (short) size;
        return i;
    }

    static int pixel(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so comparisons are on RGB alone.
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void bitmapText() {
        ByteBuffer b = t("%Y of %Z");
        // Index 0 replaces %Z and index 1 replaces %Y, as the result "4 of 123" shows; inserted
        // texts may be longer or shorter than the two-character tokens.
        assertTrue(ActionRunner.replaceFormatToken(b, 0, t("123")));
        assertTrue(ActionRunner.replaceFormatToken(b, 1, t("4")));
        assertEquals("4 of 123", s(b));
        assertFalse(ActionRunner.replaceFormatToken(b, 2, t("x")));
        // A's advance 6, the AB kerning -2, the spacing 1 and B's width 4 give 9, and the newline
        // adds nothing.
        assertEquals(6 - 2 + 1 + 4, ActionRunner.measure(t("AB\n"), font()));
        Image target = Image.createImage(20, 10);
        // drawGlyphs paints through Core.graphics, so pointing it at the target image lets pixel()
        // read the result.
        Core.graphics = target.getGraphics();
        ActionRunner.drawGlyphs(image(12, 0xFF0000), t("AB"), (short) 2, (short) 1, 0, -1, font());
        assertEquals(0xFF0000, pixel(target, 10, 7));
    }

    // A 2x2 blue image: data length, palette and alpha sizes, keep flag, IHDR, IDAT, then the palette.
    @Test
    public void imageRebuiltAndDecoded() {
        byte[] stream = {0, 0, 0, 0, 36, 0, 1, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 2, 8, 3, 0, 0, 0, 69, 104, -3, 22,
            0, 0, 0, 11, 120, -100, 99, 96, 0, 1, 0, 0, 6, 0, 1, -2, -116, 103, -56, 0, 2, 0, 0, -1, -118, 120, -46, 87};
        ByteReader r = new ByteReader();
        r.archive = new Archive(t("t"), 0);
        r.archive.stream = new java.io.ByteArrayInputStream(stream);
        r.archive.length = stream.length;
        r.objects = new Object[2];
        Graphic g = (Graphic) ActionRunner.readValue((byte) 21, false, false, r);
        assertEquals(2, g.width);
        assertEquals(0xFF, pixel(g.image, 1, 1));
    }

    @Test
    public void implementationFromAppProperty() {
        Meter meter = new Meter();
        meter.primary = meter.secondary = meter.quaternary = t("beta");
        meter.tertiary = t("gamma");
        props.put("MG_Impl", " \tGAMMA  ");
        // Surrounding blanks and upper case in the property still match the third name, "gamma",
        // giving index 2; with the property gone the result is 0.
        assertEquals(2, ActionRunner.implementationIndex(meter));
        props.clear();
        assertEquals(0, ActionRunner.implementationIndex(meter));
    }

    @Test
    public void treeCopiedDeeply() {
        Callback root = new Callback();
        Label label = new Label();
        Core.setLabelText(t("hi"), label);
        ActionRunner.setChild(root, label);
        ActionRunner.setChild(root, new Icon());
        // The copy's label must hold its own text buffer with the same bytes, so a change to one
        // tree's text cannot reach the other.
        Callback copy = (Callback) ActionRunner.copyElement(root);
        Label l = (Label) ActionRunner.elementAt(0, copy);
        assertNotSame(label.text, l.text);
        assertEquals("hi", s(l.text));
    }

    static Object[] objects(int id, int count) {
        ByteReader r = new ByteReader();
        r.objects = new Object[count];
        r.readCount = count;
        // Readers are keyed by the id's low 13 bits: 172053 is 21 * 8192 + 21, so it is stored
        // under 21, and 188439 under 23.
        Core.readers.put(new Integer(id & 8191), r);
        return r.objects;
    }

    @Test
    public void gridOfTokenCells() {
        // layoutGrid must place tokens[62] first in the bottom cell and set that cell's value to
        // 1.
        Object[] tokens = objects(172053, 70);
        for (int i = 62; i < 70; i++) tokens[i] = new Element();
        Core.session.layoutMode = Core.session.slotCount = 1;
        TokenLayer board = new TokenLayer();
        board.topCells = new Cell[] {new Cell()};
        board.bottomCells = new Cell[] {new Cell()};
        ActionRunner.layoutGrid(board);
        assertSame(tokens[62], ActionRunner.elementAt(0, board.bottomCells[0]));
        assertEquals(1, board.bottomCells[0].value);
    }

    static Anchor anchor(int w, Callback parent) {
        Anchor a = new Anchor();
        ActionRunner.resize((short) w, (short) 10, a);
        ActionRunner.addChild(parent, a);
        return a;
    }

    @Test
    public void layoutAndPointer() {
        Bag bag = new Bag();
        Callback panel = new Callback();
        bag.items = new Anchor[] {anchor(30, panel), anchor(30, panel), anchor(30, panel)};
        anchor(8, panel);
        anchor(8, panel);
        ActionRunner.setChild(bag, new Callback());
        ActionRunner.setChild(bag, panel);
        bag.itemCount = 3;
        ActionRunner.resize((short) 100, (short) 20, bag);
        ActionRunner.layoutButtons(bag, 0, (byte) 0);
        // In a 100-wide bag the three 30-wide items sit at 0, 30 and 60; with the first item
        // shown, the previous arrow stays hidden.
        assertEquals(60, bag.items[2].left);
        assertFalse(bag.prevArrow.visible);
        Selection sel = new Selection();
        sel.viewport = new Callback();
        sel.anchor = new Anchor();
        // Anchors are added from x 60 down to x 0, and child index 1 is the one the anchor must
        // target.
        for (int i = 2; i >= 0; i--) ActionRunner.moveTo((short) (i * 30), (short) 0, anchor(30, sel.viewport));
        sel.itemCount = 3;
        sel.index = 1;
        sel.centerWhenFits = true;
        ActionRunner.resize((short) 100, (short) 10, sel.viewport);
        ActionRunner.adjustSelection(sel);
        // The three items take 90 of the viewport's 100 pixels, and centring splits the spare 10,
        // giving scrollX -5.
        assertEquals(-5, sel.viewport.scrollX);
        assertSame(ActionRunner.elementAt(1, sel.viewport), sel.anchor.target);
        ActionRunner.resize((short) 80, (short) 10, sel.viewport);
        ActionRunner.adjustSelection(sel);
        // At 80 wide the 90 pixels of items no longer fit, so no centring offset is applied.
        assertEquals(0, sel.viewport.scrollX);
        Core.viewX = Core.viewY = Core.cursorX = Core.cursorY = 0;
        Animation animation = new Animation();
        ActionRunner.updatePointer(true, animation);
        assertEquals(13 * 80, Core.settleTime);
        ActionRunner.updatePointer(false, animation);
        assertEquals(153, Core.cursorY);
    }

    @Test
    public void board() throws Exception {
        Lookup map = Core.session.lookup;
        assertEquals(11, ActionRunner.neighbor((short) 0, 2, map));
        assertEquals(31, ActionRunner.neighbor((short) 5, 0, map));
        Tileset tiles = new Tileset();
        tiles.tiles = new ImageRegion[29];
        for (int i = 0; i < 29; i++) tiles.tiles[i] = image(11, i == 8 ? 0x00FF00 : 0);
        ImageRegion target = image(176, 0xFFFFFF);
        // Tile 31 is drawn only when the second argument is 0; the green tile 8 then shows at x 72
        // in row 0 of the 176-pixel target.
        assertFalse(ActionRunner.drawTile((short) 31, 1, 9, map, target, tiles));
        assertTrue(ActionRunner.drawTile((short) 31, 0, 9, map, target, tiles));
        assertEquals(0x00FF00, pixel(target.image, 7 * 11 - 5, 0));
        // from spoke 0's outer square the search meets headquarters 31 first
        java.lang.reflect.Method m = ActionRunner.class.getDeclaredMethod("searchBestCost",
                Lookup.class, short.class, short.class, int.class, int.class, Slot.class);
        m.setAccessible(true);
        Slot slot = Core.session.slots[0];
        slot.remaining = 1;
        slot.wedges[0] = false;
        Object[] args = {map, (short) 5, (short) 5, 3, 0, slot};
        assertEquals(100, m.invoke(null, args));
        slot.wedges[0] = true;
        // Only slot.wedges[0] differs between the two calls, and the cost moves from 100 to 66666.
        assertEquals(66666, m.invoke(null, args));
    }

    @Test
    public void advanceAndHints() {
        SessionState session = Core.session;
        Slot slot = session.slots[0];
        session.state = 1;
        session.items = new int[] {1, 0, 1};
        slot.target = 2;
        slot.remaining = 0;
        // With session state 1 and items {1, 0, 1}, target 2 with nothing remaining can advance,
        // but target 3 cannot.
        assertTrue(ActionRunner.canAdvance(session));
        assertEquals(0, ActionRunner.hintIndex(new Core(28)));
        slot.target = 3;
        assertFalse(ActionRunner.canAdvance(session));
        slot.remaining = 2;
        // Remaining 2 moves the hint to 2, and phase 6 together with Core(8) gives 4.
        assertEquals(2, ActionRunner.hintIndex(new Core(28)));
        session.phase = 6;
        assertEquals(4, ActionRunner.hintIndex(new Core(8)));
    }

    @Test
    public void recordMedal() {
        Object[] res = objects(188439, 78);
        // Indexes 72 to 74 hold labels and 75 to 77 pictures; showRecord writes the best score
        // into label 72 and sets picture 77 as label 74's image.
        for (int i = 72; i < 78; i++) res[i] = i < 75 ? new Label() : new Picture();
        Slot slot = Core.session.slots[0];
        slot.stats = new Counter();
        slot.stats.records = new Counter();
        slot.stats.records.counts[0] = 7;
        slot.stats.bestScores[0] = 4;
        ActionRunner.showRecord(slot, null);
        assertSame(res[77], ((Label) res[74]).image);
        assertEquals("4", s(((Label) res[72]).text));
        // A second call with a new best score rewrites the label's text to "10".
        slot.stats.bestScores[0] = 10;
        ActionRunner.showRecord(slot, null);
        assertEquals("10", s(((Label) res[72]).text));
    }
}
