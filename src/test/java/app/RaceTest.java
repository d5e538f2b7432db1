package app;

import static app.GameAKeys.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game A's race (GameScreen) played from the main menu with the keys a user presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    @BeforeClass
    public static void start() throws Exception {
        toMainMenu();
    }

    /** Job 1: countdown, run-up, obstacles and coins, finish, time breakdown, ranking, retry; then steering clear. */
    @Test
    public void a_raceFromCountdownToRankingAndRetry() throws Exception {
        final GameScreen gs = (GameScreen) single(9);
        assertTrue(gs.gauge.isPlaying()); // countdown
        runUp(gs);
        until(20000, new Emu.Cond() {
            public boolean ok() {
                return gs.animState == 7; // a fall: two seconds blinking before riding on
            }
        });
        assertTrue(gs.slots[1] > GameView.currentTime);
        finish(gs);
        // riding straight hits obstacles and coins
        assertTrue(gs.misses > 0);
        assertTrue(gs.bonusCount > 0);
        int time = gs.elapsed / 1000;
        assertEquals(23, GameView.resultIcons[0]);
        assertEquals(String.valueOf(time), GameView.resultTexts[0]);
        assertEquals(29, GameView.resultIcons[GameView.resultCount - 1]);
        assertEquals(String.valueOf(gs.score), GameView.resultTexts[GameView.resultCount - 1]);
        Emu.key(-5);
        assertEquals(3, gs.subState);
        assertRanking(gs.selected, gs.score, 1);
        // retry from the ranking: a new run, and this time steer right past every obstacle
        Emu.key(-7);
        assertEquals(0, gs.subState);
        assertEquals(0, gs.misses);
        runUp(gs);
        c().keyPressed(-4);
        until(3000, new Emu.Cond() {
            public boolean ok() {
                return gs.tilt == 50 << 16;
            }
        });
        finish(gs);
        c().keyReleased(-4);
        assertEquals(0, GameView.keyMask);
        assertEquals(0, gs.misses);
        assertEquals(25, GameView.resultIcons[1]); // clean run: five seconds off
        assertEquals(Math.max(0, gs.elapsed / 1000 - 5), gs.score);
        Emu.key(-5);
        Emu.key(-5);
        GameAStartTest.waitForm(c().selectorPanel); // a single event goes back to the stage list
        assertNull(MainCanvas.activeView);
    }

    /** Job 7: debug codes: '#000*' turns cheat mode on, '#79*' opens the last stage, in the race '#55*' gives
     *  the shield (used with up) and '#56*' ends the run; on the way the rider picks up a boost. */
    @Test
    public void b_debugCodesAndPickups() throws Exception {
        final GameScreen2 c = c();
        home();
        pick(c.mainMenu, c.buttons[0]);
        pick(c.statusPanel, c.buttons[9]);
        GameAStartTest.waitForm(c.levelPanel);
        if (!c.demoOn) {
            code("000");
        }
        assertTrue(c.demoOn);
        code("79");
        until(2000, new Emu.Cond() {
            public boolean ok() {
                return GameScreen2.levelBest[2] == GameScreen2.getTileCount() - 1;
            }
        });
        pick(c.levelPanel, c.buttons[10]);
        GameAStartTest.waitForm(c.previewPanel);
        Emu.key(-5);
        pick(c.selectorPanel, (UiElement) c.selectorPanel.children.elementAt(1));
        final GameScreen gs = (GameScreen) view();
        assertEquals(1, GameView.currentLevel);
        runUp(gs);
        code("55");
        until(2000, new Emu.Cond() {
            public boolean ok() {
                return gs.flags == 0x40;
            }
        });
        useItem(gs);
        assertTrue(gs.hitTimeB > (gs.progress >> 16) / 16 + 100); // the shield
        until(30000, new Emu.Cond() {
            public boolean ok() {
                return gs.flags == 0x20; // the boost picked up on the way
            }
        });
        useItem(gs);
        assertTrue(gs.hitTimeA > (gs.progress >> 16) / 16 + 100);
        until(10000, new Emu.Cond() {
            public boolean ok() {
                return (gs.progress >> 16) / 16 > 46;
            }
        });
        assertEquals(0, gs.misses); // the shield kept every obstacle off
        code("56");
        finish(gs);
        assertEquals(25, GameView.resultIcons[1]);
        Emu.key(-5);
        Emu.key(-5);
        GameAStartTest.waitForm(c.selectorPanel);
    }

    /** Race: holds up until the picked-up item is used. */
    static void useItem(final GameScreen gs) throws Exception {
        c().keyPressed(-1);
        until(2000, new Emu.Cond() {
            public boolean ok() {
                return gs.flags == 0;
            }
        });
        c().keyReleased(-1);
    }

    /** The ranking holds the six riders sorted by time (dir 1) or points (-1), the player's place in roundCount. */
    static void assertRanking(int player, int score, int dir) {
        assertEquals(6, GameView.rankCount);
        assertEquals(score, GameView.rankScores[player]);
        for (int k = 0; k < 6; k++) {
            int r = GameView.rankOrder[k];
            assertEquals(String.valueOf(GameView.rankScores[r]), GameView.rankTexts[r]);
            if (k > 0) {
                assertTrue(dir * GameView.rankScores[r] >= dir * GameView.rankScores[GameView.rankOrder[k - 1]]);
            }
            if (r == player) {
                assertEquals(k, GameView.roundCount);
                assertEquals(GameView.slotValue(k), GameView.lastScore);
            }
        }
    }
}
