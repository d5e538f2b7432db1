package app.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import app.Emu;

/** Mode 0 (the holes) from the main menu: intro, play to a win and to a time-out, results. */
public class HolesPlayTest {

	/** Key per hole: the directions and fire for the cross, digits for the corners. */
	static final int[] KEYS = { '1', -1, '3', -3, -5, -4, '7', -2, '9' };

	/** Hits every target hole of each cycle with its key until the round ends. */
	static void hitTargets(GameScreen g) {
		int[] target = (int[]) Play.get(PlayScreen.class, "holeTarget");
		int[] flags = (int[]) Play.get(PlayScreen.class, "holeFlags");
		long end = System.currentTimeMillis() + 15000;
		while (ScreenMetrics.activeGame == g && GameScreen.playState == 2 && System.currentTimeMillis() < end) {
			final int spawn = Play.num(g, "lastSpawnTime");
			boolean pressed = false;
			for (int k = 0; k < 9; k++) {
				if ((flags[k] & 8) != 0 && (Play.num(g, "pressedKeys") & 1 << target[k]) == 0) {
					Emu.key(KEYS[target[k]]);
					pressed = true;
				}
			}
			if (pressed) {
				final GameScreen game = g;
				Emu.waitFor(new Emu.Cond() {
					public boolean ok() {
						return Play.num(game, "lastSpawnTime") != spawn || GameScreen.playState != 2;
					}
				});
			}
			Emu.sleep(20);
		}
	}

	/** The round-end dialog shows text; fire closes it. The round sets its menu state before the text. */
	static void dialog(final String text) throws Exception {
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() throws Exception {
				String[] lines = (String[]) Emu.get(GameScreen.class, "helpLines");
				return (GameScreen.playState == 3 || GameScreen.playState == 6) && text.equals(String.join("", lines).trim());
			}
		});
		Emu.key(-5);
	}

	/** Ends the running cycle now and holds the next one. */
	static void resolve(final GameScreen g) throws Exception {
		final int spawn = Play.num(g, "lastSpawnTime");
		Play.set(g, "waitTime", 0);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Play.num(g, "lastSpawnTime") != spawn;
			}
		});
		Play.set(g, "waitTime", 1 << 30);
	}

	static String row(TextWrapper s, int i) {
		String[] kv = (String[]) ((MenuItem) s.items.elementAt(i)).content;
		return kv[0] + "=" + kv[1];
	}

	@Test
	public void practiceWinRestartThenTimeOut() throws Exception {
		Play.toMainMenu();
		Play.choose(0);
		Play.menu(Play.screen("modeMenu"));
		Play.choose(0); // practice: a random level reached, the first on a new start
		GameScreen g = Play.game(PlayScreen.class, 1);
		assertEquals(2, GameMenuScreen.gameMode);
		// intro box: "Level 1" and the level's hint
		String[] intro = (String[]) Emu.get(GameScreen.class, "helpLines");
		assertEquals("Level 1", intro[0]);
		assertEquals(GameMenuScreen.hintStrings[0], String.join(" ", intro).substring(8).trim());
		Emu.key(-5);
		Play.game(PlayScreen.class, 2);
		assertEquals(9, Play.num(g, "remainingHits"));
		hitTargets(g);
		assertEquals(0, Play.num(g, "remainingHits"));
		dialog(ScreenMetrics.commonStrings[34]);
		assertEquals(1, GameScreen.roundResult);
		TextWrapper details = Play.result();
		assertEquals(1, GameClock.requestedAction);
		assertEquals(Play.screen("detailsScreen"), details);
		assertEquals("Level=1", row(details, 0));
		assertEquals("Score=" + GameScreen.score, row(details, 1));
		int excellent = GameScreen.resultValues[0], good = GameScreen.resultValues[1];
		assertEquals(GameMenuScreen.uiStrings[8] + "=" + excellent, row(details, 2));
		assertTrue(excellent + good >= 8);
		assertEquals(GameMenuScreen.uiStrings[12] + "=0", row(details, 6));
		assertEquals(8, details.items.size());
		assertTrue(GameScreen.rating < 3);
		// OK shows the rating, whose OK restarts the level
		Emu.key(-5);
		TextWrapper rating = Play.screen("overlayScreen");
		Play.menu(rating);
		assertEquals(GameMenuScreen.labelStrings[8 - GameScreen.rating], ((MenuItem) rating.items.elementAt(0)).content);
		Emu.key(-5);
		g = Play.game(PlayScreen.class, 1);
		assertEquals(0, GameScreen.selectedIndex);
		Emu.key(-5);
		Play.game(PlayScreen.class, 2);
		// after a cycle, the first hole's key is a mistake while that hole expects nothing
		Play.set(g, "flashChance", 0);
		int[] flags = (int[]) Play.get(PlayScreen.class, "holeFlags");
		do {
			resolve(g);
		} while ((flags[0] & 12) != 0);
		int misses = Play.num(PlayScreen.class, "missCount");
		final GameScreen held = g;
		Emu.key('1');
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return (Play.num(held, "pressedKeys") & 1) != 0;
			}
		});
		resolve(g);
		assertEquals(misses + 1, Play.num(PlayScreen.class, "missCount"));
		Play.set(g, "waitTime", 0);
		// a missed target brings the pop character (odds set to certain): it slides in and throws
		// its hammers at the holes, then leaves
		Play.set(g, "flashChance", 100);
		final GameScreen round = g;
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Play.num(round, "phase") == 3 && Play.num(round, "hammerProgress") < 256;
			}
		});
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Play.num(round, "phase") == 0 && Play.num(round, "throwCount") == Play.num(round, "maxThrows");
			}
		});
		// the clock is moved to 0:01 before the end; the round runs out of time
		Play.set(g, "playTime", Play.num(g, "timeLimit") - 1000);
		dialog(ScreenMetrics.commonStrings[35]);
		assertEquals(2, GameScreen.roundResult);
		details = Play.result();
		assertEquals(2, GameClock.requestedAction);
		assertEquals(3, GameScreen.rating);
		assertEquals(Play.screen("detailsScreen"), details);
		// no rating after a loss: OK restarts at once, back goes to the main menu
		Emu.key(-7);
		Play.menu(Play.canvas().mainScreen);
	}
}
