package app.menu;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/** Number helpers shared by the menu and the play screens. */
public final class MathUtil {

	private static final Random random = new Random(System.currentTimeMillis());

	public static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	/** A random number from lo to hi, both included. */
	public static int randomInt(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
	}

	/** Starts the random sequence again from seed 0. */
	public static void reset() {
		random.setSeed(0);
	}

	/** The point t/256 of the way from a to b. */
	public static int lerp(int a, int b, int t) {
		return a + (b - a) * t / 256;
	}

	/** Integer square root, rounded down. */
	public static int sqrt(int v) {
		if (v <= 0) {
			return 0;
		}
		int r = v;
		int next = (r + 1) / 2;
		while (next < r) {
			r = next;
			next = (r + v / r) / 2;
		}
		return r;
	}

	/** A short count, then that many shorts. */
	public static short[] readShorts(DataInputStream in) throws IOException {
		short[] s = new short[in.readShort()];
		for (int i = 0; i < s.length; i++) {
			s[i] = in.readShort();
		}
		return s;
	}

	/** Writes the digits of v in the radix to buf from off; returns their count. */
	public static int writeDigits(int v, int radix, char[] buf, int off) {
		String s = Integer.toString(v, radix);
		s.getChars(0, s.length(), buf, off);
		return s.length();
	}

	/** Milliseconds as m:ss. */
	public static String formatTime(int ms) {
		int s = ms / 1000;
		return (s / 60) + (s % 60 < 10 ? ":0" : ":") + (s % 60);
	}
}
