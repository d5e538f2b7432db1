package app.menu;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.Emu;
import app.Menu;

/** Game B's menu jobs, one after another in one run of the suite, each from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameBMenuTest {

	static GameMenuScreen canvas() {
		return GameBStartTest.canvas();
	}

	static TextWrapper main() {
		return canvas().mainScreen;
	}

	/** Waits for a new screen with these flags; returns it. */
	static TextWrapper waitNew(final TextWrapper old, final int flags) {
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				TextWrapper c = canvas().current;
				return c != null && c != old && (c.flags & flags) == flags && canvas().screenState == 3;
			}
		});
		return canvas().current;
	}

	static String text(TextWrapper s, int row) {
		MenuItem item = (MenuItem) s.items.elementAt(row);
		return item.content instanceof String ? (String) item.content : item.strings[item.ids[item.index]];
	}

	/** A message screen shows the text, wrapped into rows (compared without the spaces). */
	static void assertText(String expected, TextWrapper s) {
		String t = "";
		for (int i = 0; i < s.items.size(); i++) {
			t += text(s, i);
		}
		assertEquals(expected.replace(" ", ""), t.replace(" ", ""));
	}

	static String value(TextWrapper s, int row) {
		return ((String[]) ((MenuItem) s.items.elementAt(row)).content)[1];
	}

	static void waitGame(final Class c, final int mode, final int level) {
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return canvas().screenState == 4 && c.isInstance(ScreenMetrics.activeGame)
						&& GameMenuScreen.gameMode == mode && GameScreen.selectedIndex == level;
			}
		});
	}

	/** Pause soft key, Quit, confirm: back in the main menu. */
	static void quitGame() {
		Emu.key(-6);
		Play.menu(canvas().pauseScreen);
		Play.choose(4);
		TextWrapper ask = waitNew(canvas().pauseScreen, 1);
		assertText(ScreenMetrics.commonStrings[11], ask);
		Emu.key(-5);
		Play.menu(main());
		assertNull(ScreenMetrics.activeGame);
	}

	/** The ticker's first line. */
	static String ticker() throws Exception {
		int head = ((Integer) Emu.get(GameScreen.class, "textHead")).intValue();
		return ((String[]) Emu.get(GameScreen.class, "textLines"))[head];
	}

	/** A key that ends the suite: the release may find no display left. */
	static void lastKey(int code) {
		try {
			Emu.key(code);
		} catch (NullPointerException ended) {
		}
	}

	static void keys(String s) {
		for (int i = 0; i < s.length(); i++) {
			Emu.key(s.charAt(i));
		}
	}

	/** In a game: closes the help box, empties the board by cheat code, closes the result box. */
	static void winHoles() {
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				if (GameScreen.playState == 1) {
					Emu.key(-5);
				}
				return GameScreen.playState == 2;
			}
		});
		keys("#56*");
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				if (canvas().screenState == 4 && GameScreen.transitionState != 0) {
					Emu.key(-5);
				}
				return canvas().screenState == 3;
			}
		});
	}

	/** Leaves the result screens: fire while there is no back item, else back. */
	static void backToMain() {
		for (int i = 0; canvas().current != main(); i++) {
			assertTrue(i < 5);
			final TextWrapper s = canvas().current;
			Emu.key(s.backItem != null ? -7 : -5);
			Emu.waitFor(new Emu.Cond() {
				public boolean ok() {
					return canvas().current != s;
				}
			});
		}
	}

	/** Version of the settings store, -1 while there is none. */
	static int version() throws Exception {
		if (("," + String.join(",", RecordStore.listRecordStores()) + ",").indexOf(",b_0,") < 0) {
			return -1;
		}
		RecordStore rs = RecordStore.openRecordStore("b_0", false);
		int v = rs.getVersion();
		rs.closeRecordStore();
		return v;
	}

	@Test
	public void job1SoundNoThenMenuMovesPreviewAndTicker() throws Exception {
		Emu.start();
		Emu.toLauncherMenu();
		GameBStartTest.chooseGameB();
		GameBStartTest.waitFlags(8192);
		Emu.key(-7);
		Play.menu(main());
		ScreenMetrics.trialMode = false; // the full version's paths
		assertFalse(Vibrator.soundOn);
		Sprite preview = (Sprite) Emu.get(canvas(), "previewPanel");
		Play.choose(2);
		TextWrapper stages = Play.screen("stageSelectScreen");
		Play.menu(stages);
		assertEquals(2, preview.seqIndex);
		Emu.key(-7);
		Play.menu(main());
		Play.choose(0);
		TextWrapper modes = Play.screen("modeMenu");
		Play.menu(modes);
		assertEquals(GameMenuScreen.uiStrings[19], ticker());
		Emu.key(-2);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() throws Exception {
				return GameMenuScreen.uiStrings[20].equals(ticker());
			}
		});
		Emu.key(-7);
		Play.menu(main());
	}

	@Test
	public void job2ModeMenusStartGames() throws Exception {
		TextWrapper modes = Play.screen("modeMenu");
		TextWrapper stages = Play.screen("stageSelectScreen");
		// practice: a random level up to the progress (0 so far)
		Play.choose(0);
		Play.menu(modes);
		Play.choose(0);
		waitGame(PlayScreen.class, 2, 0);
		quitGame();
		// endless
		Play.choose(0);
		Play.menu(modes);
		Play.choose(2);
		waitGame(PlayScreen.class, 4, 0);
		quitGame();
		// career of mode 1: details, then new (no confirmation before the first game), intro, play
		Play.choose(1);
		Play.menu(modes);
		Play.choose(1);
		Play.menu(stages);
		assertEquals(2, stages.items.size());
		Play.choose(1);
		TextWrapper details = waitNew(stages, 16);
		assertEquals("0", value(details, 1));
		Emu.key(-7);
		Play.menu(stages);
		Play.choose(0);
		TextWrapper intro = waitNew(stages, 1);
		assertText(GameMenuScreen.labelStrings[2], intro);
		Emu.key(-5);
		waitGame(StackPlayScreen.class, 3, 0);
		quitGame();
		assertEquals(1, GameMenuScreen.playedFlags[1]);
		// played: continue, and new asks first; "no" keeps the career
		Play.choose(1);
		Play.menu(modes);
		Play.choose(1);
		Play.menu(stages);
		assertEquals(3, stages.items.size());
		Play.choose(1);
		TextWrapper ask = waitNew(stages, 1);
		assertText(ScreenMetrics.commonStrings[42], ask);
		Emu.key(-7);
		Play.menu(stages);
		assertEquals(1, GameMenuScreen.playedFlags[1]);
		Play.choose(0);
		waitGame(StackPlayScreen.class, 3, 0);
		quitGame();
		// mode 3 opens the mixed career at once; level 0 is a mode-0 game
		Play.choose(2);
		Play.menu(stages);
		assertEquals(3, GameMenuScreen.modeIndex);
		Play.choose(0);
		waitGame(PlayScreen.class, 3, 0);
		quitGame();
	}

	@Test
	public void job3FinishedCareerAddsBuyLink() throws Exception {
		TextWrapper stages = Play.screen("stageSelectScreen");
		assertEquals(9, main().items.size());
		// mode 0 career started once, then the cheat "59" moves it to its last level
		Play.choose(0);
		Play.menu(Play.screen("modeMenu"));
		Play.choose(1);
		Play.menu(stages);
		Play.choose(0);
		waitNew(stages, 1);
		Emu.key(-5);
		waitGame(PlayScreen.class, 3, 0);
		quitGame();
		keys("#000*");
		keys("#59*");
		Play.choose(0);
		Play.menu(Play.screen("modeMenu"));
		Play.choose(1);
		Play.menu(stages);
		int last = GameMenuScreen.countItemsForMode(0) - 1;
		assertEquals(last, GameMenuScreen.levelProgress[0]);
		Play.choose(0);
		waitGame(PlayScreen.class, 3, last);
		winHoles();
		assertEquals(last + 1, GameMenuScreen.levelProgress[0]);
		assertEquals(1, GameMenuScreen.packedStats[0] >> 8 * GameScreen.rating & 255);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return main().items.size() == 10; // the link goes in last, after the result screen
			}
		});
		assertSame(Emu.get(canvas(), "linkButton"), main().items.elementAt(8));
		backToMain();
	}

	@Test
	public void job3bPracticeAfterFinishedCareerStaysInLevels() throws Exception {
		final int count = GameMenuScreen.countItemsForMode(0);
		assertEquals(count, GameMenuScreen.levelProgress[0]);
		for (int i = 0; i < 6; i++) {
			Play.choose(0);
			Play.menu(Play.screen("modeMenu"));
			Play.choose(0);
			Emu.waitFor(new Emu.Cond() {
				public boolean ok() {
					return canvas().screenState == 4 && GameMenuScreen.gameMode == 2;
				}
			});
			assertTrue(GameScreen.selectedIndex < count);
			quitGame();
		}
	}

	@Test
	public void job4StatisticsPages() throws Exception {
		Play.choose(3);
		final TextWrapper stats = Play.screen("statsScreen");
		Play.menu(stats);
		assertEquals(3, stats.pages.length);
		assertEquals(GameMenuScreen.uiStrings[0], text(stats, 0));
		assertEquals(Integer.toString(GameMenuScreen.countItemsForMode(0)), value(stats, 2));
		Emu.key(-3); // no page before the first
		assertEquals(0, stats.pageIndex);
		Emu.key(-4);
		Emu.key(-4);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return stats.pageIndex == 2;
			}
		});
		assertEquals(GameMenuScreen.uiStrings[3], text(stats, 0));
		Emu.key(-4); // no page after the last
		Emu.key(-3);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return stats.pageIndex == 1;
			}
		});
		assertEquals(GameMenuScreen.uiStrings[1], text(stats, 0));
		assertEquals("0", value(stats, 2));
		Emu.key(-7);
		Play.menu(main());
	}

	@Test
	public void job5OptionsSaveOnlyChanges() throws Exception {
		int saved = version();
		Play.choose(4);
		TextWrapper options = waitNew(main(), 1);
		assertEquals(2, options.items.size());
		Emu.key(-7);
		Play.menu(main());
		assertEquals(saved, version());
		Play.choose(4);
		options = waitNew(main(), 1);
		Emu.key(-4);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Vibrator.soundOn && Vibrator.getLevel() == 1;
			}
		});
		Emu.key(-2);
		Emu.key(-4);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return ScreenMetrics.languageIndex == 1;
			}
		});
		assertEquals("Ende", text(main(), 9));
		Emu.key(-7);
		Play.menu(main());
		assertTrue(version() > saved);
	}

	@Test
	public void job6HelpAndAbout() throws Exception {
		Play.choose(5);
		TextWrapper help = waitNew(main(), 264);
		assertTrue(help.items.size() >= 2);
		assertTrue(text(help, 0).length() > 10);
		Emu.key(-7);
		Play.menu(main());
		Play.choose(6);
		TextWrapper about = waitNew(main(), 264);
		String version = text(about, about.items.size() - 1);
		assertEquals(ScreenMetrics.commonStrings[15] + ": 1.0.0", version);
		Emu.key(-7);
		Play.menu(main());
		// a blank line in a text is an empty row, and the lines after it stay
		TextWrapper text = new TextWrapper(main().width, main().height, -1, -1);
		text.addText(2, "Help\n\nMore", 2);
		assertEquals(3, text.items.size());
		assertEquals("More", text(text, 2));
		// a sprite whose variant turns with it is drawn facing each way
		Sprite turning = new Sprite();
		turning.variants = new byte[][] { { 4, -2, -10, 2, 11, 0, 0, 0, 0 } };
		turning.visible = true;
		for (turning.forcedFacing = 0; turning.forcedFacing < 4; turning.forcedFacing++) {
			turning.paint(32, 32);
		}
	}

	/** Run in a new JVM by job7: the suite started again on the same record stores. */
	public static void main(String[] args) throws Exception {
		Emu.start();
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() throws Exception {
				return ((Integer) Emu.get(Menu.class, "state")).intValue() == 3;
			}
		});
		GameBStartTest.chooseGameB();
		GameBStartTest.waitFlags(8192);
		System.out.println("language " + ScreenMetrics.languageIndex + " sound " + Emu.get(canvas(), "savedSoundLevel")
				+ " progress " + GameMenuScreen.levelProgress[0] + " played " + GameMenuScreen.playedFlags[1]
				+ " stats " + Integer.toHexString(GameMenuScreen.packedStats[0]));
		System.exit(0);
	}

	/** The restarted suite is the trial version again: it keeps the settings, not the progress. */
	@Test
	public void job7SavedStateSurvivesRestart() throws Exception {
		assertTrue(GameMenuScreen.levelProgress[0] > 0);
		String out = Emu.restart(GameBMenuTest.class);
		assertTrue(out, out.contains("language 1 sound 1 progress 0 played 0 stats 0"));
	}

	@Test
	public void job8LinksAfterConfirmationEndTheSuite() throws Exception {
		Play.choose(7);
		TextWrapper ask = waitNew(main(), 1);
		assertText(ScreenMetrics.commonStrings[25], ask);
		Emu.key(-7);
		Play.menu(main());
		Play.choose(8);
		ask = waitNew(main(), 1);
		assertText(GameMenuScreen.uiStrings[6], ask);
		assertEquals(ScreenMetrics.primaryUrl, Emu.get(canvas(), "pendingUrl"));
		GameBMenuTest.lastKey(-5);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Emu.ended();
			}
		});
	}
}
