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
