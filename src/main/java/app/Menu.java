/*
 * Runs a launcher menu on a full-screen canvas. A background thread in run() walks a numeric state
 * machine: resource loading, two splash screens, an optional language picker, the main menu, then
 * text pages for the portal, about and exit screens. keyPressed only changes state or sets flags
 * that the thread acts on. All drawing goes to a half-size offscreen image, which paint() doubles
 * in both directions onto the real screen. Images come from a length-prefixed bundle and texts
 * from per-language UTF resources, and the chosen language is kept in a record store. Use
 * repaintNow() rather than repaint(), because paint() ignores requests while its lock flag is set.
 */
package app;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

public class Menu extends FullCanvas implements Runnable, Constants
{
    /**
     * Filled by readLanguageDefinition. Afterwards the first languageCount entries are the codes
     * whose text resource was found, and lang_sel indexes into them.
     */
    public static String[] languageCodes;
    public static int languageCount;
    public static boolean multiLang;
    public static Image[] langCaptions = null;
    public static Image langOK = null;
    public static boolean textsLoaded = false;
    public static String communityURL, portalURL, demoURL, visitURL, demoMsg;
    /**
     * Set only when the property read in readLanguageDefinition ends, to whether a portalURL was
     * found. It decides whether the main menu gets its fourth entry.
     */
    public static boolean isGetMoreEnable;
    private static final String emptyString = "";
    
    /**
     * Only the two softkey codes are stored and any other type is ignored. A null text hides that
     * label in paintSoftkeys.
     */
    private void setSoftLabel(int type, String text) {
        if (type == -6) { // left softkey
            lsk = text;
        } else if (type == -7) { // right softkey
            rsk = text;
        }
    }
    
    private void setSoftkeys(String lsk, String rsk) {
        setSoftLabel(-6, lsk);
        setSoftLabel(-7, rsk);
    }
    
    /**
     * Runs on the event thread and does no long work itself. It switches states or sets
     * isPreesedEnter, and the run() loop carries out URL calls and exit. Keys in states 0, 1, 200
     * and 300 are ignored.
     */
    public void keyPressed ( int keyCode )
    {
        switch (state) {

        case 2: // language selection
            handleSelectLanguage(keyCode);
            repaintNow();
            break;
        case 3: // main menu
            // In the main menu, index 2 is the portal entry only when portalURL exists; otherwise
            // it is the about entry, matching the list built in loadStrings. Any index other than
            // 2 and 3 starts the game with that index.
            if (isAction(keyCode)) {
                if (2 == selected) { // portal page, or about when there is no portal
                    if(null == portalURL) {
                        changeState(5);
                    } else {
                        changeState(4);
                    }
                } else if (3 == selected) { // About the Game
                    changeState(5);
                } else {
                    changeState(200);
                }
                repaintNow();
            } else if (isLeft(keyCode)) {
                // Left and right wrap around the menu. Restarting the marquee and remembering the
                // key lets drawLabelBox nudge the matching arrow for one frame.
                --selected;
                if (selected < 0) {
                    selected = names.length - 1;
                }
                scrollingPosition = 0;
                pressedKey = keyCode;
            } else if (isRight(keyCode)) {
                ++selected;
                if (selected >= names.length) {
                    selected = 0;
                }
                scrollingPosition = 0;
                pressedKey = keyCode;
            }
            // This is tested after the action branch, so the right softkey opens the exit page
            // regardless of what the branches above did.
            if (keyCode == -7) { // right softkey
                changeState(101);
            }
            break;
        case 4: // portal page
            if (keyCode == -7)  { // Back to menu
                changeState(3);
                break;
            }
            if (isAction(keyCode)) {
                // Only a flag is set here. run() sees it on its next pass and opens portalURL, so
                // the platform request happens on the menu thread rather than inside key handling.
                isPreesedEnter = true;
                break;
            } 
            handleCursor(keyCode);
            repaintNow();
            break;
        case 5: // about
            if ( keyCode == -7 )
            {
                changeState(3);
                break;
            }
            handleCursor(keyCode);
            repaintNow();
            break;
        case 101: // exit page
            if ( keyCode == -7 )
            {
                changeState(3);
                break;
            }
            if (isAction(keyCode)) {
                // run() turns this flag into state 100, which ends its loop and destroys the
                // application.
                isPreesedEnter = true;
                break;
            }
            handleCursor(keyCode);
            repaintNow();
            break;
        }
    }
    
    /**
     * Accepts the left softkey, the 5 key and one more device code directly, then falls back to
     * the game action mapping. getGameAction throws IllegalArgumentException for codes that are
     * not valid keys, such as the 0 left in pressedKey, and that case answers false.
     */
    private boolean isAction(int keyCode) {
        // Cover by Nokia API

        if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 ||
                keyCode == -5) {
            return true;
        }

        try {
            return (getGameAction(keyCode) == FullCanvas.FIRE);
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean isUp(int keyCode) {
        // Cover by Nokia API
        if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
            return true;
        }

        try {
            return (getGameAction(keyCode) == FullCanvas.UP);
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean isDown(int keyCode) {
        // Cover by Nokia API
        if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
            return true;
        }

        try {
            return (getGameAction(keyCode) == FullCanvas.DOWN);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Also called from drawLabelBox with pressedKey, which is usually 0 there; that call reaches
     * the catch and yields false.
     */
    private boolean isLeft(int keyCode) {
        // Cover by Nokia API
        if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
            return true;
        }

        try {
            return (getGameAction(keyCode) == FullCanvas.LEFT);
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean isRight(int keyCode) {
        // Cover by Nokia API
        if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
            return true;
        }

        try {
            return (getGameAction(keyCode) == FullCanvas.RIGHT);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Records the failure for the red overlay drawn at the end of paint(). Any positive type
     * switches the overlay on for every later frame.
     */
    protected void executionException(int type, Throwable t)
    {
        this.type = type;
        this.t = t;
        System.out.println(" t "+t.toString());
        repaintNow();
    }

    /**
     * Uses the same overlay as executionException, but adds a text line drawn below the
     * throwable's text.
     */
    protected void msg(int type, String msg)
    {
        this.type = type;
        this.msg = msg;
        System.out.println(" msg "+msg);
        repaintNow();
    }
    /**
     * False during the first splash, which is centred. True during the second, which is drawn from
     * the top edge.
     */
    boolean isGameSplash = false;
    private static final int LB = Graphics.BOTTOM | Graphics.LEFT; // left softkey anchor
    private static final int RB = Graphics.BOTTOM | Graphics.RIGHT; // right softkey anchor
    private Graphics screen;
    /**
     * Owns the whole menu lifetime on its own thread. Each pass handles the current state once.
     * Most idle states just repaint and sleep 100 ms, so the screen redraws about ten times a
     * second. The loop ends on state 100, reached from the exit page or quit(), or after a game is
     * launched.
     */
    public void run()
    {
        // Because the size is halved first, every drawing coordinate below is in half-screen
        // units. For a 240x320 display the menu draws on 120x160, and drawStretchedImage doubles
        // it.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // everything is drawn at half size and stretched on output
        screenWidth /= 2;
        screenHeight /= 2;
        
        createStretchCanvas();
        boolean isMenu = true;
        while (state != 100 && isMenu)
        {
            switch (state)
            {
            case 0: // load resources
                try {
                    splash = Image.createImage("/disney_logo.png");
                } catch (Exception e) {}
                // Bundle images and settings are loaded before loadStrings because the stored
                // lang_sel chooses which text resource is read. softkeyHeight needs the font
                // loaded first.
                load();
                font.load(0);
                softkeyHeight = font.getHeight() + changeScaleValueFromQVGA(6);
                readSettings();
                if (!isLanguagesSelected) {
                    // A negative stored index would break the languageCodes lookup in loadStrings,
                    // so it is clamped to the first language before any picker has run.
                    if (lang_sel < 0 ) {
                        lang_sel = 0;
                    }
                    loadStrings();
                } else {
                    loadStrings();
                }
                
                changeState(1);
                repaintNow();
                continue;
            case 1: // splash screens
                // Each splash image is shown for three seconds. The first is dropped and collected
                // before the second is decoded, so both are never held at once.
                isGameSplash = false;
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                }
                isGameSplash = true;
                splash = null;
                System.gc();
                try {
                    splash = Image.createImage("/splash2.png");
                } catch (Exception e) {
                }
                repaintNow();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                }
                // The picker appears only when there is more than one language and no choice has
                // been saved. Otherwise strings are reloaded for the stored choice and the menu
                // opens directly.
                if (1 < lang_num) {
                    isMultiLanguages = true;
                }
                if (1 < lang_num && !isLanguagesSelected) {
                    changeState(2);
                }
                else{
                    loadStrings();
                    changeState(3);
                    repaintNow();
                }
                splash = null;
                System.gc();
                break;
            case 2:
                repaintNow();
                try {
                    Thread.yield();
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                break;
            case 3:
                handleMenu();
                break;
            case 4:
                if (isPreesedEnter) {
                    MainMIDlet.callUrl(portalURL);
                    isPreesedEnter = false;
                } else {
                    repaintNow();
                    try {
                        Thread.yield();
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                break;
            case 5:
                repaintNow();
                try {
                    Thread.yield();
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                break;
            case 101:
                if (isPreesedEnter) {
                    changeState(100);
                    isPreesedEnter = false;
                } else {
                    repaintNow();
                    try {
                        Thread.yield();
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                break;
            case 200: // start the selected game
                // Order matters here. Resources are freed and softkeys cleared before the game
                // MIDlet starts. isMenu=false ends this loop without calling notifyDestroyed, so
                // the application keeps running under the game. State 300 only paints a white
                // screen.
                free();
                setSoftkeys(null, null);
                isMenu = false;
                WrapperMIDlet.getInstance().executeMIDlet(selected);
                changeState(300);
                break;
            case 300:
                repaintNow();
                try {
                    Thread.yield();
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                break;
            }
        }
        // Reached only when the loop ended through state 100; launching a game skips this.
        if (isMenu) {
            WrapperMIDlet.getInstance().notifyDestroyed();
        }
    }

    
    /**
     * Clears the paint lock so the next paint() actually draws, then serviceRepaints() blocks
     * until that paint has finished. The short sleep gives the event thread time for key handling
     * between frames.
     */
    private void repaintNow()
    {
        isPaintLock = false;
        repaint();
        serviceRepaints();
        try {
            Thread.yield();
            Thread.sleep(10);
        } catch (Exception e) { }
    }
    
    /**
     * Prepares per-state data before the first frame. Softkey labels come from message ids. The
     * text states split their text into pages of the screen height minus
     * changeScaleValueFromQVGA(24)+20, which is 17+20=37 units, and go back to the first page.
     */
    public void changeState (int newState)
    {
        state = newState;
        switch (state)
        {
        case 2:
            setSoftkeys("OK", null); // hardcoded to OK
            break;
        case 3:
            load();
            setSoftkeys(getMessage(2), getMessage(3));
            break;
        case 4:
            scrollCount = 0;
            isPreesedEnter = false;
            text = font.breakPages(texts[0],
                screenWidth, screenHeight - (changeScaleValueFromQVGA(24) + 20));
            setSoftkeys(getMessage(7), getMessage(4));
            break;
        case 5:
            scrollCount = 0;
            // The about text is built from message 10 and the MIDlet-Version property through
            // XFont.replace, then split into pages like the other text states.
            String about = XFont.replace(WrapperMIDlet.getInstance().getAppProperty("MIDlet-Version" ),
                getMessage(10));
            text = font.breakPages(about,
                screenWidth, screenHeight - (changeScaleValueFromQVGA(24) + 20));
            setSoftkeys(null, getMessage(4));
            break;
        case 101:
            scrollCount = 0;
            isPreesedEnter = false;
            text = font.breakPages(texts[6],
                screenWidth, screenHeight - (changeScaleValueFromQVGA(24) + 20));
            setSoftkeys(getMessage(2), getMessage(4));
            break;
        default:
        }
        repaintNow();
    }
    
    /**
     * Draws only when repaintNow() has cleared isPaintLock; paint requests that did not come
     * through repaintNow are ignored. All drawing targets canvasGraphics, the half-size offscreen
     * image. The Graphics passed in is used only for the final stretched copy.
     */
    protected void paint ( Graphics g )
    {
        if (null != g && !isPaintLock) {
            isPaintLock = true;
            screen = canvasGraphics;
            
            switch (state)
            {
            case 0:
                paintLoading(screen);
                break;
            case 1:
                paintSplash (screen);
                break;
            case 2:
                drawSelectLanguage(screen);
                break;
            case 3:
                paintMenu(screen);
                break;
            case 5:
            case 4:
            case 101:
                // The portal and exit pages start the text changeScaleValueFromQVGA(40) units,
                // which is 29, above the bottom of image 0; the about page starts at a fixed 16.
                // The box height keeps the same 37-unit margin used when the pages were split.
                int y = images[0].getHeight();
                if (state == 5) {
                    y = 16;
                } else {
                    y -= changeScaleValueFromQVGA(40);
                }
                drawTextBox(screen, text, 10, y, (screenWidth - 20), (screenHeight - y - (changeScaleValueFromQVGA(24) + 20)));
                screen.setClip(0, 0, screenWidth, screenHeight);
                paintSoftkeys(screen);
                break;
            case 200:
                screen.setColor( 0xFFFFFF );
                screen.fillRect( 0, 0, screenWidth, screenHeight );
                break;
            case 300:
                screen.setColor( 0xFFFFFF );
                screen.fillRect( 0, 0, screenWidth, screenHeight );
                break;
            default:
                break;
            }

            // Error overlay from executionException or msg. It is drawn last so it covers the
            // state's frame, and it stays while type is positive.
            if (0 < type) {
                screen.setClip(0, 0, screenWidth, screenHeight);
                screen.setColor(0xFFFFFF);
                screen.fillRect(0, 0, screenWidth, screenHeight);
                screen.setColor(0xFF0000);
                if (null != t) {
                    screen.drawString(t.toString(), 0, 20, Graphics.LEFT | Graphics.TOP);
                }
                if (null != msg) {
                    screen.drawString(msg, 0, 50, Graphics.LEFT | Graphics.TOP);
                }
            }
            // canvasImage is null only before run() has created it.
            if (canvasImage != null)
            {
               drawStretchedImage(g);
            }
           
        }
    }

    private void paintLoading(Graphics g)
    {
    }
    
    /**
     * Nothing is drawn while splash is null, for example when the image failed to load, so the
     * previous offscreen contents are shown again.
     */
    private void paintSplash(Graphics g)
    {
        if (splash != null) {
            if (isGameSplash) {
                g.setColor(0xffffff);
                
                g.setColor(0x24469D);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splash, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);

            } else {
                g.setColor(0x24469D);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splash, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
            }
        }
    }

    /**
     * Integer division truncates at each step. 24 gives 240000/136=1764 and then 17; 40 gives 29,
     * 60 gives 44 and 6 gives 4.
     */
    private int changeScaleValueFromQVGA(int val) {
        // scales a QVGA based value by 100/136
        return (val * 10000) / 136 / 100;
    }

    /**
     * Returns its argument unchanged, so values passed through it are used as written.
     */
    private int changeScaleValueFromMLes(int val) {
        return (val);
    }

    /**
     * Positions follow the half-screen height relative to 220. With screenHeight 160, offsetY is
     * 60, the screenshot top is 110-20=90 and the label row is 164-(30+15)=119. A shorter screen
     * moves the screenshot up by a third of the difference and the label by three quarters.
     */
    private void paintMenu(Graphics g)
    {
        int offsetY = changeScaleValueFromMLes(220) - screenHeight;
        int IMAGE_BOX_X = screenWidth >> 1;
        
        int IMAGE_BOX_Y = 110 - (offsetY / 3 );
        int TEXT_BOX_Y = 164 - (offsetY / 2 + (offsetY / 4));

        g.setColor(0xACDBF7);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        if (selected < 0) {
            selected = names.length - 1;
        }
        if (selected >= names.length) {
            selected = 0;
        }
        g.drawImage(images[3], screenWidth>>1, 0, Graphics.HCENTER | Graphics.TOP);
        
        g.drawImage(images[0], screenWidth>>1, 0, Graphics.HCENTER | Graphics.TOP);

        int x = IMAGE_BOX_X;
        int y = IMAGE_BOX_Y;
        // Each menu index has its own preview image from the bundle. Index 2 shows entry 6 when a
        // portal exists and otherwise entry 7, the same image index 3 uses.
        if (0 == selected) {
            drawScreenShotWithShadow(g, images[1], x, y);
        } else if (1 == selected) {
            drawScreenShotWithShadow(g, images[2], x, y);
        } else if (2 == selected) {
            if(null == portalURL)
                drawScreenShotWithShadow(g, images[7], x, y);
            else
                drawScreenShotWithShadow(g, images[6], x, y);
        } else if (3 == selected) {
            drawScreenShotWithShadow(g, images[7], x, y);
        }
        
        y = TEXT_BOX_Y;
        drawLabelBox(g, names[selected], x, y,
                font.stringWidth(names[selected]),
                changeScaleValueFromMLes(30));
        g.setClip(0, 0, screenWidth, screenHeight);
        paintSoftkeys(g);
    }

    /**
     * Advances the marquee by 3 units on each pass, roughly every 110 ms. It restarts once past
     * the label width plus changeScaleValueFromQVGA(60), which is 44 units. drawLabelBox spaces
     * its copies by that same width, so the jump back lines up with the next copy.
     */
    private void handleMenu()
    {
        scrollingPosition += changeScaleValueFromMLes(3);
        int tw = font.stringWidth(names[selected]) + changeScaleValueFromQVGA(60);
        if (tw < scrollingPosition) {
            scrollingPosition = 0;
        }
        repaintNow();
        try {
            Thread.sleep(100);
        } catch (Exception e) { }
    }

    /**
     * The left label is anchored to the bottom-left corner and the right label to the
     * bottom-right, both on the half-size canvas.
     */
    private void paintSoftkeys(Graphics g)
    {
        if (lsk != null || rsk != null)
        {
            int y = screenHeight - changeScaleValueFromQVGA(3);
            if (lsk != null)
            {
                drawSoftkeyLabelBox(g, lsk, 0, screenHeight, LB);
            }
            if (rsk != null)
            {
                drawSoftkeyLabelBox(g, rsk, screenWidth, screenHeight, RB);
            }
        }
    }

    private void drawScreenShotWithShadow(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * x arrives as the box centre and is moved to its left edge. The text is clipped to the box
     * inset by 5 units on each side. Three copies of names[selected], tw apart, keep the box
     * filled while scrollingPosition moves the strip left.
     */
    private void drawLabelBox(Graphics g, String label, int x, int y, int w, int h) {
        x -= w >> 1;
        int CURSOR_LEFT_X = changeScaleValueFromMLes(5);
        int CURSOR_RIGHT_X = changeScaleValueFromMLes(7);

        int y2 = y + h / 2 + changeScaleValueFromQVGA(2);

        // Draw the scrolling label three times so it wraps around
        int tw = font.stringWidth(names[selected]) + changeScaleValueFromQVGA(60);
        g.setClip(x + 5, y, w - 10, h);
        font.drawString(g, names[selected], screenWidth / 2 - (scrollingPosition + tw), y2, Graphics.LEFT | Graphics.VCENTER);
        font.drawString(g, names[selected], screenWidth / 2 - (scrollingPosition), y2, Graphics.LEFT | Graphics.VCENTER);
        font.drawString(g, names[selected], screenWidth / 2 - (scrollingPosition - tw), y2, Graphics.LEFT | Graphics.VCENTER);
        
        g.setClip(0, 0, screenWidth, screenHeight);
        
        // Draw cursors
        if (isLeft(pressedKey)) {
            g.drawImage(images[4], x - (CURSOR_LEFT_X + 3), y2, Graphics.RIGHT | Graphics.VCENTER);
        } else {
            g.drawImage(images[4], x - (CURSOR_LEFT_X), y2, Graphics.RIGHT | Graphics.VCENTER);
        }

        if (isRight(pressedKey)) {
            g.drawImage(images[5], x + w + (CURSOR_RIGHT_X + 3), y2, Graphics.LEFT | Graphics.VCENTER);
        } else {
            g.drawImage(images[5], x + w + (CURSOR_RIGHT_X), y2, Graphics.LEFT | Graphics.VCENTER);
        }

        pressedKey = 0;
    }

    private void drawSoftkeyLabelBox(Graphics g, String label, int x, int y, int anchor) {
        font.drawString(g, label, x, y, anchor);
    }

    /**
     * initialize DataInputStream for image
     * @param fromFile resource path of the bundle
     * @return DataInputStream
     * @throws java.lang.Exception
     */
    public DataInputStream initializeImageFromBNDL(String fromFile) throws Exception {
        // The bundle starts with a 4-byte int that is skipped, followed by entries of a 4-byte
        // length and that many image bytes. Callers read entries in order with loadImageFromBNDL
        // or skipImageFromBNDL and finish with closeImageFromBNDL.
        DataInputStream in = null;
        in = new DataInputStream(this.getClass().getResourceAsStream(fromFile));
        in.readInt(); // skip header
        return in;
    }

    /**
     * load Image from BNDL file, must call initializeImageFromBNDL first 
     * @param in some after initializeImageFromBNDL
     * @return return image create from in
     * @throws java.lang.Exception
     */
    public Image loadImageFromBNDL(DataInputStream in) throws Exception {
        Image img = null;
        byte[] b;
        // readFully waits for all numBytes and throws at end of stream, so a truncated bundle
        // fails here rather than yielding a partial image.
        int numBytes = in.readInt();
        b = new byte[numBytes];
        in.readFully(b);
        img = Image.createImage(b, 0, numBytes);
        b = null;   //garbage collect
        return img;
    }

    /**
     * skip image from DataInputStream.
     * @param in
     * @throws java.lang.Exception
     */
    public void skipImageFromBNDL(DataInputStream in) throws Exception {
        // Moves past one entry without decoding it, keeping the stream aligned on the next length
        // field.
        int numBytes = in.readInt();
        in.skipBytes(numBytes);
    }

    /**
     * close DataInputStream
     * @param in must call after finished load Image for close DataInputStream
     * @throws java.lang.Exception
     */
    public void closeImageFromBNDL(DataInputStream in) throws Exception {
        if (null != in) {
            in.close();
            in = null;  //garbage collect
        }
    }
    private Image[] images = null;

    /**
     * Does nothing once images exist, so changeState(3) can call it on every return to the menu.
     * It reads the first 8 bundle entries in order. If one fails, the exception is printed, later
     * slots stay null and the array is kept, so no reload is attempted.
     */
    public void load() {
        System.gc();
        
        if (null != images) return;
        
        readSettings();
        
        DataInputStream bndl = null;
        
        try {
            images = new Image[8];

            bndl = initializeImageFromBNDL("/menu.bin");
            
            for (int i = 0; i < images.length; ++i) {
                images[i] = loadImageFromBNDL(bndl);
            }
            
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                closeImageFromBNDL(bndl);
            } catch (Exception ex) {
            }
        }
	
    }

    /**
     * Drops the font and every image before a game starts. After this font is null, and states 200
     * and 300 are the only ones that can still be painted.
     */
    public void free() {
        font.unload();
        font = null;
        splash = null;
        if (null != images) {
            for (int i = 0; i < images.length; ++i) {
                if (null != images[i]) {
                    images[i] = null;
                }
            }
        }
        System.gc();
        images = null;
        System.gc();
        try {
            Thread.sleep(100);
        } catch (Exception ignored) {
        }

        System.gc();
    }

    static boolean demoEnabled = false;
    static final String defaultDemoText = "Demo is over";
    static String demoText;

    /**
     * Reads the current language's resource: a short that is skipped, 8 UTF strings into texts
     * 0-7, another skipped short, then 3 strings into texts 8-10. texts is replaced before
     * reading, so a failure part-way leaves later slots null. The menu names are texts 8 and 9,
     * then texts 1 when the portal entry is enabled, then texts 5, giving 3 or 4 items.
     */
    public void loadStrings() {
        try {
            texts = new String[19];
            DataInputStream is = new DataInputStream(
                this.getClass().getResourceAsStream(
                    "/text__" + languageCodes[lang_sel] + ".txt"));
            is.readShort();

            for (int i = 0; i < 8; ++i) {
                texts[i] = is.readUTF();
            }

            is.readShort();

            for (int i = 8; i < 11; ++i) {
                texts[i] = is.readUTF();
            }
            textsLoaded = true;
            is.close();
            is = null;
            // Replace the '%' placeholder with the version
            if (texts[10] != null) {
                // Only the first '%' is replaced. For the template "v%" and VERSION X the result
                // is "vX".
                int versionNumberPos = texts[10].indexOf('%');
                if (versionNumberPos >= 0) {
                    texts[10] = texts[10].substring(0, versionNumberPos) + VERSION + texts[10].substring(versionNumberPos + 1);
                }
            }
            if (isGetMoreEnable) {
                demoMsg = texts[1];
                names = new String[4];
            } else {
                names = new String[3];
            }

            int cc = 0;

            names[cc++] = texts[8];
            names[cc++] = texts[9];
            if (isGetMoreEnable) {
                names[cc++] = texts[1];
            }
            names[cc++] = texts[5];
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values that do not start with "jad:" are returned unchanged. Otherwise the value must read
     * "jad:KEY|base", where KEY names an application property and base is the fallback. If KEY is
     * set to "p", the result is base + "&url=p", or just "p" when that would exceed 128
     * characters. If KEY is unset, base alone is returned.
     */
    public static String getPropertyURL(String value) {
        String retURL = value;
        String JADproperty;
        final String urlPrefix = "jad:";
        int pos, pos2;

        pos = value.indexOf(urlPrefix);
        if (pos != 0) {//no jad found
            return retURL;
        }
        pos2 = value.indexOf('|');
        JADproperty = value.substring(pos + urlPrefix.length(), pos2);
        retURL = value.substring(pos2 + 1);
        value = WrapperMIDlet.getInstance().getAppProperty(JADproperty);
        if (null == value) {//no jad key found
            return retURL;
        }
        //add url query key
        retURL += "&url=" + value;					
        if (retURL.length() > 128) {
            retURL = value; // ignore URL query tags
        }
        return retURL;
    }
    
    /**
     * Returns everything after the first '=', so "a=b=c" gives "b=c". With no '=', indexOf gives
     * -1 and the whole string comes back.
     */
    public static String getKeyValue(String str) {
        return str.substring(str.indexOf("=") + 1, str.length());
    }
    
    public static int lang_sel = 0;
    public static int lang_num;
    public static String[] lang_code = null;
    public static String[] lang_name = null;

    private static boolean isLanguagesSelected = false;
    private static boolean isMultiLanguages = false;
    public static boolean isDemo = false;
    /**
     * Up and down move through lang_num entries with wrap-around. Confirming commits the index to
     * lang_sel, reloads the font and texts, and saves the choice so the picker is skipped on later
     * starts. It then releases the caption images, which only this screen uses.
     */
    private void handleSelectLanguage (int keyCode)
    {
        if (isAction(keyCode))
        {
            lang_sel = selectedLanguageIndex;
            isLanguagesSelected = true;
            font.load(0);
            loadStrings();
            saveSettings();
            changeState(3);
            for (int i = 0; i < langCaptions.length; ++i)
            {
                langCaptions[i] = null;
            }
            langOK = null;
        }
        else if (isUp(keyCode))
        {
            --selectedLanguageIndex;
            if (selectedLanguageIndex < 0 )
            {
                selectedLanguageIndex = lang_num - 1;
            }
        }
        else if (isDown(keyCode))
        {
            ++selectedLanguageIndex;
            if ( lang_num <= selectedLanguageIndex )
            {
                selectedLanguageIndex = 0;
            }
        }
    }
    /**
     * Cursor in the picker; it is copied to lang_sel only on confirm.
     */
    private int selectedLanguageIndex = 0;
    /**
     * Scratch pixel buffers for drawStretchedImage, sized in createStretchCanvas.
     */
    private int[] rgbData1;
    private int[] rgbData2;
    /**
     * Half-size offscreen image that every paint method draws into.
     */
    private Image canvasImage;
    private Graphics canvasGraphics;
    private Image splash;
    private Image icon;
    
    /**
     * The list is centred vertically using the first caption's height for every row. Shifts bind
     * looser than minus, so y is (screenHeight - lang_num*h)/2. With 160, 3 languages and h=20,
     * the rows sit at 50, 70 and 90. Bundle entries 5 and 4 flank the selected caption at half its
     * width plus 5.
     */
    private void drawSelectLanguage(Graphics g) { 
        g.setClip(0, 0, screenWidth, screenHeight);
        
        g.setColor(0xACDBF7);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(images[3], screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        int y = screenHeight - lang_num * langCaptions[0].getHeight() >> 1;
        for (int i = 0; i < lang_num; i++) {
            if (selectedLanguageIndex == i) {
                // Mark the selected language
                g.drawImage(images[5], (screenWidth / 2) - (langCaptions[i].getWidth() + 10) / 2, y + langCaptions[i].getHeight() * i, Graphics.VCENTER | Graphics.RIGHT);
                g.drawImage(images[4], (screenWidth / 2) + (langCaptions[i].getWidth() + 10) / 2, y + langCaptions[i].getHeight() * i, Graphics.VCENTER | Graphics.LEFT);
            }
            g.drawImage(langCaptions[i], screenWidth / 2, y + langCaptions[i].getHeight() * i, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        g.drawImage(langOK, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Stores lang_sel as an int and isLanguagesSelected as a boolean, 5 bytes, in record 1. On the
     * first save that record does not exist, so setRecord throws InvalidRecordIDException and
     * addRecord creates it. In a new store the first record added gets ID 1, which readSettings
     * relies on.
     */
    public void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("WinterPack", true);
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(ba);

            byte[] buffer = null;
            try {
                out.writeInt(lang_sel);
                out.writeBoolean(isLanguagesSelected);

                buffer = ba.toByteArray();

                rs.setRecord(1, buffer, 0, buffer.length);
            } catch (InvalidRecordIDException e)
            {
               rs.addRecord(buffer, 0, buffer.length);
            }
            rs.closeRecordStore();
            rs = null;
            out.close();
            out = null; // garbage
            ba.close();
            ba = null;   // garbage
            System.gc();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads back the record written by saveSettings. If record 1 is missing or empty, a
     * zero-filled buffer is parsed instead, giving lang_sel 0 and isLanguagesSelected false, so
     * the picker is shown. If the store cannot be opened, buffer stays null, parsing throws and is
     * caught, and both statics keep their current values.
     */
    public void readSettings() {
        boolean isNoData = false;
        try {
            DataInputStream in = null;
            byte[] buffer = null;
            try
            {
            	 RecordStore rs = RecordStore.openRecordStore("WinterPack", true);

                 try
                 {
                     buffer = rs.getRecord(1);
                     if (buffer == null || buffer.length == 0)
                     {
                         throw new IllegalStateException();
                     }
                 } catch (Exception e1)
                 {
                     buffer = new byte[1024];
                     isNoData = true;
                 }

                 rs.closeRecordStore();
                 rs = null;
                 System.gc();

            } catch (Exception ignored)
            {
            }
            try 
            {
                in = new DataInputStream(new ByteArrayInputStream(buffer));
                lang_sel = in.readInt();
                isLanguagesSelected = in.readBoolean();
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                if (null != in) {
                    in.close();
                    in = null;
                }

                System.gc();
            }
        } catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    private void handleTextBox() { }
    
    /**
     * Clears the whole background first, then writes the lines of page scrollCount downward, one
     * font height apart. Paging arrows appear only with more than one page: left unless on the
     * first page, right unless on the last.
     */
    private void drawTextBox(Graphics g, String[][] text, int x, int y, int w, int h) {
        g.setColor(0xACDBF7);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(images[3], screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < text[scrollCount].length; i++) {
            font.drawString(g, text[scrollCount][i], x, y, Graphics.LEFT | Graphics.TOP);
            y += font.getHeight();
        }
        if (1 < text.length) {
            drawCursor(g, 0 < scrollCount, scrollCount < text.length - 1);
        }
    }
    private int softkeyHeight;
    /**
     * Left and right move one page at a time, staying within 0..text.length-1.
     */
    private void handleCursor(int keyCode)
    {
        try
        {
            if (isLeft(keyCode) && 0 < scrollCount) {
                scrollCount--;
            }
            if (isRight(keyCode) && scrollCount < text.length - 1) {
                scrollCount++;
            }
        } catch (Exception e) {}
    }
    
    /**
     * The arrows sit 10 units either side of the bottom centre, 3 units above the edge.
     */
    private void drawCursor (Graphics g, boolean isLeft, boolean isRight)
    {
        int x = screenWidth / 2;
        int y = screenHeight - 3;
        if (isLeft) {
            g.drawImage(images[4], x - 10, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (isRight) {
            g.drawImage(images[5], x + 10, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
    /**
     * Indexes texts directly. loadStrings fills ids 0-10; ids 11-18 return null.
     */
    public static final String getMessage(int id)
    {
        return texts[id];
    }
    
    /**
     * Must run after the screen size is halved. rgbData1 holds one quarter-height strip of the
     * half-size image and rgbData2 holds that strip doubled. For a 120x160 canvas that is
     * 120*40=4800 and 240*80=19200 ints.
     */
    private final void createStretchCanvas() {
            canvasImage = Image.createImage(screenWidth, screenHeight);
            canvasGraphics = canvasImage.getGraphics();
      
            rgbData1        = new int[ screenWidth * (screenHeight >> 2)];
            rgbData2    = new int[ (screenWidth<<1) *  (screenHeight >> 1)];
    }
    
    // Doubles the offscreen canvas in both directions, a quarter of the screen at a time
    private void drawStretchedImage(Graphics g) {
            // Works in four strips, so only a quarter of the image is held as pixels at once. Each
            // pixel of source row j is written twice into destination row 2j, and that row is then
            // copied to 2j+1. Each strip is drawn at twice its y offset, so a 120x160 canvas
            // becomes 240x320 in four 240x80 blits.
            int yoffs=0;
            
            int[] src = rgbData1;
            int[] dst = rgbData2;
            int qHeight = (screenHeight>>2);
         
            for (int p=0; p<4; p++) {
                yoffs=p*qHeight;
 
                canvasImage.getRGB( src, 0, screenWidth, 0, yoffs, screenWidth, qHeight );
                
                for (int j = 0; j < qHeight; j++) {
                    int indexSrc = j * (screenWidth);
                    int indexDst = j * (screenWidth<<1);
                    for (int i = 0; i < screenWidth; i++) {
                        int pixel = src[indexSrc++];
                        // indexDst<<1 is the start of destination row 2j, because dst rows are
                        // 2*screenWidth wide. i<<1 is the first of the two copies of pixel i.
                        int index = (indexDst<<1) + (i<<1);
                        dst[index++] = pixel;
                        dst[index  ] = pixel;
                    }
                    System.arraycopy(dst, (j<<1)*(screenWidth<<1), dst, ((j<<1)+1)*(screenWidth<<1), screenWidth<<1);
                }
                     
                g.drawRGB( rgbData2, 0, screenWidth<<1, 0, yoffs<<1, screenWidth<<1, screenHeight>>1, false );
                    
            }
    }
	
	/**
	 * Reads the language list from /lang, and the same stream then continues with key/value
	 * properties. Languages whose text resource is missing are dropped, and the rest are packed
	 * into the front of languageCodes and counted in languageCount. Picker captions are loaded
	 * only when several languages exist and none has been chosen yet. Always returns false.
	 */
	protected boolean readLanguageDefinition() {
		DataInputStream din = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
		try {
			languageCodes = MainMIDlet.readStrings(din);
			// check for missing langs
			languageCount = 0;
			
			InputStream test=null;
			// A caption that fails to load sets its code in languageCodes to null.
			if (languageCodes.length > 1 && !isLanguagesSelected) {
				langCaptions = new Image[languageCodes.length];
				for (int i = 0; i < languageCodes.length; i++) {
						try {
							test = new DataInputStream(this.getClass().getResourceAsStream("/lp__" + languageCodes[i] + ""));
							int cntBytes = test.available();
							byte[] buff = new byte[cntBytes];
							test.read(buff, 0, cntBytes);
							
							langCaptions[i] = Image.createImage(buff, 0, cntBytes);
							buff = null;
							try {
								Thread.sleep(50);
							} catch (InterruptedException ie) { }
							test.close();
							test = null;
						} catch (Exception e) {
							System.out.println("/lp__" + languageCodes[i] + " NOT FOUND : " + e.getMessage());
							languageCodes[i] = null;
						}
					}
				try { 
					test = new DataInputStream(this.getClass().getResourceAsStream("/lpok"));
					int cntBytes = test.available();
					byte[] buff = new byte[cntBytes];
					test.read(buff, 0, cntBytes);
					langOK = Image.createImage(buff, 0, cntBytes);
					buff = null;				
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) { }
					test.close();
					test = null;
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				
			// Opening and closing the stream only tests that the resource exists. For a missing
			// resource getResourceAsStream returns null and close() throws, which drops that code.
			// Survivors are copied down in place; languageCount never exceeds i, so no unread
			// entry is overwritten.
			for (int i = 0; i < languageCodes.length; i++) {
				try {
                    test = new DataInputStream(this.getClass().getResourceAsStream(
                        "/text__" + languageCodes[i]  + ".txt"));
					
					test.close();
					test = null;
					System.gc();
				} catch (Exception e) {
					System.out.println("/text__" + languageCodes[i] + ".txt NOT FOUND");
					languageCodes[i] = null;
					continue;
				}
                System.out.println("/text__" + languageCodes[i] + ".txt FOUND");
				if (langCaptions != null) langCaptions[languageCount] = langCaptions[i];
				languageCodes[languageCount++] = languageCodes[i];
			}

            multiLang = languageCodes.length > 1;

			try {
				// properties, read until the end of the stream
				demoURL = null; demoMsg = null;
				// The loop has no exit condition and ends when readUTF reaches the end of /lang
				// and throws. The catch below is therefore the normal completion, and it derives
				// isGetMoreEnable, isDemo and lang_num. No value field is read for the key "demo".
				do {
					String key=din.readUTF();
					String value=key.equals("demo")?"":din.readUTF();
					
					if ("portalURL".equals(key)) {
						portalURL = MainMIDlet._instance.getPropertyURL(value);
					}
					if ("visitURL".equals(key)) {
						visitURL = MainMIDlet._instance.getPropertyURL(value);
					}
					// Per-language keys carry the lower-cased code at the current lang_sel, so
					// which entries match depends on lang_sel when this runs.
					if (("demoURL__"+languageCodes[lang_sel].toLowerCase()).equals(key)) {
						demoURL = MainMIDlet._instance.getPropertyURL(value);
					}
					if ("communityURL".equals(key)) {
						communityURL = MainMIDlet._instance.getPropertyURL(value);
					}
					if (("demoMsg__"+languageCodes[lang_sel].toLowerCase()).equals(key)) {
						demoMsg = value;
					}
					if ("demo".equals(key))
						isDemo=true;
					
				} while (true);
			}
			catch(Exception e) {
				e.printStackTrace();
				isGetMoreEnable=portalURL!=null;
				isDemo |= demoURL!=null;
				
				isMultiLanguages = multiLang;
				lang_num = languageCount;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			System.out.println("Error reading language");			
		}
		try { din.close(); } catch (Exception e) { }
		return false;
	}

    /**
     * free() unloads this and sets it to null, so it must not be used once a game has been
     * launched.
     */
    private XFont font = new XFont();
    
    private String[] names;
    
    private int type;
    private Throwable t;
    private String msg;
    /**
     * Static so that quit() can stop the run() loop by setting 100.
     */
    private static int state;
    
    /**
     * A null value hides that softkey label.
     */
    private String lsk;
    private String rsk;
    
    public int screenWidth = 0;
    public int screenHeight = 0;
    private int scrollingPosition = 0;
    /**
     * Index into names. Any value other than 2 and 3 is passed to executeMIDlet as the game to
     * start.
     */
    private int selected;
    /**
     * Pages from XFont.breakPages, each an array of lines; scrollCount picks the page shown.
     */
    private String[][] text;
    public  static String[] texts;
    private String[] portals;
    private int scrollCount = 0;
    private int pressedKey = 0;
    
    /**
     * Handshake from keyPressed to run(): set on confirm, then consumed and cleared by the loop.
     */
    private boolean isPreesedEnter = false;
    
    /**
     * True after each paint until repaintNow clears it, so paint draws once per repaintNow call.
     */
    private boolean isPaintLock= false;
    
    /**
     * Evaluated during class initialisation, so MainMIDlet._instance must already be set by then.
     */
    public static final String VERSION =
        MainMIDlet._instance.getAppProperty("MIDlet-Version" );
    /**
     * Takes effect at the next check of the run() loop condition; the state in progress finishes
     * its pass first.
     */
    public static void quit() {
        state = 100;
    }
}
