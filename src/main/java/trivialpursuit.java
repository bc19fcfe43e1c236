// The game's MIDlet: a browser launch asked before quitting is made as it is destroyed.
import javax.microedition.midlet.MIDlet;

public class trivialpursuit extends MIDlet {
    public boolean pendingLaunch;
    public String pendingUrl;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (pendingLaunch) {
            pendingLaunch = false;
            try {
                platformRequest(pendingUrl);
            } catch (Exception e) {
            }
        }
    }
}
