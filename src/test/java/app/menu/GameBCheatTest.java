package app.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import app.Emu;

/** The digit codes: '#000*' turns them on; then level jumps in the menus and round codes in play. */
public class GameBCheatTest {

	@Test
	public void codesJumpLevelsAndEndRounds() throws Exception {
		Play.toMainMenu();
		final GameMenuScreen c = Play.canvas();
		int[] progress = (int[]) Play.get(c, "levelProgress");
		Play.code("902");
		assertFalse(c.cheatOn);
		assertEquals(0, progress[0]);
		Play.code("000");
		assertTrue(c.cheatOn);
		Play.code("902"); // level jump in the current mode: level 2 reached
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return ((int[]) Play.get(c, "levelProgress"))[0] == 1;
			}
		});
		GameScreen g = Play.play(0, 0, PlayScreen.class, 1);
		Play.code("19"); // four more excellent hits
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return GameScreen.resultValues[0] == 4;
			}
		});
		Play.code("56"); // every hole empties: a win
		HolesPlayTest.dialog(ScreenMetrics.commonStrings[34]);
		Play.result();
		assertEquals(1, GameClock.requestedAction);
		assertEquals(4, GameScreen.resultValues[0]);
		assertEquals(80, GameScreen.score);
		Emu.key(-5);
		Play.menu(Play.screen("overlayScreen"));
		Emu.key(-7);
		Play.menu(c.mainScreen);
		g = Play.play(1, 0, StackPlayScreen.class, 4);
		Play.code("56"); // the tower fills up to its target height
		HolesPlayTest.dialog(ScreenMetrics.commonStrings[34]);
		assertEquals(Play.num(g, "targetHeight"), Play.num(g, "stackCount"));
		Play.result();
		assertEquals(1, GameClock.requestedAction);
		Emu.key(-5);
		Play.menu(Play.screen("overlayScreen"));
		Emu.key(-5);
		Play.game(StackPlayScreen.class, 4);
		Emu.key(-5);
		Play.game(StackPlayScreen.class, 5);
		Play.code("54"); // the round is lost as on a time-out
		HolesPlayTest.dialog(ScreenMetrics.commonStrings[35]);
		Play.result();
		assertEquals(2, GameClock.requestedAction);
	}
}
