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
	/** Font style; TextWrapper.paint sets it from focusStyle or normalStyle. */
	public byte style, focusStyle, normalStyle;
	/** Title label above the row, -1 for none. */
	public int captionIndex = -1;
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
		style = (byte) (type == 0 ? 0 : 3);
		focusStyle = style;
		normalStyle = style;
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
		if (captionIndex != -1) {
			h = FontUtil.getHeight(style);
			FontUtil.drawString(style, strings[captionIndex], indent, 0, anchor);
			g.translate(0, h);
		}
		if (type == 7) {
			String[] values = (String[]) content;
			FontUtil.drawString(style, values[0], indent, 0, 20);
			int top = 0;
			if (FontUtil.getWidth(style, values[0]) + FontUtil.getWidth(style, values[1]) > indent + index) {
				top = FontUtil.getHeight(style);
			}
			FontUtil.drawString(style, values[1], indent + index, top, 24);
		} else if (content instanceof Image) {
			g.drawImage((Image) content, indent, 0, anchor);
		} else if (text() != null) {
			FontUtil.drawString(style, text(), indent, 0, anchor);
		}
		g.translate(0, -h);
	}

	public int measureHeight() {
		int h = captionIndex != -1 ? FontUtil.getHeight(style) : 0;
		if (content instanceof Image) {
			return h + ((Image) content).getHeight();
		}
		if (type == 7) {
			String[] values = (String[]) content;
			if (FontUtil.getWidth(style, values[0]) + FontUtil.getWidth(style, values[1]) > indent + index) {
				h += FontUtil.getHeight(style);
			}
		}
		return h + FontUtil.getHeight(style);
	}

	public int measureWidth() {
		int w = 0;
		if (content instanceof Image) {
			w = ((Image) content).getWidth();
		} else if (type == 7) {
			w = index;
		} else if (text() != null) {
			w = FontUtil.getWidth(style, text());
		}
		if (captionIndex != -1) {
			return Math.max(w, FontUtil.getWidth(style, strings[captionIndex]));
		}
		return w;
	}
}
