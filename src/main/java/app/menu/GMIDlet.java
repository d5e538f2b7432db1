/*
 * Runs the application under a wrapper MIDlet and holds the static state the rest of the program
 * loads and draws through: the display, the graphics context, an image store with a parallel flags
 * array, and a packed settings byte. startApp creates and starts the menu screen only on its
 * first call, and pause and destroy forward to that screen. The loaders read a resource format
 * made of a format byte, a short length and image bytes, optionally followed by a frame count and
 * per-frame difference records. loadImageSet also fills the flags byte that Sprite reads later to
 * free a whole frame set. Every drawing helper goes through graphics, which must be set before any
 * draw.
 */
package app.menu;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * Centrální MIDlet aplikace
 */
public final class GMIDlet implements Wrapped {

    public static final byte[] keyTable = new byte[15];

    /**
     * Set on every startApp; Sprite.commitLoads opens resources through this object's class,
     * so images can only be loaded after start.
     */
    public static GMIDlet instance;

    
    /**
     * Grafický kontext pro vykreslování
     */
    public static Graphics graphics;

    /**
     * Displej MIDletu
     */
    public static Display display;

    /**
     * Hlavní plátno aplikace
     */
    private static ScreenMetrics screen;

    /**
     * Kolekce uložených obrázků
     */
    public static Image[] images;
    
    /**
     * Allocated by allocImages with one byte per image slot, parallel to images.
     */
    public static byte[] imageFlags;
    
    /**
     * Starting at 39, getSetting(3) returns 3 and the flag keys 4 and 32 read as 1.
     */
    public static byte settings = 39;

    public void startApp() throws MIDletStateChangeException {
        instance = this;
        // The null check means the screen is created and started once; a later resume only
        // refreshes instance.
        if (display == null) {
            display = Display.getDisplay(WrapperMIDlet.getInstance());
            
            screen = new GameMenuScreen();
            display.setCurrent(screen);
            screen.start();
        }
    }

    public void pauseApp() {
        // The null check covers a pause that arrives before the screen exists.
        if (screen != null) {
            screen.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        screen.stop();
    }

    public static final void allocImages(int imagesCount) {
        images = new Image[imagesCount];
        // Replacing both arrays drops every previously stored image.
        imageFlags = new byte[images.length];
    }

    public static final int getImageWidth(int index) {
        return images[index].getWidth();
    }

    public static final int getImageHeight(int index) {
        return images[index].getHeight();
    }

    // Další snímky jsou uloženy jako rozdíly oproti prvnímu: počet změn a dvojice (pozice, bajt)
    public static final void loadImageSet(DataInputStream is, Image[] dst, byte[] flags, int index, int frameIndex) throws IOException {
        int frameCount = 1;
        short mask = 0;
        Image image = null;
        byte format = is.readByte();
        short length = is.readShort();

        // With format bit 2 clear there is a single frame and no frame count in the stream, so any
        // requested frame becomes 0.
        boolean noRepeat = ((format & 2) == 0);
        if (noRepeat) {
            frameIndex = 0;
        }
        // A zero length returns at once and leaves both dst and flags unchanged.
        if (length == 0) {
            return;
        }
        byte[] imgData = new byte[length];
        is.readFully(imgData);
        if (!noRepeat) {
            frameCount = is.readShort();
        }
        // A negative frameIndex decodes every frame into dst[index] onward; each frame restarts
        // from the first frame's bytes, so the differences are not cumulative.
        if (frameIndex < 0) {
            int slot = index;
            byte[] imageDiff = new byte[length];
            for (int i = 0; i < frameCount; i++) {
                mask |= (1 << (8 + i));
                System.arraycopy(imgData, 0, imageDiff, 0, imgData.length);
                if (i > 0) {
                    int changed;
                    // The count is an unsigned byte, and 0 means the real count follows as a
                    // short, which allows more than 255 changes. Each change takes three bytes,
                    // which is why the skip loops use changed * 3.
                    if ((changed = Sprite.unsigned(is.readByte())) == 0) {
                        changed = is.readShort();
                    }
                    for (int j = 0; j < changed; j++) {
                        imageDiff[is.readShort()] = is.readByte();
                    }
                }
                // An occupied slot is kept, but its record has already been read, so the stream
                // stays aligned.
                if (dst[slot] == null) {
                    dst[slot] = Image.createImage(imageDiff, 0, imageDiff.length);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) { // ignored
                    }
                }
                slot++;
            }

        } else {
            int fc = 0;
            int changed;
            if (frameIndex > 0) {
                // Skips the records of frames 1 to frameIndex - 1, then applies only the record of
                // frameIndex to the base bytes.
                while ((++fc) < frameIndex) {
                    if ((changed = Sprite.unsigned(is.readByte())) == 0) {
                        changed = is.readShort();
                    }
                    is.skipBytes(changed * 3);
                }
                if ((changed = Sprite.unsigned(is.readByte())) == 0) {
                    changed = is.readShort();
                }
                for (int j = 0; j < changed; j++) {
                    imgData[is.readShort()] = is.readByte();
                }
            }
            mask |= (1 << (8 + frameIndex));
            if (dst[index + frameIndex] == null) {
                image = Image.createImage(imgData, 0, imgData.length);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) { // ignored
                }
                dst[index + frameIndex] = image;
            }
            // Skips the remaining records so the stream ends after this set. For example,
            // frameCount 4 with frameIndex 1 skips the records of frames 2 and 3.
            while ((++fc) < frameCount) {
                if ((changed = Sprite.unsigned(is.readByte())) == 0) {
                    changed = is.readShort();
                }
                is.skipBytes(changed * 3);
            }
        }
        // The stored byte holds the frame count, plus 0x80 when format bit 4 is set.
        // Sprite.commitLoads reads the count with mask 127 and doubles it when 0x80 is
        // present.
        flags[index] = (byte) frameCount;
        flags[index] |= mask;
        if ((format & 4) != 0) {
            flags[index] |= 0x80;
        }
    }

    public static final Image readImage(DataInputStream is, int index) throws IOException {
        Image image = null;
        if (index >= 0) {
            // Clearing first leaves the slot null when the stored length is zero.
            images[index] = null;
        }
        // The format byte is read and ignored here.
        is.readByte();
        short length;
        if ((length = is.readShort()) > 0) {
            byte[] imgData = new byte[length];
            is.readFully(imgData, 0, length);
            image = Image.createImage(imgData, 0, length);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) { // ignored
            }
            if (index >= 0) {
                images[index] = image;
            }
        }
        return image;
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawStoredImage(int index, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    public static final void drawSprite(int index, int x, int y, int cols, int rows, int col, int row) {
        Image image = images[index];
        // Splits the image into equal cells: a 64x32 image with 4 columns and 2 rows gives 16x16
        // cells, and col 2, row 1 copies the region that starts at (32,16).
        int frameWidth = image.getWidth() / cols;
        int frameHeight = image.getHeight() / rows;

        graphics.drawRegion(image, col * frameWidth, row * frameHeight, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Nastaví bity masky key; maska 3 je dvoubitová hodnota, ostatní masky jsou příznaky
     */
    public static final void setSetting(int key, int n) {
        // For a flag key any nonzero n becomes -1, so key & n sets all of that key's bits; for key
        // 3, n is masked to two bits. Example: from 39, setSetting(3, 1) gives 36 | 1 = 37, and
        // setSetting(4, 0) gives 35.
        if ((key != 3) && (n != 0)) {
            n = -1;
        }
        settings = (byte) ((settings & ~key) | (key & n));
    }

    public static final int getSetting(int key) {
        if (key == 3) {
            return settings & 3;
        }
        if ((settings & key) > 0) {
            return 1;
        }
        return 0;
    }

    // umožňuje načíst pole řetězců ze streamu ve formátu resourcu textů
    public static final String[] readStrings(DataInputStream is) throws IOException {
        short length;
        // The string count is a short read before the strings; a negative count throws
        // NegativeArraySizeException.
        String[] s = new String[length = is.readShort()];

        for (int i = 0; i < length; i++) {
            s[i] = is.readUTF();
        }
        return s;
    }
}
