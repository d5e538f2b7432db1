package app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Game A's link entry: back once, then confirm hands the portal URL to the platform and the suite ends. */
public class GameALinkTest {

    @Test
    public void job7LinkConfirmHandsUrlOverAndEnds() throws Exception {
        Emu.start();
        Emu.toLauncherMenu();
        GameAStartTest.startGameA();
        final GameScreen2 c = GameAStartTest.canvas();
        Emu.key(-6);
        GameAStartTest.waitForm(c.mainMenu);
        assertNotNull(MainCanvas.portalUrl);
        GameAMenuTest.choose(c.buttons[20]);
        assertSame(c.activePanel, c.screen);
        Emu.key(-7);
        GameAStartTest.waitForm(c.mainMenu);
        GameAMenuTest.choose(c.buttons[20]);
        Emu.display().keyPressed(-6); // the suite ends at once, before a release could be sent
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Emu.ended();
            }
        });
        assertEquals(MainCanvas.portalUrl, c.pendingText);
    }
}
