package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text engine of the launcher and both games. No font file ships with the suite, so the font ids
 * map to the device's fonts; text is drawn white with a dark outline, as the image fonts were
 * drawn in their own colours on any background.
 */
public class Fonts {

    /** Target of drawGraphicString. */
    public static Graphics g;

    private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    private static final int[] STYLES = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD };

    private static final Font[] fonts = new Font[SIZES.length];

    /** Width of a space, and extra pixels between letters, per font id. */
    public static int[] spaceW = new int[SIZES.length];
    public static int[] spaceLetterW = new int[SIZES.length];

    public static void loadFonts(Class c) {
        for (int i = 0; i < fonts.length; i++) {
            spaceW[i] = font(i).charWidth(' ');
        }
    }

    public static void clearFont(int id) {
        fonts[id] = null;
    }

    static Font font(int id) {
        if (fonts[id] == null) {
            fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL, STYLES[id], SIZES[id]);
        }
        return fonts[id];
    }

    public static int getFontHeight(int id) {
        return font(id).getHeight();
    }

    public static int getStringWidth(int id, String s) {
        return font(id).stringWidth(s);
    }

    public static int getCharWidth(int id, char c) {
        return font(id).charWidth(c);
    }

    /** Draws s at the anchor; VCENTER, which Graphics.drawString rejects, centres the line height. */
    public static void drawGraphicString(int id, String s, int x, int y, int anchor) {
        Font f = font(id);
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= f.getHeight() / 2;
        }
        int color = g.getColor();
        g.setFont(f);
        g.setColor(0x000000);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
        g.setColor(color);
    }
}
