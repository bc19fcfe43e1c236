// The game's MIDlet: it sets up the globals and modules, opens the first screens and shows the canvas; it saves and
// stops its sounds when paused or destroyed, and a browser launch asked before quitting is made as it is destroyed.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class trivialpursuit extends MIDlet {
    public boolean pendingLaunch;
    public String pendingUrl;

    protected void startApp() {
        // Built only on the first start. A resume after a pause only sets the display again.
        if (Core.midlet == null) {
            Core.midlet = this;
            MainCanvas canvas = new MainCanvas();
            // Set before the thread starts, since its loop runs only while this frame is on the
            // display.
            Core.display.frame = canvas;
            // tick casts this to DisplayHandler.
            Core.display.handler = new DisplayHandler();
            for (int i = 0; i < Core.soundSlots.length; i++) {
                Core.soundSlots[i] = new Tile();
                Core.soundSlots[i].buffer = new Buffer();
            }
            // the profiles (a choice per category; the first is the player's), and the sound the scene's runner starts
            Core.registry.choices = new Profile[6];
            // Six profiles, each with its own record counter and six branches.
            for (int i = 0; i < 6; i++) {
                Profile profile = new Profile();
                profile.data = new ProfileData();
                profile.stats = new Stats();
                profile.stats.records = new Counter();
                profile.branches = new Branch[6];
                Core.registry.choices[i] = profile;
            }
            Core.profile = Core.registry.choices[0];
            AssetHandle asset = new AssetHandle();
            asset.pack = new DataPack();
            asset.pack.items = new Object[] {new AudioTask()};
            Core.scene.runner = new ActionRunner(asset);
            Modules modules = new Modules();
            Core.modules = modules;
            modules.main = new ActionRunner(0);
            // The main runner needs its stack and layer before the first handle call.
            modules.main.screens = new ScreenStack();
            modules.main.layer = new ScreenLayer();
            modules.player = new ActionRunner(4);
            modules.saves = new ActionRunner(10);
            Core.game.runner = new ActionRunner(1);
            modules.config = new Config();
            modules.config.baseUrl = Core.text("");
            modules.toggle = new Toggle();
            modules.toggle.state = 1; // the sound is on from the start
            // the quick game's seats: a person, and the computer at its first level
            modules.setup = new GameSetup(0, 0, 0, 0);
            // start() hands this runner to the board scene.
            modules.setup.owner = modules.player;
            modules.setup.enabled[0] = 1;
            // Seats 2 and 3 stay 0, so start() skips them.
            modules.setup.enabled[1] = 2;
            modules.setup.levels[1] = 1;
            Core.ui.main = new MainView();
            ActionRunner.handle(-107, modules.main);
            // Started last, once everything tick reads is in place.
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(Core.display.frame);
    }

    protected void pauseApp() {
        // Uses the same lock as the canvas's synchronized tick, paint and key methods, so a pause
        // never runs in the middle of one.
        synchronized (Core.display.frame) {
            ActionRunner.handle(-98, Core.modules.main);
            ActionRunner.stopScores();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // Modules exist only after startApp, and pauseApp locks on the frame set there.
        if (Core.modules != null) {
            pauseApp();
        }
        if (pendingLaunch) {
            // Cleared first so the launch is made only once; a failed request is dropped.
            pendingLaunch = false;
            try {
                platformRequest(pendingUrl);
            } catch (Exception e) {
            }
        }
    }
}
