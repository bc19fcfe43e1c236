import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

public class Part7Test {
    // Writes part `part` of resource n where Core.openReader finds it (beside the test classes).
    private static void part(int n, int part, int... bytes) throws Exception {
        File dir = new File(Part7Test.class.getResource("/Part7Test.class").toURI()).getParentFile();
        FileOutputStream out = new FileOutputStream(new File(dir, n + "." + part));
        for (int b : bytes) {
            out.write(b);
        }
        out.close();
    }

    private static ByteReader reader(int n) {
        return Core.openReader(n * 8192 + n);
    }

    @Test
    public void moduleRoles() {
        new ActionRunner(0);
        assertEquals(2, Core.state);
        Core.session = null;
        new ActionRunner(1);
        assertNull(Core.session);
        ActionRunner texts = new ActionRunner(7);
        assertEquals(3, texts.title.kind);
        assertNotSame(texts.title, texts.subtitle);
        Core.registry().choices = new Profile[] {new Profile()};
        ActionRunner four = new ActionRunner(4);
        assertSame(Core.registry().choices[0], four.profile);
        assertTrue(four.active);
        assertTrue(Core.chunk().ready);
        RecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? stores : null));
        ActionRunner saves = new ActionRunner(10);
        assertNotNull(saves.store);
        assertNotSame(saves.store, saves.backupStore);
    }

    @Test
    public void archiveStreamsRollOverParts() throws Exception {
        // no objects; then 1, 2 | 3, 4, varshort 300 (89, 4), frame bounds 2, 3, 40, 5, shown
        part(4001, 0, 0, 1, 2);
        part(4001, 1, 3, 4, 89, 4, 4, 6, 80, 10, 1);
        ByteReader r = reader(4001);
        assertEquals(1, ActionRunner.readByte(r));
        byte[] got = new byte[3];
        assertEquals(3, ActionRunner.readFully(got, 0, 3, r.archive));
        assertArrayEquals(new byte[] {2, 3, 4}, got);
        assertEquals(300, ActionRunner.readVarShort(r));
        Element e = new Element();
        ActionRunner.readFrameBounds(r, e);
        assertEquals(3, e.top);
        assertEquals(40, e.width);
        assertTrue(e.visible);
        assertThrows(RuntimeException.class, () -> ActionRunner.readFully(got, 0, 1, r.archive));
    }

    @Test
    public void resourceObjectsFillSoundSlots() throws Exception {
        // two objects: a Buffer (level 7, no content) and the Integer 40
        part(4002, 0, 4, 0, 1, 14, 2, 0, 14, 0, 0, 0, 40);
        ByteReader r = reader(4002);
        assertSame(r, reader(4002));
        ActionRunner.fillSlots(r, 3, 0, 1, null);
        Tile tile = Core.cells[3];
        assertEquals(7, tile.buffer.value);
        assertEquals(40, tile.value);
    }

    @Test
    public void textBufferChecks() {
        assertTrue(ActionRunner.sameBytes(Core.text("abc"), Core.text("abc")));
        assertFalse(ActionRunner.sameBytes(Core.text("ab"), Core.text("abc")));
        ByteBuffer text = Core.text("ac");
        ActionRunner.insertByte(1, (byte) 'b', text);
        ActionRunner.insertByte(9, (byte) 'z', text);
        assertTrue(ActionRunner.sameBytes(Core.text("abc"), text));
        assertTrue(ActionRunner.isPresent(Core.text("Null")));
        assertFalse(ActionRunner.isPresent(Core.text("NULL")));
        assertFalse(ActionRunner.isPresent(Core.text("null")));
        assertFalse(ActionRunner.isPresent(Core.text("")));
    }

    @Test
    public void numbers() {
        Core.game.seed = 1;
        assertEquals(41, ActionRunner.nextRandom(true));
        assertEquals(18467, ActionRunner.nextRandom(true));
        assertEquals(4, ActionRunner.isqrt(24));
        assertEquals(5, ActionRunner.isqrt(25));
        short[] image = {0, 2, 1, 0, 0, 0, 0, 0x1234};
        int[] row = new int[3];
        ActionRunner.readPixels(0, row, 1, image);
        assertArrayEquals(new int[] {0, 0x12, 0x34}, row);
    }

    @Test
    public void musicLoopsAndStopsOnAPlayer() throws Exception {
        Sequence tune = new Sequence(Sequence.PPQ, 24);
        tune.createTrack().add(new MidiEvent(new ShortMessage(0x90, 60, 64), 0));
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        MidiSystem.write(tune, 0, midi);
        Player player = Manager.createPlayer(new ByteArrayInputStream(midi.toByteArray()), "audio/midi");
        Score score = new Score();
        score.ticker = new Ticker();
        score.ticker.media = player;
        score.playing = true;
        ActionRunner.setPlayerLoop(true, score);
        assertTrue(score.looping);
        ActionRunner.stopScore(score);
        assertFalse(score.playing);
        assertEquals(0, player.getMediaTime());
        score.ticker = null;
        ActionRunner.setPlayerLoop(false, score);
        assertFalse(score.looping);
    }

    @Test
    public void layoutFramesAndScroll() {
        Frame frame = new Frame();
        frame.coords = new int[] {10, 20, 30, 40, 1, 2, 3, 4};
        assertArrayEquals(new short[] {10, 20, 30, 40}, ActionRunner.frameBounds(frame));
        frame.offset = 1;
        assertArrayEquals(new short[] {11, 22, 33, 44}, ActionRunner.frameBounds(frame));
        Cursor cursor = new Cursor();
        ActionRunner.syncFrame(true, frame, cursor);
        assertEquals(11, cursor.col);
        assertEquals(22, cursor.row);
        Core.scrollX = 0;
        Core.scrollXFraction = 0;
        Viewport view = new Viewport();
        view.speed = 50;
        ActionRunner.scrollViewport((short) 300, (short) 0, (short) 20, (short) 10, view);
        assertEquals(40, Core.scrollX);
    }

    @Test
    public void diffRectsGrowTheDirtyArea() {
        Diff diff = new Diff();
        diff.rects = new short[] {10, 10, 5, 5, 30, 2, 4, 4};
        Saver saver = new Saver();
        ActionRunner.applyDiffRect((short) 0, diff, saver);
        ActionRunner.applyDiffRect((short) 1, diff, saver);
        assertArrayEquals(new short[] {10, 2, 34, 15}, saver.dirty);
    }

    @Test
    public void boardKinds() {
        Lookup board = new Lookup(new byte[] {2, 0, 0, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 9, 0, 0, 1, 44});
        assertEquals(4, ActionRunner.resolveKind(7, board));
        assertEquals(5, ActionRunner.resolveKind(8, board));
        assertEquals(3, ActionRunner.resolveKind(3, board));
        int random = ActionRunner.resolveKind(6, board);
        assertTrue(random >= 0 && random <= 5);
        assertEquals(300, ActionRunner.profileValue((short) 0, board));
    }

    @Test
    public void statsPercentAndExtremes() throws Exception {
        Counter counter = new Counter();
        counter.totals[0] = 4;
        counter.totals[2] = 4;
        counter.scores[0] = 1;
        counter.scores[2] = 3;
        assertEquals(50, ActionRunner.weightedPercent(counter));
        assertEquals(0, ActionRunner.weightedPercent(new Counter()));
        Method pick = ActionRunner.class.getDeclaredMethod("pickExtremeIndex", boolean.class, Counter.class);
        pick.setAccessible(true);
        assertEquals(0, pick.invoke(null, true, counter));
        assertEquals(2, pick.invoke(null, false, counter));
    }

    @Test
    public void actorsResetAndPlace() {
        Actor actor = new Actor();
        actor.path = new ByteBuffer(3);
        actor.path.count = 2;
        actor.flags[1] = true;
        ActionRunner.resetActor(3, 10, 1, actor);
        assertEquals(10, actor.maxHealth);
        assertEquals(0, actor.path.count);
        assertFalse(actor.flags[1]);
        Layout layout = new Layout();
        ActionRunner.placeActor(actor, 1, 2, 7, layout);
        assertEquals(7, layout.bounds[4]);
        actor.target = 5;
        ActionRunner.placeActor(actor, 1, 2, 7, layout);
        assertEquals(0, layout.bounds[4]);
    }

    @Test
    public void sessionActorsAndLimits() {
        SessionState s = new SessionState(0);
        Core.session = s;
        s.actors = new Actor[] {new Actor(), new Actor(), new Actor()};
        s.actorCount = 3;
        s.actors[0].state = 4;
        s.actors[1].state = 4;
        s.actors[2].state = 2;
        assertEquals(2, ActionRunner.countActorsOfKind((short) 4, s));
        assertTrue(ActionRunner.isCurrentActor(s.actors[1], s));
        assertFalse(ActionRunner.isCurrentActor(s.actors[2], s));
        Entity entity = new Entity();
        assertEquals(2, ActionRunner.entityLimit(entity));
        s.extended = true;
        entity.type = 1;
        assertEquals(12, ActionRunner.entityLimit(entity));
    }
}
