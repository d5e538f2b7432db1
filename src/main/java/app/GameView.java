/*
 * Combines, in one class, four kinds of object and the static state they share. The first is a
 * scrollable form of UiElement rows that layout measures, handleKey moves through and draw paints
 * through its owner canvas. The second is a sprite or map that plays packed animation sequences,
 * or draws a slope polyline and a tiled menu strip. The third is the clocked base of an event,
 * which render advances frame by frame while isFinished paces the loop. The last is a set of
 * static helpers fed by loadData and readSounds. The sprite tables must be filled in order:
 * allocateImages, readImages, allocateSprites, readSprite per template, prepareSprite, then
 * finishSprites.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game A's view object. One class serves four roles: a form (menus and text pages the canvas
 * shows), a sprite, map or menu background, the base of the two events (GameScreen, GraphScreen)
 * that MainCanvas drives frame by frame, and the static helpers for text, images, records, sound,
 * maths, rankings, tutorial bubbles, stories and name entry.
 */
public class GameView {

    // ===================================================================== form

    public int flags;
    /**
     * Canvas that binds activated items and draws each row; when null, draw falls back to the
     * static canvas.
     */
    public MainCanvas owner;
    public Vector children = new Vector();
    /**
     * Set only from outside; draw shows hasPrevPage and hasNextPage as extra scroll arrows, and
     * nothing here changes them.
     */
    public Vector[] pages;
    public int pageIndex;
    public boolean hasPrevPage;
    public boolean hasNextPage;
    /** Left (positive) soft-key item. */
    public UiElement okItem;
    /** Right (back) soft-key item. */
    public UiElement backItem;
    /**
     * Focused row; layout finds its index again, so the focus survives rows being added or
     * removed.
     */
    public UiElement activeItem;
    /** Index to focus on the next layout, -1 for none. */
    public int selection = -1;
    /**
     * Both labels are rebuilt by updateLabels after every focus or choice change; null draws
     * nothing.
     */
    public String leftLabel;
    public String rightLabel;
    private Image leftIcon;
    /** False while digit keys belong to the form's owner (name entry). */
    public boolean closable = true;
    /**
     * Rows are translated right by marginX; above a quarter of the screen width, draw centres them
     * instead of aligning them left.
     */
    public int marginX;
    public int marginY;
    /**
     * Wrap width for type 2 text and the panel width that layout restores.
     */
    public int textWidth;
    /**
     * Extra pixels after each row; countVisible and draw both add it, so the counted page matches
     * the painted one.
     */
    public int lineGap;
    /** Panel height; below 0 until the canvas positions the form. */
    public int panelH = -1;
    /**
     * Page height used by countVisible while panelH is still below 0.
     */
    public int viewHeight;
    public int panelY;
    public int panelW;
    /**
     * Index of activeItem in children, -1 when there is none.
     */
    private int activeIndex = -1;
    /**
     * First row on the page and the number of rows that fit, both kept current by countVisible.
     */
    private int firstVisible;
    private int visibleCount = -1;

    /**
     * Sizes a form: w is the text and panel width, h the view height.
     */
    public GameView(int w, int h) {
        this.textWidth = w;
        this.viewHeight = h;
        this.panelW = w;
    }

    /** Height between a top margin and a bottom reserve for the soft-key line. */
    public static int scaleSize(int top, int bottom) {
        // For example, a 320-pixel-high screen with top 40 and bottom 20 gives 260.
        return MainCanvas.screenHeight - top - bottom;
    }

    public void addChild(UiElement item) {
        this.children.addElement(item);
    }

    /**
     * Strings go through addTextItem with style 0, so type 2 strings are wrapped into rows; any
     * other content becomes one element that is returned.
     */
    public UiElement addEntry(int type, Object data) {
        if (data instanceof String) {
            return this.addTextItem(type, (String) data, 0);
        }
        UiElement item = new UiElement(type, -1, data);
        this.addChild(item);
        return item;
    }

    /** Type 2 text is split at newlines and wrapped to the form width into type 1 rows. */
    public UiElement addTextItem(int type, String text, int style) {
        // Types other than 2 stay one element; startStyle and endStyle are set equal, so draw
        // never swaps its style.
        if (type != 2) {
            UiElement item = new UiElement(type, -1, text);
            item.style = (byte) style;
            item.startStyle = item.style;
            item.endStyle = item.style;
            this.addChild(item);
            return item;
        }
        // An empty text becomes one space so the loop still runs once and adds a blank row;
        // otherwise nothing would be added.
        if (text.length() == 0) {
            text = " ";
        }
        // Each pass wraps the segment up to the next newline. For "ab\ncd" the passes take "ab"
        // (end 0, lineEnd 2) and "cd" (end 3, lineEnd 5); a trailing newline adds no blank row,
        // because end then equals the length.
        int end = 0;
        int lineEnd = text.indexOf('\n');
        if (lineEnd < 0) {
            lineEnd = text.length();
        }
        while (end < text.length()) {
            String[] parts = wrapText(text.substring(end, lineEnd), this.textWidth, style);
            for (int i = 0; i < parts.length; i++) {
                UiElement row = new UiElement(1, -1, parts[i]);
                row.style = (byte) style;
                this.addChild(row);
            }
            end = lineEnd + 1;
            if ((lineEnd = text.indexOf('\n', end)) < 0) {
                lineEnd = text.length();
            }
        }
        // Type 2 may add several rows, so no single element is returned to the caller.
        return null;
    }

    /**
     * One image row; style is kept for the owner's drawItem.
     */
    public UiElement addImageItem(int type, Image image, int style) {
        UiElement item = new UiElement(type, -1, image);
        item.style = (byte) style;
        this.addChild(item);
        return item;
    }

    /**
     * A row holding several elements as its content.
     */
    public UiElement addGroup(int type, UiElement[] items) {
        UiElement item = new UiElement(type, -1, items);
        this.addChild(item);
        return item;
    }

    /**
     * Grows a candidate line one space-separated word at a time and breaks at the last end that
     * fitted. A line must stay strictly narrower than width. A text that already fits comes back
     * as a single row.
     */
    public static String[] wrapText(String text, int width, int style) {
        if (getTextWidth(style, text) <= width) {
            return new String[] {text};
        }
        Vector out = new Vector();
        int lineStart = 0;
        // Both start at 1, so the first candidate is the first character and the following space
        // search begins at index 2.
        int index = 1;
        int lastSpace = 1;
        while (lineStart < index) {
            String line = text.substring(lineStart, index);
            // The candidate grew too wide: fall back to the end of the last candidate that fitted.
            if (getTextWidth(style, line) >= width) {
                line = text.substring(lineStart, lastSpace);
                // a single word wider than the line is cut a character at a time
                for (; getTextWidth(style, line) >= width; line = text.substring(lineStart, lastSpace)) {
                    --lastSpace;
                }
                // Worked case "aa bb cc" where "aa bb" fits but the whole does not: lastSpace is
                // 5, no space follows 6, so the look-back finds the space at 2 and breaks at 3,
                // giving "aa " (with its space) and then "bb cc" if that fits.
                if (text.indexOf(' ', lastSpace + 1) == -1) {
                    // no later space: look back for one so the last word is not split
                    int breakAt = lastSpace;
                    while (breakAt > lineStart) {
                        if (text.charAt(--breakAt) == ' ') {
                            break;
                        }
                    }
                    // The look-back applies only when the space lies past the line's first
                    // character, so a line never shrinks to nothing.
                    if (breakAt > lineStart + 1) {
                        lastSpace = breakAt + 1;
                    }
                    out.addElement(text.substring(lineStart, lastSpace));
                    lineStart = lastSpace;
                } else {
                    out.addElement(text.substring(lineStart, lastSpace));
                    // Skips the space itself, so the next row does not start with it.
                    lineStart = lastSpace + 1;
                }
            } else if (index == text.length()) {
                out.addElement(line);
                break;
            }
            // The candidate end becomes the fallback break; when no further space exists, both
            // move to the text end, so the final candidate is the whole remainder.
            lastSpace = index;
            index = text.indexOf(' ', index + 1);
            if (index == -1) {
                lastSpace = index = text.length();
            }
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private UiElement itemAt(int i) {
        return (UiElement) this.children.elementAt(i);
    }

    /** Measures the rows, keeps (or sets from selection) the focused one on the page, and updates the soft-key labels. */
    public void layout() {
        // A pending selection wins over the remembered focus, and it is cleared so it applies to
        // this layout only.
        int size = this.children.size();
        int want = this.selection >= 0 ? this.selection : this.children.indexOf(this.activeItem);
        this.selection = -1;
        // An out-of-range or unselectable target falls back to the first selectable row; with
        // none, want becomes -1.
        if (want < 0 || want >= size || !this.itemAt(want).isSelectable()) {
            want = 0;
            while (want < size && !this.itemAt(want).isSelectable()) {
                want++;
            }
        }
        if (want >= size) {
            want = -1;
        }
        this.activeIndex = want;
        this.activeItem = want >= 0 ? this.itemAt(want) : null;
        this.panelY = this.marginY;
        this.panelW = this.textWidth;
        // Keeps the page start inside the rows; with no rows, max(0, -1) gives 0.
        this.firstVisible = Math.max(0, Math.min(this.firstVisible, size - 1));
        // Scrolls up so the focused row is on the page.
        if (want >= 0 && want < this.firstVisible) {
            this.firstVisible = want;
        }
        this.countVisible();
        // Scrolls down one row at a time and recounts each time, since rows differ in height and
        // the page size changes with its start.
        while (want >= this.firstVisible + this.visibleCount && this.firstVisible < want) {
            this.firstVisible++;
            this.countVisible();
        }
        if (want < 0 && size > 0) {
            // nothing to focus: the last row of the page holds the place, so up and down scroll
            this.activeIndex = Math.min(size, this.firstVisible + this.visibleCount) - 1;
            this.activeItem = this.itemAt(this.activeIndex);
        }
        // Labels depend on activeItem, so they are rebuilt after it is settled.
        this.updateLabels();
    }

    public void refresh() {
        // Back to the top of the rows before the usual layout.
        this.firstVisible = 0;
        this.layout();
    }

    private void countVisible() {
        // Room for rows, less one font-0 line and 2 pixels kept for the soft-key line. The panel
        // height is used once set; before that it is viewHeight minus the top margin.
        int space = (this.panelH < 0 ? this.viewHeight - this.marginY : this.panelH) - getLineHeight(0) - 2;
        int used = 0;
        int last = this.firstVisible;
        for (; last < this.children.size(); last++) {
            used += this.itemAt(last).measureHeight() + this.lineGap;
            // The row that overflows is left off the page, but the first row always counts, so a
            // row taller than the page still shows. Worked example: with space 100 and rows of 30
            // plus a gap of 4, the sums are 34, 68 and 102, so 2 rows fit.
            if (used > space && last > this.firstVisible) {
                break;
            }
        }
        this.visibleCount = last - this.firstVisible;
    }

    public boolean canScrollUp() {
        return this.firstVisible > 0;
    }

    public boolean canScrollDown() {
        return this.firstVisible + this.visibleCount < this.children.size();
    }

    private void moveSelection(boolean up) {
        if (this.children.isEmpty() || this.activeIndex < 0) {
            return;
        }
        if (up) {
            // With flag 32 the focus may jump to any selectable row. Otherwise it moves at most
            // one row past the page, so text rows scroll in one at a time.
            int limit = (this.flags & 32) != 0 ? 0 : Math.max(0, this.firstVisible - 1);
            // The walk stops at the limit even on an unselectable row. That row then holds the
            // place, so the next press scrolls further.
            while (this.activeIndex > limit) {
                if (this.itemAt(--this.activeIndex).isSelectable()) {
                    break;
                }
            }
            if (this.activeIndex < this.firstVisible) {
                this.firstVisible = this.activeIndex;
                this.countVisible();
            }
        } else {
            int lastVisible = this.firstVisible + this.visibleCount - 1;
            int limit = (this.flags & 32) != 0 ? this.children.size() - 1 : Math.min(this.children.size() - 1, lastVisible + 1);
            while (this.activeIndex < limit) {
                if (this.itemAt(++this.activeIndex).isSelectable()) {
                    break;
                }
            }
            // Moving down past the page pushes its start forward until the focused row is the last
            // one visible.
            while (this.activeIndex > this.firstVisible + this.visibleCount - 1) {
                this.firstVisible++;
                this.countVisible();
            }
        }
        this.activeItem = this.itemAt(this.activeIndex);
        this.updateLabels();
    }

    public void updateLabels() {
        // Priority: an image okItem (label strings[20] plus its icon), then a text okItem, then
        // the focused choice row (strings[13] with several options, strings[12] otherwise), then a
        // type 8 row. When none of these applies, labelOf(okItem) is used.
        this.leftLabel = null;
        this.rightLabel = null;
        this.leftIcon = null;
        String[] strings = MainCanvas.strings;
        if (this.activeItem != null) {
            UiElement item = this.activeItem;
            if (this.okItem != null && this.okItem.type == 4) {
                this.leftLabel = strings[20];
                this.leftIcon = (Image) this.okItem.content;
            } else if (this.okItem != null && this.okItem.type == 1) {
                this.leftLabel = (String) this.okItem.content;
            } else if (item.type == 0) {
                if (item.content instanceof Object[] || item.indexes != null && item.indexes.length > 1) {
                    this.leftLabel = strings[13];
                } else {
                    this.leftLabel = strings[12];
                }
            } else if (item.type == 8) {
                this.leftLabel = strings[12];
            }
        }
        if (this.leftLabel == null) {
            this.leftLabel = labelOf(this.okItem);
        }
        this.rightLabel = labelOf(this.backItem);
    }

    private static String labelOf(UiElement item) {
        // Only types 0 and 3 carry labels: a String content, or else the string picked by
        // indexes[0].
        if (item == null || item.type != 0 && item.type != 3) {
            return null;
        }
        if (item.content instanceof String) {
            return (String) item.content;
        }
        return item.indexes == null ? null : item.strings[item.indexes[0]];
    }

    private void activate(UiElement item) {
        if (this.owner != null) {
            // The owner decides what an activated item does.
            this.owner.bindItem(item, this);
        }
    }

    /** Up/down move the focus, left/right cycle a choice, confirm keys act on the focused item (else the left soft-key item), back on the right one. */
    public void handleKey(int key) {
        // Key codes by role come from GMIDlet.keyTable; 56, 50 and 53 are the platform's number
        // keys 8, 2 and 5, which act as down, up and confirm.
        byte[] k = GMIDlet.keyTable;
        UiElement action = null;
        UiElement item = this.activeItem;
        // While closable is false, the number keys used for movement are left to name entry.
        if ((key == k[8] || key == 56) && this.closable) {
            this.moveSelection(false);
        } else if ((key == k[7] || key == 50) && this.closable) {
            this.moveSelection(true);
        } else if (item != null && (item.type == 0 || item.type == 8)) {
            if (key == k[9] || key == k[10] || key == k[4] || key == k[11] || key == k[3] || key == 53) {
                action = item;
                // Number of options: the length of an Object[] content, or the indexes list when
                // it has more than one entry; 0 means a plain action row.
                int count = item.content instanceof Object[] ? ((Object[]) item.content).length
                        : item.indexes != null && item.indexes.length > 1 ? item.indexes.length : 0;
                if (count > 0 && item.type == 0) {
                    // k[9] steps back by adding count - 1; the other keys step forward. With 3
                    // options at 0, k[9] gives (0 + 2) % 3 = 2.
                    int step = key == k[9] ? count - 1 : 1;
                    item.setSelection((item.selection + step) % count);
                    this.updateLabels();
                } else if (key == k[9] || key == k[10]) {
                    action = null;
                }
            }
        }
        // Confirm keys with nothing to act on fall to the left soft-key item; the 5 key does so
        // only while closable.
        if (action == null && (key == k[11] || key == k[3] || key == k[4] || this.closable && key == 53) && this.okItem != null) {
            action = this.okItem;
        }
        if (action == null && key == k[12] && this.backItem != null && this.closable) {
            action = this.backItem;
        }
        // A type 3 item is bound first and then opens the form held in its content, with no
        // further action.
        if (action != null && action.type == 3) {
            this.activate(action);
            canvas.showForm((GameView) action.content);
            return;
        }
        if (action != null) {
            this.activate(action);
        }
    }

    /** Paints the visible rows through the owner's drawItem, the scroll arrows and the soft-key labels. */
    public void draw(Graphics g) {
        Fonts.g = g;
        int sw = MainCanvas.screenWidth;
        // Wide margins centre the rows; narrow ones align them left.
        int anchor = this.marginX > sw / 4 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        MainCanvas host = this.owner != null ? this.owner : canvas;
        int y = this.panelY + 2;
        int end = Math.min(this.children.size(), this.firstVisible + this.visibleCount);
        for (int i = this.firstVisible; i < end; i++) {
            UiElement item = this.itemAt(i);
            // A row with two styles shows endStyle while focused and startStyle otherwise.
            if (item.startStyle != item.endStyle) {
                item.style = item == this.activeItem ? item.endStyle : item.startStyle;
            }
            int h = item.measureHeight();
            // A focus bar is drawn only for forms with flag 32, and only under a selectable row.
            if (item == this.activeItem && item.isSelectable() && (this.flags & 32) != 0) {
                g.setColor(0x2850A0);
                g.fillRect((sw - this.panelW) / 2 + 4, y - 1, this.panelW - 8, h + 2);
            }
            // The owner draws each row at the translated origin; the translation is undone before
            // the next row.
            g.translate(this.marginX, y);
            host.drawItem(this, item, anchor);
            g.translate(-this.marginX, -y);
            y += h + this.lineGap;
        }
        // Down arrow when the rows or a next page go on; up arrow when the rows or a previous page
        // lie behind.
        GameScreen2.paintSoftKeys(this, this.canScrollDown() || this.hasNextPage, this.canScrollUp() || this.hasPrevPage, this.hasPrevPage, this.hasNextPage);
        drawLabels(this.leftIcon != null ? null : this.leftLabel, this.rightLabel);
        if (this.leftIcon != null) {
            // When the confirm key is the same code as keyTable[1], the icon goes to the right
            // corner, matching drawLabels.
            boolean swap = GMIDlet.keyTable[11] == GMIDlet.keyTable[1];
            g.drawImage(this.leftIcon, swap ? sw - 1 : 1, MainCanvas.screenHeight - 1, (swap ? Graphics.RIGHT : Graphics.LEFT) | Graphics.BOTTOM);
        }
    }

    // ============================================= sprite, map and menu background

    private static Image[] imageCache;
    /**
     * Indexed by image id: whether any frame uses the image, and how many prepared sprite parts
     * reference it. cacheFlags' low 7 bits give the palette count that draw bounds paletteIndex
     * by.
     */
    private static boolean[] imageLoaded;
    private static int[] imageRefs;
    private static byte[] cacheFlags;
    /**
     * Per sprite: nonzero once prepareSprite has counted its image references.
     */
    private static int[] refCounts;
    /** Per frame entry: x, y, width, height, image index. */
    private static byte[] frameData;
    /**
     * Shared sprite templates, one per id; getSprite hands them out directly.
     */
    public static GameView[] sprites;

    /** Sequences: [0] read position (-1 stopped, 0 finished), [1] countdown, [2] repeats, [3] repeat limit, [4] kind, [5] flags, steps from 9. */
    public short[][] frames;
    /**
     * currentSeq is the animation that sets finished; nextSeq plays alongside it on the same
     * object.
     */
    private short[] currentSeq;
    private short[] nextSeq;
    /**
     * Per variant: [0] type, [1..4] left, top, right and bottom bounds, then 4 bytes per part (dx,
     * dy, frame index high and low).
     */
    public byte[][] variants;
    public int variant;
    /** Orientation: 3 mirrored, otherwise normal. */
    public int extent;
    /** Playback step: 2 or 3 advance every second or third tick. */
    public int playbackStep = 1;
    public int paletteIndex;
    public int animTick;
    public int animation = -1;
    public boolean finished = true;
    public boolean visible = true;
    public boolean enabled = true;
    /**
     * Offset added to draw positions; each advancing tick moves it by the current velocity.
     */
    public int posX;
    public int posY;
    private int velX;
    private int velY;

    public GameView() {
    }

    public void readSprite(DataInputStream in) throws IOException {
        // Two shorts are read and ignored; bit 0 of the long selects the extended layout, which
        // has an id list after each variant header.
        in.readShort();
        in.readShort();
        boolean extended = (in.readLong() & 1) != 0;
        short count = in.readShort();
        this.variants = new byte[count][];
        for (int v = 0; v < count; v++) {
            short parts = in.readShort();
            byte[] data = new byte[5 + parts * 4];
            if (extended) {
                in.readFully(data, 0, 5);
                // The extended id list is read and dropped, so both layouts yield the same variant
                // bytes.
                for (int ids = in.readShort(); ids > 0; ids--) {
                    in.readInt();
                }
                in.readFully(data, 5, data.length - 5);
            } else {
                in.readFully(data);
            }
            this.variants[v] = data;
        }
        this.frames = new short[in.readShort()][];
        for (int i = 0; i < this.frames.length; i++) {
            short steps = in.readShort();
            byte kind = in.readByte();
            // Kind 4 steps hold two shorts (countdown, variant), other kinds four (countdown, dx,
            // dy, variant). For example, 3 steps of kind 0 give 9 + 12 = 21 shorts.
            short[] seq = new short[9 + (kind == 4 ? 2 : 4) * steps];
            seq[4] = kind;
            seq[3] = in.readByte();
            seq[5] = in.readByte();
            // -1 in the read position leaves the sequence stopped until setAnimation starts it.
            seq[0] = -1;
            seq[1] = -1;
            for (int k = 9; k < seq.length; k++) {
                seq[k] = in.readShort();
            }
            this.frames[i] = seq;
        }
    }

    public static void allocateImages(int count) {
        imageCache = new Image[count];
        imageLoaded = new boolean[count];
        imageRefs = new int[count];
        cacheFlags = new byte[count];
    }

    public static void readImages(DataInputStream in) throws IOException {
        int pos = 0;
        // Five bytes per frame: x, y, width, height from the stream, then the group's image id.
        frameData = new byte[in.readShort() * 5];
        for (int groups = in.readShort(); groups > 0; groups--) {
            short count = in.readShort();
            byte image = in.readByte();
            for (; count > 0; count--) {
                in.readFully(frameData, pos, 4);
                pos += 4;
                frameData[pos++] = image;
                // Marks the image as used, so finishSprites may load it.
                imageLoaded[image] = true;
            }
        }
    }

    public static void allocateSprites(int count) {
        sprites = new GameView[count];
        refCounts = new int[count];
    }

    public static void prepareSprite(int index) {
        // Only the first call per sprite counts its parts, so repeated calls cannot inflate the
        // image counts.
        if (refCounts[index] == 0) {
            refCounts[index]++;
            GameView sprite = sprites[index];
            for (int v = 0; v < sprite.variants.length; v++) {
                byte[] part = sprite.variants[v];
                for (int i = 5; i < part.length; i += 4) {
                    // Each part references one frame, and the frame's fifth byte names its image.
                    imageRefs[frameData[partFrame(part, i) * 5 + 4]]++;
                }
            }
        }
    }

    private static int partFrame(byte[] part, int i) {
        // The frame index is stored as two bytes, high first; bytes 0x01 0x02 give 258.
        return (part[i + 2] & 0xFF) << 8 | part[i + 3] & 0xFF;
    }

    /** Loads every referenced image set from /a/s&lt;index&gt;. */
    public static void finishSprites() {
        for (int i = 0; i < imageRefs.length; i++) {
            // Only images that some frame uses, some prepared sprite references and the cache
            // still lacks are loaded.
            if (imageLoaded[i] && imageRefs[i] > 0 && imageCache[i] == null) {
                InputStream in = GameView.class.getResourceAsStream("/a/s" + i);
                // A missing resource or a failed read leaves the slot null, and draw skips parts
                // whose image is null.
                if (in != null) {
                    try {
                        GMIDlet.loadImageFrames(new DataInputStream(in), imageCache, cacheFlags, i, -1);
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /** The template of sprite id, shown. */
    public static GameView getSprite(int id) {
        // The template itself is returned, not a copy, so every caller of one id shares its
        // position and animation state.
        GameView sprite = sprites[id];
        sprite.visible = true;
        sprite.enabled = true;
        return sprite;
    }

    /** (Re)starts animation a at its first step. */
    public void setAnimation(int a, boolean next) {
        this.animTick = 0;
        // An index past the sequences ends playback at once: finished is set and currentSeq
        // dropped.
        if (a >= this.frames.length) {
            this.finished = true;
            this.currentSeq = null;
            return;
        }
        this.finished = false;
        short[] seq = this.frames[a];
        // Rewinds the shared sequence: read position to the first step, countdown 0 so the first
        // tick loads it, and repeats to 0.
        seq[0] = 9;
        seq[1] = 0;
        seq[2] = 0;
        // With next set, the sequence plays beside the current one and animation is left
        // unchanged.
        if (next) {
            this.nextSeq = seq;
        } else {
            this.currentSeq = seq;
            this.animation = a;
        }
    }

    /** Switches to animation a only when another one plays or the last one ended. */
    public void playAnimation(int a) {
        // Called every frame without restarting an animation that is still running.
        if (this.finished || this.animation != a) {
            this.setAnimation(a, false);
        }
    }

    public void stop() {
        if (this.currentSeq != null) {
            // -1 makes isPlaying false and advance ignore the sequence; finished is left as it
            // was.
            this.currentSeq[0] = -1;
        }
    }

    public boolean isPlaying() {
        // Read positions: above 0 running, 0 ended, -1 stopped.
        return this.currentSeq != null && this.currentSeq[0] > 0;
    }

    /** One animation tick. */
    public void animate() {
        this.animTick++;
        // With playbackStep 3, only ticks 3, 6, 9 and so on advance the sequences and move the
        // sprite.
        if (this.playbackStep > 1 && this.animTick % this.playbackStep != 0) {
            return;
        }
        this.advance(this.currentSeq);
        this.advance(this.nextSeq);
        this.posX += this.velX;
        this.posY += this.velY;
    }

    private void advance(short[] seq) {
        // Null, ended or stopped sequences are skipped.
        if (seq == null || seq[0] <= 0) {
            return;
        }
        // A step with countdown c shows for c ticks; a step with countdown 0 applies its change
        // and the next step is loaded in the same tick.
        while (--seq[1] == -1) {
            if (seq[0] == seq.length) {
                // The sequence repeats while its count stays below the limit; a limit of 0 or less
                // repeats without end.
                if (++seq[2] < seq[3] || seq[3] <= 0) {
                    seq[0] = 9;
                    // Kinds other than 2 and 3 reload the first step within the same tick.
                    if (seq[4] != 2 && seq[4] != 3) {
                        seq[1] = 0;
                    }
                    continue;
                }
                seq[0] = 0;
                // Flag 2 disables the sprite when the sequence ends, so draw shows nothing; flag
                // 0x10 also stops the parallel sequence.
                if ((seq[5] & 2) != 0) {
                    this.enabled = false;
                }
                if ((seq[5] & 0x10) != 0 && this.nextSeq != null) {
                    this.nextSeq[0] = -1;
                }
                if (seq == this.currentSeq) {
                    this.finished = true;
                }
                return;
            }
            int dx = 0;
            int dy = 0;
            // Loads the step's countdown, then its movement and variant according to the kind.
            seq[1] = seq[seq[0]++];
            if (seq[4] != 4) {
                dx = seq[seq[0]++];
                dy = seq[seq[0]++];
            }
            if ((seq[4] & 0x10) != 0 || seq[4] == 4) {
                this.variant = seq[seq[0]++];
            }
            // A type 2 variant on a mirrored sprite moves the other way in x.
            if (this.variants[this.variant][0] == 2 && this.extent == 3) {
                dx = -dx;
            }
            // The low kind bits decide the movement: 0 sets the velocity, 1 adds to it, others
            // ignore dx and dy.
            switch (seq[4] & 0x0F) {
                case 0:
                    this.velX = dx;
                    this.velY = dy;
                    break;
                case 1:
                    this.velX += dx;
                    this.velY += dy;
                    break;
                default:
                    break;
            }
        }
    }

    /** Shows step frame of animation a without playing it. */
    public void setFrame(int a, int frame) {
        // Map views have no sequences and use these values as their scroll position.
        if (this.frames == null) {
            this.scrollX = a;
            this.scrollY = frame;
            return;
        }
        if (a >= this.frames.length) {
            return;
        }
        short[] seq = this.frames[a];
        if ((seq[4] & 0x10) != 0 || seq[4] == 4) {
            // The variant is the last short of each step: offset 1 of 2 for kind 4, offset 3 of 4
            // otherwise. Frame 2 of a kind 4 sequence is at 9 + 1 + 4 = 14.
            int pos = seq[4] != 4 ? 3 + frame * 4 : 1 + frame * 2;
            if (9 + pos < seq.length) {
                this.variant = seq[9 + pos];
            }
        }
    }

    public int getFrameCount(int a) {
        if (a >= this.frames.length) {
            return 0;
        }
        short[] seq = this.frames[a];
        if ((seq[4] & 0x10) != 0) {
            // Each step holds 4 shorts, so a length of 9 + 4s gives 1 + (4s - 3) / 4 = s frames.
            return 1 + (seq.length - 12) / 4;
        }
        if (seq[4] == 4) {
            // Two shorts per step: 3 steps make length 15, and 1 + (15 - 10) / 2 = 3.
            return 1 + (seq.length - 10) / 2;
        }
        // Sequences that carry no variant have no frames to show.
        return 0;
    }

    /** Draws the current frame anchored at (x, y). */
    public void draw(int x, int y) {
        if (!this.visible || !this.enabled || this.variants == null || this.variant >= this.variants.length) {
            return;
        }
        byte[] part = this.variants[this.variant];
        int type = part[0];
        // Mirroring mirrors types 2 and 8 and rotates type 4 by 90 degrees; other types keep their
        // image.
        int dir = this.extent == 3 ? 3 : 1;
        int transform = Sprite.TRANS_NONE;
        if (dir == 3 && (type == 2 || type == 8)) {
            transform = Sprite.TRANS_MIRROR;
        } else if (dir == 3 && type == 4) {
            transform = Sprite.TRANS_ROT90;
        }
        Graphics g = GMIDlet.graphics;
        for (int i = 5; i < part.length; i += 4) {
            int dx = part[i];
            int dy = part[i + 1];
            int pos = partFrame(part, i) * 5;
            // Frame x and y are read unsigned (0..255); width and height as signed bytes.
            int fx = frameData[pos] & 0xFF;
            int fy = frameData[pos + 1] & 0xFF;
            int fw = frameData[pos + 2];
            int fh = frameData[pos + 3];
            int image = frameData[pos + 4];
            // A palette the image does not have falls back to palette 0; palettes follow their
            // image id in the cache.
            int palette = this.paletteIndex < (cacheFlags[image] & 127) ? this.paletteIndex : 0;
            Image img = imageCache[image + palette];
            if (img == null) {
                continue;
            }
            // Mirrored parts are placed from the other side: dx 3 with width 10 moves to -13.
            if (dir == 3 && (type == 2 || type == 4 || type == 8)) {
                dx = -dx - fw;
            }
            g.drawRegion(img, fx, fy, fw, fh, transform, x + this.posX + dx, y + this.posY + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    private int bound(int i) {
        // Header bytes of the current variant, or 0 when no valid variant is set.
        return this.variants == null || this.variant >= this.variants.length ? 0 : this.variants[this.variant][i];
    }

    public int getLeft() {
        // Mirroring swaps and negates the side bounds: left -4 and right 10 become left -10 and
        // right 4, so the width stays 14.
        return this.extent == 3 ? -this.bound(3) : this.bound(1);
    }

    public int getTop() {
        return this.bound(2);
    }

    public int getRight() {
        return this.extent == 3 ? -this.bound(1) : this.bound(3);
    }

    public int getBottom() {
        // bound(4) is one past the last row.
        return this.bound(4) - 1;
    }

    public int getFrameWidth() {
        return this.getRight() - this.getLeft();
    }

    public int getFrameHeight() {
        return this.getBottom() - this.getTop();
    }

    // map (GraphScreen): a slope polyline drawn as sky, snow and its edge

    public short[][] paths;
    public int mapWidth;
    public Object cache;
    private int viewW;
    private int viewH;
    private int scrollX;
    private int scrollY;

    public static GameView loadMap(short[] path, int w, int h, int flags) {
        GameView map = new GameView(w, h);
        map.paths = new short[][] {path};
        // The width is the x of the last node, read unsigned.
        map.mapWidth = path[path.length - 2] & 0xFFFF;
        for (int i = 1; i < path.length; i += 2) {
            // extent keeps the highest slope y among the nodes.
            map.extent = Math.max(map.extent, path[i] & 0xFFFF);
        }
        return map;
    }

    /** The drawn part of the screen, in whole-screen units. */
    public void setViewport(int x, int y, int w, int h) {
        // w and h are fractions of the screen in whole units, so 1 and 1 cover the full view.
        this.viewW = w * this.textWidth;
        this.viewH = h * this.viewHeight;
    }

    /** Computes the slope height of every map column. */
    public void finishLoading() {
        short[] path = this.paths[0];
        int[] heights = new int[this.mapWidth + 1];
        int node = 0;
        for (int x = 0; x <= this.mapWidth; x++) {
            // Moves to the segment whose end lies past x, but never beyond the last segment.
            while (node < path.length / 2 - 2 && (path[2 * node + 2] & 0xFFFF) <= x) {
                node++;
            }
            int x0 = path[2 * node] & 0xFFFF;
            int x1 = path[2 * node + 2] & 0xFFFF;
            int y0 = path[2 * node + 1] & 0xFFFF;
            int y1 = path[2 * node + 3] & 0xFFFF;
            // Linear interpolation: nodes (0, 100) and (10, 120) give 110 at x = 5; a vertical
            // step uses the upper node's y0.
            heights[x] = x1 == x0 ? y0 : y0 + (y1 - y0) * (x - x0) / (x1 - x0);
        }
        this.cache = heights;
    }

    public void scrollTo(int x, int y) {
        this.scrollX = x;
        this.scrollY = y;
    }

    /** Layer 0: the sky above the slope (GraphScreen draws it before and after the tiles); layer 1: the slope edge in front of the rider. */
    public void drawLayer(int x, int y, int layer) {
        Graphics g = GMIDlet.graphics;
        int[] heights = (int[]) this.cache;
        if (heights == null) {
            return;
        }
        g.setColor(layer == 0 ? 0x87C3FE : 0x5070A0);
        for (int sx = 0; sx < this.viewW; sx += 2) {
            // Columns wrap modulo the map width, so the slope repeats past its end.
            int top = heights[(x + sx) % this.mapWidth] - y;
            // Layer 0 fills 2-pixel columns from the top down to the slope; layer 1 draws a
            // 2-pixel band at the slope line.
            g.fillRect(sx, layer == 0 ? 0 : top, 2, layer == 0 ? top : 2);
        }
    }

    /** The snow under the slope. */
    public void drawTiles(int x, int y) {
        int[] heights = (int[]) this.cache;
        if (heights == null) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        g.setColor(0xF0F4FF);
        for (int sx = 0; sx < this.viewW; sx += 2) {
            int top = heights[(x + sx) % this.mapWidth] - y;
            // Fills each 2-pixel column from the slope down to the bottom of the view.
            g.fillRect(sx, top, 2, this.viewH - top);
        }
    }

    // menu background (GameScreen2.progressPanel): a strip of frames tiled across the screen

    public static String backgroundAnim;
    public Image image;
    public int imageWidth;
    private int cellCount = 1;

    /**
     * w and h size the view, and the strip image comes from loadImage; flags are not read.
     */
    public static GameView createAnimation(int w, int h, String name, int flags) {
        GameView view = new GameView(w, h);
        view.image = loadImage(name);
        return view;
    }

    public void setFrames(int x, int y, int cols, int rows) {
        // Only the cell count matters, at least 1, so draw never divides by zero.
        this.cellCount = Math.max(1, cols * rows);
    }

    /** Draws the sky above y and frame f of the strip tiled across the screen at y. */
    public void drawFrame(int f, int y) {
        Graphics g = GMIDlet.graphics;
        g.setColor(0x87C3FE);
        g.fillRect(0, 0, MainCanvas.screenWidth, y);
        if (this.image == null) {
            return;
        }
        // A 120-pixel strip in 4 cells gives 30-pixel cells; frame 5 wraps to cell 1 at x 30.
        // imageWidth is set by prepare.
        int cell = this.imageWidth / this.cellCount;
        int cx = f % this.cellCount * cell;
        // Tiles start left of 0 by the scroll offset modulo the cell width and are drawn at
        // scrollY; the y argument only bounds the sky.
        for (int x = -(this.scrollX % Math.max(1, cell)); x < MainCanvas.screenWidth; x += cell) {
            g.drawRegion(this.image, cx, 0, cell, this.image.getHeight(), Sprite.TRANS_NONE, x, this.scrollY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A cloud crossing the sky above y once per period ms of t. */
    public void drawScroll(int t, int y, int x0, int period) {
        Graphics g = GMIDlet.graphics;
        // t * 100 wraps at period and maps onto a path from 30 pixels left of the screen to 30
        // past its right edge. On a 240-wide screen, t = 3 with period 1000 gives 300 * 300 / 1000
        // - 30 = 60, plus x0.
        int x = x0 + t * 100 % period * (MainCanvas.screenWidth + 60) / period - 30;
        g.setColor(0xFFFFFF);
        g.fillArc(x, y / 3, 40, 14, 0, 360);
        g.fillArc(x + 12, y / 3 - 6, 22, 14, 0, 360);
    }

    public void release() {
        this.deactivate();
    }

    /** Frees what this view holds; the events override it. */
    public void deactivate() {
        // Drops the slope heights and path so they can be collected.
        this.cache = null;
        this.paths = null;
    }

    // ===================================================================== event view

    public static int currentTime;
    /**
     * Milliseconds of the last frame, clamped by render; currentTime is the sum, kept across
     * pauses.
     */
    public static int frameTime;
    /**
     * Counts unpaused frames since onReset.
     */
    public static int frameCounter;
    /**
     * One bit per game action from mapGameKey, set on press and cleared on release.
     */
    public static int keyMask;
    /**
     * Action and raw code of the last key pressed.
     */
    public static int pendingAction;
    public static int pendingKey;
    /**
     * Set by the key in keyTable[11]; resume clears it.
     */
    public static boolean exitRequested;
    /** Exit code of an event: 1 completed, 3 quit from the pause menu; 0 while running. */
    public static int exitCode;
    private static boolean paused;
    /**
     * Real time of the previous frame, and the game time saved while suspended.
     */
    private static int lastRealTime;
    private static int lastGameTime;
    public static int activeBubble = -1;
    /**
     * Set to 10 by prepareScreen and lowered by one each unpaused frame.
     */
    public static int transitionTimer;
    /** Player's place in the last ranking, 0 = first. */
    public static int playerPlace;
    public static int scoreBonus;
    public static int currentLevel;
    public static int currentPiece;
    public static Image background;
    public int rangeCount;

    public GameView(byte kind) {
    }

    /**
     * The strip's width is stored for drawFrame, and the panel starts 100 pixels plus the strip
     * height down.
     */
    public void prepare() {
        if (this.image != null) {
            this.imageWidth = this.image.getWidth();
            this.panelY = 100 + this.image.getHeight();
        }
        this.onReset();
    }

    /** Setup hook: resets the clock and the exit code. */
    public void onReset() {
        exitCode = 0;
        exitRequested = false;
        lastRealTime = MainCanvas.timeMillis();
        lastGameTime = 0;
        currentTime = 0;
        frameCounter = 0;
        paused = false;
        // The number strip is cut once into 11 equal glyphs and then kept.
        if (digitFont == null && GMIDlet.images != null && GMIDlet.images[11] != null) {
            digitFont = buildGlyphTable(GMIDlet.images[11], 11);
        }
    }

    public void resume() {
        keyMask = 0;
        exitRequested = false;
        // Game time resumes from its saved value, and the real clock restarts from now, so the
        // pause is not counted.
        currentTime = lastGameTime;
        lastRealTime = MainCanvas.timeMillis();
        paused = false;
    }

    public void suspend() {
        paused = true;
        keyMask = 0;
        // Saves game time for resume; render stops advancing while paused.
        lastGameTime = currentTime;
    }

    /** One frame: clock and per-frame logic, then the world and the overlay. */
    public void render() {
        if (!paused) {
            int now = MainCanvas.timeMillis();
            // Long stalls are capped: a 400 ms gap advances game time by only 125 ms.
            frameTime = clamp(now - lastRealTime, 0, 125);
            lastRealTime = now;
            currentTime += frameTime;
            frameCounter++;
            this.onFrame();
        }
        this.paintWorld();
        this.paintOverlay();
    }

    /** Per-frame hook: counts down the intro timer. */
    public void onFrame() {
        if (transitionTimer > 0) {
            transitionTimer--;
        }
    }

    public void paintWorld() {
        Graphics g = GMIDlet.graphics;
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    public void paintOverlay() {
        this.paintBase();
    }

    /** The pause label on the confirm soft key. */
    public void paintBase() {
        drawSoftKeys(MainCanvas.strings[21], null);
    }

    /** Runs one frame (painted by the canvas) paced to 100 ms; true once the event has an exit code. */
    public static boolean isFinished() {
        // Paces to 100 ms per frame: a 30 ms repaint sleeps 70 ms, and a 130 ms one only yields.
        int start = MainCanvas.timeMillis();
        MainCanvas.waitForRepaint();
        int remaining = 100 - (MainCanvas.timeMillis() - start);
        if (remaining > 0) {
            sleep(Math.min(100, remaining));
        } else {
            Thread.yield();
        }
        return exitCode != 0;
    }

    public void onKeyPressed(int keyCode) {
        // The keyTable[11] key requests exit and is not recorded as an action.
        if (keyCode == GMIDlet.keyTable[11]) {
            exitRequested = true;
            return;
        }
        pendingKey = keyCode;
        pendingAction = MainCanvas.mapGameKey(keyCode);
        // The pressed action's bit stays set until its key is released or the keys are cleared.
        keyMask |= 1 << pendingAction;
    }

    public void onKeyReleased(int keyCode) {
        keyMask &= ~(1 << MainCanvas.mapGameKey(keyCode));
    }

    /** Debug code hook; the events handle their codes, here it counts as a key press. */
    public void onAction(int code) {
        this.onKeyPressed(code);
    }

    public static void setExitCode(int code) {
        exitCode = code;
    }

    public static void clearKeys() {
        keyMask = 0;
    }

    public static boolean isConfirmKey(int key) {
        // 53 is the platform's 5 key.
        return key == GMIDlet.keyTable[3] || key == 53 || key == GMIDlet.keyTable[11];
    }

    /** Per-event init: competitors of the running event, no bubble or texts, the intro wait. */
    public static void prepareScreen() {
        // Rows of three ints (text index, icon, score); the running mode picks the table. Only
        // mode 1 carries scores, and at most 6 rows fit the rank arrays.
        int[] table = GameScreen2.gameMode == 1 ? GraphScreen.gradeTable : GameScreen.sectorData;
        rankCount = table.length / 3;
        for (int i = 0; i < rankCount; i++) {
            rankNames[i] = GameScreen2.textTable[table[3 * i]];
            rankIcons[i] = table[3 * i + 1];
            rankScores[i] = GameScreen2.gameMode == 1 ? table[3 * i + 2] : 0;
            rankOrder[i] = i;
            totalOrder[i] = i;
        }
        transitionTimer = 10;
        // Clears the bubble and floating texts left from the last event.
        releaseResources();
    }

    public static void releaseResources() {
        activeBubble = -1;
        for (int i = 0; i < floatTimes.length; i++) {
            floatTimes[i] = 0;
        }
    }

    public static void startMusic(int event) {
        if (audioOn && eventSounds != null) {
            // An event without a sound maps to 0, and soundData[0] stays null, so it returns here.
            int sound = eventSounds[event];
            byte[] data = (byte[]) soundData[sound];
            if (data == null) {
                return;
            }
            // A different sound playing is stopped and closed first.
            if (currentSound >= 0 && sound != currentSound) {
                stopAudio();
            }
            Player player = players[sound];
            try {
                if (player == null) {
                    // The last byte of the data is the MIME index and is left out of the stream.
                    player = Manager.createPlayer(new ByteArrayInputStream(data, 0, data.length - 1), "audio/" + MIME[data[data.length - 1]]);
                    player.realize();
                    // -1 (events 0 to 3) loops without end; otherwise the sound plays once.
                    player.setLoopCount(loopCounts[sound]);
                    players[sound] = player;
                }
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
                player.start();
                currentSound = sound;
            } catch (Exception e) {
                // A sound that fails is dropped, so later calls return early instead of failing
                // again.
                soundData[sound] = null;
            }
        }
    }

    // ===================================================================== statics

    public static MainCanvas canvas;
    public static Graphics graphics;
    public static final char[] charBuffer = new char[8];
    private static final Random random = new Random();

    public static void sleep(int ms) {
        try {
            // An interrupted sleep simply ends early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // text, handed on to Fonts

    public static String fontFile;

    public static boolean hasFontFile() {
        return fontFile != null;
    }

    /** No font file ships with the suite (fontFile stays null); text uses the device fonts of app.Fonts. */
    public static void readFont(DataInputStream in) throws IOException {
        // The stream is not read; only the device font spaces are measured.
        Fonts.loadFonts(GameView.class);
    }

    public static void drawText(int font, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        // Targets the current graphics on each call.
        Fonts.g = GMIDlet.graphics;
        Fonts.drawGraphicString(font, s, x, y, anchor);
    }

    public static int getTextWidth(int font, String s) {
        return s == null ? 0 : Fonts.getStringWidth(font, s);
    }

    public static int getLineHeight(int font) {
        return Fonts.getFontHeight(font);
    }

    /** An event's soft-key labels; while a form is shown over the event, only the form's labels show. */
    public static void drawSoftKeys(String a, String b) {
        // Phase 3, or no form shown, lets the event draw its own labels.
        if (MainCanvas.phase == 3 || MainCanvas.activeView == null) {
            drawLabels(a, b);
        }
    }

    /** Soft-key labels at the bottom corners: a on the confirm key's side, b on the other; null draws nothing. */
    private static void drawLabels(String a, String b) {
        // Resets the clip first, since callers may leave a smaller clip set.
        GMIDlet.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int left = 1;
        int right = MainCanvas.screenWidth - 1;
        int y = MainCanvas.screenHeight - 1;
        // When the confirm key equals keyTable[1], a goes right and b left; otherwise the reverse.
        if (GMIDlet.keyTable[11] == GMIDlet.keyTable[1]) {
            drawText(0, a, right, y, Graphics.RIGHT | Graphics.BOTTOM);
            drawText(0, b, left, y, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            drawText(0, a, left, y, Graphics.LEFT | Graphics.BOTTOM);
            drawText(0, b, right, y, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public static String[] readStringList(DataInputStream in) {
        try {
            return MainMIDlet.readStrings(in);
        } catch (IOException e) {
            // Read failures surface as unchecked exceptions.
            throw new RuntimeException(e.toString());
        }
    }

    // images

    public static Image loadImage(String name) {
        try {
            // Names resolve under /a: "bg3" and "/bg3" both open "/a/bg3"; any failure gives null.
            return Image.createImage((name.startsWith("/") ? "/a" : "/a/") + name);
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearCache() {
        background = null;
        System.gc();
    }

    public static void readImageTable(DataInputStream in, Image[] images, byte[] flags, int count) {
        for (int i = 0; i < count; i++) {
            GMIDlet.loadImageFrames(in, images, flags, i, -1);
        }
    }

    public static void drawImageFrame(Image image, int x, int y, int cols, int rows, int col, int row) {
        // Cells are equal: a 90-pixel image in 3 columns gives 30-pixel cells, and column 2 starts
        // at 60.
        int w = image.getWidth() / cols;
        int h = image.getHeight() / rows;
        GMIDlet.graphics.drawRegion(image, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImageSlice(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor) {
        g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    /** Panel background: a dark box with a light frame. */
    public static void drawBox(int x, int y, int w, int h) {
        Graphics g = GMIDlet.graphics;
        g.setColor(0x18305A);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(0xC8DCFF);
        // The frame is drawn one pixel smaller so it stays inside the fill.
        g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
    }

    public static void drawBar(int x, int y, int w, int h, Image image) {
        Graphics g = GMIDlet.graphics;
        g.setClip(x, y, w, h);
        // Tiles the image across the clipped width; max(1, ...) keeps a zero-width image from
        // looping forever.
        for (int i = 0; i < w; i += Math.max(1, image.getWidth())) {
            g.drawImage(image, x + i, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /** x, y, w, h: dir 0 right, 1 left, 2 up, 3 down, 4 fire. */
    public static void drawArrow(int x, int y, int dir, int anchor) {
        int s = 10;
        // A 10-pixel arrow; RIGHT and HCENTER shift x by the full or half size.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= s;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= s / 2;
        }
        Graphics g = GMIDlet.graphics;
        g.setColor(0xFFD000);
        switch (dir) {
            case 0:
                g.fillTriangle(x, y, x, y + s, x + s, y + s / 2);
                break;
            case 1:
                g.fillTriangle(x + s, y, x + s, y + s, x, y + s / 2);
                break;
            case 2:
                g.fillTriangle(x, y + s, x + s, y + s, x + s / 2, y);
                break;
            case 3:
                g.fillTriangle(x, y, x + s, y, x + s / 2, y + s);
                break;
            default:
                g.fillArc(x, y, s, s, 0, 360);
                break;
        }
    }

    // glyph strips and numbers

    public static final char[] digitBuffer = new char[12];
    public static int[] digitFont;

    /** Left edges of n equal glyphs of a strip, plus its width. */
    public static int[] buildGlyphTable(Image strip, int n) {
        int[] table = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            // Integer division spreads uneven widths: 110 pixels in 11 glyphs gives edges 0, 10,
            // ..., 110.
            table[i] = i * strip.getWidth() / n;
        }
        return table;
    }

    public static void drawGlyph(Image strip, int[] glyphs, int c, int x, int y, int anchor) {
        drawDigits(strip, glyphs, 0, new char[] {(char) c}, 1, x, y, anchor, 0);
    }

    /** Draws n glyphs s[i] - base; anchor LEFT, HCENTER or RIGHT with VCENTER. */
    public static void drawDigits(Image strip, int[] glyphs, int base, char[] s, int n, int x, int y, int anchor, int spacing) {
        if (strip == null || glyphs == null) {
            return;
        }
        int width = 0;
        for (int i = 0; i < n; i++) {
            // s[i] - base must lie within the table: with base '0', "42" draws glyphs 4 and 2.
            int c = s[i] - base;
            width += glyphs[c + 1] - glyphs[c] + spacing;
        }
        // The total width including spacing is known first, so RIGHT and HCENTER can shift the
        // start.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        int h = strip.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        for (int i = 0; i < n; i++) {
            int c = s[i] - base;
            int w = glyphs[c + 1] - glyphs[c];
            GMIDlet.graphics.drawRegion(strip, glyphs[c], 0, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += w + spacing;
        }
    }

    /** Writes the digits of v (v &gt;= 0) and returns their count. */
    public static int toDigits(int v, int radix, char[] buf, int off) {
        // Negative values are written as 0; buf must have room from off.
        String s = Integer.toString(Math.max(0, v), radix);
        s.getChars(0, s.length(), buf, off);
        return s.length();
    }

    /** A number, or with asTime set minutes:seconds. */
    public static String formatNumber(int v, boolean asTime) {
        if (!asTime) {
            return String.valueOf(v);
        }
        int s = v % 60;
        // 125 gives "2:05".
        return v / 60 + (s < 10 ? ":0" : ":") + s;
    }

    // maths

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** a + (b - a) * t / 256. */
    public static int interpolate(int a, int b, int t) {
        // The product is taken in long, so large spans do not overflow: a = 100, b = 200, t = 64
        // gives 125.
        return a + (int) ((long) (b - a) * t / 256);
    }

    /** i with xs[i] &lt;= v &lt; xs[i + 1], searched from hint, within 0..length-2. */
    public static int findSegment(int[] xs, int v, int hint) {
        // Starting at a nearby hint, repeated lookups move only a few steps. With xs {0, 10, 20,
        // 30}, v = 25 gives 2, and values outside clamp to 0 or 2.
        int i = clamp(hint, 0, xs.length - 2);
        while (i > 0 && v < xs[i]) {
            i--;
        }
        while (i < xs.length - 2 && v >= xs[i + 1]) {
            i++;
        }
        return i;
    }

    public static int segmentFraction(int[] xs, int i, int v) {
        int d = xs[i + 1] - xs[i];
        // xs[i] = 10, xs[i + 1] = 20 and v = 15 give 128; an empty segment gives 0.
        return d == 0 ? 0 : clamp((v - xs[i]) * 256 / d, 0, 256);
    }

    /** Integer square root (Newton's method from above). */
    public static int sqrt(int v) {
        int r = v;
        // Floor square root: v = 10 steps r 10, 5, 3 and stops at 3; v = 0 and v = 1 return
        // themselves.
        for (int x = v / 2 + (v & 1); x < r; x = (x + v / x) / 2) {
            r = x;
        }
        return r;
    }

    /** Direction of (dx, dy) in 256ths of a turn, 0..255. */
    public static int angle(int dy, int dx) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // 0 points along +x and 64 along +y, linear in the ratio up to 32 at the diagonal. dx =
        // -10, dy = 10 gives 96; dx = 10, dy = -10 gives 224.
        int a = ax >= ay ? 32 * ay / ax : 64 - 32 * ax / ay;
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    /** lo..hi inclusive. */
    public static int random(int lo, int hi) {
        // The sign bit is masked off so the modulo is non-negative; random(-5, 5) picks among 11
        // values.
        return lo + (random.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
    }

    /** v varied by up to pct percent either way. */
    public static int jitter(int v, int pct) {
        // v = 200 with pct 10 lands in 180..220.
        return v + v * random(-pct, pct) / 100;
    }

    public static boolean regionEquals(char[] a, int ao, char[] b, int bo, int n) {
        for (int i = 0; i < n; i++) {
            if (a[ao + i] != b[bo + i]) {
                return false;
            }
        }
        return true;
    }

    // rankings and results

    public static int rankCount;
    public static int[] rankIcons = new int[6];
    public static String[] rankNames = new String[6];
    public static int[] rankScores = new int[6];
    public static int[] rankOrder = new int[6];
    public static String[] rankTexts = new String[6];
    public static int[] totalOrder = new int[6];
    public static String[] totalTexts = new String[6];
    public static int resultCount;
    public static int[] resultIcons = new int[8];
    public static String[] resultTexts = new String[8];
    public static int lastScore;
    public static int[] slotOrder = new int[6];
    /** Championship points per place. */
    private static final int[] PLACE_POINTS = {10, 8, 6, 4, 2, 1};
    /**
     * Scores of the last sort, compared by shuffleArray.
     */
    private static int[] sortedValues;

    public static int placePoints(int place) {
        return PLACE_POINTS[place];
    }

    /** Row r with tbl[3r] == id. */
    public static int findRank(int[] tbl, int id) {
        for (int r = 0; r < tbl.length / 3; r++) {
            if (tbl[3 * r] == id) {
                return r;
            }
        }
        return -1;
    }

    /** Sorts order by scores, lowest first (times). */
    public static void sortRanking(int[] order, int[] scores, int n) {
        sort(order, scores, n, 1);
    }

    /** Sorts order by scores, highest first (points). */
    public static void sortRanks(int[] order, int[] scores, int n) {
        sort(order, scores, n, -1);
    }

    private static void sort(int[] order, int[] scores, int n, int sign) {
        sortedValues = scores;
        for (int i = 1; i < n; i++) {
            // Insertion sort, stable; sign flips the direction. Scores {5, 3, 9} sort order {0, 1,
            // 2} to {1, 0, 2} ascending and {2, 0, 1} descending.
            for (int j = i; j > 0 && sign * scores[order[j]] < sign * scores[order[j - 1]]; j--) {
                int t = order[j];
                order[j] = order[j - 1];
                order[j - 1] = t;
            }
        }
    }

    /** Puts entries tied on the last sorted scores into random order. */
    public static void shuffleArray(int[] order, int n) {
        for (int i = 0; i < n - 1; i++) {
            // One pass over the order, swapping each tied neighbour pair with a chance of one
            // half; must follow a sort.
            if (sortedValues[order[i]] == sortedValues[order[i + 1]] && random(0, 1) == 1) {
                int t = order[i];
                order[i] = order[i + 1];
                order[i + 1] = t;
            }
        }
    }

    /** Championship totals: the saved points plus this round's place points, highest first. */
    public static void updateTotals(int[] order, int n) {
        // Saved points of the current mode by competitor; they are read, not written back.
        int[] saved = GameScreen2.levelSlots[GameScreen2.gameMode];
        int[] totals = new int[6];
        for (int place = 0; place < n; place++) {
            // A competitor with 12 saved points in place 1 reaches 12 + 8 = 20.
            totals[order[place]] = saved[order[place]] + placePoints(place);
        }
        for (int i = 0; i < n; i++) {
            totalOrder[i] = i;
            totalTexts[i] = String.valueOf(totals[i]);
        }
        sortRanks(totalOrder, totals, n);
    }

    /** Closes a round: the player's place, points and the places handed back to the canvas. */
    public static void commitRanking(int sel) {
        // A negative sel only resets the player's place and points.
        playerPlace = 0;
        lastScore = 0;
        if (sel < 0) {
            return;
        }
        // Copies the finishing order and finds the player's place and points.
        for (int place = 0; place < rankCount; place++) {
            slotOrder[place] = rankOrder[place];
            if (rankOrder[place] == sel) {
                playerPlace = place;
                lastScore = placePoints(place);
            }
        }
        updateTotals(rankOrder, rankCount);
    }

    /** The ranking panel: title, then place, name and text per row; sel highlighted. */
    public static void drawRanking(int sel, int[] order, String[] texts, String title) {
        int sw = MainCanvas.screenWidth;
        int row = getLineHeight(0) + 4;
        // Title plus one row per competitor, centred vertically; each row is one font-0 line plus
        // 4 pixels.
        int top = (MainCanvas.screenHeight - row * (rankCount + 1)) / 2;
        drawBox(8, top - 6, sw - 16, row * (rankCount + 1) + 8);
        drawText(1, title, sw / 2, top, Graphics.TOP | Graphics.HCENTER);
        for (int k = 0; k < rankCount; k++) {
            // Rows follow order, while names and texts are indexed by competitor.
            int r = order[k];
            int y = top + row * (k + 1);
            if (r == sel) {
                GMIDlet.graphics.setColor(0x2850A0);
                GMIDlet.graphics.fillRect(12, y - 1, sw - 24, row - 2);
            }
            drawText(0, (k + 1) + ". " + rankNames[r], 16, y, Graphics.TOP | Graphics.LEFT);
            drawText(0, texts[r], sw - 16, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** The result breakdown: label (textTable[icon]) and value per row. */
    public static void drawResults() {
        int sw = MainCanvas.screenWidth;
        int row = getLineHeight(0) + 4;
        // Rows are centred vertically inside a box, each one font-0 line plus 4 pixels high.
        int top = (MainCanvas.screenHeight - row * resultCount) / 2;
        drawBox(8, top - 6, sw - 16, row * resultCount + 8);
        for (int i = 0; i < resultCount; i++) {
            int y = top + row * i;
            drawText(0, GameScreen2.textTable[resultIcons[i]], 16, y, Graphics.TOP | Graphics.LEFT);
            drawText(1, resultTexts[i], sw - 16, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** extent: first item at or past from; rangeCount: items within count cells from there. */
    public void updateVisibleRange(int[] pos, int from, int count) {
        int i = 0;
        // pos must ascend. With {2, 5, 9, 14}, from 4 and count 8, extent is 1 and rangeCount 2 (5
        // and 9 are below 12).
        while (i < pos.length && pos[i] < from) {
            i++;
        }
        this.extent = i;
        int n = 0;
        while (i + n < pos.length && pos[i + n] < from + count) {
            n++;
        }
        this.rangeCount = n;
    }

    // floating texts

    private static final String[] floatTexts = new String[4];
    private static final int[] floatX = new int[4];
    private static final int[] floatY = new int[4];
    private static final int[] floatTimes = new int[4];

    public static void showFloatingText(int x, int y, int frames, String text) {
        int slot = 0;
        // Takes the slot with the least time left; a free slot has 0, otherwise the text nearest
        // to expiring is replaced.
        for (int i = 1; i < floatTimes.length; i++) {
            if (floatTimes[i] < floatTimes[slot]) {
                slot = i;
            }
        }
        floatTexts[slot] = text;
        floatX[slot] = x;
        floatY[slot] = y;
        floatTimes[slot] = frames;
    }

    public static void paintStatus() {
        for (int i = 0; i < floatTimes.length; i++) {
            if (floatTimes[i] > 0) {
                // Each paint shortens the text's time and lifts it one pixel.
                floatTimes[i]--;
                floatY[i]--;
                drawText(2, floatTexts[i], floatX[i], floatY[i], Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // tutorial bubbles (story table entries shown over an event)

    private static String[] bubbleLines;
    private static int bubbleY;

    public static void startBubble(int id, GameView sprite, int x, int y, boolean above) {
        activeBubble = id;
        if (id < 0) {
            return;
        }
        // Lines wrap to 85 percent of the screen width.
        int w = 85 * MainCanvas.screenWidth / 100;
        bubbleLines = wrapText(GameScreen2.auxTable[stories[id][3]], w, 2);
        int h = bubbleLines.length * getLineHeight(2);
        // Placed above the sprite when asked or when y is in the lower half, never above 4;
        // otherwise 12 pixels below.
        bubbleY = above || y > MainCanvas.screenHeight / 2 ? Math.max(4, y - sprite.getFrameHeight() - h - 12) : y + 12;
    }

    /** True while the bubble stays open; a confirm or back key closes it. */
    public static boolean bubbleKeyPressed(int key) {
        if (activeBubble == -1) {
            return false;
        }
        // The closing key is reported as unused, like any key while no bubble shows.
        if (isConfirmKey(key) || key == GMIDlet.keyTable[12]) {
            activeBubble = -1;
            return false;
        }
        return true;
    }

    public static void paintBubble() {
        if (activeBubble == -1 || bubbleLines == null) {
            return;
        }
        paintTextBox(bubbleLines, bubbleLines.length, bubbleY);
    }

    private static void paintTextBox(String[] lines, int count, int y) {
        int sw = MainCanvas.screenWidth;
        int lh = getLineHeight(2);
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, sw, MainCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        // The box spans 90 percent of the screen and is sized by all lines, so a partial reveal
        // keeps its size.
        g.fillRoundRect(sw / 20, y - 4, sw - sw / 10, lh * lines.length + 8, 12, 12);
        g.setColor(0);
        g.drawRoundRect(sw / 20, y - 4, sw - sw / 10, lh * lines.length + 8, 12, 12);
        for (int i = 0; i < count; i++) {
            drawText(2, lines[i], sw / 2, y + i * lh, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // story / message table: entries {group, index, variant, first text in auxTable, pages}

    public static int[][] stories = new int[0][];
    public static boolean isActive;
    public static boolean isLocked;
    public static boolean isShown;
    private static int storySlot = -1;
    private static int storyPage;
    private static int storyReveal;

    /** Entry of (group, index, variant), -1 if none. */
    public static int findSlot(int group, int index, int variant) {
        for (int i = 0; i < stories.length; i++) {
            if (stories[i][0] == group && stories[i][1] == index && stories[i][2] == variant) {
                return i;
            }
        }
        return -1;
    }

    /** Starts story entry slot at its first page; -1 stops. */
    public static void startStory(int slot) {
        // A negative slot locks the story, so drawing and keys ignore it.
        storySlot = slot;
        storyPage = 0;
        storyReveal = 0;
        isShown = false;
        isActive = false;
        isLocked = slot < 0;
    }

    /** Draws the story page, revealing it a few letters per frame; isActive once more pages can be skipped. */
    public static void drawStory() {
        if (isLocked || storySlot < 0) {
            return;
        }
        String text = GameScreen2.auxTable[stories[storySlot][3] + storyPage];
        // Three more characters per frame; isShown once the whole page is out.
        storyReveal = Math.min(text.length(), storyReveal + 3);
        isShown = storyReveal == text.length();
        isActive = storyPage < stories[storySlot][4] - 1;
        String[] lines = wrapText(text, 85 * MainCanvas.screenWidth / 100, 2);
        int left = storyReveal;
        int count = 0;
        while (count < lines.length && left > 0) {
            // Counts one extra character per line break. For rows "abc" and "def" with 5 revealed,
            // left ends at -3, so the last row is cut to "def".substring(0, 1).
            left -= lines[count++].length() + 1;
        }
        if (left < 0) {
            lines[count - 1] = lines[count - 1].substring(0, Math.max(0, lines[count - 1].length() + left + 1));
        }
        // Centred on the full line count, so the box does not move while text appears.
        paintTextBox(lines, count, MainCanvas.screenHeight / 2 - lines.length * getLineHeight(2) / 2);
    }

    /** Feeds a key to the story: true while it keeps running (key used), false once it is over. */
    public static boolean storyKeyPressed(int key) {
        if (isLocked || storySlot < 0) {
            return false;
        }
        if (!isShown) {
            // The first press only reveals the rest; half of MAX_VALUE leaves room for the +3
            // steps.
            storyReveal = Integer.MAX_VALUE / 2;
            return true;
        }
        // Further presses turn the page until the last one; the back key ends the story at once.
        if (++storyPage < stories[storySlot][4] && key != GMIDlet.keyTable[12]) {
            storyReveal = 0;
            isShown = false;
            return true;
        }
        isLocked = true;
        return false;
    }

    // name entry (multi-tap)

    /** [0] prompt, [1] last letters key, [2] the text. */
    public static String[] labels = new String[3];
    public static boolean keyUnused;
    private static final String[] KEY_LETTERS = {" ", "-", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    private static int entryX;
    private static int entryY;
    private static int entryW;
    private static int tapCount;
    private static int tapTime;

    public static void placeText(String prompt, int x, int y, String text) {
        labels[0] = prompt;
        labels[1] = null;
        labels[2] = text;
        entryX = x;
        entryY = y;
    }

    /** Digits type letters (the same key again within a second picks the next letter), left or '*' deletes; keyUnused when the key is not used. */
    public static void nameKeyPressed(int key) {
        keyUnused = false;
        String text = labels[2];
        int now = MainCanvas.timeMillis();
        if (key >= 48 && key <= 57) {
            // Key codes 48 to 57 are the platform's number keys 0 to 9.
            String letters = KEY_LETTERS[key - 48];
            String last = String.valueOf((char) key);
            // The same digit within a second replaces the last letter: 2 pressed four times gives
            // A, B, C, then A again.
            if (last.equals(labels[1]) && now - tapTime < 1000 && text.length() > 0) {
                tapCount = (tapCount + 1) % letters.length();
                text = text.substring(0, text.length() - 1);
            } else {
                tapCount = 0;
                // A new letter is refused once the text has 10 characters.
                if (text.length() >= 10) {
                    return;
                }
            }
            labels[1] = last;
            tapTime = now;
            labels[2] = text + letters.charAt(tapCount);
        } else if ((key == GMIDlet.keyTable[9] || key == 42) && text.length() > 0) {
            labels[1] = null;
            labels[2] = text.substring(0, text.length() - 1);
        } else {
            labels[1] = null;
            keyUnused = true;
        }
    }

    public static void layoutPanel(GameView form) {
        // The field is 20 pixels narrower than the panel and sits at least at the panel's middle.
        entryW = form.panelW - 20;
        entryY = Math.max(entryY, form.panelY + form.panelH / 2);
    }

    /** Prompt, the text in a field and a blinking cursor. */
    public static void repaintPanel() {
        int lh = getLineHeight(1);
        Graphics g = GMIDlet.graphics;
        drawText(1, labels[0], entryX, entryY, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.fillRect(entryX - entryW / 2, entryY + 2, entryW, lh + 4);
        g.setColor(0);
        g.drawRect(entryX - entryW / 2, entryY + 2, entryW, lh + 4);
        // Bit 2 of the counter toggles every 4 frames, so the cursor shows for 4 frames and hides
        // for 4.
        String text = labels[2] + ((GameScreen2.frameCounter & 4) == 0 ? "_" : "");
        drawText(1, text, entryX - entryW / 2 + 4, entryY + 4, Graphics.TOP | Graphics.LEFT);
    }

    // records: store name, record 0 = record id 1

    public static byte[] readRecord(String name, int record) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Record index 0 is record id 1, since store ids start at 1.
                return store.getRecord(record + 1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // A missing store or record gives null.
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data, int record) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // An existing id is overwritten; otherwise the data is appended as a new record.
                if (store.getNumRecords() > record) {
                    store.setRecord(record + 1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** Deletes the stores title0..title4 (settings, scores, profiles). */
    public static void deleteStores(String title) {
        for (int i = 0; i < 5; i++) {
            try {
                // Missing stores are ignored, one at a time.
                RecordStore.deleteRecordStore(title + i);
            } catch (Exception e) {
            }
        }
    }

    // sound bank (MMAPI): records {byte; short len; len + 1 bytes, the last the MIME index; short events; event ids; short}

    private static final byte[] LEVELS = {33, 66, 100};
    private static final String[] MIME = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
    public static boolean audioOn = true;
    private static int volume = 100;
    private static int[] eventSounds;
    private static int[] loopCounts;
    private static Object[] soundData;
    private static Player[] players;
    private static int currentSound = -1;

    /** Current sound level, 0 off, 1..3. */
    public static int soundLevel() {
        if (!audioOn) {
            return 0;
        }
        for (int i = 0; i < LEVELS.length; i++) {
            // Volume 33 or below is level 1, 66 or below level 2, and 100 level 3.
            if (volume <= LEVELS[i]) {
                return i + 1;
            }
        }
        return 0;
    }

    public static void setAudio(int level) {
        if (level == 0) {
            if (audioOn) {
                audioOn = false;
                stopAudio();
            }
        } else {
            audioOn = true;
            // Levels above 3 are clamped to 3; turning on only sets the volume and does not start
            // a sound.
            volume = LEVELS[Math.min(level, 3) - 1];
        }
    }

    public static void stopAudio() {
        if (currentSound >= 0) {
            Player player = players[currentSound];
            // The player is dropped and closed, so the next startMusic builds a new one.
            players[currentSound] = null;
            currentSound = -1;
            try {
                player.stop();
            } catch (Exception e) {
            }
            try {
                player.close();
            } catch (Exception e) {
            }
        }
    }

    /** Loads the sound bank; events 0..3 loop. */
    public static void readSounds(DataInputStream in) throws IOException {
        eventSounds = new int[8];
        int count = in.readShort();
        // Sounds are numbered from 1; slot 0 stays empty and stands for no sound.
        soundData = new Object[count + 1];
        loopCounts = new int[count + 1];
        players = new Player[count + 1];
        for (int sound = 1; sound <= count; sound++) {
            in.readByte();
            // One byte more than the length, because the last byte is the MIME index.
            byte[] data = new byte[in.readShort() + 1];
            in.readFully(data);
            soundData[sound] = data;
            loopCounts[sound] = 1;
            for (int events = in.readShort(); events > 0; events--) {
                byte event = in.readByte();
                eventSounds[event] = sound;
                // Event ids must be 0 to 7. The last event listed decides the loop count of a
                // sound shared by several.
                loopCounts[sound] = event >= 0 && event <= 3 ? -1 : 1;
            }
            in.readShort();
        }
    }

    // game data (tail of /a/l)

    /** GraphScreen levels: slope polylines of unsigned (x, y) pairs. */
    public static short[][] levelMaps;
    public static int[] levelAcceleration;
    public static int[] levelFriction;
    public static int[] levelGravity;
    public static int[] levelJumpPower;
    public static int[] levelSplitColumns;
    public static byte[][] levelAnswers;
    public static int[] pieceSprites = new int[2];
    public static int[] pieceRanks = new int[2];
    /** GameScreen tracks: item codes and their cells. */
    public static int[][] trackData;
    public static int[][] trackPositions;
    public static int[] trackBaseTimes;
    public static int[] playerSprites = new int[2];
    public static int[] playerSectors = new int[2];
    public static int[] tiltAccels = new int[2];
    public static int[] tiltReturns = new int[2];
    public static int[] tiltDampings = new int[2];
    public static int[] powerSteps = new int[2];
    public static int[] tiltLimits = new int[2];
    public static int[] maxPowers = new int[2];

    /**
     * Race: short m; m x {short items; items x (ubyte code, short cell); short baseTime};
     * short r; r x {short sprite, sector, tiltAccel, tiltReturn, tiltDamping, powerStep, tiltLimit, maxPower}.
     * Tricks: short n; n x {short mapWidth; short nodes; nodes x (short x, short y); short acceleration,
     * friction, gravity, jumpPower, splitColumn; byte answers; answers x byte key digit};
     * short p; p x {short pieceSprite, pieceRank}.
     * Story table: short s; s x (byte group, byte index, byte variant), entry i being the one page auxTable[i];
     * short background id (/bg&lt;id&gt;).
     */
    public static void loadData(DataInputStream in) {
        try {
            int m = in.readShort();
            trackData = new int[m][];
            trackPositions = new int[m][];
            trackBaseTimes = new int[m];
            for (int t = 0; t < m; t++) {
                int items = in.readShort();
                trackData[t] = new int[items];
                trackPositions[t] = new int[items];
                for (int i = 0; i < items; i++) {
                    trackData[t][i] = in.readUnsignedByte();
                    trackPositions[t][i] = in.readShort();
                }
                trackBaseTimes[t] = in.readShort();
            }
            // Only two player slots exist, so r must not exceed 2.
            for (int c = 0, r = in.readShort(); c < r; c++) {
                playerSprites[c] = in.readShort();
                playerSectors[c] = in.readShort();
                tiltAccels[c] = in.readShort();
                tiltReturns[c] = in.readShort();
                tiltDampings[c] = in.readShort();
                powerSteps[c] = in.readShort();
                tiltLimits[c] = in.readShort();
                maxPowers[c] = in.readShort();
            }
            int n = in.readShort();
            levelMaps = new short[n][];
            levelAcceleration = new int[n];
            levelFriction = new int[n];
            levelGravity = new int[n];
            levelJumpPower = new int[n];
            levelSplitColumns = new int[n];
            levelAnswers = new byte[n][];
            for (int l = 0; l < n; l++) {
                // The stored width is skipped; loadMap takes the width from the last node instead.
                in.readShort();
                short[] path = new short[2 * in.readShort()];
                for (int i = 0; i < path.length; i++) {
                    path[i] = in.readShort();
                }
                levelMaps[l] = path;
                levelAcceleration[l] = in.readShort();
                levelFriction[l] = in.readShort();
                levelGravity[l] = in.readShort();
                levelJumpPower[l] = in.readShort();
                levelSplitColumns[l] = in.readShort();
                levelAnswers[l] = new byte[in.readByte()];
                in.readFully(levelAnswers[l]);
            }
            // Only two piece slots exist, so p must not exceed 2.
            for (int c = 0, p = in.readShort(); c < p; c++) {
                pieceSprites[c] = in.readShort();
                pieceRanks[c] = in.readShort();
            }
            stories = new int[in.readShort()][];
            for (int s = 0; s < stories.length; s++) {
                // Each story entry is one page: its text index is its own number and its page
                // count is 1.
                stories[s] = new int[] {in.readByte(), in.readByte(), in.readByte(), s, 1};
            }
            // loadImage maps this to /a/bg followed by the id.
            backgroundAnim = "/bg" + in.readShort();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
