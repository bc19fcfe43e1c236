// A game is won: the sixth wedge on its headquarters, then the game on the hub; and a round's results.
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Plays whole turns through a started MainCanvas by pressing keys and ticking, then edits the live
 * session to force a win.
 */
public class WinningTest {
    MainCanvas canvas;
    int fire;

    // Ticks until the person chooses the route, then makes it end at the square.
    void routeTo(int square) throws Exception {
        Host.waitFor(canvas, 4);
        ByteBuffer route = Core.chosenRoute(Core.session);
        // Only the last square of the chosen route changes, so the unit walks its rolled path but
        // stops on the given square.
        route.values[route.count - 1] = square;
    }

    void start() throws Exception {
        Host.device();
        MIDletBridge.setMicroEmulator(Host.emulator(new MemoryRecordStoreManager()));
        canvas = Host.start();
        fire = canvas.getKeyCode(Canvas.FIRE);
        // Four FIREs and then 1, the same menu path that UnitTurnsTest uses to start a game.
        Host.press(canvas, fire, fire, fire, fire, Canvas.KEY_NUM1);
    }

    @Test
    public void theSixthWedgeThenTheHubWinTheGame() throws Exception {
        start();
        routeTo(45);
        SessionState session = Core.session;
        Slot unit = session.slots[0];
        // Every wedge is set except the one for square 45's category, so a right answer there
        // earns the sixth.
        int category = ActionRunner.probeSide((short) 45, session.lookup);
        for (int c = 0; c < 6; c++) {
            unit.wedges[c] = c != category;
        }
        Host.press(canvas, fire);
        Host.waitFor(canvas, 9);
        assertEquals(45, unit.square);
        // Answers are chosen by digit, 1 for answer 0, so adding selection.answer to KEY_NUM1
        // always presses the right one.
        Host.press(canvas, Canvas.KEY_NUM1 + session.selection.answer);
        routeTo(0);
        assertTrue(ActionRunner.isDone(unit));
        assertEquals(0, unit.remaining);
        assertTrue(Core.hasAllWedges(session));

        session.choice = 2;
        Host.press(canvas, fire);
        Host.waitFor(canvas, 9);
        assertEquals(0, unit.square);
        assertFalse(session.finished);
        // Read before the win, so the checks can see exactly one more game played and one more
        // won.
        short[] records = Core.profile.stats.records.totals;
        int games = records[0];
        int won = records[1];
        // Saves the game mid-answer; the save exists now, but is gone once the win finishes the
        // session.
        ActionRunner.handle(-98, Core.modules.main);
        assertTrue(Core.hasSave(Core.setup()));
        Host.press(canvas, Canvas.KEY_NUM1 + session.selection.answer);
        // Ticks at most 50 times until the script reaches step 12.
        for (int i = 0; i < 50 && canvas.entity.stepIndex != 12; i++) {
            canvas.tick();
        }
        assertTrue(session.finished);
        assertEquals(games + 1, records[0]);
        assertEquals(won + 1, records[1]);
        assertFalse(Core.hasSave(Core.setup()));
        Host.press(canvas, Canvas.KEY_POUND);
        assertEquals(9, Core.activeScreen.id);
    }

    // A right answer on the hub at the timed game's last level ends it on the results dialog; FIRE shows the
    // round's results, and another key goes back to the menu.
    @Test
    public void theResultsOfARound() throws Exception {
        start();
        routeTo(0);
        Host.press(canvas, fire);
        Host.waitFor(canvas, 9);
        SessionState session = Core.session;
        Slot unit = session.slots[0];
        java.util.Arrays.fill(unit.wedges, true);
        unit.points = 10;
        // Level 24 with every wedge held, so the right answer on the hub ends the game instead of
        // starting another turn.
        session.level = 24;
        Host.press(canvas, Canvas.KEY_NUM1 + session.selection.answer);
        for (int i = 0; i < 50 && canvas.entity.stepIndex != 12; i++) {
            canvas.tick();
        }
        Host.press(canvas, fire);
        Screen results = Core.findLink(ActionRunner.getKeyHandler()).screen;
        assertTrue(results.visible);
        // The label holding the win count has id 147 in a ranked session and 150 otherwise.
        int right = Core.isRanked(session) ? 147 : 150;
        assertEquals("1", new String(Core.findLabel(results.reader, right).text.data).trim());
        assertTrue(new String(results.title.text.data).startsWith("You win"));
        Host.press(canvas, Canvas.KEY_POUND);
        assertEquals(9, Core.activeScreen.id);
    }
}
