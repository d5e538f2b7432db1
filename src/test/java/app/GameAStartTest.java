package app;

import static org.junit.Assert.*;

import org.junit.Test;

/** Game A from the launcher: loading splash, sound prompt, main menu with every entry labelled. */
public class GameAStartTest {

    static GameScreen2 canvas() {
        return (GameScreen2) GMIDlet.canvas;
    }

    static void waitForm(final GameView form) {
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return canvas().screen == form && form != null;
            }
        });
    }

    /** Launcher -> game A; returns once game A's canvas shows its first form. */
    static void startGameA() {
        Emu.key(-5);
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return GMIDlet.canvas != null && Emu.current() == GMIDlet.canvas && canvas().splashImage != null;
            }
        });
        assertEquals(1, MainCanvas.phase);
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return canvas().splashState == 2;
            }
        });
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return canvas().screen != null && MainCanvas.phase == 2; // keys before the menu loop are dropped
            }
        });
    }

    @Test
    public void launcherGameASoundPromptMainMenu() throws Exception {
        Emu.start();
        Emu.toLauncherMenu();
        startGameA();
        GameView prompt = canvas().screen;
        assertTrue((prompt.flags & 0x2000) != 0);
        assertEquals(MainCanvas.strings[9], prompt.leftLabel);
        assertEquals(MainCanvas.strings[10], prompt.rightLabel);
        Emu.key(-6);
        GameView menu = canvas().mainMenu;
        waitForm(menu);
        assertTrue(GameView.audioOn);
        assertEquals(7, menu.children.size()); // play, profiles, high scores, link, options, help, about
        for (int i = 0; i < menu.children.size(); i++) {
            UiElement item = (UiElement) menu.children.elementAt(i);
            String label = item.strings[item.indexes[0]];
            assertTrue(label, label.length() > 1);
        }
        assertEquals(MainCanvas.strings[12], menu.leftLabel);
        assertEquals(MainCanvas.strings[1], menu.rightLabel);
    }
}
