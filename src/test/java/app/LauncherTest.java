/*
 * Runs the launcher's jobs as one ordered sequence on a single started suite: name-ascending order
 * makes each job begin in the screen the previous one left, so only job1 starts the emulator.
 * state() reads Menu's static state through Emu.get, and waitState polls it until it matches. job2
 * also relaunches the suite through main to check that the picked language is kept.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The launcher's jobs, one after another in one run of the suite. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {

    static int state() throws Exception {
        return ((Integer) Emu.get(Menu.class, "state")).intValue();
    }

    /**
     * Blocks until the launcher reaches state s; the jobs expect 101 for the exit page and 3 for
     * the menu.
     */
    static void waitState(final int s) {
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                return state() == s;
            }
        });
    }

    @Test
    public void job1StartShowsSplashesThenPicker() throws Exception {
        Emu.start();
        // State 1 is the splash phase: the first splash is not the game splash, and the picker
        // (state 2) follows once the game splash has been shown.
        waitState(1);
        assertFalse(((Boolean) Emu.get(Emu.current(), "isGameSplash")).booleanValue());
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                return ((Boolean) Emu.get(Emu.current(), "isGameSplash")).booleanValue();
            }
        });
        waitState(2);
        assertEquals(2, Menu.lang_num);
    }

    /** Run in a new JVM by job2: the suite started again on the same record store. */
    public static void main(String[] args) {
        // Prints the menu text and the picker captions so that job2 can check them in this
        // process's output.
        Emu.start();
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                return state() == 3;
            }
        });
        System.out.println("menu " + Menu.texts[8] + ", captions " + Menu.langCaptions);
        System.exit(0);
    }

    @Test
    public void job2PickedLanguageOpensMenuAndIsKept() throws Exception {
        // Down, then fire, picks the language whose menu text is "Spiel A".
        Emu.key(-2);
        Emu.key(-5);
        waitState(3);
        assertEquals("Spiel A", Menu.texts[8]);
        String[] stores = RecordStore.listRecordStores(); // the launcher's own store, the only one so far
        assertEquals(1, stores.length);
        RecordStore rs = RecordStore.openRecordStore(stores[0], false);
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 1 }, rs.getRecord(1));
        rs.closeRecordStore();
        // Emu.restart runs main on the same record store and returns its output; null captions
        // show that the picker was skipped.
        String out = Emu.restart(LauncherTest.class);
        assertTrue(out, out.contains("menu Spiel A, captions null")); // no picker captions read
    }

    @Test
    public void job3MenuWrapsScrollsAndOffersExit() throws Exception {
        final Object menu = Emu.current();
        // Key -3 wraps the selection from item 0 to item 3, and -4 wraps it back to 0.
        Emu.key(-3);
        assertEquals(3, ((Integer) Emu.get(menu, "selected")).intValue());
        Emu.key(-4);
        assertEquals(0, ((Integer) Emu.get(menu, "selected")).intValue());
        // A scrollingPosition past 2 shows that the selected entry's text scrolls by itself.
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() throws Exception {
                return ((Integer) Emu.get(menu, "scrollingPosition")).intValue() > 2;
            }
        });
        Emu.key(-7);
        waitState(101);
        Emu.key(-7);
        waitState(3);
    }

    @Test
    public void job4AboutShowsVersion() throws Exception {
        // From item 0, -3 wraps to the last item, whose page (state 5) carries the version in its
        // first page's second line.
        Emu.key(-3);
        Emu.key(-5);
        waitState(5);
        String[][] pages = (String[][]) Emu.get(Emu.current(), "text");
        assertEquals("Version 1.0.0", pages[0][1]);
        Emu.key(-7);
        waitState(3);
    }

    /** A text with an opening parenthesis and no closing one is left as it is. */
    @Test(timeout = 5000)
    public void job4bSubstitutionKeepsUnclosedParenthesis() {
        // With argument 0 equal to "x", the test expects the parenthesised condition to give
        // "yes"; the 5000 ms timeout fails the test if a call does not return.
        XFont font = new XFont();
        assertEquals("yes", font.replace("($0=x?yes:no)", new String[] { "x" }));
        assertEquals("a(b", font.replace("a(b", new String[0]));
    }

    @Test
    public void job5PortalPagesThenUrlEndsSuite() throws Exception {
        Emu.key(-3);
        Emu.key(-5);
        waitState(4);
        Object menu = Emu.current();
        assertEquals(2, ((String[][]) Emu.get(menu, "text")).length);
        // Keys -4 and -3 move scrollCount to the second page and back to the first.
        Emu.key(-4);
        assertEquals(1, ((Integer) Emu.get(menu, "scrollCount")).intValue());
        Emu.key(-3);
        assertEquals(0, ((Integer) Emu.get(menu, "scrollCount")).intValue());
        // Unlike the plain exit, fire on the portal leaves callURLrunnning true after the suite
        // ends.
        Emu.key(-5);
        Emu.waitFor(new Emu.Cond() {
            public boolean ok() {
                return Emu.ended();
            }
        });
        assertTrue(MainMIDlet.callURLrunnning);
    }
}
