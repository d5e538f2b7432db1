/*
 * Starts the suite, chooses game B, answers its sound question with fire and checks the main menu
 * and its animated preview. canvas() and the two wait helpers are shared with the other game B
 * tests. Each wait polls the shared static ScreenMetrics.instance together with its screenState: 2
 * while loading and 3 once a menu screen is up.
 */
package app.menu;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.Emu;

/** Game B from the launcher: loading, the sound question, the main menu with its preview. */
public class GameBStartTest {

	static GameMenuScreen canvas() {
		return (GameMenuScreen) ScreenMetrics.instance;
	}

	/** Launcher menu entry 1; returns once game B is loading. */
	static void chooseGameB() {
		// Down to launcher entry 1, then fire.
		Emu.key(-4);
		Emu.key(-5);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return ScreenMetrics.instance != null && Emu.current() == ScreenMetrics.instance
						&& canvas().screenState == 2;
			}
		});
	}

	/**
	 * Ready once the current screen has at least one of the given flag bits and the canvas is in
	 * state 3.
	 */
	static void waitFlags(final int flags) {
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				TextWrapper c = canvas().current;
				return c != null && (c.flags & flags) != 0 && canvas().screenState == 3;
			}
		});
	}

	static String label(MenuItem item) {
		// A menu item shows the string chosen by its current index through its id table.
		return item.strings[item.ids[item.index]];
	}

	@Test
	public void startLoadsAsksForSoundThenShowsMainMenu() throws Exception {
		Emu.start();
		Emu.toLauncherMenu();
		chooseGameB();
		waitFlags(8192);
		TextWrapper question = canvas().current;
		assertEquals(ScreenMetrics.commonStrings[21], ((MenuItem) question.items.elementAt(0)).content);
		assertEquals("Yes", label(question.okItem));
		assertEquals("No", label(question.backItem));
		// Fire answers "Yes", so sound must be on afterwards.
		Emu.key(-5);
		final TextWrapper menu = canvas().mainScreen;
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return canvas().current == menu;
			}
		});
		assertTrue(Vibrator.soundOn);
		// three modes, statistics, options, help, about, the community link, exit
		assertEquals(9, menu.items.size());
		for (int i = 0; i < menu.items.size(); i++) {
			String text = label((MenuItem) menu.items.elementAt(i));
			assertTrue(text, text.length() > 1 && !text.startsWith("("));
		}
		assertEquals("Holes", label((MenuItem) menu.items.elementAt(0)));
		final Sprite preview = (Sprite) Emu.get(canvas(), "previewPanel");
		// More than three further ticks prove that the preview animates while its sequence stays
		// at 0.
		final int ticks = preview.ticks;
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return preview.ticks > ticks + 3;
			}
		});
		assertEquals(0, preview.seqIndex);
		// Moving the selection down switches the preview to the second sequence.
		Emu.key(-2);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return preview.seqIndex == 1;
			}
		});
	}
}
