/*
 * Runs the holes and tower games in endless mode, then the holes game in practice, all after the
 * cheat codes are turned on. The code "56" wins the running level, and the waits check that
 * endless starts the next level without a dialog, keeps one time limit and a growing play time,
 * and wraps from the last level to the first. Each endless round is then ended by moving its clock
 * near the limit. Practice is given two reached levels and must keep the level it drew when a win
 * is restarted.
 */
package app.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import app.Emu;

/** Endless chains the levels on one clock until time runs out; practice repeats the level it drew. */
public class GameBEndlessTest {

	/**
	 * Polls the static level index and play state of GameScreen, so no game instance is needed.
	 */
	static void waitLevel(final int level, final int playState) {
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return GameScreen.selectedIndex == level && GameScreen.playState == playState;
			}
		});
	}

	@Test
	public void endlessChainsLevelsPracticeRepeats() throws Exception {
		Play.toMainMenu();
		// Turns the digit codes on; every "56" below depends on it.
		Play.code("000");
		GameMenuScreen c = Play.canvas();
		// holes: endless
		Play.choose(0);
		Play.menu(Play.screen("modeMenu"));
		Play.choose(2);
		GameScreen g = Play.game(PlayScreen.class, 1);
		assertEquals(4, GameMenuScreen.gameMode);
		assertEquals(GameMenuScreen.labelStrings[12], String.join(" ", (String[]) Emu.get(GameScreen.class, "helpLines")).trim());
		int limit = Play.num(g, "timeLimit");
		// The endless clock is twice the first level's hole limit, in milliseconds: a limit of 30
		// would give 60000.
		assertEquals(2 * GameScreen.holeTimeLimit[0] * 1000, limit);
		Emu.key(-5);
		Play.game(PlayScreen.class, 2);
		Play.code("56");
		waitLevel(1, 2); // the next level at once, no dialog
		assertEquals(0, GameScreen.transitionState);
		// The same limit and a play time still counting show that the chained levels share one
		// clock.
		assertEquals(limit, Play.num(g, "timeLimit"));
		int elapsed = Play.num(g, "playTime");
		assertTrue(elapsed > 0);
		assertEquals(9 * GameScreen.holeMaxLevel[1], Play.num(g, "remainingHits"));
		Play.code("56");
		waitLevel(0, 2); // after the last level the first comes again
		assertTrue(Play.num(g, "playTime") >= elapsed);
		assertEquals(ScreenMetrics.activeGame, g);
		// One second before the limit, so the time-out dialog comes quickly.
		Play.set(g, "playTime", limit - 1000);
		HolesPlayTest.dialog(ScreenMetrics.commonStrings[35]);
		Play.result();
		assertEquals(2, GameClock.requestedAction);
		Emu.key(-7);
		Play.menu(c.mainScreen);
		// tower: endless
		g = Play.play(1, 2, StackPlayScreen.class, 4);
		Play.code("56");
		waitLevel(1, 5);
		assertEquals(1, Play.num(g, "stackCount"));
		// The tower's next level starts again from one block, with a target one above
		// towerGoal[1].
		assertEquals(GameScreen.towerGoal[1] + 1, Play.num(g, "targetHeight"));
		// The tower measures its round with levelElapsed, not playTime.
		Play.set(g, "levelElapsed", Play.num(g, "timeLimit") - 1000);
		HolesPlayTest.dialog(ScreenMetrics.commonStrings[35]);
		Play.result();
		Emu.key(-7);
		Play.menu(c.mainScreen);
		// holes: practice draws a level reached (both here), a win's restart keeps it
		((int[]) Play.get(c, "levelProgress"))[0] = 2;
		Play.choose(0);
		Play.menu(Play.screen("modeMenu"));
		Play.choose(0);
		Play.game(PlayScreen.class, 1);
		assertEquals(2, GameMenuScreen.gameMode);
		int level = GameScreen.selectedIndex;
		assertTrue(level == 0 || level == 1);
		Emu.key(-5);
		Play.game(PlayScreen.class, 2);
		Play.code("56");
		HolesPlayTest.dialog(ScreenMetrics.commonStrings[34]);
		Play.result();
		Emu.key(-5);
		Play.menu(Play.screen("overlayScreen"));
		Emu.key(-5);
		Play.game(PlayScreen.class, 1);
		assertEquals(level, GameScreen.selectedIndex);
	}
}
