package app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The built suite is the trial version: game A's gate shows the full version's message and link. */
public class GameATrialTest {

    static GameScreen2 c() {
        return GameAStartTest.canvas();
    }

    /** The trial message with its link is shown. */
    static void trialShown() {
        GameAStartTest.waitForm(c().activePanel);
        assertEquals(MainCanvas.demoUrls[MainCanvas.langIndex], c().pendingText);
        assertNull(MainCanvas.activeView);
    }

    @Test
    public void trialGateHoldsFromTheLauncher() throws Exception {
        GameAKeys.toTrialMainMenu();
        assertTrue(MainCanvas.demoEnabled);
        GameAMenuTest.choose(c().buttons[2]);
        boolean demo = false;
        for (int i = 0; i < c().screen.children.size(); i++) {
            demo |= "DEMO".equals(GameAMenuTest.row(c().screen, i).content);
        }
        assertTrue(demo);
        // tricks: single event, multiplayer, free run
        for (int mode = 10; mode <= 12; mode++) {
            GameAKeys.toMode(8, mode);
            trialShown();
        }
        // a championship stops after its third stage
        GameScreen2.levelTries[1] = 1;
        GameScreen2.levelMoves[1] = 3;
        GameAKeys.toMode(8, 13);
        GameAKeys.pick(c().championshipPanel, c().resumeItem);
        trialShown();
        Emu.display().keyPressed(-6); // the link: the suite ends at once
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Emu.ended();
            }
        });
    }
}
