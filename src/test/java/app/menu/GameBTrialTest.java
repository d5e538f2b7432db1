package app.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import app.Emu;

/** The built suite is the trial version: game B offers one level a mode and ends a round with the link. */
public class GameBTrialTest {

	@Test
	public void trialGateHoldsFromTheLauncher() throws Exception {
		Play.toTrialMainMenu();
		GameMenuScreen c = Play.canvas();
		assertTrue(ScreenMetrics.trialMode);
		for (int mode = 0; mode < 4; mode++) {
			assertEquals(1, GameMenuScreen.countItemsForMode(mode));
		}
		Play.choose(6);
		TextWrapper about = GameBMenuTest.waitNew(c.mainScreen, 264);
		boolean demo = false;
		for (int i = 0; i < about.items.size(); i++) {
			demo |= "DEMO".equals(GameBMenuTest.text(about, i));
		}
		assertTrue(demo);
		Emu.key(-7);
		Play.menu(c.mainScreen);
		// a won practice round: the link in place of the results and the retry
		Play.code("000");
		Play.play(0, 0, PlayScreen.class, 1);
		Play.code("56");
		HolesPlayTest.dialog(ScreenMetrics.commonStrings[34]);
		TextWrapper link = Play.result();
		GameBMenuTest.assertText(ScreenMetrics.trialMessages[ScreenMetrics.languageIndex], link);
		assertEquals(ScreenMetrics.trialUrls[ScreenMetrics.languageIndex], Emu.get(c, "pendingUrl"));
		GameBMenuTest.lastKey(-5);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Emu.ended();
			}
		});
	}
}
