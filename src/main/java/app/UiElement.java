/*
 * Describes one entry of a menu or text screen, which shows either content objects or strings
 * picked by index from the shared table, with an optional label above it. paint chooses a drawing
 * path by type and then by the runtime class of content. measureHeight and measureWidth follow the
 * same choices, so a layout can size the element before painting it. selection picks which item of
 * an array content or index list is shown, and for two-column text it serves as the column width.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiElement {
	public static final byte TYPE_TEXT = 0;
	public static final byte TYPE_LINK = 1;
	public static final byte TYPE_MENU_ITEM_SMALL = 3;
	public static final byte TYPE_IMAGE = 4;
	public static final byte TYPE_GAMEVIEW = 6;
	public static final byte TYPE_TWO_COLUMN_TEXT = 7;
	public static final byte TYPE_TEXT_BLOCK = 8;
	public static final byte TYPE_HORIZONTAL_ARRAY = 9;
	public static final byte TYPE_FILL = 10;
	
	/**
	 * Holds the array that MainCanvas.strings referred to at construction, so an element keeps
	 * using it even if that field is later replaced.
	 */
	public String[] strings = MainCanvas.strings;
	
	public final byte type;
	public boolean selectable = true;
	public int[] indexes;
	public Object content;
	public short selection;
	public byte maxItems;
	public short labelIndex;
	public boolean highlighted;
	public byte startStyle;
	public byte endStyle;
	public byte style;
	public short x, y = 1, spacing, padding, gap, offset;
	public byte choiceId;

	/**
	 * Only this constructor copies the starting style into startStyle and endStyle; the others
	 * leave both at 0, which changes the label style that paint chooses.
	 */
	public UiElement(int type, int stringIndex, Object content) {
		this.type = (byte)type;
		if (stringIndex >= 0) {
			indexes = new int[1];
			indexes[0] = stringIndex;
		}
		this.content = content;
		this.labelIndex = -1;
		setStyle(type);
		startStyle = style;
		endStyle = style;
	}
	
	public UiElement(int type, String value, Object content) {
		this(type, -1, content);
	}
	
	public UiElement(int type, int[] indexes, Object content) {
		this.type = (byte)type;
		this.indexes = indexes;
		this.content = content;
		this.labelIndex = -1;
		setStyle(type);
	}
	
	public UiElement(int type, String value) {
		this.type = (byte)type;
		this.content = value;
		this.labelIndex = -1;
		setStyle(type);
	}
	
	/**
	 * Text and text blocks get style 0, and every other type gets style 3.
	 */
	private void setStyle(int type) {
		switch (type) {
		case TYPE_TEXT:
			style = 0;
			break;
		case TYPE_GAMEVIEW:
			style = 3;
			break;
		case TYPE_TEXT_BLOCK:
			style = 0;
			break;
		default:
			style = 3;
			break;
		}
	}
	
	public UiElement(int type, int stringIndex) {
		this.type = (byte)type;
		if (stringIndex >= 0) {
			indexes = new int[1];
			indexes[0] = stringIndex;
		}
		this.labelIndex = -1;
		setStyle(type);
	}
	
	public void paint(Graphics g, int anchor) {
		int y = 0;
		// The label uses style 1 while style equals endStyle and style 0 otherwise. g is then
		// moved down by the label height so the body draws below it, and the local y keeps that
		// shift so it can be undone at the end.
		if (labelIndex != -1) {
			boolean s = style == endStyle;
			int textHeight = GameView.getLineHeight(s ? 1 : 0);
			y += textHeight;
			GameView.drawText(s ? 1 : 0, strings[labelIndex], x, this.y, anchor);
			g.translate(0, textHeight);
		}
		if (content != null) {
			switch (type) {
			case TYPE_TEXT:
				if (content instanceof String) {
					GameView.drawText(style, (String)content, x, this.y, anchor);
				} else if (content instanceof String[]) {
					GameView.drawText(style, ((String[])content)[selection], x, this.y, anchor);
				} else if (content instanceof UiElement) {
					UiElement child = (UiElement)content;
					child.paint(g, anchor);
				} else if (content instanceof Image) {
					Image image = (Image)content;
					GMIDlet.graphics.drawImage(image, x, this.y, anchor);
				} else {
					// Any other content is taken as a UiElement array, and only the child at
					// selection is painted.
					UiElement[] children = (UiElement[])content;
					children[selection].paint(g, anchor);
				}
				break;
			case TYPE_LINK:
				GameView.drawText(style, (String)content, x, this.y, anchor);
				break;
			case TYPE_TWO_COLUMN_TEXT:
				String[] values = (String[])content;
				// Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the left value starts at x and the
				// right value ends at x + selection. When both widths together exceed x +
				// selection the right value drops one line: with x 0, selection 100 and widths 60
				// and 50, the sum 110 > 100 wraps it.
				GameView.drawText(style, values[0], x, this.y, 20);
				int offset = 0;
				if (GameView.getTextWidth(style, values[0]) + GameView.getTextWidth(style, values[1]) > x + selection) {
					offset = GameView.getLineHeight(style);
				}
				GameView.drawText(style, values[1], x + selection, this.y + offset, 24);
				break;
			case TYPE_IMAGE:
				if (content instanceof byte[]) {
					byte[] s = (byte[])content;
					// s[0] indexes GMIDlet.images; a two-byte spec gives s[1] as the anchor, and a
					// longer one passes s[1] to s[4] to drawImageFrame.
					Image image = GMIDlet.images[s[0]];
					if (s.length == 2) {
						GMIDlet.graphics.drawImage(image, x, this.y, s[1]);
					} else {
						GameView.drawImageFrame(image, x, this.y, s[1], s[2], s[3], s[4]);
					}
				}
				break;
			case TYPE_GAMEVIEW:
				GameView gameView = (GameView)content;
				int translateX = g.getTranslateX();
				int translateY = g.getTranslateY();
				// Clearing the translation lets the view draw in absolute coordinates; the old
				// translation goes back in through the arguments, the view's top lines up with y,
				// and the translation is restored afterwards.
				g.translate(-translateX, -translateY);
				gameView.draw(translateX + x, translateY + this.y - gameView.getTop());
				g.translate(translateX, translateY);
				break;
			case TYPE_TEXT_BLOCK:
				String[] text = (String[])content;
				int start = this.y;
				int lineHeight = GameView.getLineHeight(style);
				int textStyle = style;
				for (int i = 0; i < text.length; i++) {
					GameView.drawText(textStyle, text[i], x, start, anchor);
					start += lineHeight;
				}
				break;
			case TYPE_HORIZONTAL_ARRAY:
				UiElement[] children = (UiElement[])content;
				// Each child paints at the current origin, then the origin moves right by that
				// child's width, and the last translate returns to the start. Starting at 10 with
				// widths 20 and 30 ends at 60, so it moves by -50.
				int startX = g.getTranslateX();
				for (int i = 0; i < children.length; i++) {
					UiElement child = children[i];
					child.paint(g, anchor);
					g.translate(child.measureWidth(), 0);
				}
				g.translate(startX - g.getTranslateX(), 0);
				break;
			case TYPE_FILL:
				// Content is {width, color}; the line runs along the origin's row and moves left
				// by the width for RIGHT or by half of it for HCENTER, so width 40 centred spans
				// -20 to 20.
				int[] data = (int[])content;
				GMIDlet.graphics.setColor(data[1]);
				int fillX = 0;
				int fillWidth = data[0];
				if ((anchor & Graphics.RIGHT) != 0) {
					fillX -= fillWidth;
				} else if ((anchor & Graphics.HCENTER) != 0) {
					fillX -= fillWidth >> 1;
				}
				GMIDlet.graphics.drawLine(fillX, 0, fillX + fillWidth, 0);
				break;
			}
			// Nested elements draw their own content, so these paths skip the index strings; every
			// other path goes on to the indexes section.
			if (type == TYPE_TEXT && (content instanceof UiElement || content instanceof UiElement[])) {
				g.translate(0, -y);
				return;
			}
		}
		if (indexes != null) {
			switch (type) {
			case TYPE_TEXT:
				// With several indexes, selection picks the string, and the first one is used when
				// selection is out of range.
				if (indexes.length > 1 && selection < indexes.length) {
					GameView.drawText(style, strings[indexes[selection]], x, this.y, anchor);
				} else {
					GameView.drawText(style, strings[indexes[0]], x, this.y, anchor);
				}
				break;
			case TYPE_LINK:
				GameView.drawText(style, strings[indexes[0]], x, this.y, anchor);
				break;
			case TYPE_TEXT_BLOCK:
				int yOffset = 0;
				int h = GameView.getLineHeight(style);
				int textStyle = style;
				for (int i = 0; i < indexes.length; i++) {
					GameView.drawText(textStyle, strings[indexes[i]], x, this.y + yOffset, anchor);
					yOffset += h;
				}
				break;
			}
		}
		g.translate(0, -y);
	}
	
	public void setSelection(int selection) {
		this.selection = (short)selection;
	}

	public boolean isSelectable() {
		// Only menu items, text, text blocks and horizontal arrays can take focus, and only while
		// selectable is set.
		if (!selectable || type != TYPE_MENU_ITEM_SMALL && type != TYPE_TEXT && type != TYPE_TEXT_BLOCK && type != TYPE_HORIZONTAL_ARRAY)
			return false;
		return true;
	}
	
	public int measureHeight() {
		int h = 0;
		if (labelIndex != -1) {
			h += GameView.getLineHeight(style);
		}
		if (content != null) {
			switch (type) {
			case TYPE_TEXT:
			case TYPE_LINK:
				if (content instanceof UiElement) {
					return h += ((UiElement)content).measureHeight();
				} else if (content instanceof UiElement[]) {
					UiElement child = ((UiElement[])content)[selection];
					return h += child.measureHeight();
				} else if (content instanceof Image) {
					return h += ((Image)content).getHeight();
				}
				return h += GameView.getLineHeight(style);
			case TYPE_TEXT_BLOCK:
				String[] strings = (String[])content;
				return h += strings.length * GameView.getLineHeight(style);
			case TYPE_IMAGE:
				// Image content is either the byte spec or an Object array of {text, spec}; a spec
				// longer than two bytes counts one frame, as the image height divided by s[2].
				if (content instanceof byte[] || content instanceof Object[]) {
					byte[] s = content instanceof byte[] ? (byte[])content : (byte[])((Object[])content)[1];
					Image image = GMIDlet.images[s[0]];
					if (s.length == 2) {
						return h += image.getHeight();
					} else {
						return h += image.getHeight() / s[2];
					}
				}
				// falls through
			case TYPE_GAMEVIEW:
				GameView view = (GameView)content;
				int y1 = view.getBottom();
				int y2 = view.getTop();
				h += y1 - y2;
				return h;
			case TYPE_TWO_COLUMN_TEXT:
				// Starts two pixels short of a line, and a wrapped right column adds this.y plus
				// another line. With line height 12, an unwrapped row measures 10 and a wrapped
				// one 22 + y.
				h += -2;
				String[] content = (String[])this.content;
				if (GameView.getTextWidth(style, content[0]) + GameView.getTextWidth(style, content[1]) > x + selection) {
					h += y + GameView.getLineHeight(style);
				}
				return h += GameView.getLineHeight(style);
			case TYPE_HORIZONTAL_ARRAY:
				// Children sit side by side, so the row is as tall as its tallest child.
				int result = 0;
				UiElement[] children = (UiElement[])this.content;
				for (int i = 0; i < children.length; i++) {
					int size;
					if ((size = children[i].measureHeight()) > result) {
						result = size;
					}
				}
				return h += result;
			case TYPE_FILL:
				// A fill line measures one pixel whether or not a label is set.
				return 1;
			}
		}
		if (indexes != null) {
			switch (type) {
			case TYPE_TEXT:
			case TYPE_LINK:
				h += GameView.getLineHeight(style);
				break;
			case TYPE_TEXT_BLOCK:
				h += indexes.length * GameView.getLineHeight(style);
			}
		}
		return h;
	}
	
	public int measureWidth() {
		int result = 0;

		switch (type) {
		case TYPE_HORIZONTAL_ARRAY:
			UiElement[] children = (UiElement[])this.content;
			for (int i = 0; i < children.length; i++) {
				result += children[i].measureWidth();
			}
			break;
		case TYPE_TEXT:
		case TYPE_LINK:
			if (content != null) {
				if (content instanceof String) {
					result = GameView.getTextWidth(style, (String)content);
				} else if (content instanceof String[]) {
					result = GameView.getTextWidth(style, ((String[])content)[selection]);
				} else if (content instanceof UiElement) {
					result = ((UiElement)content).measureWidth();
				} else if (content instanceof UiElement[]) {
					UiElement child = ((UiElement[])content)[selection];
					result = child.measureWidth();
				}
			} else if (indexes != null) {
				// Picks the string the same way paint does, so the measured width matches what is
				// drawn.
				if (indexes.length > 1 && selection < indexes.length) {
					result = GameView.getTextWidth(style, strings[indexes[selection]]);
				} else {
					result = GameView.getTextWidth(style, strings[indexes[0]]);
				}
			}
			break;
		case TYPE_IMAGE:
			if (content != null) {
				byte[] s;
				int offset = 0;
				if (content instanceof byte[]) {
					s = (byte[])content;
				} else {
					Object[] arr = (Object[])content;
					// The Object array form draws text before the image, so the text width is
					// added; a frame is the image width divided by s[1].
					offset = GameView.getTextWidth(style, (String)arr[0]);
					s = (byte[])arr[1];
				}
				Image image = GMIDlet.images[s[0]];
				if (s.length == 2) {
					result = offset + image.getWidth();
				} else {
					result = offset + image.getWidth() / s[1];
				}
			}
			break;
		case TYPE_TEXT_BLOCK:
			if (content != null) {
				String[] strings = (String[])content;
				for (int i = 0; i < strings.length; i++) {
					result = Math.max(result, GameView.getTextWidth(style, strings[i]));
				}
			}
			break;
		case TYPE_FILL:
			result = ((int[])content)[0];
			break;
		}
		if (labelIndex != -1) {
			// A label widens the element to at least the label's width, measured in style 0.
			return Math.max(result, GameView.getTextWidth(0, strings[labelIndex]));
		}
		return result;
	}
}
