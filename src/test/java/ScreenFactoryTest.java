/*
 * Checks how ActionRunner maps negative action ids to screens, along with a few runner-level
 * actions. The runner has an empty screen stack, and Core holds a new program and modules with a
 * config. setUp rebuilds this state before each test, while tests that need Core.readers or the
 * display handler set them themselves. applyFlagAction is private and is called through
 * reflection.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScreenFactoryTest {
    private ActionRunner runner;

    @Before
    public void setUp() {
        runner = new ActionRunner(0, 0);
        runner.screens = new ScreenStack();
        Core.program = new ShaderProgram();
        Core.modules = new Modules();
        Core.modules.config = new Config();
        org.microemu.device.DeviceFactory.setDevice(new org.microemu.device.j2se.J2SEDevice());
        Core.display.frame = new MainCanvas();
    }

    @Test
    public void createScreenBuildsOneScreenPerAction() {
        // Action -72 builds confirm screen 26, whose yes and no answers run actions -103 and -97.
        ConfirmScreen quit = (ConfirmScreen) ActionRunner.createScreen(-72, runner);
        assertEquals(26, quit.id);
        assertEquals(-103, quit.yesAction);
        assertEquals(-97, quit.noAction);
        assertTrue(ActionRunner.createScreen(-71, runner) instanceof InfoScreen);
        // Action -45 gives an idle task with duration 3000.
        assertEquals(3000, ((IdleTask) ActionRunner.createScreen(-45, runner)).duration);
        assertTrue(ActionRunner.createScreen(-3, runner) instanceof QueueTask);
    }

    @Test
    public void createScreenChoosesByProgramKind() {
        // The same id -10 gives an OpenTask for program kind 0 and a CloseTask for kind 1.
        assertTrue(ActionRunner.createScreen(-10, runner) instanceof OpenTask);
        Core.program.kind = 1;
        assertTrue(ActionRunner.createScreen(-10, runner) instanceof CloseTask);
    }

    @Test
    public void createScreenHandsOtherIdsToBuildScreen() {
        // Ids that createScreen does not handle itself go to buildScreen; an id that neither
        // method knows gives null.
        assertEquals(16, ActionRunner.createScreen(-63, runner).id);
        assertEquals(17, ActionRunner.createScreen(-62, runner).id);
        assertEquals(-70, ((ConfirmScreen) ActionRunner.createScreen(-68, runner)).yesAction);
        assertNull(ActionRunner.createScreen(-200, runner));
    }

    @Test
    public void lookupSlotReadsTheHashedSlot() {
        runner.title = new ByteBuffer("ab".getBytes(), 1);
        runner.subtitle = new ByteBuffer(3, 1, 3);
        runner.subtitle.count = 3;
        runner.subtitle.values = new int[] {10, 20, 30};
        // The expected slot is the hash of key 5 and the title, taken modulo the subtitle's count
        // of 3, so the result must be values[slot].
        int slot = Core.hash(5, runner.title) % 3;
        assertEquals(runner.subtitle.values[slot], ActionRunner.lookupSlot(5, runner));
    }

    @Test
    public void runAudioTaskHandsTheTaskToTheDisplay() {
        AudioTask task = new AudioTask();
        DataPack pack = new DataPack();
        pack.items = new Object[] {task};
        runner.asset = new AssetHandle();
        runner.asset.pack = pack;
        DisplayHandler handler = new DisplayHandler();
        Core.display.handler = handler;
        // The task is the first item of the asset's pack, and running it leaves it as the display
        // handler's pending task.
        ActionRunner.runAudioTask(true, runner);
        assertSame(task, handler.pending);
    }

    @Test
    public void setEnabledReleasesTheResourceWhenTurnedOff() {
        DataPack pack = new DataPack();
        pack.state = 6;
        runner.profile = new Profile();
        runner.profile.resource = pack;
        // Enabling leaves the profile resource's state at 6, and disabling resets it to 0.
        ActionRunner.setEnabled(true, runner);
        assertTrue(runner.active);
        assertEquals(6, pack.state);
        ActionRunner.setEnabled(false, runner);
        assertFalse(runner.active);
        assertEquals(0, pack.state);
    }

    @Test
    public void flagActionOpensTheScreenOfTheLinkState() throws Exception {
        java.lang.reflect.Method apply = ActionRunner.class.getDeclaredMethod("applyFlagAction", ShaderProgram.class, ActionRunner.class);
        apply.setAccessible(true);
        Core.readers.put(new Integer(20), new ByteReader());
        Core.readers.put(new Integer(22), new ByteReader());
        Core.program.linked = true;
        apply.invoke(null, Core.program, runner);
        // A linked program leaves a RetryTask on top of the stack, and an unlinked one leaves an
        // OpenTask.
        assertTrue(ActionRunner.top(runner.screens) instanceof RetryTask);
        Core.program.linked = false;
        apply.invoke(null, Core.program, runner);
        assertTrue(ActionRunner.top(runner.screens) instanceof OpenTask);
    }

    @Test
    public void delegateStateSetsTheGate() {
        ActionRunner.delegateState(15, true, runner);
        // Gate 15 follows the boolean passed in, open for true and closed for false.
        assertTrue(Core.getGates()[15].open);
        ActionRunner.delegateState(15, false, runner);
        assertFalse(Core.getGates()[15].open);
    }
}
