/*
 * Builds and drives a vertical, scrollable list of MenuItem rows for a MIDP canvas, with an
 * optional icon and title above it and two soft-key labels at the bottom. Rows come from add
 * or addText, which splits text into one row per wrapped line. layout then lays out the first
 * page and picks the first selectable row. handleKey either moves the selection through
 * moveSelection, which shifts firstVisible and re-runs layoutVisible, or activates the selected,
 * okItem or backItem item through the listener, opening a submenu for type 3 items. paint draws
 * visibleCount rows from firstVisible, and while animate is set a thread repaints the shared
 * static screen every 100 ms.
 */
package app.menu;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextWrapper implements Runnable {
	/**
	 * Shared by every menu; paint sets it to null when animate is off, and that ends the loop in
	 * run.
	 */
	public static Thread thread;
	public static boolean running;
	public ScreenMetrics listener;
	public static ScreenMetrics screen;
	public boolean inputLocked;
	public MenuItem okItem;
	public MenuItem backItem;
	private String leftText;
	private String rightText;
	private Image leftIcon;
	private Image rightIcon;
	public int anchor;
	public int left;
	public int contentY;
	public Vector items;
	public Vector[] pages;
	public int pageIndex;
	public boolean hasPrevPage;
	public boolean hasNextPage;
	public MenuItem selected;
	public int selectedIndex;
	/**
	 * Index of the first row drawn; layoutVisible counts how many rows fit from here down.
	 */
	private int firstVisible;
	/**
	 * Stays -1 until layoutVisible runs; paint and canScrollDown use it to bound the page.
	 */
	private int visibleCount;
	public int width;
	public int height;
	/**
	 * When positive, replaces height - contentY as the space layoutVisible fills.
	 */
	public int maxHeight;
	public boolean animate;
	public int topIcon;
	public int titleIndex;
	public int flags;
	public static String title;

	/**
	 * The usable height shrinks by the icon height, one line of font 0 for the title, and a
	 * 4-pixel gap when either is present; e.g. h=200 with a 20-pixel icon and a 12-pixel font
	 * gives 200-20-12-4=164.
	 */
	public TextWrapper(int w, int h, int iconIndex, int titleIndex) {
		// 24 is Graphics.TOP | Graphics.RIGHT; paint reads its horizontal and vertical bits
		// separately.
		this.anchor = 24;
		this.left = 0;
		this.contentY = 0;
		this.items = new Vector();
		this.selectedIndex = -1;
		this.visibleCount = -1;
		this.maxHeight = -1;
		this.topIcon = -1;
		this.titleIndex = -1;
		this.width = w;
		this.height = h;
		if (iconIndex >= 0) {
			this.topIcon = iconIndex;
			this.height -= GMIDlet.getImageHeight(iconIndex);
		}

		if (titleIndex >= 0) {
			this.titleIndex = titleIndex;
			this.height -= FontUtil.getHeight(0);
		}

		if (titleIndex >= 0 || iconIndex >= 0) {
			this.height -= 4;
		}

		this.left = w - 5;
	}

	public final void add(MenuItem item) {
		this.items.addElement(item);
		item.menu = this;
	}

	public final MenuItem appendItem(int type, Object data) {
		return this.addText(type, data, 2);
	}

	/**
	 * Any type other than 2, or a null payload, becomes a single row. Type 2 text is split at
	 * newlines, and each line is wrapped to the menu width, with every piece added as a type 1 row
	 * with gap 2. A String[] payload recurses once per element. The text branches return null
	 * because they may add many rows.
	 */
	public final MenuItem addText(int type, Object data, int style) {
		MenuItem itemObj;
		if (type != 2 || data == null) {
			itemObj = new MenuItem(type, null, data);
			itemObj.style = (byte)style;
			this.items.addElement(itemObj);
			itemObj.menu = this;
			return itemObj;
		} else {
			int start;
			int end;
			int lineIndex;
			if (data instanceof String) {
				String text = (String)data;
				// Empty text still adds one blank row so the line keeps its height.
				if (text.length() == 0) {
					itemObj = new MenuItem(1, null, " ");
					itemObj.style = (byte)style;
					itemObj.gap = 2;
					this.items.addElement(itemObj);
					return null;
				}

				end = 0;
				if ((lineIndex = text.indexOf("\n")) < 0) {
					lineIndex = text.length();
				}

				// each line of the text is wrapped to the menu width on its own
				while(end < text.length()) {
					String[] parts = wrapText(text.substring(end, lineIndex), this.width, style);

					for(start = 0; start < parts.length; ++start) {
						itemObj = new MenuItem(1, null, parts[start]);
						itemObj.style = (byte)style;
						itemObj.gap = 2;
						this.items.addElement(itemObj);
					}

					// Move past the newline; lineIndex becomes the next newline or the end. For
					// "ab\ncd" the first pass wraps 0..2, then end=3 and lineIndex=5 wrap "cd".
					end = lineIndex + 1;
					if ((lineIndex = text.indexOf("\n", end)) < 0) {
						lineIndex = text.length();
					}
				}

				return null;
			} else {
				String[] arr;
				for(lineIndex = (arr = (String[])data).length, end = 0; end < lineIndex; ++end) {
					this.addText(2, arr[end], style);
				}

				return null;
			}
		}
	}

	/**
	 * Resets to the top page. The loop stops at the first selectable visible row, or at limit when
	 * there is none, in which case the last visible row is taken. With no items, limit is 0,
	 * selectedIndex ends at -1 and selected keeps its old value.
	 */
	public final void layout() {
		this.firstVisible = 0;
		this.selectedIndex = -1;
		this.layoutVisible();
		int limit = Math.min(this.visibleCount, this.items.size());

		// select the first selectable item on the visible page
		while(++this.selectedIndex < limit && !((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
		}

		if (this.selectedIndex == limit) {
			this.selectedIndex = limit - 1;
		}

		MenuItem prev = this.selected;
		if (this.selectedIndex >= 0) {
			this.selected = (MenuItem)this.items.elementAt(this.selectedIndex);
		}

		this.updateLabels();
		if (this.selected != null && this.listener != null) {
			this.listener.onSelectionChanged(this, prev, this.selected);
		}
	}

	/**
	 * Adds each row's measured height plus its gap from firstVisible on, until the sum passes the
	 * space left after one font-0 line and 2 pixels. The row that overflows is not counted. E.g.
	 * 100 pixels of space and 30-pixel rows give sums 30, 60, 90, 120, so the loop breaks at the
	 * fourth and visibleCount is 3.
	 */
	private void layoutVisible() {
		int consumed = 0;
		int total = this.items.size();
		int maxH = this.height - this.contentY;
		if (this.maxHeight > 0) {
			maxH = this.maxHeight;
		}

		maxH -= FontUtil.getHeight(0) + 2;
		int last = this.firstVisible;
		if (!this.items.isEmpty()) {
			MenuItem itemObj;
			for(last = this.firstVisible; last < total; ++last) {
				itemObj = (MenuItem)this.items.elementAt(last);
				consumed += itemObj.measureHeight() + itemObj.gap;
				if (consumed > maxH) {
					break;
				}
			}
		}

		this.visibleCount = last - this.firstVisible;
	}

	/**
	 * Up moves back to the nearest selectable row, but no further than one row above the page
	 * unless flag 32 lets it reach row 0. Down moves forward to at most one row past the page, or
	 * to the last row with flag 32. If no selectable row is met, the selection rests on the limit
	 * row anyway.
	 */
	private void moveSelection(boolean up) {
		if (!this.items.isEmpty()) {
			MenuItem prev = this.selected;
			int visibleEnd;
			int visibleBottom;
			MenuItem item;
			int newLastVisible;
			if (up) {
				visibleEnd = Math.max(0, this.firstVisible - 1);
				if ((this.flags & 32) != 0) {
					visibleEnd = 0;
				}

				while(this.selectedIndex > visibleEnd) {
					--this.selectedIndex;
					if ((item = (MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
						break;
					}
				}

				// Selection went above the page, so the page now starts at it.
				if (this.selectedIndex < this.firstVisible) {
					this.firstVisible = this.selectedIndex;
					this.layoutVisible();
				}
			} else {
				newLastVisible = this.firstVisible + this.visibleCount - 1;
				visibleBottom = Math.min(this.items.size() - 1, newLastVisible + 1);
				if ((this.flags & 32) != 0) {
					visibleBottom = this.items.size() - 1;
				}

				while(this.selectedIndex < visibleBottom) {
					++this.selectedIndex;
					if ((item = (MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
						break;
					}
				}

				// Scroll one row at a time, re-measuring, because rows can differ in height and a
				// single step may not bring the selection onto the page.
				while(this.selectedIndex > newLastVisible) {
					++this.firstVisible;
					this.layoutVisible();
					newLastVisible = this.firstVisible + this.visibleCount - 1;
				}
			}

			this.selected = (MenuItem)this.items.elementAt(this.selectedIndex);
			this.updateLabels();
			if (this.listener != null) {
				this.listener.onSelectionChanged(this, prev, this.selected);
			}

		}
	}

	/**
	 * The left label follows the okItem when it is an image (type 4, which also sets leftIcon) or
	 * text (type 1). Otherwise it depends on the selected item: type 0 with a String, MenuItem or
	 * ids payload and tag -1 gets label 12, other type 0 items get label 13, and type 8 gets label
	 * 12. If none applies, labelOf(okItem) is used. The right label is the backItem's, hidden while
	 * the selected item is locked.
	 */
	public final void updateLabels() {
		this.leftText = null;
		this.rightText = null;
		if (this.selected != null) {
			if (this.okItem != null && this.okItem.type == 4) {
				this.leftText = ScreenMetrics.commonStrings[20];
				this.leftIcon = (Image)this.okItem.content;
			} else if (this.okItem != null && this.okItem.type == 1) {
				this.leftText = (String)this.okItem.content;
			} else if (this.selected.type == 0) {
				if ((this.selected.content instanceof String || this.selected.content instanceof MenuItem || this.selected.ids != null) && this.selected.tag == -1) {
					this.leftText = ScreenMetrics.commonStrings[12];
				} else {
					this.leftText = ScreenMetrics.commonStrings[13];
				}
			} else if (this.selected.type == 8) {
				this.leftText = ScreenMetrics.commonStrings[12];
			}
		}

		if (this.leftText == null) {
			this.leftText = labelOf(this.okItem);
		}

		if (this.rightText == null && (this.selected == null || !this.selected.locked)) {
			this.rightText = labelOf(this.backItem);
		}

	}

	/**
	 * Type 0 shows a String payload as is or else the label at ids[0]; type 3 always uses ids[0];
	 * other types or null give no label.
	 */
	private static String labelOf(MenuItem item) {
		if (item != null) {
			if (item.type == 0) {
				if (item.content instanceof String) {
					return (String)item.content;
				}

				return ScreenMetrics.commonStrings[item.ids[0]];
			}

			if (item.type == 3) {
				return ScreenMetrics.commonStrings[item.ids[0]];
			}
		}

		return null;
	}

	/**
	 * The configured codes or keypad 8 and 2 move the selection unless input is locked. On a type
	 * 0 or 8 item, the action keys target that item. A
	 * type 0 item with an Object[] payload or several ids cycles its index instead: keyTable[9]
	 * steps back and the other keys step forward, wrapping at both ends.
	 */
	public final void handleKey(int key) {
		MenuItem action = null;
		if ((key == GMIDlet.keyTable[8] || key == Canvas.KEY_NUM8) && !this.inputLocked) {
			this.moveSelection(false);
			screen.repaint();
		} else if ((key == GMIDlet.keyTable[7] || key == Canvas.KEY_NUM2) && !this.inputLocked) {
			this.moveSelection(true);
			screen.repaint();
		} else if (this.selected != null && (this.selected.type == 0 || this.selected.type == 8)) {
			if (key == GMIDlet.keyTable[9] || key == GMIDlet.keyTable[10] || key == GMIDlet.keyTable[4] || key == GMIDlet.keyTable[11] || key == GMIDlet.keyTable[3] || key == Canvas.KEY_NUM5) {
				action = this.selected;
				if (this.selected.content instanceof Object[] && this.selected.type == 0) {
					if (key == GMIDlet.keyTable[9]) {
						--this.selected.index;
						if (this.selected.index < 0) {
							this.selected.index = (short)(((Object[])this.selected.content).length - 1);
						}
					} else {
						++this.selected.index;
						// E.g. with three choices, index 2 steps forward to 3, which equals the
						// length and wraps to 0.
						if (this.selected.index == ((Object[])this.selected.content).length) {
							this.selected.index = 0;
						}
					}
				} else if (this.selected.ids != null && this.selected.ids.length > 1 && this.selected.type == 0) {
					if (key == GMIDlet.keyTable[9]) {
						--this.selected.index;
						if (this.selected.index < 0) {
							this.selected.index = (short)(this.selected.ids.length - 1);
						}
					} else {
						++this.selected.index;
						if (this.selected.index >= this.selected.ids.length) {
							this.selected.index = 0;
						}
					}
				} else if (key == GMIDlet.keyTable[9] || key == GMIDlet.keyTable[10]) {
					action = null;
				}
			}

			screen.repaint();
		}

		// When the key did not act on the selected item, confirm keys fall through to the okItem;
		// Canvas.KEY_NUM5 does so only while input is unlocked.
		if (action == null && (key == GMIDlet.keyTable[11] || key == GMIDlet.keyTable[3] || key == GMIDlet.keyTable[4] || !this.inputLocked && key == Canvas.KEY_NUM5) && this.okItem != null) {
			action = this.okItem;
		}

		if (action == null && key == GMIDlet.keyTable[12]) {
			// Same lock rules as the backItem label in updateLabels, so a hidden label cannot be
			// triggered.
			if (this.backItem != null && !this.inputLocked && (this.selected == null || !this.selected.locked)) {
				action = this.backItem;
			}
		}

		// Type 3 items hold a Menu to open. The listener is told first, then the screen switches,
		// and action is cleared so the second listener call is skipped.
		if (action != null && action.type == 3) {
			if (this.listener != null) {
				this.listener.onItemActivated(action, this);
			}

			screen.showScreen((TextWrapper)action.content);
			action = null;
		}

		if (action != null && this.listener != null) {
			this.listener.onItemActivated(action, this);
		}

	}

	public final void paint(Graphics g) {
		// Starts the repaint thread once while animating; setting the static thread to null
		// otherwise makes any running loop in run exit.
		if (this.animate) {
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		} else {
			thread = null;
		}

		// The icon and the title each move the origin down by their own height, matching what the
		// constructor took off height, so the rows below start under it.
		if (this.topIcon >= 0) {
			GMIDlet.drawStoredImage(this.topIcon, this.width >> 1, 4, 17);
			g.translate(0, GMIDlet.getImageHeight(this.topIcon));
		}

		if (this.titleIndex >= 0) {
			g.setColor(16734464);
			FontUtil.drawString(0, ScreenMetrics.commonStrings[this.titleIndex], this.width >> 1, 4, 17);
			g.translate(0, FontUtil.getHeight(0));
		}

		if (this.topIcon >= 0 || this.titleIndex >= 0) {
			g.translate(0, 4);
		}

		if (title != null) {
			FontUtil.drawString(2, title, this.width >> 1, this.height + 2 - (FontUtil.getHeight(2) << 1), 17);
		}

		if (this.leftText != null || this.rightText != null) {
			// The origin is already translated, so the offsets undo it to place the labels near
			// the screen edges.
			int leftX = -g.getTranslateX() + 1;
			int leftAnchor = Graphics.LEFT | Graphics.BOTTOM;
			int rightX = g.getTranslateX() + ScreenMetrics.screenWidth - 1;
			int rightAnchor = Graphics.RIGHT | Graphics.BOTTOM;
			// the two labels change sides
			if (GMIDlet.keyTable[11] == GMIDlet.keyTable[1]) {
				int swap = leftX;
				leftX = rightX;
				rightX = swap;
				leftAnchor = Graphics.RIGHT | Graphics.BOTTOM;
				rightAnchor = Graphics.LEFT | Graphics.BOTTOM;
			}

			if (this.leftIcon != null) {
				g.drawImage(this.leftIcon, leftX, this.height - 2 - this.leftIcon.getHeight(), leftAnchor);
			} else if (this.leftText != null) {
				FontUtil.drawString(0, this.leftText, leftX, this.height + 2, leftAnchor);
			}

			if (this.rightIcon != null) {
				g.drawImage(this.rightIcon, rightX, this.height - 2 - this.rightIcon.getHeight(), rightAnchor);
			} else if (this.rightText != null) {
				FontUtil.drawString(0, this.rightText, rightX, this.height + 2, rightAnchor);
			}
		}

		GameMenuScreen.drawBorderLines(this, this.canScrollDown(), this.canScrollUp(), this.hasPrevPage, this.hasNextPage);
		g.translate(this.left, this.contentY);
		int shown = this.visibleCount;

		for(int index = this.firstVisible; index < this.items.size(); ++index) {
			MenuItem itemObj = (MenuItem)this.items.elementAt(index);
			boolean selectable = this.selected != null && itemObj == this.selected && (this.selected.type == 0 || this.selected.type == 8 || this.selected.type == 9);
			// The selected row is measured with the origin briefly reset to 0,0 and then restored
			// exactly.
			if (selectable && (this.flags & 128) == 0) {
				int curX = g.getTranslateX();
				int curY = g.getTranslateY();
				g.translate(-curX, -curY);
				this.selected.measureHeight();
				g.translate(curX - g.getTranslateX(), curY - g.getTranslateY());
			}

			// Focusable types use focusStyle when selected and normalStyle otherwise; flag 2
			// forces style 2 on all of them.
			if (itemObj.type == 0 || itemObj.type == 8 || itemObj.type == 9) {
				if (index == this.selectedIndex) {
					if ((this.flags & 2) != 0) {
						itemObj.style = 2;
					} else {
						itemObj.style = itemObj.focusStyle;
					}
				} else if ((this.flags & 2) != 0) {
					itemObj.style = 2;
				} else {
					itemObj.style = itemObj.normalStyle;
				}
			}

			// The clip is reset to the full screen for each row, in translated coordinates.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), screen.getWidth(), screen.getHeight());
			// Records the selected row's absolute rectangle adjusted for the anchor. With the
			// default 24, horiz = 24 & 13 = 8, so x moves left by the row width, and vert = 24 &
			// 112 = 16 leaves y as is.
			if (itemObj == this.selected) {
				int itemWidth = itemObj.measureWidth();
				int itemHeight = itemObj.measureHeight();
				itemObj.x = (short)(g.getTranslateX() + itemObj.indent);
				itemObj.y = (short)(g.getTranslateY() + itemObj.gap);
				itemObj.drawnWidth = (short)itemWidth;
				itemObj.drawnHeight = (short)itemHeight;
				int horiz = this.anchor & 13;
				int vert = this.anchor & 112;
				switch(horiz) {
				case 1:
					itemObj.x -= itemObj.drawnWidth / 2;
					break;
				case 8:
					itemObj.x -= itemObj.drawnWidth;
					break;
				default:
					break;
				}

				switch(vert) {
				case 32:
					itemObj.y -= itemObj.drawnHeight;
					break;
				default:
					break;
				}
			}

			itemObj.draw(g, this.anchor);
			// Advances by the same gap plus height that layoutVisible summed, so the page ends
			// where the layout said it would.
			g.translate(0, itemObj.gap + itemObj.measureHeight());
			--shown;
			if (shown == 0) {
				break;
			}
		}

	}

	/**
	 * Text that fits lineWidth in the given font style comes back as one element; wider text is
	 * broken at spaces by wrapWords.
	 */
	public static final String[] wrapText(String text, int lineWidth, int style) {
		if (FontUtil.getWidth(style, text) > lineWidth) {
			return wrapWords(new Vector(), text, lineWidth, style);
		} else {
			return new String[]{text};
		}
	}

	/**
	 * Grows a candidate line a word at a time: index is the next space or the end, and lastSpace
	 * is the previous one. When the candidate reaches lineWidth, it falls back to lastSpace and
	 * emits that line, continuing after the space. Lines are appended to out, so a reused Vector
	 * keeps its earlier lines in the result.
	 */
	public static final String[] wrapWords(Vector out, String text, int lineWidth, int style) {
		int lineStart = 0;
		int index = 1;
		int lastSpace = 1;

		while(lineStart < index) {
			String line = text.substring(lineStart, index);
			if (FontUtil.getWidth(style, line) >= lineWidth) {
				line = text.substring(lineStart, lastSpace);

				// A single word wider than the line is cut a character at a time until it fits.
				for(; FontUtil.getWidth(style, line) >= lineWidth; line = text.substring(lineStart, lastSpace)) {
					--lastSpace;
				}

				int nextSpace = text.indexOf(' ', lastSpace + 1);
				int breakAt;
				// No later space: look back for one so the final word is not split, if it lies
				// more than one character past lineStart.
				if (nextSpace == -1) {
					breakAt = lastSpace;

					while(breakAt > lineStart) {
						--breakAt;
						if (text.charAt(breakAt) == ' ') {
							break;
						}
					}

					if (breakAt > lineStart + 1) {
						lastSpace = breakAt + 1;
					}

					line = text.substring(lineStart, lastSpace);
					out.addElement(line);
					lineStart = lastSpace;
				} else {
					out.addElement(text.substring(lineStart, lastSpace));
					lineStart = lastSpace + 1;
				}
			} else if (index == text.length()) {
				out.addElement(text.substring(lineStart, index));
				break;
			}

			lastSpace = index;
			index = text.indexOf(' ', index + 1);
			// Past the last space, the rest of the text is the final candidate.
			if (index == -1) {
				lastSpace = index = text.length();
			}
		}

		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	public final boolean canScrollUp() {
		return this.firstVisible > 0;
	}

	public final boolean canScrollDown() {
		return this.firstVisible + this.visibleCount < this.items.size();
	}

	/**
	 * The second thread check after sleeping skips a repaint once paint has ended the animation
	 * or started another loop; running tells whether the loop is active.
	 */
	public final void run() {
		running = true;

		while(thread == Thread.currentThread()) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException interrupted) {
			}

			if (thread != Thread.currentThread()) {
				break;
			}

			screen.repaint();
		}

		running = false;
	}
}
