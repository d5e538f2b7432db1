/*
 * Runs the application's entry point on top of WrapperMIDlet. The first startApp creates a Menu,
 * shows it and starts it on its own thread, and the static display, _instance and menu fields let
 * other classes reach these objects. Resource requests are answered from the JAR, except names
 * ending in "/lang", which are built from Menu's language codes. Errors and messages reported by
 * the wrapper switch the screen back to the menu, and callUrl hands a URL to the platform and then
 * quits. readStrings and readDiffImage decode string lists and palette-variant images from data
 * streams.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.WrapperMIDlet;

public class MainMIDlet extends WrapperMIDlet {

    /**
     * Static handles set once in startApp, so other code can reach the display and menu without a
     * reference to the MIDlet; releaseMenu clears menu.
     */
    public static Display display;
    public static MainMIDlet _instance;
    public static Menu menu;

    /**
     * Start application.
     * 
     * @throws MIDletStateChangeException
     */
    protected void startApp() throws MIDletStateChangeException {
        super.startApp();

        // The null check means a later call, such as a resume after a pause, keeps the existing
        // menu and thread instead of building a second one.
        if (display == null) {
            _instance = this;
            display = Display.getDisplay(this);
            menu = new Menu();
            display.setCurrent(menu);
            // Menu also runs as a Runnable, so its loop runs on this new thread while the display
            // shows it.
            new Thread(menu).start();
        }
    }

    /**
     * Handle request for resource loading.
     * 
     * @param res
     *            Resource.
     * @return Readable stream.
     */
    public InputStream handleGetResourceAsStream(Class clazz, String res) {
        InputStream in = null;

        try {
            // Names ending in "/lang" are not read from the JAR. The stream is built here as a
            // short count followed by one writeUTF record per entry of Menu.lang_code, which is
            // the layout readStrings decodes. With lang_num 2, for example, it holds 2 and then
            // two strings.
            if (res.endsWith("/lang")) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeShort(Menu.lang_num);
                for (int i = 0; i < Menu.lang_num; i++) {
                    dos.writeUTF(Menu.lang_code[i]);
                }

                dos.flush();
                dos.close();
                return new ByteArrayInputStream(baos.toByteArray());
            } else {
                in = getClass().getResourceAsStream(res);
            }

        } catch (Exception e) {
            // A failure is only printed, and in is returned; in stays null if the failure happened
            // while building the "/lang" stream.
            e.printStackTrace();
        }
        return in;
    }

    /**
     * The screen is switched to the menu before forwarding, so the report appears on the menu's
     * screen.
     */
    protected void executionException(int type, Throwable t) {
        display.setCurrent(menu);
        menu.executionException(type, t);
    }

    protected void msg(int type, String t) {
        display.setCurrent(menu);
        menu.msg(type, t);
    }

    public void releaseMenu() {
        menu = null;
    }

    public static void endDealings() {
    }

    /**
     * Set at the start of callUrl; nothing in this class resets it.
     */
    public static boolean callURLrunnning = false;

    public static void callUrl(String url) {
        Console.debug("Call URL: " + url);
        try {
            callURLrunnning = true;

            // setCurrent(null) asks MIDP to move the application to the background, and the 100 ms
            // sleep comes before the platform request.
            display.setCurrent(null);

            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

            try {

                // A null or empty URL falls back to Menu.communityURL.
                if (url == null || url.length() == 0) {
                    url = Menu.communityURL;
                }

                Console.debug("platform request..." + url);
                System.gc();
                _instance.platformRequest(url);
                Console.debug("pr_end");
            } catch (Exception e) {
                Console.debug("platEx: " + e.getMessage());
                e.printStackTrace();
            }

            // Reached even when platformRequest fails, because that failure is caught just above.
            Console.debug("closing app...");
            Menu.quit();

        } catch (Exception e) {
            Console.debug("CallURLex: " + e.getMessage());
        }

    }

    /**
     * Resolves a URL spec. A value without the "jad:" prefix is returned unchanged, and "jad:NAME"
     * returns the application property NAME. "jad:NAME|TRACKER" returns TRACKER + "&url=" + the
     * encoded property value; if NAME holds "a b", the result is TRACKER&url=a+b.
     */
    public String getPropertyURL(String value) {

        if (!value.startsWith("jad:")) {
            return value;
        }
        value = value.substring(4);

        int pos = value.lastIndexOf('|');
        // No '|', or only whitespace after the last '|', means there is no tracker, so the plain
        // property value is returned, which may be null.
        if (pos == -1
                || ((value.substring(pos + 1).trim()).length() == 0)) {
            String property;
            if (pos == -1) {
                property = value;
            } else {
                property = value.substring(0, pos);
            }
            return this.getAppProperty(property);
        }
        String property = value.substring(0, pos);
        String tracker = value.substring(pos + 1);

        String destination = this.getAppProperty(property);
        // A missing property returns the tracker alone.
        if (destination == null) {
            return tracker;
        }

        String tracked = tracker + "&url=" + encodeURL(destination);
        // A tracked URL longer than 128 characters is dropped in favour of the bare destination.
        if (tracked.length() > 128) {
            return destination;
        }
        return tracked;
    }

    /**
     * Form-style encoding. A space becomes '+', and ASCII letters, digits, '-', '_' and '.' stay
     * as they are. Any other character becomes '%' plus the uppercase hex of its code, without
     * padding: '/' gives "%2F", a code below 16 gives one digit and a code above 0xFF gives more
     * than two.
     */
    private static String encodeURL(String url) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);

            if (c == ' ') {
                sb.append("+");
            } else if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z'))
                    || ((c >= 'a') && (c <= 'z'))) {
                sb.append(c);
            } else if ((c == '-') || (c == '_') || (c == '.')) {
                sb.append(c);
            } else {
                sb.append("%");
                sb.append(Integer.toHexString(c).toUpperCase());
            }
        }
        return sb.toString();
    }

    /**
     * Reads a signed short count followed by that many writeUTF strings, matching the "/lang"
     * stream built above; a count of 0 gives an empty array.
     */
    public static final String[] readStrings(DataInputStream din)
            throws IOException {

        int cnt = din.readShort();
        String[] sa = new String[cnt];
        for (int i = 0; i < cnt; i++) {
            sa[i] = din.readUTF();

        }
        return sa;
    }

    /**
     * Reads one image record: a type byte, a short PNG length and the PNG bytes. If the type has
     * IMG_TYPE_CREATE_DIFF set, a short variant count follows, then one diff for each variant
     * after the first. A diff is a count byte (0 means the real count follows as a short), then
     * count entries of a short offset and a replacement byte, so skipping one diff costs count*3
     * bytes. A negative diffVariant decodes every variant; otherwise only the chosen one is built.
     */
    public static final void readDiffImage(DataInputStream dis,
            Image[] imgCache, byte[] imgColorVariantsCnt,
            int startCacheIndex, int diffVariant,
            boolean sprite) throws IOException {

        short loadMask = 0;
        Image im = null;

        if (startCacheIndex < 0) {
            System.out
                    .println("ASSERT: readDiffImage: startCacheIndex < 0");
        }

        System.out.println("nacitam na " + startCacheIndex + " diffVariant="
                + diffVariant);

        int imgType = dis.readByte();
        System.out.println("imgType = " + imgType);

        int pngSize = dis.readShort();

        boolean onlyOneImage = false;
        if ((imgType & IMG_TYPE_CREATE_DIFF) == 0) {// it is only one image
            // in file, diffing is not used
            onlyOneImage = true;
            // Forcing variant 0 sends a single-image record down the single-variant branch below,
            // even when a negative diffVariant was passed.
            diffVariant = 0;
        }

        // A zero length ends the read after the type and size, and imgColorVariantsCnt is left
        // untouched.
        if (pngSize == 0) {
            return;
        }

        //basic png image data
        byte[] buff = new byte[pngSize];
        dis.readFully(buff);
        System.out.println("velikost obrazku " + pngSize);

        int variantsNum = 1;

        // if only one image, there in no pallete changes
        if (!onlyOneImage) {
            variantsNum = dis.readShort();
        }

        System.out.println("pocet modifikaci obrazku: " + variantsNum);

        if (diffVariant < 0) { // nactu varianty barevne do cache

            if (startCacheIndex < 0) {
                System.out
                        .println("ASSERT: startCacheIndex < 0 pro diffVariant < 0 nema smysl");
            }
            int cacheIndex = startCacheIndex;

            // tempBuff is refilled from the base PNG for each variant, so every diff applies to
            // the base image and not on top of the previous variant.
            byte[] tempBuff = new byte[pngSize]; // working copy for each variant

            for (int i = 0; i < variantsNum; i++) {
                // loadMask gets one bit per variant, starting at bit IMG_COLOR_VARIANT_0_BIT.
                loadMask |= 1 << (IMG_COLOR_VARIANT_0_BIT + i);

                System.arraycopy(buff, 0, tempBuff, 0, buff.length);

                // Variant 0 is the base PNG itself and has no diff record in the stream.
                if (i > 0) {
                    int noDiffs = (dis.readByte() & 0xff);
                    if (noDiffs == 0) {
                        noDiffs = dis.readShort();
                    }
                    System.out.println("noDiffs " + noDiffs);
                    for (int j = 0; j < noDiffs; j++) { // prepisu zaznamy z
                        // diffu
                        tempBuff[dis.readShort()] = dis.readByte();
                    }

                }

                // A slot that is already filled keeps its image, but that variant's diff has still
                // been read, so the stream position stays in step.
                if (imgCache[cacheIndex] == null) { // kdyz nemam uz vytvoreno
                    try {
                        im = Image.createImage(tempBuff, 0, tempBuff.length);

                        imgCache[cacheIndex] = im; // image of this variant

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }

                    } catch (Exception e) {
                        System.out.println("ERROR: createImage " + cacheIndex);
                        e.printStackTrace();
                    }
                } else {
                    System.out
                            .println("nevytvarim diff obrazek " + cacheIndex);
                }

                // Variants land in consecutive slots: with startCacheIndex 10 and 3 variants, they
                // fill slots 10, 11 and 12.
                cacheIndex++;
            }

        } else {
            int i = 0;
            // Diffs of variants 1 to diffVariant-1 are skipped, then the wanted variant's diff is
            // applied straight to buff. With diffVariant 3, for example, the diffs of variants 1
            // and 2 are skipped and the diff of variant 3 is applied.
            if (diffVariant > 0) {
                i++;

                while (i < diffVariant) {
                    int palNum = (dis.readByte() & 0xff);

                    if (palNum == 0) {
                        palNum = dis.readShort();
                    }
                    dis.skipBytes(palNum * 3); // skipnout varianty, ktery
                    // nechci

                    i++;
                }

                // velikost zmenenych zaznamu
                int palNum = (dis.readByte() & 0xff);

                if (palNum == 0) { // kdyz^ je jich vic jak 255 readShort
                    palNum = dis.readShort(); // pokud je ich 255 a min tak
                    // je to jen readbyte
                }
                System.out.println(" image changes=" + palNum);

                for (int j = 0; j < palNum; j++) {// nastavim je v imgdata
                    buff[dis.readShort()] = dis.readByte();

                }
            }

            loadMask |= 1 << (IMG_COLOR_VARIANT_0_BIT + diffVariant);

            // A sprite keeps each variant in its own slot, startCacheIndex+diffVariant. A
            // non-sprite shares one slot at startCacheIndex, so only the first variant loaded
            // there is kept.
            if ((sprite && imgCache[startCacheIndex + diffVariant] == null)
                    || (!sprite && imgCache[startCacheIndex] == null)) { // kdyz nemam uz vytvoreno
                try {
                    im = Image.createImage(buff, 0, buff.length);

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                } catch (Exception e) {
                    System.out.println("ERROR: createImage " + startCacheIndex);
                    e.printStackTrace();
                }

                if (sprite) {
                    imgCache[startCacheIndex + diffVariant] = im;
                } else {
                    imgCache[startCacheIndex] = im;
                }
            }

            // must skip the images
            i = diffVariant;
            i++;
            // Consumes the diffs of the variants after the chosen one, so the stream ends after
            // this record; with variantsNum 4 and diffVariant 1, variants 2 and 3 are skipped.
            while (i < variantsNum) {
                int palNum = (dis.readByte() & 0xff);

                if (palNum == 0) {
                    palNum = dis.readShort();
                }

                dis.skipBytes(palNum * 3);
                i++;
            }

        }

        // The entry at startCacheIndex holds the variant count. IMG_TOTAL_COLOR_VARIANT_MASK
        // covers its low seven bits, and IMG_HAS_HORIZONTAL_MIRROR is the eighth bit, set below
        // when the type byte asks for a mirror.
        imgColorVariantsCnt[startCacheIndex] = (byte) variantsNum;

        imgColorVariantsCnt[startCacheIndex] |= loadMask;

        if ((imgType & IMG_TYPE_CREATE_HORIZONTAL_MIRROR) != 0) { // flip
            // horizontal
            imgColorVariantsCnt[startCacheIndex] |= IMG_HAS_HORIZONTAL_MIRROR;
        }
    }

    /**
     * Type-byte flags read by readDiffImage: 2 means palette variants follow the PNG, and 4
     * (below) means a horizontal mirror is wanted.
     */
    public static final int IMG_TYPE_CREATE_DIFF = 2;

    /**
     * Bit position of variant 0 in readDiffImage's loadMask; variant i uses bit 8+i.
     */
    public static final int IMG_COLOR_VARIANT_0_BIT = 8;

    public static final int IMG_TYPE_CREATE_HORIZONTAL_MIRROR = 4;

    public static final int IMG_HAS_HORIZONTAL_MIRROR = 0x80;

    public static final int IMG_TOTAL_COLOR_VARIANT_MASK = 0x7F;

    public static final int IMG_HORIZONTAL_MIRROR_MUST_LOADED = 0xFFFFFFFF;
}
