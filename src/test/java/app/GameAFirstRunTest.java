/*
 * Drives game A through its first-run path in the emulator, reading the canvas's own fields at
 * each step. Every record store is deleted after the launcher reaches its menu, so game A finds no
 * records and opens its language menu. Down and fire pick the second language, fire pages through
 * the story to the name dialog, and declining the sound prompt reaches the main menu. Reloading
 * slot 0 then rechecks the name and language.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Game A started on an empty record store: language menu, intro story, name entry, sound prompt, main menu. */
public class GameAFirstRunTest {

    @Test
    public void firstRunPicksLanguageShowsIntroAndTakesName() throws Exception {
        Emu.start();
        Emu.toLauncherMenu();
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, hence the null check.
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        GameAStartTest.startGameA();
        final GameScreen2 canvas = GameAStartTest.canvas();
        assertTrue(MainCanvas.noRecords);
        assertTrue((canvas.screen.flags & 0x1000) != 0); // language menu
        assertEquals(0, MainCanvas.langIndex);
        Emu.key(-2);
        Emu.key(-5);
        GameAStartTest.waitForm(canvas.messagePanel); // intro story
        assertEquals(1, MainCanvas.langIndex);
        assertEquals("Spieler", MainCanvas.strings[47]);
        // Each poll that does not yet see the name dialog presses fire once, so the story may have
        // any number of pages.
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                if (canvas.screen == canvas.dialogPanel) {
                    return true;
                }
                Emu.key(-5);
                return false;
            }
        });
        // Multi-tap entry: '5' twice gives K, '2' once gives A.
        Emu.key('5');
        Emu.key('5');
        Emu.key('2');
        Emu.key(-6);
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return (canvas.screen.flags & 0x2000) != 0; // sound prompt
            }
        });
        assertEquals("KA", canvas.names[0]);
        Emu.key(-7);
        GameAStartTest.waitForm(canvas.mainMenu);
        assertFalse(GameView.audioOn);
        canvas.loadRms(0);
        assertEquals("KA", canvas.names[0]);
        assertEquals(1, MainCanvas.langIndex);
    }
}
