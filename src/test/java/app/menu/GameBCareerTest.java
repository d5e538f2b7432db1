package app.menu;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.Emu;

/** Careers in the holes, the tower and both alternating: progress, totals, ratings, the saved record, the end texts. */
public class GameBCareerTest {

	/** Plays a round of class c to a win with the digit codes (four excellent drops or hits, then done). */
	static GameScreen win(Class c, int level) throws Exception {
		int intro = c == PlayScreen.class ? 1 : 4;
		GameScreen g = Play.game(c, intro);
		assertEquals(level, GameScreen.selectedIndex);
		assertEquals("Level " + (level + 1), ((String[]) Emu.get(GameScreen.class, "helpLines"))[0]);
		Emu.key(-5);
		Play.game(c, intro + 1);
		Play.code("19");
		Play.code("56");
		HolesPlayTest.dialog(ScreenMetrics.commonStrings[34]);
		Play.result();
		return g;
	}

	/** The saved progress record: per mode level reached, total score, rating counts. */
	static int[] saved(int mode) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("b_1", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		assertEquals(14, in.readByte());
		in.readBoolean();
		for (int i = 0; i < mode; i++) {
			in.skipBytes(22);
		}
		in.readInt();
		int progress = in.readShort();
		in.readInt();
		return new int[] { progress, in.readInt(), in.readInt() };
	}

	static String first(TextWrapper s) {
		return (String) ((MenuItem) s.items.elementAt(0)).content;
	}

	/** Main menu row, then "Choose stage" when the mode has a menu, then "New career" and its intro. */
	static void newCareer(int row) throws Exception {
		GameMenuScreen c = Play.canvas();
		Play.menu(c.mainScreen);
		Play.choose(row);
		if (row < 2) {
			Play.menu(Play.screen("modeMenu"));
			Play.choose(1);
		}
		Play.menu(Play.screen("stageSelectScreen"));
		Play.choose(0);
	}

	@Test
	public void careersAdvanceSaveAndEnd() throws Exception {
		Play.toMainMenu();
		Play.code("000");
		GameMenuScreen c = Play.canvas();
		int[] progress = (int[]) Play.get(c, "levelProgress");
		int[] totals = (int[]) Play.get(c, "totalScores");
		int[] ratings = (int[]) Play.get(c, "packedStats");
		newCareer(0);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Play.canvas().current != null && GameMenuScreen.labelStrings[0].startsWith(first(Play.canvas().current));
			}
		});
		Emu.key(-5);
		win(PlayScreen.class, 0);
		assertEquals(3, GameMenuScreen.gameMode);
		assertEquals(1, progress[0]);
		assertEquals(80, totals[0]);
		assertEquals(1, ratings[0] & 255); // one top rating
		assertArrayEquals(new int[] { 1, 80, 1 }, saved(0));
		TextWrapper details = c.current;
		assertEquals(GameMenuScreen.commonStrings[41] + "=80", HolesPlayTest.row(details, 8));
		Emu.key(-5);
		Play.menu(Play.screen("overlayScreen"));
		assertEquals(GameMenuScreen.labelStrings[8], first(c.current));
		Emu.key(-5); // next level
		win(PlayScreen.class, 1);
		assertArrayEquals(new int[] { 2, 160, 2 }, saved(0));
		Emu.key(-5);
		Play.menu(Play.screen("overlayScreen"));
		assertEquals(GameMenuScreen.labelStrings[1], first(c.current)); // the mode's end text
		Emu.key(-5);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				TextWrapper s = Play.canvas().current;
				return s != null && GameMenuScreen.uiStrings[4].startsWith(first(s));
			}
		});
		Emu.key(-7);
		// the tower career
		newCareer(1);
		Emu.key(-5);
		win(StackPlayScreen.class, 0);
		assertArrayEquals(new int[] { 1, 80, 1 }, saved(1));
		Emu.key(-5);
		Emu.key(-5);
		win(StackPlayScreen.class, 1);
		assertArrayEquals(new int[] { 2, 160, 2 }, saved(1));
		Emu.key(-5);
		Play.menu(Play.screen("overlayScreen"));
		assertEquals(GameMenuScreen.labelStrings[3], first(c.current));
		Emu.key(-5);
		Play.menu(Play.screen("stageSelectScreen"));
		// the mixed career: holes, then tower
		Emu.key(-7);
		newCareer(2);
		win(PlayScreen.class, 0);
		assertEquals(1, progress[3]);
		Emu.key(-5);
		Emu.key(-5);
		win(StackPlayScreen.class, 1);
		assertArrayEquals(new int[] { 2, 160, 2 }, saved(3));
		Emu.key(-5);
		Play.menu(Play.screen("overlayScreen"));
		assertEquals(GameMenuScreen.uiStrings[7], first(c.current));
	}
}
