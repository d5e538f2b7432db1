/*
 * Drives mode 1 of game B through the emulator from the main menu, reading and setting the play
 * screen's fields by reflection to steer a round. The build helper polls every 20 ms and presses
 * fire whenever the carried block lines up with the tower top. The test sets event odds so that
 * bird, plane and helicopter each come in turn, then forces a win and, in a second round, a
 * time-out by moving clock fields. Each key press is followed by a wait on a condition, since the
 * game loop advances on its own.
 */
package app.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import app.Emu;

/** Mode 1 (the tower) from the main menu: intro, dropping blocks, the events, a win and a time-out. */
public class TowerPlayTest {

	/** Presses fire whenever the carried block is over the top of the tower, until c holds. */
	static void build(GameScreen g, Emu.Cond c) throws Exception {
		// The loop fails after 25 seconds, or as soon as play leaves state 5, so a stuck round
		// ends the test instead of hanging.
		long end = System.currentTimeMillis() + 25000;
		Sprite block = (Sprite) Play.get(g, "blockSprite");
		int size = Play.num(g, "blockSize");
		while (!c.ok()) {
			assertTrue("building", System.currentTimeMillis() < end && GameScreen.playState == 5);
			// The top is the screen x of the last stacked block: its stored x minus both scroll
			// offsets.
			int top = ((int[]) Play.get(g, "stackX"))[Play.num(g, "stackCount") - 1] - Play.num(g, "scrollX")
					- Play.num(g, "scrollShiftX");
			boolean plane = (Boolean) Play.get(g, "planeActive");
			// While the plane is active it carries the block, so its position replaces the hook's;
			// the block's bound offsets plus blockSize give the point compared with the top.
			int x = Play.num(g, plane ? "planeX" : "hookX") + block.getBoundLeft() + size;
			int y = (plane ? Play.num(g, "planeY") : Play.num(g, "hookY") + Play.num(g, "hookOffsetY")) + block.getBoundTop() + size;
			// Fires only while the block swings free, nothing falls, hooks or topples, the block
			// is within 8 pixels of the top and y lies in 0..319.
			if ((Boolean) Play.get(g, "swinging") && !(Boolean) Play.get(g, "falling") && !(Boolean) Play.get(g, "hookAttached")
					&& !(Boolean) Play.get(g, "toppling") && Math.abs(x - top) < 8 && y >= 0 && y < 320) {
				Emu.key(-5);
			}
			Emu.sleep(20);
		}
	}

	static int standing(GameScreen g) {
		// Blocks still on the tower: those stacked minus those dropped off.
		return Play.num(g, "stackCount") - Play.num(g, "droppedCount");
	}

	@Test
	public void practiceBuildEventsWinThenTimeOut() throws Exception {
		Play.toMainMenu();
		Play.choose(1);
		Play.menu(Play.screen("modeMenu"));
		Play.choose(0);
		final GameScreen g = Play.game(StackPlayScreen.class, 4);
		String[] intro = (String[]) Emu.get(GameScreen.class, "helpLines");
		assertEquals("Level 1", intro[0]);
		assertEquals(GameMenuScreen.tipStrings[0], String.join(" ", intro).substring(8).trim());
		Emu.key(-5);
		Play.game(StackPlayScreen.class, 5);
		assertEquals(1, Play.num(g, "stackCount"));
		// the level's odds are set so each event comes at its first chance
		Play.set(g, "targetHeight", 40);
		Play.set(g, "birdChance", 100);
		Play.set(g, "helicopterChance", 0);
		Play.set(g, "planeChance", 0);
		build(g, new Emu.Cond() {
			public boolean ok() {
				return Play.num(g, "birdState") == 1;
			}
		});
		assertTrue(standing(g) >= 5);
		// the bird brings the plane, which carries the block across
		assertTrue((Boolean) Play.get(g, "planeActive"));
		final int atBird = standing(g);
		build(g, new Emu.Cond() {
			public boolean ok() {
				return standing(g) > atBird && Play.num(g, "birdState") == 0 && !(Boolean) Play.get(g, "planeActive");
			}
		});
		Play.set(g, "birdChance", 0);
		Play.set(g, "helicopterChance", 100);
		build(g, new Emu.Cond() {
			public boolean ok() {
				return Play.num(g, "helicopterState") == 4;
			}
		});
		// hovering ten seconds knocks the top blocks off
		final int before = standing(g);
		// Putting the hover start 10001 back from the current game time makes the ten-second hover
		// count as already over.
		Play.set(g, "helicopterTime", GameClock.gameTime - 10001);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Play.num(g, "helicopterState") == 2 && standing(g) < before;
			}
		});
		Play.set(g, "helicopterChance", 0);
		// With the target one above the standing count, the next block that lands wins the round.
		Play.set(g, "targetHeight", standing(g) + 1);
		build(g, new Emu.Cond() {
			public boolean ok() {
				return GameScreen.playState == 6;
			}
		});
		HolesPlayTest.dialog(ScreenMetrics.commonStrings[34]);
		assertEquals(1, GameScreen.roundResult);
		TextWrapper details = Play.result();
		assertEquals(1, GameClock.requestedAction);
		assertEquals("Level=1", HolesPlayTest.row(details, 0));
		assertEquals("Score=" + GameScreen.score, HolesPlayTest.row(details, 1));
		assertEquals(GameMenuScreen.uiStrings[14] + "=" + GameScreen.resultValues[5], HolesPlayTest.row(details, 7));
		// the helicopter knocked blocks off: no better than the third rating
		assertEquals(2, GameScreen.rating);
		Emu.key(-5);
		Play.menu(Play.screen("overlayScreen"));
		Emu.key(-5);
		final GameScreen g2 = Play.game(StackPlayScreen.class, 4);
		Emu.key(-5);
		Play.game(StackPlayScreen.class, 5);
		// Elapsed time 1000 short of the limit makes the round run out soon after.
		Play.set(g2, "levelElapsed", Play.num(g2, "timeLimit") - 1000);
		HolesPlayTest.dialog(ScreenMetrics.commonStrings[35]);
		assertEquals(2, GameScreen.roundResult);
		Play.result();
		assertEquals(2, GameClock.requestedAction);
		assertEquals(3, GameScreen.rating);
		Emu.key(-7);
		Play.menu(Play.canvas().mainScreen);
	}
}
