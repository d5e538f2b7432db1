package app;

import static org.junit.Assert.*;

import org.junit.Test;

import wrapper.WrapperMIDlet;

public class LauncherGameTest {

    /** The hand-over itself is the first step of each game's start test. */
    @Test
    public void job7GameThatCannotStartShowsReason() throws Exception {
        Emu.start();
        Emu.toLauncherMenu();
        final Object menu = Emu.current();
        WrapperMIDlet.getInstance().executeMIDlet(2); // no game has this index
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                return ((Integer) Emu.get(menu, "type")).intValue() > 0;
            }
        });
        assertTrue(Emu.get(menu, "t") instanceof ArrayIndexOutOfBoundsException);
        assertSame(menu, Emu.current());
    }
}
