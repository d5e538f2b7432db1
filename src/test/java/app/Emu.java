package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import wrapper.WrapperMIDlet;

/**
 * Runs the built suite (target/gamesuite.jad) in MicroEmulator inside the test JVM, with the
 * classes on the system class path, so that tests read the code's own fields. Each test class
 * runs in a JVM of its own.
 */
public class Emu {

    public interface Cond {
        boolean ok() throws Exception;
    }

    private static MIDlet suite;

    /** Starts the suite with its record stores in memory; returns once the MIDlet is started. */
    public static void start() {
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread() {
            public void run() {
                Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                        "--resizableDevice", "240", "320", "--propertiesjad", "target/gamesuite.jad",
                        "app.MainMIDlet" });
            }
        };
        t.setDaemon(true);
        t.start();
        waitFor(new Cond() {
            public boolean ok() {
                return WrapperMIDlet.getInstance() != null;
            }
        });
        suite = WrapperMIDlet.getInstance();
    }

    /** Waits up to ten seconds for c; fails the test when it does not come. */
    public static void waitFor(Cond c) {
        long end = System.currentTimeMillis() + 10000;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.ok()) {
                    return;
                }
            } catch (Throwable e) {
                last = e;
            }
            sleep(20);
        }
        throw new AssertionError("condition not met" + (last == null ? "" : ": " + last));
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(suite).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key as the device does. */
    public static void key(int code) {
        display().keyPressed(code);
        sleep(60);
        display().keyReleased(code);
        sleep(60);
    }

    /** The game action keys as codes of the current canvas. */
    public static int code(int gameAction) {
        return ((Canvas) current()).getKeyCode(gameAction);
    }

    /** True once the suite has ended (notifyDestroyed). */
    public static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != suite;
    }
}
