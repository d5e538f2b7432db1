package app.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import app.Emu;

/** The in-game menu (left soft key): continue, restart, options, help, quit after its question. */
public class GameBPauseTest {

	static TextWrapper pause() {
		Emu.key(-6);
		TextWrapper p = Play.canvas().pauseScreen;
		Play.menu(p);
		assertTrue(GameClock.paused);
		return p;
	}

	@Test
	public void pauseMenuContinuesRestartsAndQuits() throws Exception {
		Play.toMainMenu();
		GameScreen g = Play.play(0, 0, PlayScreen.class, 1);
		TextWrapper p = pause();
		assertEquals(5, p.items.size());
		final int time = GameClock.gameTime;
		Emu.sleep(1000);
		assertEquals(time, GameClock.gameTime);
		Play.choose(0); // continue: the clock goes on from where it stood
		assertSame(g, Play.game(PlayScreen.class, 2));
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return GameClock.gameTime > time;
			}
		});
		assertTrue(GameClock.gameTime < time + 600);
		pause();
		Play.choose(1); // restart: a new round from its intro
		GameScreen g2 = Play.game(PlayScreen.class, 1);
		assertNotSame(g, g2);
		Emu.key(-5);
		Play.game(PlayScreen.class, 2);
		pause();
		Play.choose(2); // options, back to the in-game menu
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Play.canvas().current != Play.canvas().pauseScreen;
			}
		});
		Emu.key(-7);
		Play.menu(p);
		Play.choose(3); // help, back to the in-game menu
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Play.canvas().current != Play.canvas().pauseScreen;
			}
		});
		Emu.key(-7);
		Play.menu(p);
		Play.choose(4); // quit asks first; no keeps the game
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Play.canvas().current != Play.canvas().pauseScreen;
			}
		});
		assertEquals(ScreenMetrics.commonStrings[11], firstRow());
		Emu.key(-7);
		Play.menu(p);
		assertSame(g2, ScreenMetrics.activeGame);
		Play.choose(4);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Play.canvas().current != Play.canvas().pauseScreen;
			}
		});
		Emu.key(-5);
		Play.menu(Play.canvas().mainScreen);
		assertNull(ScreenMetrics.activeGame);
		assertEquals(3, GameClock.requestedAction);
		// the tower pauses and continues alike
		g = Play.play(1, 0, StackPlayScreen.class, 4);
		pause();
		Play.choose(0);
		assertSame(g, Play.game(StackPlayScreen.class, 5));
		assertFalse(GameClock.paused);
	}

	static String firstRow() {
		return (String) ((MenuItem) Play.canvas().current.items.elementAt(0)).content;
	}
}
