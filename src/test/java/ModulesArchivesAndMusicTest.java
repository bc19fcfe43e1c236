/*
 * Checks ActionRunner's building blocks one at a time without running the MIDlet: module
 * constructors by id, archive readers over resources split into numbered part files, resource
 * objects placed in sound slots, byte-text and arithmetic helpers, MIDI playback control, session
 * actors, layout and widget state, dirty rectangles and job completion. Before each test a J2SE
 * device and a new MainCanvas become Core's frame. Other Core statics, such as session, state,
 * registry and soundSlots, are set by the tests themselves and carry over between them. Private
 * helpers are reached through reflection.
 */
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
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

public class ModulesArchivesAndMusicTest {
    @Before
    public void screen() {
        org.microemu.device.DeviceFactory.setDevice(new org.microemu.device.j2se.J2SEDevice());
        Core.display.frame = new MainCanvas();
    }

    // Writes the parts of resource n beside the test classes, where Core.openReader finds them.
    private static ByteReader resource(int n, int[]... parts) throws Exception {
        // The part files go into the directory holding this compiled class; File(URI) needs a
        // file: URI, so this works only when the test classes sit in a directory on disk.
        File dir = new File(ModulesArchivesAndMusicTest.class.getResource("/ModulesArchivesAndMusicTest.class").toURI()).getParentFile();
        for (int p = 0; p < parts.length; p++) {
            // Part p of resource n is the file "n.p", so parts 0, 1 and so on are read in order as
            // one stream.
            FileOutputStream out = new FileOutputStream(new File(dir, n + "." + p));
            for (int b : parts[p]) {
                // write(int) keeps only the low eight bits of each value.
                out.write(b);
            }
            out.close();
        }
        // The id carries n both above and in its low 13 bits; for 4001 it is 4001 * 8193 =
        // 32780193.
        return Core.openReader(n * 8192 + n);
    }

    @Test
    public void moduleRoles() {
        // Constructing a module has a side effect on Core that is checked right after: id 0 sets
        // Core.state to 2, and id 1 leaves Core.session null.
        new ActionRunner(0);
        assertEquals(2, Core.state);
        new ActionRunner(1);
        assertNull(Core.session);
        ActionRunner texts = new ActionRunner(7);
        assertEquals(3, texts.title.kind);
        assertNotSame(texts.title, texts.subtitle);
        // Module 4 takes its profile from the registry's first choice, so the registry is filled
        // before that module is built.
        Core.registry().choices = new Profile[] {new Profile()};
        ActionRunner four = new ActionRunner(4);
        assertSame(Core.registry().choices[0], four.profile);
        assertTrue(four.active && Core.chunk().ready);
        RecordStoreManager stores = new MemoryRecordStoreManager();
        // Module 10 opens its record stores through the bridge; this proxy answers
        // getRecordStoreManager with the in-memory manager and returns null for every other call.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? stores : null));
        ActionRunner saves = new ActionRunner(10);
        assertEquals("1a", new String(saves.store.name.data, 0, 2));
        assertEquals("2a", new String(saves.backupStore.name.data, 0, 2));
    }

    @Test
    public void archiveStreamsRollOverParts() throws Exception {
        // no objects; 1, 2 | 3, 4, varshort 300, frame bounds 2, 3, 40, 5, shown
        ByteReader r = resource(4001, new int[] {0, 1, 2}, new int[] {3, 4, 89, 4, 4, 6, 80, 10, 1});
        // The leading 0 of part 0 is the object count, so the first byte read is 1.
        assertEquals(1, ActionRunner.readByte(r));
        byte[] got = new byte[3];
        // These three bytes span both parts, 2 from part 0 and 3 and 4 from part 1, so readFully
        // must continue into the next file.
        assertEquals(3, ActionRunner.readFully(got, 0, 3, r.archive));
        assertArrayEquals(new byte[] {2, 3, 4}, got);
        assertEquals(300, ActionRunner.readVarShort(r));
        Element e = new Element();
        ActionRunner.readFrameBounds(r, e);
        assertEquals(3, e.top);
        assertEquals(40, e.width + (e.visible ? 0 : 1));
        // Nothing is left after the last part, so even one more byte must throw.
        assertThrows(RuntimeException.class, () -> ActionRunner.readFully(got, 0, 1, r.archive));
    }

    @Test
    public void resourceObjectsFillSoundSlots() throws Exception {
        // two objects: a Buffer (level 7, no content) and the Integer 40
        ByteReader r = resource(4002, new int[] {4, 0, 1, 14, 2, 0, 14, 0, 0, 0, 40});
        // 4002 * 8193 equals 4002 * 8192 + 4002, the id resource() opened, so the same reader
        // object must come back rather than a new one.
        assertSame(r, Core.openReader(4002 * 8193));
        ActionRunner.fillSlots(r, 3, 0, 1, null);
        Tile tile = Core.soundSlots[3];
        assertEquals(7, tile.buffer.value);
        assertEquals(40, tile.value);
    }

    @Test
    public void textBufferChecks() {
        assertFalse(ActionRunner.sameBytes(Core.text("ab"), Core.text("abc")));
        ByteBuffer text = Core.text("ac");
        ActionRunner.insertByte(1, (byte) 'b', text);
        // Index 9 lies past the end of the text, and the text must still read "abc", so such an
        // insert changes nothing.
        ActionRunner.insertByte(9, (byte) 'z', text);
        assertTrue(ActionRunner.sameBytes(Core.text("abc"), text));
        // Of the spellings tried, only "Null" in exactly this case counts as present.
        assertTrue(ActionRunner.isPresent(Core.text("Null")));
        assertFalse(ActionRunner.isPresent(Core.text("NULL")));
        assertFalse(ActionRunner.isPresent(Core.text("null")));
        assertFalse(ActionRunner.isPresent(Core.text("")));
    }

    @Test
    public void numbers() throws Exception {
        Core.game.seed = 1;
        // Two draws from seed 1 pin the generator's first values, so any change to its formula
        // shows here.
        assertEquals(41, ActionRunner.nextRandom(true));
        assertEquals(18467, ActionRunner.nextRandom(true));
        // 24 lies between 4 squared and 5 squared, so the root rounded down is 4.
        assertEquals(4, ActionRunner.isqrt(24));
        int[] row = new int[3];
        // The short 0x1234 comes out as two entries, 0x12 then 0x34, high byte first, while row[0]
        // stays 0.
        ActionRunner.readPixels(0, row, 1, new short[] {0, 2, 1, 0, 0, 0, 0, 0x1234});
        assertArrayEquals(new int[] {0, 0x12, 0x34}, row);
        Counter counter = new Counter();
        counter.totals[0] = 4;
        counter.totals[2] = 4;
        counter.scores[0] = 1;
        counter.scores[2] = 3;
        // The counter holds scores 1 and 3 against totals 4 and 4; a fresh Counter, with every
        // total zero, must give 0.
        assertEquals(50, ActionRunner.scorePercent(counter));
        assertEquals(0, ActionRunner.scorePercent(new Counter()));
        Method pick = ActionRunner.class.getDeclaredMethod("pickExtremeIndex", boolean.class, Counter.class);
        pick.setAccessible(true);
        assertEquals(0, pick.invoke(null, true, counter));
        assertEquals(2, pick.invoke(null, false, counter));
    }

    @Test
    public void musicLoopsAndStopsOnAPlayer() throws Exception {
        // A one-note sequence written as a type 0 MIDI file gives a real Player from the MIDP
        // Manager.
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
        // stopScore clears playing and rewinds the player to media time 0.
        ActionRunner.stopScore(score);
        assertFalse(score.playing);
        assertEquals(0, player.getMediaTime());
        // With no ticker there is no player, yet turning looping off must still clear the flag.
        score.ticker = null;
        ActionRunner.setPlayerLoop(false, score);
        assertFalse(score.looping);
    }

    @Test
    public void sessionActorsAndKinds() {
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
        // The limit is 2 for a plain session and 12 once the session is extended.
        assertEquals(2, ActionRunner.entityLimit(entity));
        s.extended = true;
        assertEquals(12, ActionRunner.entityLimit(entity));
        Lookup board = new Lookup(new byte[] {2, 0, 0, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 1, 44});
        assertEquals(4, ActionRunner.resolveKind(7, board));
        assertEquals(5, ActionRunner.resolveKind(8, board));
        assertEquals(300, ActionRunner.profileValue((short) 0, board));
        Actor actor = s.actors[2];
        actor.path = new ByteBuffer(3);
        actor.path.count = 2;
        actor.flags[1] = true;
        // resetActor zeroes the state, empties the path by setting its count to 0 and clears flag
        // 1; the sum checks state and count together.
        ActionRunner.resetActor(3, 10, 1, actor);
        assertEquals(0, actor.state + actor.path.count);
        assertFalse(actor.flags[1]);
        Layout layout = new Layout();
        // With target 0, its default, the value 7 reaches bounds[4]; after target is set to 5 the
        // same call writes 0 there.
        ActionRunner.placeActor(actor, 1, 2, 7, layout);
        assertEquals(7, layout.bounds[4]);
        actor.target = 5;
        ActionRunner.placeActor(actor, 1, 2, 7, layout);
        assertEquals(0, layout.bounds[4]);
    }

    @Test
    public void layoutAndWidgets() {
        Frame frame = new Frame();
        frame.coords = new int[] {10, 20, 30, 40, 1, 2, 3, 4};
        assertArrayEquals(new short[] {10, 20, 30, 40}, ActionRunner.frameBounds(frame));
        frame.offset = 1;
        Cursor cursor = new Cursor();
        ActionRunner.syncFrame(true, frame, cursor);
        assertEquals(22, cursor.row);
        Core.scrollX = 0;
        Viewport view = new Viewport();
        view.speed = 50;
        ActionRunner.scrollViewport((short) 300, (short) 0, (short) 20, (short) 10, view);
        assertEquals(40, Core.scrollX);
        Widget widget = new Widget();
        Button button = widget.button = new Button();
        button.offsets = new short[8];
        button.offset = -4;
        button.label = new Label();
        button.glyph = new Element();
        ActionRunner.setWidgetExpanded(true, widget);
        assertEquals(6, button.offsets[2]);
        assertEquals(4, button.offset);
        ActionRunner.setWidgetExpanded(false, widget);
        assertEquals(-4, button.offset);
        assertFalse(button.label.visible);
        Mover mover = new Mover();
        ImageRegion target = new ImageRegion();
        target.x = 12;
        target.y = 34;
        target.width = 50;
        ActionRunner.setTarget(target, mover);
        assertEquals(12, mover.left);
        assertEquals(34, mover.top);
    }

    @Test
    public void repaintAndJobs() {
        Diff diff = new Diff();
        diff.rects = new short[] {10, 10, 5, 5, 30, 2, 4, 4};
        Saver saver = new Saver();
        // Two rectangles given as x, y, width, height merge into saver.dirty as left, top, right,
        // bottom: x runs from 10 to 30 + 4 = 34, and y from 2 to 10 + 5 = 15.
        ActionRunner.applyDiffRect((short) 0, diff, saver);
        ActionRunner.applyDiffRect((short) 1, diff, saver);
        assertArrayEquals(new short[] {10, 2, 34, 15}, saver.dirty);
        Tile tile = new Tile();
        tile.buffer = new Buffer();
        tile.value = 9;
        Core.soundSlots[5] = tile;
        // While status is not -1, releasing copies the tile's value 9 into the buffer's position;
        // with status -1 it sets the buffer's value to 0.
        ActionRunner.releaseSlot(5);
        assertEquals(9, tile.buffer.position);
        tile.buffer.status = -1;
        ActionRunner.releaseSlot(5);
        assertEquals(0, tile.buffer.value);
        Job job = new Job();
        job.pending = true;
        // The job is its own handle and its own key in the display queue; with Core.state 0,
        // finishing moves it to step 1, clears pending and removes it from the queue.
        job.handle = job;
        Core.display.queue.put(job, job);
        Core.state = 0;
        ActionRunner.finishJob(job);
        assertEquals(1, job.step);
        assertFalse(job.pending || Core.display.queue.containsKey(job));
    }
}
