package wrapper;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A game of the suite: the suite's one MIDlet hands its life-cycle calls on to it.
 */
public interface Wrapped {

    void startApp() throws MIDletStateChangeException;

    void pauseApp();

    void destroyApp(boolean unconditional);
}
