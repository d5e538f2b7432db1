package app.menu;

import app.Fonts;

/** Game B's text: hands on to the suite's one text engine, drawing on GMIDlet.graphics. */
public final class FontUtil {

	/** Per font style, the popup fade step GameScreen sets while it draws a popup. */
	public static byte[] fontAlpha = new byte[5];

	public static int getHeight(int style) {
		return Fonts.getFontHeight(style);
	}

	public static int getWidth(int style, String s) {
		return Fonts.getStringWidth(style, s);
	}

	public static int charWidth(int style, char c) {
		return Fonts.getCharWidth(style, c);
	}

	public static void drawString(int style, String s, int x, int y, int anchor) {
		Fonts.g = GMIDlet.graphics;
		Fonts.drawGraphicString(style, s, x, y, anchor);
	}

	public static void drawNumber(int style, int n, int x, int y, int anchor) {
		drawString(style, Integer.toString(n), x, y, anchor);
	}
}
