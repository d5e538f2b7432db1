package app;

import static org.junit.Assert.*;

/** The keys a user presses in game A, from its main menu into an event; waits read the code's own fields. */
class GameAKeys {

    static GameScreen2 c() {
        return (GameScreen2) GMIDlet.canvas;
    }

    /** Waits up to ms for cond. */
    static void until(int ms, Emu.Cond cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Emu.sleep(20);
        }
    }

    /** Launcher -> game A -> sound prompt (no) -> main menu of the trial version, as the suite is built. */
    static void toTrialMainMenu() throws Exception {
        Emu.start();
        Emu.toLauncherMenu();
        GameAStartTest.startGameA();
        Emu.key(-7);
        GameAStartTest.waitForm(c().mainMenu);
    }

    /** The same, then the full version's paths: only test code turns the trial flag off. */
    static void toMainMenu() throws Exception {
        toTrialMainMenu();
        MainCanvas.demoEnabled = false;
    }

    /** Back (right soft key) through the menus until the main menu shows. */
    static void home() {
        for (int i = 0; i < 6 && c().screen != c().mainMenu; i++) {
            Emu.key(-7);
        }
        GameAStartTest.waitForm(c().mainMenu);
    }

    /** On form, moves the focus to item with up/down and presses fire. */
    static void pick(GameView form, UiElement item) {
        GameAStartTest.waitForm(form);
        int want = form.children.indexOf(item);
        for (int i = 0; i < 12 && form.activeItem != item; i++) {
            Emu.key(form.children.indexOf(form.activeItem) < want ? -2 : -1);
        }
        assertSame(item, form.activeItem);
        Emu.key(-5);
    }

    /** Main menu -> play -> race (buttons[9]) or tricks (buttons[8]) -> the mode button. */
    static void toMode(int event, int mode) {
        GameScreen2 c = c();
        home();
        pick(c.mainMenu, c.buttons[0]);
        pick(c.eventPanel, c.buttons[event]);
        pick(c.modePanel, c.buttons[mode]);
    }

    /** Single event: rider preview (fire), stage list (fire on stage 1); returns the started event. */
    static GameView single(int event) throws Exception {
        toMode(event, 10);
        GameAStartTest.waitForm(c().previewPanel);
        Emu.key(-5);
        pick(c().selectorPanel, (UiElement) c().selectorPanel.children.elementAt(0));
        return view();
    }

    /**
     * On the championship totals of a stage of event: each total is the saved one plus this run's
     * points; fire leaves the event, which counts the stage and the points. Returns the points.
     */
    static int leaveStage(int event, int[] saved, int points, int stage) throws Exception {
        for (int k = 0; k < 6; k++) {
            int r = GameView.rankOrder[k];
            assertEquals(String.valueOf(saved[r] + GameView.placePoints(k)), GameView.totalTexts[r]);
        }
        points += GameView.lastScore;
        Emu.key(-5);
        until(3000, new Emu.Cond() {
            public boolean ok() {
                return MainCanvas.activeView == null;
            }
        });
        assertEquals(stage + 1, GameScreen2.levelMoves[event]);
        assertEquals(points, GameScreen2.levelScore[event]);
        return points;
    }

    static GameView view() throws Exception {
        until(5000, new Emu.Cond() {
            public boolean ok() {
                return MainCanvas.activeView != null && MainCanvas.phase == 3;
            }
        });
        return MainCanvas.activeView;
    }

    /** Race: waits out the countdown, then presses fire until the take-off. */
    static void runUp(final GameScreen gs) throws Exception {
        until(5000, new Emu.Cond() {
            public boolean ok() {
                return gs.animState == 1;
            }
        });
        for (int i = 0; i < 80 && gs.animState == 1; i++) {
            Emu.key(-5);
        }
        assertTrue(gs.animState >= 2);
    }

    /** Race: waits for the result screen. */
    static void finish(final GameScreen gs) throws Exception {
        until(40000, new Emu.Cond() {
            public boolean ok() {
                return gs.subState == 2;
            }
        });
    }

    /** Turns cheat mode on ('#000*' toggles it) from the menus. */
    static void cheats() {
        if (!c().cheatOn) {
            code("000");
        }
        assertTrue(c().cheatOn);
    }

    /** Presses fire until an event runs (story pages before a championship stage). */
    static GameView startStage() throws Exception {
        for (int i = 0; i < 8 && MainCanvas.activeView == null; i++) {
            Emu.key(-5);
        }
        return view();
    }

    /** Types a debug code: '#', the digits, '*'. */
    static void code(String digits) {
        Emu.key(35);
        for (int i = 0; i < digits.length(); i++) {
            Emu.key(digits.charAt(i));
        }
        Emu.key(42);
    }
}
