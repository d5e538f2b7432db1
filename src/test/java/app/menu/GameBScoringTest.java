/*
 * Sets the private tallies of each play screen by reflection, calls its private static
 * publishStats with a result code, and reads back the shared static score, rating and result
 * values. The expected points read as 20 per best hit, 10 per good hit, 5 per fair or ok hit and
 * 10 per step of the best combo. A lower rating is better, and 3 follows any mistake, any miss or
 * any time-out.
 */
package app.menu;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The points and ratings both play screens publish at the end of a round. */
public class GameBScoringTest {

	@BeforeClass
	public static void texts() {
		// The screens are never loaded here, so uiStrings is given 42 empty entries before
		// publishStats runs.
		GameMenuScreen.uiStrings = new String[42];
	}

	/**
	 * Writes a static field, whatever its access. Short fields need setShort, because setInt
	 * cannot narrow an int into a short field.
	 */
	static void set(Class c, String name, int v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		if (f.getType() == short.class) {
			f.setShort(null, (short) v);
		} else {
			f.setInt(null, v);
		}
	}

	/**
	 * The null receiver works only because the method is static.
	 */
	static void publish(Class c, String method, int result) throws Exception {
		Method m = c.getDeclaredMethod(method, int.class);
		m.setAccessible(true);
		m.invoke(null, result);
	}

	/** Holes: tallies excellent, good, fair, slow, mistakes; misses; best combo; result. */
	static int holes(int[] t, int misses, int combo, int result) throws Exception {
		// The holes screen reads its first five tallies from the shared resultValues, so they are
		// copied in before publishing.
		System.arraycopy(t, 0, GameScreen.resultValues, 0, 5);
		set(PlayScreen.class, "missCount", misses);
		set(PlayScreen.class, "bestCombo", combo);
		publish(PlayScreen.class, "publishStats", result);
		assertEquals(combo, GameScreen.resultValues[5]);
		return GameScreen.rating;
	}

	@Test
	public void holesPointsAndRatings() throws Exception {
		// Worked example: 3 at 20, 2 at 10, 1 at 5, and a combo of 2 at 10 give 105.
		assertEquals(2, holes(new int[] { 3, 2, 1, 0, 0 }, 0, 2, 1));
		assertEquals(60 + 20 + 5 + 20, GameScreen.score);
		// Five tallies plus the combo make six result rows.
		assertEquals(6, GameScreen.resultCount);
		// A perfect round rates 0. Four good hits drop it to 1, and four slow ones to 2.
		assertEquals(0, holes(new int[] { 9, 0, 0, 0, 0 }, 0, 8, 1));
		assertEquals(180 + 80, GameScreen.score);
		assertEquals(1, holes(new int[] { 5, 4, 0, 0, 0 }, 0, 3, 1));
		assertEquals(2, holes(new int[] { 5, 0, 0, 4, 0 }, 0, 3, 1));
		assertEquals(3, holes(new int[] { 9, 0, 0, 0, 1 }, 1, 3, 1)); // a mistake
		assertEquals(3, holes(new int[] { 9, 0, 0, 0, 0 }, 1, 3, 1)); // a struck extra hole
		assertEquals(3, holes(new int[] { 9, 0, 0, 0, 0 }, 0, 8, 2)); // time out
	}

	/** Tower: perfect, good, ok, bad, dropped; toppled; best combo; result. */
	static int tower(int[] t, int fails, int combo, int result) throws Exception {
		// Counter names in the order of resultValues, which the loop at 798 checks.
		String[] names = { "perfectCount", "goodCount", "okCount", "badCount", "dropCount" };
		for (int i = 0; i < 5; i++) {
			set(StackPlayScreen.class, names[i], t[i]);
		}
		set(StackPlayScreen.class, "failCount", fails);
		set(StackPlayScreen.class, "maxCombo", combo);
		publish(StackPlayScreen.class, "publishStats", result);
		for (int i = 0; i < 5; i++) {
			assertEquals(t[i], GameScreen.resultValues[i]);
		}
		return GameScreen.rating;
	}

	@Test
	public void towerPointsAndRatings() throws Exception {
		// Worked example: 6 at 20, 2 at 10, and a combo of 5 at 10 give 190, rated 0.
		assertEquals(0, tower(new int[] { 6, 2, 0, 0, 0 }, 0, 5, 1));
		assertEquals(120 + 20 + 50, GameScreen.score);
		assertEquals(1, tower(new int[] { 6, 0, 1, 0, 0 }, 0, 5, 1));
		assertEquals(120 + 5 + 50, GameScreen.score);
		assertEquals(1, tower(new int[] { 6, 0, 0, 1, 0 }, 0, 5, 1));
		assertEquals(2, tower(new int[] { 6, 0, 0, 0, 0 }, 1, 5, 1)); // blocks knocked off
		assertEquals(3, tower(new int[] { 6, 0, 0, 0, 1 }, 0, 5, 1)); // a block fell past
		assertEquals(3, tower(new int[] { 6, 0, 0, 0, 0 }, 0, 5, 2)); // time out
	}
}
