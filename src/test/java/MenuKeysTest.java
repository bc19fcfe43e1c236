// Each screen opens from its resource, and the menus' keys reach every menu action (headless, by keys).
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Map;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Drives the MIDlet on a headless device only through key presses on its canvas and checks each
 * screen by the text it shows. start() builds a fresh main menu before each test, and the
 * assertions read the static Core state that the keys change.
 */
public class MenuKeysTest {
    MainCanvas canvas;
    /**
     * Holds the last URL passed to the emulator's platformRequest, written by the proxy in
     * start(); it stays null until a link is opened.
     */
    String request;

    // Presses the keys (F: FIRE, digits: number keys); returns the text of the screen then on show.
    String keys(String keys) {
        for (char c : keys.toCharArray()) {
            // Only 'F' and the digits are meant: a digit d maps to KEY_NUM0 + d, so '5' gives
            // KEY_NUM5, while any other character would give an unrelated code.
            int code = c == 'F' ? canvas.getKeyCode(Canvas.FIRE) : Canvas.KEY_NUM0 + c - '0';
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        }
        Screen s = Core.activeScreen;
        Object[] items = s.pack.items;
        // A confirm screen keeps its text at its own textIndex; every other screen is read from
        // the second-to-last item of its pack, which must therefore be a ByteBuffer.
        int index = s instanceof ConfirmScreen ? ((ConfirmScreen) s).textIndex : items.length - 2;
        ByteBuffer text = (ByteBuffer) items[index];
        // The data array can be longer than the text, so strlen bounds the string.
        return new String(text.data, 0, ActionRunner.strlen(text.data));
    }

    // The game screen is on show; ticks its game until the game is under way (its first turn begun, so it saves).
    void play() throws Exception {
        assertTrue(Core.activeScreen instanceof ClockTask);
        // Runs at most 100 ticks of 10 ms, about a second, and stops once savedIndex leaves -1; it
        // never fails on timeout, so a game that never saves shows up only in the asserts that
        // follow.
        for (int i = 0; i < 100 && Core.session.savedIndex == -1; i++) {
            canvas.tick();
            Thread.sleep(10);
        }
    }

    // The MIDlet afresh with the JAD's link properties and a browser that records its request, on the main menu.
    @Before
    public void start() throws Exception {
        Host.device();
        final MicroEmulator host = Host.emulator(new MemoryRecordStoreManager());
        final Map<String, String> jad = Map.of("Browser-Launch-Enabled", "1", "MG_BUYURI_", "buy", "MG_CATURI_", "cat");
        // Only getAppProperty and platformRequest are answered here, and every other call goes to
        // the real emulator. platformRequest stores the URL and returns false for any non-null
        // URL, because the result of the assignment is compared with null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, m, args) -> m.getName().equals("getAppProperty")
                        ? jad.get(args[0])
                        : m.getName().equals("platformRequest") ? (request = (String) args[0]) == null
                        : m.invoke(host, args)));
        canvas = Host.start();
        // Four FIRE presses pass the opening screens.
        assertTrue(keys("FFFF").startsWith("MAIN MENU"));
    }

    @Test
    public void everyScreenOpensFromItsMenuAndGoesBack() throws Exception {
        String[] titles = {"PLAYERS", "SAVED GAME", "OPTIONS", "CATEGORIES", "HELP", "MORE GAMES"};
        int[] ids = {12, 11, 15, 16, 17, 32};
        // Keys 4 to 9 on the main menu open the six screens in the order of titles and ids, and 0
        // returns to the main menu each time.
        for (int i = 0; i < 6; i++) {
            assertTrue(keys("" + (4 + i)).startsWith(titles[i]));
            assertEquals(ids[i], Core.activeScreen.id);
            assertTrue(keys("0").startsWith("MAIN MENU"));
        }
        // With program kind 1 the same key 9 opens More Games as screen 33 instead of 32; the kind
        // goes back to 0 before the game below.
        Core.program.kind = 1;
        assertTrue(keys("9").startsWith("MORE GAMES"));
        assertEquals(33, Core.activeScreen.id);
        Core.program.kind = 0;
        keys("01");
        play();
        assertTrue(keys("5").startsWith("GAME MENU"));
        assertTrue(keys("4").startsWith("NEW GAME"));
        assertTrue(keys("06").startsWith("HELP"));
        keys("00");
        assertTrue(Core.activeScreen instanceof ClockTask);
    }

    @Test
    public void gamesStartEndAndSave() throws Exception {
        // The same setup object is read after each start, so each menu entry changes it in place.
        GameSetup setup = Core.setup();
        keys("1");
        play();
        assertTrue(setup.type == 0 && !setup.preset);
        assertEquals("End this game?", keys("9").split("\n")[0]);
        keys("F");
        assertTrue(Core.session.finished);
        assertTrue(keys("0F").startsWith("MAIN MENU"));
        keys("2");
        play();
        assertTrue(setup.preset);
        assertFalse(Core.hasSave(setup));
        assertEquals("Save the game?", keys("7").split("\n")[0]);
        keys("F");
        assertTrue(Core.hasSave(setup));
        assertTrue(keys("0F").startsWith("MAIN MENU"));
        keys("3");
        play();
        assertEquals(1, setup.type);
        // In the game, 5 opens the game menu, and its entry 3 brings up the same end prompt as key
        // 9.
        assertEquals("End this game?", keys("53").split("\n")[0]);
    }

    @Test
    public void optionsResetAndLinks() throws Exception {
        // 6 opens Options; there 1 and 2 set and clear the module toggle flag, and 3 and 4 set and
        // clear vibration.
        keys("61");
        assertTrue(ActionRunner.isFlagSet(Core.modules.toggle));
        keys("2");
        assertFalse(ActionRunner.isFlagSet(Core.modules.toggle));
        keys("3");
        assertTrue(Core.settings().vibration);
        keys("4");
        assertFalse(Core.settings().vibration);
        keys("01");
        play();
        // 0 in the game brings up a prompt and FIRE answers it; a save is left behind, which the
        // reset below must remove.
        keys("0F");
        assertTrue(Core.hasSave(Core.setup()));
        assertTrue(keys("65").startsWith("Reset your progress?"));
        assertTrue(keys("F").startsWith("OPTIONS"));
        assertFalse(Core.hasSave(Core.setup()));
        // Entry 1 of More Games asks before opening and sends the MG_BUYURI_ value from the JAD
        // map; entry 2 sends MG_CATURI_.
        assertTrue(keys("091").startsWith("Open the web page?"));
        keys("F");
        assertEquals("buy", request);
        keys("02F");
        assertEquals("cat", request);
    }
}
