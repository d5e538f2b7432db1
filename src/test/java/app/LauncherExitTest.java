/*
 * Opens the launcher's exit page (state 101) with key -7, backs out to the menu (state 3), reopens
 * it and confirms with -5, then expects the suite to end with no URL call running.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class LauncherExitTest {

    @Test
    public void job6ExitPageBackThenConfirmEndsSuite() throws Exception {
        Emu.start();
        Emu.toLauncherMenu();
        Emu.key(-7);
        LauncherTest.waitState(101);
        Emu.key(-7);
        LauncherTest.waitState(3);
        Emu.key(-7);
        LauncherTest.waitState(101);
        Emu.key(-5);
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Emu.ended();
            }
        });
        assertFalse(MainMIDlet.callURLrunnning);
    }
}
