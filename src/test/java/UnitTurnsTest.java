// Each unit's turn runs on that unit's data, and keys pressed during a turn do not throw.
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

public class UnitTurnsTest {
    MainCanvas canvas;

    // The second unit holds every wedge on headquarters 45 (its roll to the hub is a 6), the first is on square 2.
    @Test
    public void theSecondUnitRollsFromItsOwnSquare() throws Exception {
        Host.device();
        SessionState session = new SessionState(1);
        Core.setPlayerCount(2, session);
        Core.session = session;
        session.slots[0].square = 2;
        session.slots[1].square = 45;
        Arrays.fill(session.slots[1].wedges, true);
        session.activeSlot = 1;
        int sixes = 0;
        // Over 4000 rolls, 0.303 gives about 1212 sixes and 0.167 about 667, so a limit of 1000
        // tells the two squares apart.
        for (int i = 0; i < 4000; i++) {
            sixes += ActionRunner.pickBlock(session) == 6 ? 1 : 0;
        }
        // 0.303 from square 45, 0.167 from square 2
        assertTrue(sixes + " sixes", sixes > 1000);
        assertTrue(ActionRunner.canLand(session));
    }

    // A quick game from the menu: every key at every step of the person's turn and the computer's.
    @Test
    public void everyKeyAtEveryStepOfATurn() throws Exception {
        Host.device();
        MIDletBridge.setMicroEmulator(Host.emulator(new MemoryRecordStoreManager()));
        canvas = Host.start();
        // the canvas's own thread stops, so that the test's ticks alone run the game
        Core.display.frame = null;
        // The 400 ms let the canvas thread see the null frame and stop before the frame is put
        // back.
        Thread.sleep(400);
        Core.display.frame = canvas;
        int fire = canvas.getKeyCode(Canvas.FIRE);
        for (int i = 0; i < 4; i++) {
            Host.press(canvas, fire);
        }
        Host.press(canvas, Canvas.KEY_NUM1);
        int[] keys = {fire, canvas.getKeyCode(Canvas.UP), canvas.getKeyCode(Canvas.DOWN),
                canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.RIGHT)};
        Set<Integer> steps = new HashSet<Integer>();
        // The loop ends once both slots have played and the round reaches 1; 3000 ticks is the
        // cap.
        for (int i = 0; i < 3000 && Core.session.round == 0; i++) {
            canvas.tick();
            Entity entity = canvas.entity;
            if (entity == null) {
                continue;
            }
            // Each step is recorded as slot * 100 + stepIndex, so 107 is step 7 of slot 1.
            steps.add(Core.session.activeSlot * 100 + entity.stepIndex);
            if (entity.stepIndex == 7) {
                // At step 7 the focus must be on the target of the key handler's link.
                assertSame(Core.findLink(ActionRunner.getKeyHandler()).target, Core.getFocused());
            }
            for (int key : keys) {
                Host.press(canvas, key);
            }
            // the digits the game screen leaves to the turn (5, 7 and 9 open its menu, save, end the game)
            for (int key : new int[] {1, 2, 3, 4, 6, 8}) {
                Host.press(canvas, Canvas.KEY_NUM0 + key);
            }
            // 0 asks to save and leave; 0 again says no
            Host.press(canvas, Canvas.KEY_NUM0);
            // The second 0 declines, back to the game screen, so the turn goes on under the same
            // keys.
            assertEquals(24, Core.activeScreen.id);
            Host.press(canvas, Canvas.KEY_NUM0);
            assertTrue(Core.activeScreen instanceof ClockTask);
        }
        assertEquals(1, Core.session.round);
        assertFalse(Core.setup().owner.active);
        for (int step : new int[] {7, 16, 4, 3, 8, 9, 11, 107, 116, 104, 103, 108, 114, 111}) {
            assertTrue("step " + step, steps.contains(step));
        }
        // Questions counted on slot 0's base counter show that the person's turn reached an
        // answer.
        Counter counter = Core.session.slots[0].counter.base;
        int asked = 0;
        for (int c = 0; c < 6; c++) {
            asked += counter.totals[c];
        }
        assertTrue(asked > 0);
    }
}
