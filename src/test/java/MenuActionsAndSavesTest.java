// Menu actions, saves in a RecordStore, profile, sessions, vibration, elements, packs and numbers.
import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Every test starts from boot's fresh modules and in-memory record stores, and drives the menus
 * through ActionRunner.handle codes on the main module.
 */
public class MenuActionsAndSavesTest {
    /**
     * These are reassigned in boot before each test, so nothing is carried between tests.
     */
    static ActionRunner main;
    static ActionRunner player;
    static GameSetup setup;
    static MemoryRecordStoreManager stores;

    @BeforeClass
    public static void device() throws Exception {
        // The default MicroEmulator device is set up once for the class.
        Host.device();
    }

    // A resource already read, with these objects.
    static void resource(int n, Object[] objects) {
        ByteReader reader = new ByteReader();
        reader.objects = objects;
        // objectCount and readCount both equal the length, so the reader counts as fully read and
        // nothing further is loaded for resource n.
        reader.objectCount = reader.readCount = objects.length;
        // The key is an Integer, and lookups use equal Integer keys.
        Core.readers.put(new Integer(n), reader);
    }

    @Before
    public void boot() {
        // Every new ActionRunner(10) in a test opens its store through this manager. That is why a
        // second saves module sees what the first one wrote.
        stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(Host.emulator(stores));
        Core.display.frame = new MainCanvas();
        Core.modules = new Modules();
        Core.modules.saves = new ActionRunner(10);
        main = Core.modules.main = new ActionRunner(0, 0);
        main.screens = new ScreenStack();
        player = Core.modules.player = new ActionRunner(0, 0);
        player.profile = new Profile();
        player.profile.data = new ProfileData();
        player.profile.stats = new Stats();
        setup = Core.modules.setup = new GameSetup(0, 0, 0, 0);
        setup.owner = player;
        Core.ui.main = new MainView();
        Core.session = null;
        Core.activeScreen = null;
        int[] ids = {0, 3, 5, 6, 11, 13};
        for (int i = 0; i < ids.length; i++) {
            // Resources 0, 3, 5, 6, 11 and 13 are registered with no objects, so code that loads
            // them finds them already read.
            resource(ids[i], new Object[0]);
        }
    }

    static int top() {
        return ActionRunner.top(main.screens).id;
    }

    @Test
    public void menuActions() {
        // Code -107 pushes screens until there are 5, with screen 19 on top.
        assertTrue(ActionRunner.handle(-107, main));
        assertEquals(5, main.screens.count);
        assertEquals(19, top());
        assertTrue(ActionRunner.handle(-99, main));
        assertEquals(6, top());
        // Besides changing the top, the screen change also sets Core.activeScreen to the new top.
        assertSame(Core.activeScreen, ActionRunner.top(main.screens));
        assertTrue(ActionRunner.handle(-86, main));
        assertEquals(1, main.screens.count);
        // With only one screen left, -99 does not grow the stack.
        assertTrue(ActionRunner.handle(-99, main));
        assertEquals(1, main.screens.count);
        assertFalse(ActionRunner.handle(4242, main));
    }

    @Test
    public void sessionIsSavedAndReadBackAfterReopening() {
        setup.enabled[0] = 1;
        setup.enabled[2] = 2;
        // Enabling entries 0 and 2 of setup gives a new session with 2 slots, opening on screen
        // 28.
        assertTrue(ActionRunner.handle(-114, main));
        SessionState session = Core.session;
        assertEquals(2, session.slotCount);
        assertEquals(28, top());
        session.slotCount = 0;
        session.round = 7;
        session.total = 123456;
        session.bonus = true;
        session.savedIndex = 0;
        // savedIndex 0 picks the save record. The new saves module forces the next load to read
        // back from the record store instead of memory.
        ActionRunner.handle(-101, main);
        Core.modules.saves = new ActionRunner(10);
        ActionRunner.handle(-114, main);
        // Once a save exists, the same code -114 opens screen 25 instead of 28.
        assertEquals(25, top());
        ActionRunner.handle(-102, main);
        assertNotSame(session, Core.session);
        assertEquals(7, Core.session.round);
        assertEquals(123456, Core.session.total);
        assertTrue(Core.session.bonus);
        ActionRunner.handle(-5, main);
        // Code -5 ends the session and deletes its save.
        assertTrue(Core.session.finished);
        assertFalse(Core.hasSave(setup));
    }

    @Test
    public void settingsRecordKeepsVibrationAndPoints() {
        Core.settings().vibration = true;
        player.profile.data.points = 300;
        ActionRunner.saveAll(Core.modules.saves);
        Record record = Core.getRecord(0, new ActionRunner(10).store);
        assertEquals(0, Core.readByte(record));
        assertEquals(300, Core.readShort(record));
        // This skips the first 9 bytes: the leading byte 0, the points short and the bytes after
        // it. At offset 9 come the vibration byte 1 and the int 1.
        record.position = 9;
        assertEquals(1, Core.readByte(record));
        assertEquals(1, ActionRunner.readInt(record));
        ActionRunner.handle(-103, main);
        // Code -103 clears record 0 and sets the profile's points back to 0.
        assertFalse(Core.getRecord(0, Core.modules.saves.store).hasData);
        assertEquals(0, player.profile.data.points);
    }

    @Test
    public void customSessionKeepsItsRulesInItsOwnRecord() {
        setup.rounds = 4;
        player.profile.stats.choices[0] = 3;
        player.profile.stats.choices[1] = 5;
        ActionRunner.handle(-6, main);
        SessionConfig config = ActionRunner.configOf(Core.session);
        // The level comes from choices[1] and the count from choices[0].
        assertEquals(5, config.level);
        assertEquals(3, config.count);
        Core.session.hints = true;
        Core.session.savedIndex = 0;
        ActionRunner.handle(-8, main);
        assertTrue(((MainView) Core.ui.main).open);
        // A custom session is written to record 3, and record 2 stays empty.
        assertTrue(Core.getRecord(3, Core.modules.saves.store).hasData);
        assertFalse(Core.getRecord(2, Core.modules.saves.store).hasData);
        ActionRunner.handle(-102, main);
        assertEquals(4, Core.session.rounds);
        assertTrue(Core.session.hints);
        ActionRunner.handle(-5, main);
        assertFalse(Core.session.active);
        assertFalse(Core.hasSave(setup));
        ActionRunner.handle(-2, main);
        // After -2 the new session's level is 6.
        assertEquals(6, ActionRunner.configOf(Core.session).level);
    }

    @Test
    public void layoutPanelAndDialog() {
        ActionRunner.setLayoutMode(3, main);
        assertEquals(0, Core.ui.main.cells[27]);
        // setLayoutMode returns the previous mode, 3. Mode 1 sets cell 27 to 6, while mode 3 set
        // it to 0.
        assertEquals(3, ActionRunner.setLayoutMode(1, main));
        assertEquals(6, Core.ui.main.cells[27]);
        main.panel = new Panel();
        ActionRunner.setPanelState(0, main);
        assertFalse(main.panel.visible || main.panel.enabled);
        // popup keeps returning the same instance.
        assertSame(ActionRunner.popup(), ActionRunner.popup());
        Core.activeDialog = new Dialog();
        ActionRunner.closeDialog(Core.activeDialog);
        assertNull(Core.activeDialog);
    }

    @Test
    public void profileIsLoadedAndReset() {
        Object[] pack = new Object[40];
        pack[30] = player.profile;
        pack[39] = new Style();
        resource(15, pack);
        // The pack for resource 15 is 40 objects long, with the profile at 30 and its style at 39.
        // Loading profile 2 joins pack[39] to the profile's stats.
        assertSame(pack[39], ActionRunner.loadProfile(2).stats.style);
        ProfileView view = new ProfileView();
        ActionRunner.setProfile(player.profile, view);
        assertSame(player.profile, view.profile);
        player.profile.data.points = 9;
        ActionRunner.clearProfile(player);
        assertEquals(0, player.profile.data.points);
    }

    @Test
    public void vibratesOnlyWhenTheSettingIsOn() {
        // lastDuration is reset because it is static and would otherwise keep an earlier test's
        // value.
        DeviceControl.lastDuration = 0;
        Core.settings().vibration = false;
        ActionRunner.vibrate(300, main);
        assertEquals(0, DeviceControl.lastDuration);
        // Code -87 turns the vibration setting on, so the second call vibrates for 300.
        ActionRunner.handle(-87, main);
        ActionRunner.vibrate(300, main);
        assertEquals(300, DeviceControl.lastDuration);
    }

    @Test
    public void elementListAndPacks() {
        Callback list = new Callback();
        Element[] elements = {new Element(), new Element(), new Element()};
        for (int i = 0; i < 3; i++) {
            ActionRunner.setChild(list, elements[i]);
        }
        ActionRunner.moveToFront(elements[2], list);
        assertSame(elements[2], ActionRunner.elementAt(0, list));
        // Moving the last of three elements to the front leaves the order 2, 0, 1.
        assertSame(elements[1], ActionRunner.elementAt(2, list));
        Callback other = new Callback();
        ActionRunner.moveAll(list, other);
        assertEquals(0, Core.count(list));
        // moveAll empties the source and keeps the same order in the target.
        assertSame(elements[2], ActionRunner.elementAt(0, other));
        // 3 * 8192 + 3 is 24579. Resource 3 is one of the empty readers from boot.
        DataPack pack = Core.loadPack(3 * 8192 + 3);
        assertTrue(ActionRunner.isLoaded(pack));
        pack.items = new Object[] {"a", new Panel()};
        assertEquals("a", ActionRunner.get(-1, pack));
        // Index -1 returns items[0] from get, but the Panel at items[1] from getPanel.
        assertSame(pack.items[1], ActionRunner.getPanel(pack, -1));
    }

    @Test
    public void numbers() throws Exception {
        assertEquals(0, ActionRunner.stageOf((short) 0));
        assertEquals(2, ActionRunner.stageOf((short) 7));
        assertEquals(6, ActionRunner.stageOf((short) 40));
        assertEquals(7, ActionRunner.worldOf((short) 7));
        assertEquals(9, ActionRunner.worldOf((short) 40));
        assertEquals(6, ActionRunner.slotIndex(8));
        assertEquals(10, ActionRunner.slotIndex(7));
        Core.scaleTable = new int[] {100};
        // With a one-entry scale table of 100, the peak near step 11 is 99 and step 31 gives -100.
        // Steps 5 and 16 give the same value.
        assertEquals(0, ActionRunner.scaledSine(0, 0));
        assertEquals(99, ActionRunner.scaledSine(11, 0));
        assertEquals(-100, ActionRunner.scaledSine(31, 0));
        assertEquals(ActionRunner.scaledSine(5, 0), ActionRunner.scaledSine(16, 0));
        // strlen stops at the first NUL byte, so "abc\0d" is 3 long.
        assertEquals(3, ActionRunner.strlen("abc\0d".getBytes()));
        Stats stats = new Stats();
        stats.counts[0] = 2;
        stats.counts[5] = 3;
        // The total adds the counts, 2 + 3 = 5.
        assertEquals(5, ActionRunner.total(stats));
        // a route of four squares (its start, then three moves)
        ByteBuffer route = new ByteBuffer(3);
        route.count = 4;
        // A route whose count is 4 adds 3 to totals[0].
        Host.call("addBonus", route, stats);
        assertEquals(3, stats.totals[0]);
    }
}
