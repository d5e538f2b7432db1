package wrapper;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The suite's one MIDlet: it shows the launcher menu, then starts a game in its place and hands
 * the life-cycle calls and the platform services on to it.
 */
public abstract class WrapperMIDlet extends MIDlet {

    /** The games by launcher menu index. */
    private static final String[] GAMES = { "app.GMIDlet", "app.menu.GMIDlet" };

    private static WrapperMIDlet instance;

    private Wrapped game;

    public WrapperMIDlet() {
        instance = this;
    }

    public static WrapperMIDlet getInstance() {
        return instance;
    }

    protected void startApp() throws MIDletStateChangeException {
        if (game != null) {
            game.startApp();
        }
    }

    protected void pauseApp() {
        if (game != null) {
            game.pauseApp();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.destroyApp(unconditional);
        }
    }

    /**
     * Creates and starts the game at the launcher's menu index. A game that cannot be started is
     * reported on the launcher's error overlay.
     */
    public void executeMIDlet(int index) {
        try {
            Wrapped w = (Wrapped) Class.forName(GAMES[index]).newInstance();
            game = w;
            w.startApp();
            releaseMenu();
        } catch (Throwable t) {
            game = null;
            executionException(index + 1, t);
        }
    }

    /** A game has ended: nothing leads back to the launcher, so the suite ends with it. */
    public void handleNotifyDestroyed() {
        destroyApp(true);
        notifyDestroyed();
    }

    public boolean handlePlatformRequest(String url) throws ConnectionNotFoundException {
        return platformRequest(url);
    }

    public String handleGetAppProperty(String key) {
        return getAppProperty(key);
    }

    protected abstract void executionException(int type, Throwable t);

    protected abstract void msg(int type, String t);

    public abstract void releaseMenu();
}
