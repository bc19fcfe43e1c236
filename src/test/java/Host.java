import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

// Test helpers: calls to ActionRunner's private statics, and MicroEmulator's headless device and emulator.
public class Host {
    /**
     * Takes the first declared method with that name and argument count. Overloads of the same
     * arity are picked in reflection order, which is unspecified. Only static methods can be
     * called, since the target is null.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : ActionRunner.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // The MIDlet started afresh (the statics a new VM would have); returns its canvas.
    static MainCanvas start() {
        // These statics survive between tests and are cleared so that startApp runs as a first
        // launch.
        Core.midlet = null;
        Core.session = null;
        Core.activeScreen = null;
        Core.scene.keyHandler = null;
        new trivialpursuit().startApp();
        return Core.display.frame;
    }

    // Presses and releases each key on the canvas.
    static void press(MainCanvas canvas, int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        }
    }

    // Ticks the game until the person's turn waits on the step (4: the chosen route, 9: the question).
    static void waitFor(MainCanvas canvas, int step) throws Exception {
        // Gives up after 500 ticks 10 ms apart. The turn must belong to slot 0 and carry no
        // result, and on step 4 a route must already be chosen.
        for (int i = 0; i < 500; i++) {
            canvas.tick();
            Entity entity = canvas.entity;
            if (entity != null && entity.stepIndex == step && Core.session.activeSlot == 0
                    && Core.forEntity(entity).resultCode == 0 && (step != 4 || Core.session.selectedRoute >= 0)) {
                return;
            }
            Thread.sleep(10);
        }
        org.junit.Assert.fail("the game never waited on step " + step);
    }

    // MicroEmulator's default device, as its headless start sets it up.
    static void device() throws Exception {
        // The emulator is a private field of Headless, so it is read by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        ((Common) field.get(new Headless())).initParams(new java.util.ArrayList(),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    // An emulator that keeps the record stores in stores, with no app properties and no browser.
    static MicroEmulator emulator(final RecordStoreManager stores) {
        return new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return stores;
            }
            public Launcher getLauncher() {
                return null;
            }
            public String getAppProperty(String key) {
                return null;
            }
            public java.io.InputStream getResourceAsStream(String name) {
                return null;
            }
            public void notifyDestroyed(MIDletContext context) {}
            public void destroyMIDletContext(MIDletContext context) {}
            public int checkPermission(String permission) {
                return 1;
            }
            // Always answers false, so no request ever launches a browser.
            public boolean platformRequest(String url) {
                return false;
            }
        };
    }
}
