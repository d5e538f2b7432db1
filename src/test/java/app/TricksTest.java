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
        assertEquals(1, gr.subState);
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

    /** Job 2: start, take-off, the combo in the air, clean landing, judges' marks, ranking, retry, crash landing. */
    @Test
    public void a_tricksFromStartToMarksRankingAndRetry() throws Exception {
        final GraphScreen gr = (GraphScreen) single(8);
        takeOff(gr);
        comboAndLand(gr, true);
        assertFalse(gr.hitLimit);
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
        assertTrue(gr.hitLimit);
        assertMarks(15);
        Emu.key(-5);
        Emu.key(-5);
        GameAStartTest.waitForm(c().selectorPanel);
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
