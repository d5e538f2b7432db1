package app.menu;

import app.Emu;

/** Keys and waits the play tests share: into game B's main menu, menus, the game loop. */
class Play {

	static GameMenuScreen canvas() {
		return (GameMenuScreen) ScreenMetrics.instance;
	}

	/** From a fresh suite: launcher, game B, sound question (yes), main menu of the trial version, as built. */
	static void toTrialMainMenu() {
		Emu.start();
		Emu.toLauncherMenu();
		GameBStartTest.chooseGameB();
		GameBStartTest.waitFlags(8192);
		Emu.key(-5);
		menu(canvas().mainScreen);
	}

	/** The same, then the full version's paths: only test code turns the trial flag off. */
	static void toMainMenu() {
		toTrialMainMenu();
		ScreenMetrics.trialMode = false;
	}

	/** Waits until the menu s is current. */
	static void menu(final TextWrapper s) {
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return canvas().current == s && canvas().screenState == 3;
			}
		});
	}

	static TextWrapper screen(String name) throws Exception {
		return (TextWrapper) Emu.get(canvas(), name);
	}

	/** Moves the selection of the current menu to row i and presses fire. */
	static void choose(int i) {
		final TextWrapper s = canvas().current;
		while (s.selectedIndex != i) {
			final int from = s.selectedIndex;
			Emu.key(from < i ? -2 : -1);
			Emu.waitFor(new Emu.Cond() {
				public boolean ok() {
					return s.selectedIndex != from;
				}
			});
		}
		Emu.key(-5);
	}

	/**
	 * From the main menu: row mode, then row entry of the mode menu; closes the intro of the
	 * screen of class c (play state intro) with fire and returns the screen in play.
	 */
	static GameScreen play(int mode, int entry, Class c, int intro) throws Exception {
		choose(mode);
		menu(screen("modeMenu"));
		choose(entry);
		GameScreen g = game(c, intro);
		Emu.key(-5);
		game(c, intro + 1);
		return g;
	}

	/** Waits for the game loop to run a screen of class c in the given play state. */
	static GameScreen game(final Class c, final int playState) {
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				GameScreen g = ScreenMetrics.activeGame;
				return g != null && g.getClass() == c && canvas().screenState == 4 && GameScreen.playState == playState;
			}
		});
		return ScreenMetrics.activeGame;
	}

	/** Waits for the round's end: the game is gone and a menu screen is up. */
	static TextWrapper result() {
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return ScreenMetrics.activeGame == null && canvas().screenState == 3 && canvas().current != null;
			}
		});
		return canvas().current;
	}

	static Object get(Object o, String f) {
		try {
			return Emu.get(o, f);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int num(Object o, String f) {
		return ((Number) get(o, f)).intValue();
	}

	/** Sets a field of the code (to move a round's clock forward). */
	static void set(Object o, String name, int v) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		java.lang.reflect.Field f = null;
		for (; f == null; c = c.getSuperclass()) {
			try {
				f = c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
			}
		}
		f.setAccessible(true);
		f.setInt(o, v);
	}

	/** Types a digit code: '#', the digits, '*'. */
	static void code(String digits) {
		Emu.key(35);
		for (int i = 0; i < digits.length(); i++) {
			Emu.key(digits.charAt(i));
		}
		Emu.key(42);
	}
}
