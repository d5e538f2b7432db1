package app;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game A's menu jobs, one after another from its main menu in one run of the suite. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameAMenuTest {

    static GameScreen2 c() {
        return GameAStartTest.canvas();
    }

    /** Moves the focus of the shown form onto item and fires it. */
    static void choose(UiElement item) {
        GameView form = c().screen;
        for (int i = 0; i < 12 && form.activeItem != item; i++) {
            Emu.key(form.children.indexOf(item) < form.children.indexOf(form.activeItem) ? -1 : -2);
        }
        assertSame(item, form.activeItem);
        Emu.key(-5);
    }

    static void show(GameView form) {
        GameAStartTest.waitForm(form);
    }

    /** From the main menu: starts the event, checks it runs, quits it from the pause menu. */
    static void playAndQuit(Class event) {
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return MainCanvas.phase == 3 && MainCanvas.activeView != null;
            }
        });
        assertSame(event, MainCanvas.activeView.getClass());
        final int frames = GameView.frameCounter;
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return GameView.frameCounter > frames + 3;
            }
        });
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                if (c().screen == c().rootScreen) {
                    return true;
                }
                Emu.key(-6); // an overlay (player card) takes the first press
                return false;
            }
        });
        choose(c().buttons[16]);
        Emu.key(-6);
        show(c().mainMenu);
        assertNull(MainCanvas.activeView);
    }

    @Test
    public void job2PlayEachModeStartsTheEvent() throws Exception {
        Emu.start();
        Emu.toLauncherMenu();
        GameAStartTest.startGameA();
        Emu.key(-6);
        show(c().mainMenu);
        // race, single event: rider preview, stage list, start
        choose(c().buttons[0]);
        show(c().statusPanel);
        choose(c().buttons[9]);
        show(c().levelPanel);
        assertEquals(3, c().levelPanel.children.size());
        choose(c().buttons[10]);
        show(c().previewPanel);
        Emu.key(-4);
        Emu.key(-5);
        show(c().selectorPanel);
        assertEquals(1, c().selectorPanel.children.size());
        Emu.key(-5);
        playAndQuit(GameScreen.class);
        assertEquals(1, GameView.currentPiece);
        // tricks, championship: new, rider, story before the stage, start
        choose(c().buttons[0]);
        choose(c().buttons[8]);
        show(c().levelPanel);
        assertEquals(4, c().levelPanel.children.size());
        choose(c().buttons[13]);
        show(c().previewPanel);
        Emu.key(-5);
        show(c().messagePanel);
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                if (MainCanvas.phase == 3) {
                    return true;
                }
                Emu.key(-5);
                return false;
            }
        });
        playAndQuit(GraphScreen.class);
        assertEquals(1, GameScreen2.levelTries[1]);
        // a running championship asks before it starts anew
        choose(c().buttons[0]);
        choose(c().buttons[8]);
        choose(c().buttons[13]);
        show(c().countPanel);
        assertEquals(2, c().countPanel.children.size());
        choose(c().closeItem);
        assertEquals(c().applyItem, c().screen.focusItem);
        Emu.key(-7);
        show(c().countPanel);
        choose(c().closeItem);
        Emu.key(-6);
        show(c().previewPanel);
        assertEquals(0, GameScreen2.levelTries[1]);
        Emu.key(-7);
        show(c().levelPanel);
        // tricks multiplayer: two of three rows set adds OK
        choose(c().buttons[11]);
        show(c().rowPanel);
        assertEquals(3, c().rowPanel.children.size());
        Emu.key(-4);
        Emu.key(-2);
        Emu.key(-4);
        Emu.key(-4);
        assertEquals(4, c().rowPanel.children.size());
        assertEquals(2, GameScreen2.levelCount);
        choose(c().okItem);
        playAndQuit(GraphScreen.class);
        assertEquals(5, GameScreen2.phase);
        // tricks free run
        choose(c().buttons[0]);
        choose(c().buttons[8]);
        choose(c().buttons[12]);
        show(c().previewPanel);
        Emu.key(-5);
        playAndQuit(GraphScreen.class);
        assertEquals(4, GameScreen2.phase);
    }
}
