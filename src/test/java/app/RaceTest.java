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

    /** countdown, run-up, obstacles and coins, finish, time breakdown, ranking, retry; then steering clear. */
    @Test
    public void a_raceFromCountdownToRankingAndRetry() throws Exception {
        final GameScreen gs = (GameScreen) single(9);
        assertTrue(gs.countdown.isPlaying()); // countdown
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

    /** debug codes: '#000*' turns cheat mode on, '#79*' opens the last stage, in the race '#55*' gives
     *  the shield (used with up) and '#56*' ends the run (on the way the rider picks up a boost); '#901*' sets the
     *  championship stage, '#89*' shows its ending. */
    @Test
    public void b_debugCodesAndPickups() throws Exception {
        final GameScreen2 c = c();
        home();
        pick(c.mainMenu, c.buttons[0]);
        pick(c.eventPanel, c.buttons[9]);
        GameAStartTest.waitForm(c.modePanel);
        cheats();
        code("79");
        until(2000, new Emu.Cond() {
            public boolean ok() {
                return GameScreen2.levelBest[2] == GameScreen2.getTileCount() - 1;
            }
        });
        pick(c.modePanel, c.buttons[10]);
        GameAStartTest.waitForm(c.previewPanel);
        Emu.key(-5);
        pick(c.selectorPanel, (UiElement) c.selectorPanel.children.elementAt(1));
        final GameScreen gs = (GameScreen) view();
        assertEquals(1, GameView.currentLevel);
        code("55"); // during the countdown
        until(2000, new Emu.Cond() {
            public boolean ok() {
                return gs.flags == 0x40;
            }
        });
        c.keyPressed(-1); // up held through the run-up: the shield is used on the first riding frame
        runUp(gs);
        useItem(gs);
        assertTrue(gs.shieldUntil > (gs.progress >> 16) / 16 + 100); // the shield
        until(30000, new Emu.Cond() {
            public boolean ok() {
                return gs.flags == 0x20; // the boost picked up on the way
            }
        });
        useItem(gs);
        assertTrue(gs.boostUntil > (gs.progress >> 16) / 16 + 100);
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
        home();
        code("901"); // '#9' and a stage number: the championship goes to that stage
        until(2000, new Emu.Cond() {
            public boolean ok() {
                return GameScreen2.levelMoves[2] == 0;
            }
        });
        code("89"); // the championship's ending
        GameAStartTest.waitForm(c.endingPanel);
    }

    /** the pause soft key and the platform's pause open the pause menu: resume, options, help, restart,
     *  quit after confirmation. */
    @Test
    public void c_pauseMenu() throws Exception {
        final GameScreen2 c = c();
        final GameScreen gs = (GameScreen) single(9);
        runUp(gs);
        Emu.key(-6);
        GameAStartTest.waitForm(c.pauseMenu);
        final int t = GameView.currentTime;
        Emu.sleep(300);
        assertEquals(t, GameView.currentTime); // the clock stands
        pick(c.pauseMenu, c.buttons[17]); // resume
        until(2000, new Emu.Cond() {
            public boolean ok() {
                return MainCanvas.phase == 3 && GameView.currentTime > t;
            }
        });
        assertSame(gs, MainCanvas.activeView);
        c.hideNotify(); // the platform's pause (a call coming in)
        c.showNotify();
        GameAStartTest.waitForm(c.pauseMenu);
        pick(c.pauseMenu, c.optionsItem); // options
        GameAStartTest.waitForm(c.gameOptionsMenu);
        Emu.key(-7);
        GameAStartTest.waitForm(c.pauseMenu);
        pick(c.pauseMenu, c.helpItem);
        until(2000, new Emu.Cond() {
            public boolean ok() {
                return c.screen != c.pauseMenu;
            }
        });
        Emu.key(-7);
        GameAStartTest.waitForm(c.pauseMenu);
        pick(c.pauseMenu, c.buttons[4]); // restart
        GameScreen again = (GameScreen) view();
        assertNotSame(gs, again);
        assertEquals(0, again.progress);
        Emu.key(-6);
        pick(c.pauseMenu, c.buttons[16]); // quit
        until(2000, new Emu.Cond() {
            public boolean ok() {
                return c.screen != null && c.screen.okItem == c.buttons[18];
            }
        });
        Emu.key(-5); // confirm
        GameAStartTest.waitForm(c.mainMenu);
        assertEquals(3, GameView.exitCode);
        assertNull(MainCanvas.activeView);
    }

    /** two players race in turn: a player card before each run, each player's time in the ranking. */
    @Test
    public void d_multiplayerTwoPlayers() throws Exception {
        final GameScreen2 c = c();
        home();
        cheats();
        toMode(9, 11);
        GameAStartTest.waitForm(c.rowPanel);
        Emu.key(-4); // player one: first rider
        Emu.key(-2);
        Emu.key(-4); // player two: first rider
        pick(c.rowPanel, c.okItem);
        pick(c.selectorPanel, (UiElement) c.selectorPanel.children.elementAt(0));
        final GameScreen gs = (GameScreen) view();
        assertEquals(2, GameScreen2.playerCount);
        for (int p = 0; p < 2; p++) {
            assertEquals(5, gs.subState); // the player card
            assertEquals(MainCanvas.strings[47] + " " + (p + 1), gs.playerTitle);
            Emu.key(-5);
            code("56");
            finish(gs);
            assertEquals(gs.score, GameScreen2.playerScores[p]);
            Emu.key(-5);
        }
        assertEquals(3, gs.subState);
        assertEquals(2, GameView.rankCount);
        for (int p = 0; p < 2; p++) {
            assertEquals(MainCanvas.strings[47] + " " + (p + 1), GameView.rankNames[p]);
            assertEquals(GameScreen2.playerScores[p], GameView.rankScores[p]);
            assertEquals(String.valueOf(GameScreen2.playerScores[p]), GameView.rankTexts[p]);
        }
        assertTrue(GameView.rankScores[GameView.rankOrder[0]] <= GameView.rankScores[GameView.rankOrder[1]]);
        Emu.key(-5);
        GameAStartTest.waitForm(c.mainMenu);
    }

    /** a race championship: tutorial bubbles on the first stage, each stage adds place points and shows
     *  the totals, the next stage starts from the championship menu, the last one ends it with a high score. */
    @Test
    public void e_championship() throws Exception {
        final GameScreen2 c = c();
        home();
        cheats();
        toMode(9, 13);
        GameAStartTest.waitForm(c.previewPanel);
        Emu.key(-5);
        final GameScreen gs = (GameScreen) startStage();
        assertEquals(1, gs.state); // hints on, first stage: the tutorial
        bubble(5, 0);
        runUp(gs);
        bubble(5, 1);
        hold(-3, new Emu.Cond() {
            public boolean ok() {
                return (gs.sideHits & 2) != 0;
            }
        });
        hold(-4, new Emu.Cond() {
            public boolean ok() {
                return gs.state == 4;
            }
        });
        bubble(5, 2);
        until(1000, new Emu.Cond() {
            public boolean ok() {
                return gs.state == 0;
            }
        });
        final int raceStart = GameView.frameCounter;
        int points = 0;
        for (int stage = 0; stage < GameScreen2.getTileCount(); stage++) {
            GameScreen run = stage == 0 ? gs : (GameScreen) startStage();
            if (stage == 1) { // quit the stage; the championship menu offers to go on with it
                Emu.key(-6);
                pick(c.pauseMenu, c.buttons[16]);
                Emu.key(-5);
                toMode(9, 13);
                pick(c.championshipPanel, c.resumeItem);
                run = (GameScreen) startStage();
            }
            assertEquals(stage, GameView.currentLevel);
            assertEquals(0, run.state);
            int[] saved = (int[]) GameScreen2.levelSlots[2].clone();
            code("56");
            finish(run);
            if (stage == 0) { // the computer riders' times divide by the frames of the race, not of the tutorial
                assertTrue(run.markTime <= GameView.frameCounter - raceStart + 2);
            }
            Emu.key(-5);
            assertRanking(run.selected, run.score, 1);
            Emu.key(-5);
            assertEquals(4, run.subState); // the championship totals
            points = leaveStage(2, saved, points, stage);
        }
        GameAStartTest.waitForm(c.endingPanel); // the ending
        boolean entered = false;
        for (int k = 0; k < 3; k++) {
            entered |= GameScreen2.highScores[2][k] == points && c.names[c.activeIndex].equals(GameScreen2.highScoreNames[2][k]);
        }
        assertEquals(points >= 20, entered); // the lowest high score is 20
        for (int i = 0; i < 6 && c.screen != c.mainMenu; i++) {
            Emu.key(-5);
        }
        GameAStartTest.waitForm(c.mainMenu);
    }

    /** Waits for tutorial bubble (group, step) and closes it with fire. */
    static void bubble(final int group, final int step) throws Exception {
        until(10000, new Emu.Cond() {
            public boolean ok() {
                return GameView.activeBubble == GameView.findSlot(group, step, 0);
            }
        });
        Emu.key(-5);
        assertEquals(-1, GameView.activeBubble);
    }

    /** Holds key until cond. */
    static void hold(int key, Emu.Cond cond) throws Exception {
        c().keyPressed(key);
        until(3000, cond);
        c().keyReleased(key);
    }

    /** Race: holds up until the picked-up item is used. */
    static void useItem(final GameScreen gs) throws Exception {
        hold(-1, new Emu.Cond() {
            public boolean ok() {
                return gs.flags == 0;
            }
        });
    }

    /** The ranking holds the six riders sorted by time (dir 1) or points (-1), the player's place in playerPlace. */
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
                assertEquals(k, GameView.playerPlace);
                assertEquals(GameView.placePoints(k), GameView.lastScore);
            }
        }
    }
}
