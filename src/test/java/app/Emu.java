package app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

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
 * runs in a JVM of its own, with record stores of its own under target/emu-home.
 */
public class Emu {

    public interface Cond {
        boolean ok() throws Exception;
    }

    private static MIDlet suite;

    private static final String HOME = System.getProperty("emu.home",
            new File("target/emu-home/" + System.nanoTime()).getAbsolutePath());

    /** Starts the suite; returns once the MIDlet is started. */
    public static void start() {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME);
        Thread t = new Thread() {
            public void run() {
                Headless.main(new String[] { "--appclassloader", "system", "--rms", "file",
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

    /** Waits up to twenty seconds for c; fails the test when it does not come. */
    public static void waitFor(Cond c) {
        long end = System.currentTimeMillis() + 20000;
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
        if (!ended()) {
            display().keyReleased(code);
        }
        sleep(60);
    }

    /** The game action keys as codes of the current canvas. */
    public static int code(int gameAction) {
        return ((Canvas) current()).getKeyCode(gameAction);
    }

    /** A field of the code, private ones too; o is the object or, for a static, its class. */
    public static Object get(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** Waits for the launcher's language picker on a first start, picks the first language. */
    public static void toLauncherMenu() {
        waitFor(new Cond() {
            public boolean ok() throws Exception {
                return ((Integer) get(Menu.class, "state")).intValue() == 2;
            }
        });
        key(-5);
        waitFor(new Cond() {
            public boolean ok() throws Exception {
                return ((Integer) get(Menu.class, "state")).intValue() == 3;
            }
        });
    }

    /**
     * Starts the suite again in a new JVM on the same record stores: runs main of c there and
     * returns what it printed. That main calls start() and exits when done.
     */
    public static String restart(Class c) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Demu.home=" + HOME,
                "-cp", System.getProperty("java.class.path"), c.getName())
                .redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        p.waitFor();
        return b.toString();
    }

    /** True once the suite has ended (notifyDestroyed). */
    public static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != suite;
    }
}
