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

    /** Fire through the story before a stage until the event plays. */
    static void storyToPlay() {
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                if (MainCanvas.phase == 3) {
                    return true;
                }
                Emu.key(-5);
                return false;
            }
        });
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
                if (c().screen == c().pauseMenu) {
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
        MainCanvas.demoEnabled = false; // the full version's paths
        // race, single event: rider preview, stage list, start
        choose(c().buttons[0]);
        show(c().eventPanel);
        choose(c().buttons[9]);
        show(c().modePanel);
        assertEquals(3, c().modePanel.children.size());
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
        show(c().modePanel);
        assertEquals(4, c().modePanel.children.size());
        choose(c().buttons[13]);
        show(c().previewPanel);
        Emu.key(-5);
        show(c().messagePanel);
        storyToPlay();
        playAndQuit(GraphScreen.class);
        assertEquals(1, GameScreen2.levelTries[1]);
        // continue the running championship at its stage
        choose(c().buttons[0]);
        choose(c().buttons[8]);
        choose(c().buttons[13]);
        show(c().championshipPanel);
        choose(c().resumeItem);
        show(c().messagePanel);
        storyToPlay();
        assertEquals(GameScreen2.levelMoves[1], GameView.currentLevel);
        playAndQuit(GraphScreen.class);
        // a running championship asks before it starts anew
        choose(c().buttons[0]);
        choose(c().buttons[8]);
        choose(c().buttons[13]);
        show(c().championshipPanel);
        assertEquals(2, c().championshipPanel.children.size());
        choose(c().newItem);
        assertEquals(c().confirmNewItem, c().screen.okItem);
        Emu.key(-7);
        show(c().championshipPanel);
        choose(c().newItem);
        Emu.key(-6);
        show(c().previewPanel);
        assertEquals(0, GameScreen2.levelTries[1]);
        Emu.key(-7);
        show(c().modePanel);
        // tricks multiplayer: two of three rows set adds OK
        choose(c().buttons[11]);
        show(c().rowPanel);
        assertEquals(3, c().rowPanel.children.size());
        Emu.key(-4);
        Emu.key(-2);
        Emu.key(-4);
        Emu.key(-4);
        assertEquals(4, c().rowPanel.children.size());
        assertEquals(2, GameScreen2.playerCount);
        choose(c().okItem);
        playAndQuit(GraphScreen.class);
        assertEquals(5, GameScreen2.playMode);
        // tricks free run
        choose(c().buttons[0]);
        choose(c().buttons[8]);
        choose(c().buttons[12]);
        show(c().previewPanel);
        Emu.key(-5);
        playAndQuit(GraphScreen.class);
        assertEquals(4, GameScreen2.playMode);
    }

    static void clearName() {
        for (int i = 0; i < 12 && GameView.labels[2].length() > 0; i++) {
            Emu.key('*');
        }
    }

    static UiElement row(GameView form, int i) {
        return (UiElement) form.children.elementAt(i);
    }

    @Test
    public void job3ProfilesSelectRenameReset() throws Exception {
        choose(c().buttons[6]);
        show(c().profilePanel);
        assertEquals(3, c().profilePanel.children.size());
        choose(row(c().profilePanel, 1));
        show(c().profileMenu);
        assertSame(c().activateItem, row(c().profileMenu, 0)); // select: not the active profile
        choose(c().renameItem);
        show(c().dialogPanel);
        assertEquals(c().names[1], GameView.labels[2]); // the name is edited in place
        clearName();
        Emu.key('2');
        Emu.key('2');
        Emu.key('2');
        Emu.key('3');
        Emu.key(-6);
        show(c().profilePanel);
        assertEquals("CD", c().names[1]);
        assertEquals("CD", row(c().profilePanel, 1).content);
        choose(row(c().profilePanel, 1));
        choose(c().activateItem);
        show(c().mainMenu);
        assertEquals(1, c().activeIndex);
        // an empty name: the slot shows as empty
        choose(c().buttons[6]);
        choose(row(c().profilePanel, 1));
        choose(c().renameItem);
        show(c().dialogPanel);
        clearName();
        Emu.key(-6);
        show(c().profilePanel);
        assertEquals("", c().names[1]);
        assertEquals(MainCanvas.strings[46], row(c().profilePanel, 1).content);
        // reset the active profile's progress, once cancelled
        GameScreen2.levelMoves[2] = 1;
        c().saveRms(3);
        choose(row(c().profilePanel, 1));
        show(c().profileMenu);
        assertEquals(2, c().profileMenu.children.size());
        choose(c().resetItem);
        Emu.key(-7);
        show(c().profilePanel);
        assertEquals(1, GameScreen2.levelMoves[2]);
        choose(row(c().profilePanel, 1));
        choose(c().resetItem);
        Emu.key(-6);
        show(c().mainMenu);
        assertEquals(0, GameScreen2.levelMoves[2]);
        GameScreen2.levelMoves[2] = 1;
        c().loadRms(3);
        assertEquals(0, GameScreen2.levelMoves[2]);
    }

    @Test
    public void job4HighScoresPerEvent() throws Exception {
        GameScreen2.highScores[1][0] = 90; // as insertScore leaves a new best
        GameScreen2.highScoreNames[1][0] = "CD";
        choose(c().buttons[3]);
        show(c().scoreEventPanel);
        choose(c().buttons[15]);
        show(c().scorePanel);
        assertEquals(1, c().scoreMode);
        assertEquals("CD", GameScreen2.highScoreNames[1][0]);
        assertNotNull(GameScreen2.highScoreTexts[1][2]);
        Emu.key(-7);
        show(c().scoreEventPanel);
        choose(c().buttons[14]);
        show(c().scorePanel);
        assertEquals(2, c().scoreMode);
        assertEquals(GameScreen2.textTable[10], GameScreen2.highScoreNames[2][0]);
        Emu.key(-7);
        Emu.key(-7);
        show(c().mainMenu);
    }

    @Test
    public void job5OptionsSoundLanguageHints() throws Exception {
        choose(c().optionsItem);
        show(c().optionsMenu);
        assertEquals(3, c().optionsMenu.children.size());
        int level = GameView.soundLevel();
        assertEquals(MainCanvas.strings[13], c().optionsMenu.leftLabel); // a choice: change
        for (int i = 0; i < 4; i++) {
            Emu.key(-3); // down through off, wrapping round the four values
        }
        assertEquals(level, GameView.soundLevel());
        Emu.key(-4); // sound level up
        assertEquals(level % 3 + 1, GameView.soundLevel());
        Emu.key(-2);
        Emu.key(-4); // the other language: texts change at once
        assertEquals(1, MainCanvas.langIndex);
        assertEquals("Spieler", MainCanvas.strings[47]);
        Emu.key(-2);
        Emu.key(-4); // hints off
        assertEquals(0, GMIDlet.getFlag(64));
        Emu.key(-7);
        show(c().mainMenu);
        byte[] saved = GameView.readRecord(storeTitle() + 0, 0);
        assertEquals(1, saved[1]);
        assertEquals(GameView.soundLevel(), saved[2]);
        // leaving without a change saves nothing
        GameView.writeRecord(storeTitle() + 0, new byte[] {9}, 0);
        choose(c().optionsItem);
        Emu.key(-7);
        show(c().mainMenu);
        assertEquals(1, GameView.readRecord(storeTitle() + 0, 0).length);
        c().saveRms(0);
    }

    /** Game A's record store names are its title plus the slot. */
    static String storeTitle() throws Exception {
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].endsWith("0") && GameView.readRecord(stores[i], 0) != null && stores[i].length() > 1) {
                return stores[i].substring(0, stores[i].length() - 1);
            }
        }
        throw new AssertionError("no settings store");
    }

    @Test
    public void job6HelpScrollsAboutShowsVersion() throws Exception {
        choose(c().helpItem);
        GameView help = c().screen;
        assertNotSame(c().mainMenu, help);
        assertTrue(help.canScrollDown());
        for (int i = 0; i < 20; i++) {
            Emu.key(-2);
        }
        assertTrue(help.canScrollUp());
        assertFalse(help.canScrollDown());
        Emu.key(-7);
        show(c().mainMenu);
        choose(c().buttons[2]);
        GameView about = c().screen;
        UiElement last = row(about, about.children.size() - 1);
        assertEquals(MainCanvas.strings[15] + ": 1.0.2", last.content);
        Emu.key(-7);
        show(c().mainMenu);
    }

    /** Run in a new JVM by job9: game A started again on the same record stores. */
    public static void main(String[] args) {
        Emu.start();
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                return ((Integer) Emu.get(Menu.class, "state")).intValue() == 3;
            }
        });
        GameAStartTest.startGameA();
        GameScreen2 c = c();
        System.out.println("names " + c.names[0] + "," + c.names[1] + "," + c.names[2] + " active " + c.activeIndex
                + " lang " + MainCanvas.langIndex + " level " + c.soundLevel + " hints " + GMIDlet.getFlag(64)
                + " best " + GameScreen2.highScoreNames[1][0] + "=" + GameScreen2.highScores[1][0]
                + " stage " + GameScreen2.levelMoves[1] + " points " + GameScreen2.levelSlots[1][4]);
        System.exit(0);
    }

    @Test
    public void job9SavedStateSurvivesRestart() throws Exception {
        c().saveRms(1);
        GameScreen2.levelMoves[1] = 2;
        GameScreen2.levelSlots[1][4] = 17;
        c().saveRms(2 + c().activeIndex);
        String out = Emu.restart(GameAMenuTest.class);
        // the emptied name falls back to the default name, in the saved language
        assertTrue(out, out.contains("names PLAYER0,SPIELER1,PLAYER2 active 1 lang 1 level " + GameView.soundLevel()
                + " hints 0 best CD=90 stage 2 points 17"));
    }

    /** Last (named to sort after job9): the quit confirmation, once declined. */
    @Test
    public void jobX8QuitAfterConfirmEndsSuite() throws Exception {
        Emu.key(-7);
        assertSame(c().buttons[19], c().screen.okItem);
        Emu.key(-7);
        show(c().mainMenu);
        Emu.key(-7);
        Emu.display().keyPressed(-6); // the suite may end before a release could be sent
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Emu.ended();
            }
        });
        assertEquals(4, c().state);
    }
}
