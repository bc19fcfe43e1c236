// The audio task a game's start hands on is played on the canvas's next frame, and stopScore stops it.
// With sound off (options, 2) a game starts silent; sound off in the game's options stops the sound.
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

public class SoundTest {
    @Test
    public void theSoundOfAGamesStartPlaysOnlyWithSoundOnAndStops() throws Exception {
        Host.device();
        MIDletBridge.setMicroEmulator(Host.emulator(new MemoryRecordStoreManager()));
        MainCanvas canvas = Host.start();
        int fire = canvas.getKeyCode(Canvas.FIRE);
        // Four FIREs reach the main menu; then 6 opens options, 2 turns sound off, 0 goes back and
        // 1 starts a game.
        Host.press(canvas, fire, fire, fire, fire, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM0, Canvas.KEY_NUM1);
        Score score = Core.soundSlots[0].score;
        for (int i = 0; i < 100; i++) {
            canvas.tick();
        }
        assertFalse(score.playing);

        // On the second start only 1 is pressed, and the game's sound is expected to play.
        canvas = Host.start();
        Host.press(canvas, fire, fire, fire, fire, Canvas.KEY_NUM1);
        score = Core.soundSlots[0].score;
        // The loop ticks until the ticker has a player, at most 100 times.
        for (int i = 0; i < 100 && score.ticker.media == null; i++) {
            canvas.tick();
        }
        Player player = score.ticker.media;
        assertEquals(Player.STARTED, player.getState());
        assertTrue(score.playing);
        assertNull(((DisplayHandler) Core.display.handler).pending);

        // Turning sound off in the game's options leaves the player PREFETCHED rather than closed.
        Host.press(canvas, Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM2);
        assertEquals(Player.PREFETCHED, player.getState());
        assertFalse(score.playing);
    }
}
