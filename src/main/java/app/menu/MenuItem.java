package app.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a TextWrapper, or its ok/back item. Types: 0 action or choice, 1 text line, 3 link
 * (content is the TextWrapper to open), 4 image, 7 key and value.
 */
public final class MenuItem {

	public String[] strings = ScreenMetrics.commonStrings;

	public final byte type;
	public int[] ids;
	public Object content;
	/** Current choice; for type 7 the x of the value's right edge. */
	public short index;
	public byte tag = -1;
	public boolean locked;
	/** Font style; TextWrapper.paint sets it from focusAlign or normalAlign. */
	public byte align, focusAlign, normalAlign;
	/** Title label above the row, -1 for none. */
	public int kind = -1;
	public short gap, indent;
	/** Where TextWrapper.paint last drew the row. */
	public short x, y, drawnWidth, drawnHeight;
	public TextWrapper menu;
	public int frameStyle, offset;

	public MenuItem(int type, int labelId, Object content) {
		this(type, labelId);
		this.content = content;
	}

	public MenuItem(int type, int[] ids, Object content) {
		this.type = (byte) type;
		this.ids = ids;
		this.content = content;
		setStyle(type);
	}

	public MenuItem(int type, int labelId) {
		this.type = (byte) type;
		if (labelId >= 0) {
			ids = new int[] { labelId };
		}
		setStyle(type);
	}

	public MenuItem(int type, String key, String value, int width) {
		this(type, null, new String[] { key, value });
		index = (short) width;
	}

	private void setStyle(int type) {
		align = (byte) (type == 0 ? 0 : 3);
		focusAlign = align;
		normalAlign = align;
	}

	public void setValue(int value) {
		index = (short) value;
	}

	public boolean isSelectable() {
		return type == 0 || type == 3 || type == 8 || type == 9;
	}

	/** The text of a row that shows a string: its content or the label its ids name. */
	private String text() {
		if (content instanceof String) {
			return (String) content;
		}
		if (content instanceof Object[]) {
			return (String) ((Object[]) content)[index];
		}
		if (ids != null) {
			return strings[ids[ids.length > 1 && index < ids.length ? index : 0]];
		}
		return null;
	}

	public void draw(Graphics g, int anchor) {
		int h = 0;
		if (kind != -1) {
			h = FontUtil.getHeight(align);
			FontUtil.drawString(align, strings[kind], indent, 0, anchor);
			g.translate(0, h);
		}
		if (type == 7) {
			String[] values = (String[]) content;
			FontUtil.drawString(align, values[0], indent, 0, 20);
			int top = 0;
			if (FontUtil.getWidth(align, values[0]) + FontUtil.getWidth(align, values[1]) > indent + index) {
				top = FontUtil.getHeight(align);
			}
			FontUtil.drawString(align, values[1], indent + index, top, 24);
		} else if (content instanceof Image) {
			g.drawImage((Image) content, indent, 0, anchor);
		} else if (text() != null) {
			FontUtil.drawString(align, text(), indent, 0, anchor);
		}
		g.translate(0, -h);
	}

	public int measureHeight() {
		int h = kind != -1 ? FontUtil.getHeight(align) : 0;
		if (content instanceof Image) {
			return h + ((Image) content).getHeight();
		}
		if (type == 7) {
			String[] values = (String[]) content;
			if (FontUtil.getWidth(align, values[0]) + FontUtil.getWidth(align, values[1]) > indent + index) {
				h += FontUtil.getHeight(align);
			}
		}
		return h + FontUtil.getHeight(align);
	}

	public int measureWidth() {
		int w = 0;
		if (content instanceof Image) {
			w = ((Image) content).getWidth();
		} else if (type == 7) {
			w = index;
		} else if (text() != null) {
			w = FontUtil.getWidth(align, text());
		}
		if (kind != -1) {
			return Math.max(w, FontUtil.getWidth(align, strings[kind]));
		}
		return w;
	}
}
