// End to end: the MIDlet on a headless device, driven by keys through its canvas: a new game from the menu, one turn
// (roll, move, answer), a save, and a restart that continues the saved game.
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

public class StartTest {
    MainCanvas canvas;
    int fire;

    // Starts the MIDlet afresh (the statics a new VM would have), leaves the first screens with FIRE and picks the
    // quick game on the main menu.
    trivialpursuit start() {
        canvas = Host.start();
        trivialpursuit midlet = (trivialpursuit) Core.midlet;
        // FIRE is a game action, so its key code is taken from the canvas; pressing the raw
        // constant would not reach the game.
        fire = canvas.getKeyCode(Canvas.FIRE);
        for (int i = 0; i < 4; i++) {
            Host.press(canvas, fire);
        }
        // The four FIRE presses must end on screen 9 before KEY_NUM1 is pressed, or the digit
        // would act on some other screen.
        assertEquals(9, Core.activeScreen.id);
        Host.press(canvas, Canvas.KEY_NUM1);
        return midlet;
    }

    @Test
    public void aGameIsBegunPlayedSavedAndContinued() throws Exception {
        Host.device();
        // One in-memory store serves both starts, so the save written before destroyApp is still
        // there after the restart.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(Host.emulator(stores));

        trivialpursuit midlet = start();
        assertTrue(Core.activeScreen instanceof ClockTask);
        SessionState session = Core.session;
        assertEquals(2, session.slotCount);
        // By step 4 the roll is set, so moveRange is 1 to 6. The route holds the start square plus
        // one square per pip: a roll of 3 gives 4 entries.
        Host.waitFor(canvas, 4);
        Slot unit = session.slots[0];
        assertEquals(0, unit.square);
        assertTrue(unit.moveRange >= 1 && unit.moveRange <= 6);
        ByteBuffer route = Core.chosenRoute(session);
        assertEquals(unit.moveRange + 1, route.count);
        short end = Core.valueAt(route.count - 1, route);

        Host.press(canvas, fire);
        Host.waitFor(canvas, 9);
        assertEquals(end, unit.square);
        assertNotNull(canvas.question);
        int category = unit.category;
        // The question's category must be the side of the square the unit landed on.
        assertEquals(category, ActionRunner.probeSide(end, session.lookup));
        // Answers are keyed from 1, so answer index 0 is KEY_NUM1. The right answer gives one
        // score and one total in that category.
        Host.press(canvas, Canvas.KEY_NUM1 + session.selection.answer);
        assertEquals(1, unit.counter.scores[category]);
        assertEquals(1, unit.counter.totals[category]);

        // 0 opens the save-and-leave dialog (screen 24), and FIRE confirms it, which leaves a save
        // and goes back to the menu.
        Host.press(canvas, Canvas.KEY_NUM0);
        assertEquals(24, Core.activeScreen.id);
        Host.press(canvas, fire);
        assertEquals(9, Core.activeScreen.id);
        assertTrue(Core.hasSave(Core.setup()));
        short[] squares = {session.slots[0].square, session.slots[1].square};
        int active = session.activeSlot;
        int round = session.round;
        // The session values are copied before the restart, because start() gives the statics
        // fresh values.
        midlet.destroyApp(true);

        start();
        // With a save present, the quick-game key leads to screen 25 instead of straight into a
        // game; FIRE there continues the saved game.
        assertEquals(25, Core.activeScreen.id);
        Host.press(canvas, fire);
        assertTrue(Core.activeScreen instanceof ClockTask);
        // The continued game runs on a new session read from the save, not on the old object.
        assertNotSame(session, Core.session);
        assertEquals(squares[0], Core.session.slots[0].square);
        assertEquals(squares[1], Core.session.slots[1].square);
        assertEquals(active, Core.session.activeSlot);
        assertEquals(round, Core.session.round);
        // When slot 0 was the one to play, the restored turn must still reach step 4 without
        // having moved it.
        if (active == 0) {
            Host.waitFor(canvas, 4);
            assertEquals(squares[0], Core.session.slots[0].square);
        }
    }
}
