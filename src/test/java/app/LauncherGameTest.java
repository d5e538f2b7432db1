package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class LauncherGameTest {

    @Test
    public void job7GameThatCannotStartShowsReason() throws Exception {
        Emu.start();
        Emu.toLauncherMenu();
        final Object menu = Emu.current();
        Emu.key(-4);
        Emu.key(-5);
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                return ((Integer) Emu.get(menu, "type")).intValue() > 0;
            }
        });
        assertTrue(Emu.get(menu, "t") instanceof ClassNotFoundException);
        assertSame(menu, Emu.current());
    }
}
