package app;

import static app.GameAKeys.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game A's trick event (GraphScreen) played from the main menu with the keys a user presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TricksTest {

    @BeforeClass
    public static void start() throws Exception {
        toMainMenu();
    }

    /** From the start gate to the take-off: waits for the gate, presses right, waits until airborne. */
    static void takeOff(final GraphScreen gr) throws Exception {
        until(5000, new Emu.Cond() {
            public boolean ok() {
                return GameView.currentTime - gr.nextTick >= 2500 && gr.state == 0;
            }
        });
        Emu.key(-4);
        until(15000, new Emu.Cond() {
            public boolean ok() {
                return gr.subState == 2;
            }
        });
    }

    /** Keys the level's combo in the air (keypad digits), then holds fire until the rider is down. */
    static void comboAndLand(final GraphScreen gr, boolean holdFire) throws Exception {
        byte[] combo = GameView.levelAnswers[GameView.currentLevel];
        for (int i = 0; i < combo.length; i++) {
            final int n = i + 1;
            until(3000, new Emu.Cond() {
                public boolean ok() {
                    return gr.inputLen == gr.trailLen; // the last trick has started
                }
            });
            Emu.key('0' + combo[i]);
            until(1000, new Emu.Cond() {
                public boolean ok() {
                    return gr.trailLen == n;
                }
            });
        }
        if (holdFire) {
            c().keyPressed(-5);
        }
        until(15000, new Emu.Cond() {
            public boolean ok() {
                return gr.subState >= 4;
            }
        });
        c().keyReleased(-5);
        until(15000, new Emu.Cond() {
            public boolean ok() {
                return gr.state == 2;
            }
        });
    }

    /** start, take-off, the combo in the air, clean landing, judges' marks, ranking, retry, crash landing. */
    @Test
    public void a_tricksFromStartToMarksRankingAndRetry() throws Exception {
        final GraphScreen gr = (GraphScreen) single(8);
        takeOff(gr);
        comboAndLand(gr, true);
        assertFalse(gr.crashed);
        assertEquals(GameView.levelAnswers[GameView.currentLevel].length, gr.trailLen);
        assertTrue(GraphScreen.trailCorrect[gr.trailLen - 1]);
        assertMarks(30);
        Emu.key(-5);
        assertEquals(3, gr.state);
        RaceTest.assertRanking(gr.selectedIndex, GraphScreen.totalScore, -1);
        // retry, and this time land without holding fire: a crash
        Emu.key(-7);
        assertEquals(0, gr.state);
        assertEquals(0, gr.trailLen);
        takeOff(gr);
        comboAndLand(gr, false);
        assertTrue(gr.crashed);
        assertMarks(15);
        Emu.key(-5);
        Emu.key(-5);
        GameAStartTest.waitForm(c().selectorPanel);
    }

    /** a trick championship: the tutorial's bubbles and keys on the first stage, points and totals per
     *  stage, the next stage from the championship menu, the ending after the last. */
    @Test
    public void b_championship() throws Exception {
        final GameScreen2 c = c();
        toMode(8, 13);
        GameAStartTest.waitForm(c.previewPanel);
        Emu.key(-5);
        final GraphScreen gr = (GraphScreen) startStage();
        assertEquals(1, gr.phase); // hints on, first stage: the tutorial
        RaceTest.bubble(4, 0);
        Emu.key(-4); // start
        int[] steps = {1, 2, 3, 4, 6, 7};
        int[] keys = {-3, -1, -2, -2, -4, -5}; // left, up, down, down, right: a trick each; fire to land
        for (int i = 0; i < steps.length; i++) {
            RaceTest.bubble(4, steps[i]);
            Emu.key(keys[i]);
        }
        RaceTest.bubble(4, 8);
        until(15000, new Emu.Cond() {
            public boolean ok() {
                return gr.state == 2;
            }
        });
        assertFalse(gr.crashed); // the tutorial ends in a clean landing
        int points = 0;
        for (int stage = 0; stage < GameScreen2.getTileCount(); stage++) {
            GraphScreen run = stage == 0 ? gr : (GraphScreen) startStage();
            assertEquals(stage, GameView.currentLevel);
            if (stage > 0) {
                takeOff(run);
                comboAndLand(run, true);
            }
            int[] saved = (int[]) GameScreen2.levelSlots[1].clone();
            Emu.key(-5);
            RaceTest.assertRanking(run.selectedIndex, GraphScreen.totalScore, -1);
            Emu.key(-5);
            assertEquals(4, run.state); // the championship totals
            points = leaveStage(1, saved, points, stage);
        }
        GameAStartTest.waitForm(c.endingPanel); // the ending
        for (int i = 0; i < 6 && c.screen != c.mainMenu; i++) {
            Emu.key(-5);
        }
        GameAStartTest.waitForm(c.mainMenu);
    }

    /** three players jump in turn: a player card before each run, each player's marks in the ranking. */
    @Test
    public void c_multiplayerThreePlayers() throws Exception {
        final GameScreen2 c = c();
        toMode(8, 11);
        GameAStartTest.waitForm(c.rowPanel);
        for (int p = 0; p < 3; p++) {
            Emu.key(-4); // player p+1: first rider
            Emu.key(-2);
        }
        pick(c.rowPanel, c.okItem);
        final GraphScreen gr = (GraphScreen) view();
        assertEquals(3, GameScreen2.playerCount);
        for (int p = 0; p < 3; p++) {
            assertEquals(5, gr.state); // the player card
            assertEquals(MainCanvas.strings[47] + " " + (p + 1), gr.label);
            Emu.key(-5);
            takeOff(gr);
            comboAndLand(gr, p != 1);
            assertEquals(GraphScreen.totalScore, GameScreen2.playerScores[p]);
            Emu.key(-5);
        }
        assertEquals(3, gr.state);
        assertEquals(3, GameView.rankCount);
        for (int p = 0; p < 3; p++) {
            assertEquals(MainCanvas.strings[47] + " " + (p + 1), GameView.rankNames[p]);
            assertEquals(GameScreen2.playerScores[p], GameView.rankScores[p]);
        }
        assertTrue(GameView.rankScores[GameView.rankOrder[0]] >= GameView.rankScores[GameView.rankOrder[2]]);
        Emu.key(-5);
        GameAStartTest.waitForm(c.mainMenu);
    }

    /** free mode: no target combo, the tricks keyed score by themselves; the run ends in the main menu. */
    @Test
    public void d_freeMode() throws Exception {
        final GameScreen2 c = c();
        toMode(8, 12);
        GameAStartTest.waitForm(c.previewPanel);
        Emu.key(-5);
        final GraphScreen gr = (GraphScreen) view();
        assertEquals(0, gr.answerCount);
        takeOff(gr);
        comboAndLand(gr, true); // up, left, right: three tricks of ten
        assertFalse(gr.crashed);
        assertMarks(30);
        Emu.key(-5);
        Emu.key(-5);
        GameAStartTest.waitForm(c.mainMenu);
    }

    /** Three judges mark 90 to 110 % of mark; the total is their sum. */
    static void assertMarks(int mark) {
        int total = 0;
        for (int i = 0; i < 3; i++) {
            int s = GraphScreen.scores[i];
            assertTrue(s + " of " + mark, s >= mark * 90 / 100 && s <= mark * 110 / 100);
            assertEquals(String.valueOf(s), GraphScreen.scoreTexts[i]);
            total += s;
        }
        assertEquals(total, GraphScreen.totalScore);
    }
}
