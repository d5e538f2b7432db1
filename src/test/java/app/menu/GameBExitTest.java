/*
 * Opens game B from the launcher and picks main-menu entry 8, which shows the question in
 * commonStrings[33]. Back returns to the main menu, and fire then ends the suite. lastKey is used
 * because the key's release may find no display left.
 */
package app.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import app.Emu;

/** Exit from game B's main menu: "no" keeps the game, "yes" ends the suite. */
public class GameBExitTest {

	@Test
	public void exitAfterConfirmationEndsSuite() throws Exception {
		Emu.start();
		Emu.toLauncherMenu();
		GameBStartTest.chooseGameB();
		GameBStartTest.waitFlags(8192);
		Emu.key(-5);
		TextWrapper main = GameBMenuTest.main();
		Play.menu(main);
		Play.choose(8);
		TextWrapper ask = GameBMenuTest.waitNew(main, 1);
		GameBMenuTest.assertText(ScreenMetrics.commonStrings[33], ask);
		Emu.key(-7);
		Play.menu(main);
		Play.choose(8);
		GameBMenuTest.waitNew(main, 1);
		GameBMenuTest.lastKey(-5);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Emu.ended();
			}
		});
	}
}
