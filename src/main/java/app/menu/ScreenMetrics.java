/*
 * Runs game B's canvas. start launches a thread whose runLoop moves screenState from loading to
 * the menu loop and the game loop until stop sets it to 5. Key events arrive on the UI thread and
 * are only stored in keyCode, exitRequested or the cheat fields for that loop to act on. The loop
 * drives all drawing through processFrame, which waits until paint clears paintPending. Loading
 * reads the settings record, the language list, the layout, the sprites, the fonts and the strings
 * in that order. Subclasses supply the menus, the game scene, the extra record data and the menu
 * callbacks.
 */
package app.menu;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.Fonts;
import wrapper.WrapperMIDlet;

/**
 * Game B's canvas: loads the data, runs the menus and the game loop on its own thread, pauses,
 * keeps the settings and progress records, the languages and the links. screenState: 2 loading,
 * 3 menus, 4 game, 5 ended. uiMode (what paint draws): 2 loading, 3 menus, 4 game, 5 splash.
 */
public abstract class ScreenMetrics extends FullCanvas implements Runnable {
	/**
	 * Set by the constructor so that static helpers such as processFrame and loadImage can reach
	 * the canvas.
	 */
	public static ScreenMetrics instance;
	public int screenState;
	public static int uiMode;
	public static Thread loopThread;
	public static GameScreen activeGame;
	public static int screenWidth;
	public static int screenHeight;
	/** Last key pressed in the menus. */
	public static int keyCode;
	/**
	 * True when the device had no record stores at start; then the settings are written once after
	 * loading and progress is never read.
	 */
	public static boolean noRecords;
	public static int languageCount = -1;
	public static int languageIndex = -1;
	public static String[] languageCodes;
	public static String[] commonStrings;
	public static String primaryUrl;
	public static String secondaryUrl;
	public static boolean trialMode;
	public static String[] trialMessages;
	public static String[] trialUrls;
	/** The in-game menu the pause soft key opens. */
	public static TextWrapper pauseMenu;
	public int keyDigits;
	public int keyDigitCount;
	public boolean cheatOn;
	public boolean cheatEntry;
	public boolean cheatPending;
	public boolean exitRequested;
	public TextWrapper current;
	public TextWrapper mainScreen;
	public TextWrapper pauseScreen;
	public TextWrapper splashScreen;
	public final Object lock = new Object();
	/**
	 * Cleared by hideNotify and set by showNotify; handlePause polls it every 100 ms until the
	 * canvas is shown again.
	 */
	public volatile boolean visible;
	public volatile boolean pausing;
	public static boolean repaintNeeded;
	/**
	 * Handshake with paint: processFrame sets it and spins until paint clears it, so paint draws
	 * only frames the loop asked for.
	 */
	public static volatile boolean paintPending;

	public ScreenMetrics() {
		instance = this;
	}

	public void start() {
		(loopThread = new Thread(this)).start();
	}

	/**
	 * Setting screenState to 5 ends runLoop's outer loop, after which run tells the wrapper to
	 * destroy the application.
	 */
	public void stop() {
		this.screenState = 5;
		Vibrator.stopSound();
	}

	public void showNotify() {
		this.visible = true;
	}

	/**
	 * Runs on the UI thread, so it only raises pausing; the loop thread sees the flag and switches
	 * to the pause menu itself.
	 */
	public void hideNotify() {
		this.pausing = true;
		this.visible = false;
		Vibrator.stopSound();
		if (activeGame != null) {
			activeGame.pause();
		}
	}

	/**
	 * Returns true if a pause happened. The outer while repeats when hideNotify raises pausing
	 * again while this thread waits, so one call covers several hide and show cycles.
	 * repaintNeeded is raised only outside the game and away from the pause screen, which makes
	 * the menu loop hold back the music until the next key press.
	 */
	private boolean handlePause() {
		if (!this.pausing) {
			return false;
		}
		while (this.pausing) {
			this.pausing = false;
			if (uiMode != 4 && this.current != this.pauseScreen) {
				repaintNeeded = true;
			}
			// wait until the canvas is shown again
			do {
				sleep(100);
			} while (!this.visible);
		}
		return true;
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public void keyPressed(int code) {
		// '#' starts a digit code, '*' ends it; each digit takes eight bits
		if (this.cheatEntry) {
			// With three digits entered, keyDigits is 0 only if each digit was 0; that sequence
			// toggles cheatOn, and any other finished code is handed to handleKey on the loop
			// thread, but only while cheatOn is set.
			if (code == Canvas.KEY_STAR) {
				if (this.keyDigits == 0 && this.keyDigitCount == 3) {
					this.cheatOn = !this.cheatOn;
				} else {
					this.cheatPending = this.cheatOn;
				}
				this.cheatEntry = false;
			} else if (this.keyDigitCount != 4 && code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
				// Example: entering 1 then 2 gives keyDigits 0x0102 and keyDigitCount 2; a fifth
				// digit is refused because the count stops at 4.
				this.keyDigits = this.keyDigits << 8 | code - Canvas.KEY_NUM0;
				++this.keyDigitCount;
			} else {
				this.cheatEntry = false;
			}
		} else if (code == Canvas.KEY_POUND) {
			// Entry can start from the menus at any time, but during a game only when cheats are
			// already on.
			if (this.cheatOn || activeGame == null) {
				this.keyDigits = 0;
				this.keyDigitCount = 0;
				this.cheatEntry = true;
			}
		} else if (uiMode == 4) {
			// the soft key under the pause icon (GameScreen.drawBackground) opens the in-game menu
			if (code == GMIDlet.keyTable[11]) {
				// Only raises the flag; runLoop's game loop sees it on its next pass, pauses the
				// game and shows the pause menu.
				this.exitRequested = true;
			} else {
				activeGame.onKeyPressed(code);
			}
		} else {
			// The menu loop takes this value and clears it on its next pass, so only the most
			// recent key before a frame is handled.
			keyCode = code;
		}
	}

	public void keyReleased(int code) {
		if (uiMode == 4) {
			activeGame.onKeyReleased(code);
		}
	}

	/** The key-table index of a device key code. */
	public static int gameAction(int code) {
		// Maps a device key code to an index into GMIDlet.keyTable; any code not listed gives -1.
		switch (code) {
			case -7:
				return 1;
			case -6:
				return 0;
			case -5:
				return 3;
			case -4:
				return 10;
			case -3:
				return 9;
			case -2:
				return 8;
			case -1:
				return 7;
			case Canvas.KEY_NUM0:
				return 14;
			default:
				return -1;
		}
	}

	public void run() {
		try {
			this.runLoop();
		} catch (Exception e) {
		}
		// Reached both after stop ends the loop and after any exception escapes it, so the
		// application always ends when this thread does.
		WrapperMIDlet.getInstance().handleNotifyDestroyed();
	}

	private void runLoop() throws Exception {
		// GMIDlet.startApp has made this canvas current; a second setCurrent while that switch is
		// pending ends with a hideNotify after the showNotify
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		// listRecordStores returns null when the MIDlet suite owns no record stores, which marks a
		// first start.
		noRecords = RecordStore.listRecordStores() == null;
		TextWrapper.screen = this;
		while (this.screenState != 5) {
			switch (this.screenState) {
				case 0:
					// State 0 only sets up the loading state and the loading draw mode.
					this.screenState = 2;
					uiMode = 2;
					break;
				case 2: {
					if (!noRecords) {
						this.loadRecord(0);
					}
					// Languages come before the layout and strings because stringsPath needs
					// languageCodes and languageIndex.
					boolean multiLanguage = this.loadLanguages();
					this.loadLayout();
					this.loadSprites();
					Fonts.loadFonts(this.getClass());
					this.loadStrings();
					// the splash (GameMenuScreen draws it) stays up while the menus load their art
					this.splashScreen = new TextWrapper(screenWidth, screenHeight, -1, -1);
					// Draws one splash frame before building the menus, which load their art.
					repaintWithSplash();
					this.mainScreen = this.createMainMenu();
					pauseMenu = this.pauseScreen;
					// On a first start with more than one language the loading screen is shown
					// first, otherwise the header screen.
					if (noRecords && multiLanguage) {
						this.showScreen(this.createLoadingScreen());
					} else {
						this.showScreen(this.createHeaderScreen());
					}
					if (noRecords) {
						this.saveRecord(0);
					}
					this.screenState = 3;
					uiMode = 3;
					keyCode = 0;
					break;
				}
				case 3:
					while (this.screenState == 3) {
						// After a pause the music resumes at once only if no key press is needed
						// to repaint; otherwise it resumes in the key branch below.
						if (this.handlePause() && this.current != this.pauseScreen && !repaintNeeded) {
							Vibrator.play(0);
						}
						if (this.cheatPending) {
							this.cheatPending = false;
							this.handleKey(this.keyDigits, this.keyDigitCount);
						}
						int key = keyCode;
						keyCode = 0;
						if (key != 0) {
							if (repaintNeeded) {
								repaintNeeded = false;
								if (this.current != this.pauseScreen) {
									Vibrator.play(0);
								}
							}
							this.handleKeyAction(this.current, key);
							// handleKeyAction may start a game or end the app, so the inner loop
							// is left at once to let the outer switch pick the new state.
							if (this.screenState != 3) {
								break;
							}
						}
						throttle();
					}
					break;
				case 4:
					while (this.screenState == 4) {
						keyCode = 0;
						boolean paused = this.handlePause();
						boolean exit = this.exitRequested;
						if (!paused && !exit) {
							if (this.cheatPending) {
								this.cheatPending = false;
								this.handleKey(this.keyDigits, this.keyDigitCount);
							}
							// tickAndCheck returning true ends the game: updateAfterGame sets
							// screenState to 3, which stops this inner loop.
							if (activeGame.tickAndCheck()) {
								this.updateAfterGame();
							}
							// Skips the pause handling below; the while condition is checked again
							// before the next frame.
							continue;
						}
						this.exitRequested = false;
						if (exit) {
							activeGame.pause();
						}
						// A pause or the pause key leads to the pause menu; a system pause has
						// already paused the game in hideNotify, so only the key needs
						// activeGame.pause here.
						this.screenState = 3;
						this.pauseScreen.layout();
						this.showScreen(this.pauseScreen);
						// Sound is stopped here only for the pause key; a system pause already
						// stopped it in hideNotify.
						if (!paused) {
							Vibrator.stopSound();
						}
						break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Holds the menu loop near one frame per 83 ms. Example: a 30 ms frame leaves 53, so the
	 * thread sleeps 53 ms; a 75 ms frame leaves 8, not above 10, so it only yields.
	 */
	private static void throttle() {
		int start = (int) System.currentTimeMillis();
		processFrame();
		int remaining;
		if ((remaining = 83 - ((int) System.currentTimeMillis() - start)) > 10) {
			sleep(Math.min(100, remaining));
		} else {
			Thread.yield();
		}
	}

	/** Opens a resource of game B. */
	private InputStream open(String name) {
		// Example: "/lang" becomes "/b/lang" and "lang" becomes "/b/lang" as well.
		return this.getClass().getResourceAsStream((!name.startsWith("/") ? "/b/" : "/b") + name);
	}

	private boolean loadLanguages() {
		InputStream in;
		// Without a language list there is one unnamed string table, and stringsPath falls back to
		// "/l18n".
		if ((in = this.open("/lang")) == null) {
			languageCount = 0;
			languageCodes = null;
			return false;
		}
		try {
			DataInputStream data;
			languageCodes = GMIDlet.readStrings(data = new DataInputStream(in));
			languageCount = 0;
			// keep only the languages that have a string table
			for (int i = 0; i < languageCodes.length; ++i) {
				// Surviving codes are moved to the front, so indices 0 to languageCount-1 hold
				// only languages that have a table.
				if (this.open("/l18n__".concat(languageCodes[i])) == null) {
					languageCodes[i] = null;
				} else {
					languageCodes[languageCount] = languageCodes[i];
					++languageCount;
				}
			}
			trialUrls = new String[languageCount];
			trialMessages = new String[languageCount];
			// key/value entries are read until the stream ends
			while (true) {
				String key = data.readUTF();
				if ("demo".equals(key)) {
					trialMode = true;
					continue;
				}
				String value = data.readUTF();
				int keyLength = key.length();
				if ("portalURL".equals(key)) {
					primaryUrl = resolveUrl(value);
				}
				if ("communityURL".equals(key)) {
					secondaryUrl = resolveUrl(value);
				}
				// Per-language keys end in a two-letter code, matched against each kept language
				// code.
				if (key.startsWith("demoURL__") && keyLength == "demoURL__".length() + 2) {
					for (int i = 0; i < languageCount; ++i) {
						if (key.startsWith(languageCodes[i], keyLength - 2)) {
							trialUrls[i] = resolveUrl(value);
						}
					}
				}
				if (key.startsWith("demoMsg__") && keyLength == "demoMsg__".length() + 2) {
					for (int i = 0; i < languageCount; ++i) {
						if (key.startsWith(languageCodes[i], keyLength - 2)) {
							trialMessages[i] = value;
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		// A saved languageIndex that is still valid is kept and false is returned, so no language
		// choice is offered.
		if (languageIndex >= 0 && languageIndex < languageCount) {
			return false;
		}
		String locale;
		languageIndex = 0;
		if ((locale = System.getProperty("microedition.locale")) != null) {
			// Picks the first code that begins the device locale, for example "de" for a locale
			// "de-DE", and falls back to 0 when none matches.
			while (languageIndex < languageCount && !locale.startsWith(languageCodes[languageIndex])) {
				++languageIndex;
			}
			if (languageIndex >= languageCount) {
				languageIndex = 0;
			}
		}
		// True only when the language was chosen here and there are at least two languages to pick
		// from.
		return languageCount > 1;
	}

	/** Image sets from index 0 on; a set of n variants fills n slots. */
	private static void readImageSets(DataInputStream data, int count) throws IOException {
		// Example: if imageFlags[0] & 127 is 3, the next set starts at slot 3; a value of 0 still
		// moves on one slot.
		for (int index = 0; index < count; ) {
			GMIDlet.loadImageSet(data, GMIDlet.images, GMIDlet.imageFlags, index, -1);
			index += Math.max(1, GMIDlet.imageFlags[index] & 127);
		}
	}

	/** /b/l: the key table, the images, the sounds, then the level tables. */
	private void loadLayout() {
		// The parts are read in stream order, so the order of these calls must match the order of
		// the data in the file.
		InputStream in = this.open("/l");
		try {
			DataInputStream data;
			(data = new DataInputStream(in)).readShort();
			data.readFully(GMIDlet.keyTable);
			data.readByte();
			int count = data.readByte() & 255;
			GMIDlet.allocImages(22);
			readImageSets(data, count);
			Vibrator.load(data);
			this.readSaveData(data);
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/** /b/spr: the frame table, then the sprite templates. */
	private void loadSprites() {
		InputStream in = this.open("/spr");
		try {
			DataInputStream data;
			// The frame table has to be read before the templates, because each template is read
			// with Sprite.read after it.
			Sprite.initImageCache((data = new DataInputStream(in)).readShort());
			Sprite.readFrameData(data);
			short count;
			Sprite.initSprites(count = data.readShort());
			for (int i = 0; i < count; ++i) {
				Sprite sprite = new Sprite();
				sprite.read(data);
				sprite.spriteIndex = i;
				Sprite.sprites[i] = sprite;
			}
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public void startGame() {
		Vibrator.stopSound();
		// The splash is drawn before createGameScene, so a frame is on screen while the game scene
		// is built.
		repaintWithSplash();
		activeGame = this.createGameScene();
		activeGame.setupScreen();
		activeGame.resetMenuFlags();
		this.screenState = 4;
		// The menu is left through onScreenExit before uiMode turns to 4, so paint no longer draws
		// it.
		this.showScreen(null);
		uiMode = 4;
		repaintNeeded = false;
	}

	public void updateAfterGame() {
		Vibrator.stopSound();
		this.screenState = 3;
		uiMode = 3;
		// activeGame is cleared after onLoad, and the menu music starts again.
		activeGame.onLoad();
		activeGame = null;
		Vibrator.play(0);
	}

	public void resumeGame() {
		this.showScreen(null);
		activeGame.resetMenuFlags();
		this.screenState = 4;
		uiMode = 4;
		repaintNeeded = false;
	}

	/**
	 * Synchronized, and it draws only when processFrame asked for a frame; system repaints with
	 * paintPending clear draw nothing.
	 */
	public synchronized void paint(Graphics g) {
		GMIDlet.graphics = g;
		if (paintPending) {
			try {
				// Removes any translation left from the last frame so every mode draws from the
				// screen's top-left corner.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				switch (uiMode) {
					case 2:
						screenWidth = this.getWidth();
						screenHeight = this.getHeight();
						break;
					case 3:
						this.onItemFocused(this.current);
						break;
					case 4:
						activeGame.tick();
						break;
					case 5:
						this.onItemFocused(this.splashScreen);
						break;
				}
				if (this.cheatOn) {
					int count = 0;
					char[] chars = GameScreen.charBuffer;
					chars[count++] = 'C';
					if (this.cheatEntry) {
						chars[count++] = '#';
						// Digits are read back from the highest byte down. Example: keyDigits
						// 0x0102 with count 2 starts at shift 8 and shows "12".
						int shift = 8 * this.keyDigitCount - 8;
						for (int i = 0; i < this.keyDigitCount; ++i) {
							chars[count++] = (char) (48 + (this.keyDigits >> shift & 255));
							shift -= 8;
						}
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(65280);
					g.drawChars(chars, 0, count, 0, 0, 0);
				}
			} catch (Exception e) {
			}
			// Cleared even after an exception so processFrame never waits forever.
			paintPending = false;
		}
	}

	public void showScreen(TextWrapper form) {
		if (this.current != form) {
			TextWrapper old = this.current;
			// current is null while onScreenExit runs, so a paint in that window draws no menu.
			this.current = null;
			if (old != null) {
				this.onScreenExit(old);
			}
			if (form != null) {
				this.current = form;
				if (uiMode == 4) {
					uiMode = 3;
				}
				this.current.layout();
				this.onScreenEnter(form);
			}
		}
	}

	/** Draws a menu: the background and header first, then the rows below the header. */
	public void onItemFocused(TextWrapper form) {
		if (form != null) {
			int top = this.getRowHeight(form, false);
			// The rows may not start above the header, whose height the subclass reports through
			// getRowHeight.
			if (form.contentY < top) {
				form.contentY = top;
			}
			Graphics g;
			(g = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
			// Forms with flag 64 are drawn under the same lock loadStrings holds, so they never
			// see strings half replaced.
			if ((form.flags & 64) != 0) {
				synchronized (this.lock) {
					form.paint(g);
				}
			} else {
				form.paint(g);
			}
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}
	}

	/** A yes/no question (commonStrings[21], the sound label) whose answers both lead on to target; yes has tag 1. */
	public TextWrapper createSoundQuestion(TextWrapper target, int style) {
		MenuItem yes;
		(yes = new MenuItem(3, 9, target)).tag = 1;
		TextWrapper framed = new TextWrapper(screenWidth - 10, screenHeight, -1, -1);
		framed.flags |= 16 | 8192;
		framed.anchor = 17;
		framed.left = screenWidth >> 1;
		framed.contentY = 12;
		framed.left -= 2;
		framed.width -= 6;
		framed.addText(2, commonStrings[21], style);
		framed.okItem = yes;
		framed.backItem = new MenuItem(3, 10, target);
		framed.listener = this;
		framed.layout();
		return framed;
	}

	private static TextWrapper createBlankScreen() {
		TextWrapper form = new TextWrapper(screenWidth - 10, screenHeight, -1, -1);
		// The form is inset 5 pixels on each side of the screen: 10 pixels narrower and drawn from
		// x 5.
		form.flags = 264;
		form.anchor = 20;
		form.left = 5;
		form.contentY = 12;
		return form;
	}

	/** Help: text panel 0 of the l18n file. */
	public TextWrapper createHelpPanel(DataInputStream data, MenuItem back) {
		TextWrapper form = createBlankScreen();
		form.backItem = back;
		if (data != null) {
			this.readPanelContent(form, data);
		} else {
			this.loadPanel(form, 0);
		}
		return form;
	}

	/** About: text panel 1 of the l18n file and the version. */
	public TextWrapper createAboutPanel(DataInputStream data, MenuItem back) {
		TextWrapper form = createBlankScreen();
		form.backItem = back;
		if (trialMode) {
			form.appendItem(2, "DEMO");
		}
		if (data != null) {
			this.readPanelContent(form, data);
		} else {
			this.loadPanel(form, 1);
		}
		form.appendItem(2, "");
		// The version comes from the MIDlet-Version application property, and "null" is shown when
		// it is missing.
		form.appendItem(2, commonStrings[15].concat(": ").concat(String.valueOf(WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version"))));
		form.layout();
		return form;
	}

	private String stringsPath() {
		String path = "/l18n";
		if (languageCodes != null) {
			path = "/l18n__".concat(languageCodes[languageIndex]);
		}
		return path;
	}

	private void loadPanel(TextWrapper panel, int index) {
		InputStream in = this.open(this.stringsPath());
		try {
			DataInputStream data = new DataInputStream(in);
			// skip the three leading sections and the panels before the requested one
			data.skipBytes(data.readUnsignedShort());
			data.skipBytes(data.readUnsignedShort());
			data.skipBytes(data.readUnsignedShort());
			for (int i = 0; i < index; ++i) {
				data.skipBytes(data.readUnsignedShort());
			}
			data.readUnsignedShort();
			this.readPanelContent(panel, data);
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	private void readPanelContent(TextWrapper view, DataInputStream data) {
		try {
			// A line count, then that many UTF lines; on a read error the lines read so far are
			// still laid out.
			int remaining = data.readShort();
			while (remaining-- > 0) {
				view.appendItem(2, data.readUTF());
			}
		} catch (Exception e) {
		}
		view.layout();
	}

	/** A one-image resource of game B (GMIDlet.readImage layout), or null. */
	public static Image loadImage(String name) {
		InputStream in = instance.open(name);
		if (in == null) {
			return null;
		}
		try {
			// Returns null when the resource is missing or cannot be read.
			return GMIDlet.readImage(new DataInputStream(in), -1);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	private static String storeName(int slot) {
		// Example: slot 0 is stored as "b_0", slot 1 as "b_1".
		return "b_" + slot;
	}

	/** Record 0 holds the settings, record 1 the progress. */
	private void loadRecord(int slot) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName(slot), false);
			byte[] record = rs.getRecord(1);
			rs.closeRecordStore();
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
			if (slot == 0) {
				this.readState(data);
			} else {
				this.readExtraState(data);
			}
		} catch (Exception e) {
		}
	}

	private void saveRecord(int slot) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
		DataOutputStream data = new DataOutputStream(buffer);
		try {
			if (slot == 0) {
				this.writeState(data);
			} else {
				this.writeExtraState(data);
			}
			byte[] record = buffer.toByteArray();
			// Each store holds one record; in a new store addRecord gets record ID 1, which later
			// saves overwrite and loadRecord reads.
			RecordStore rs = RecordStore.openRecordStore(storeName(slot), true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(record, 0, record.length);
			} else {
				rs.setRecord(1, record, 0, record.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public void saveSettings() {
		this.saveRecord(0);
	}

	public void saveProgress() {
		this.saveRecord(1);
	}

	public void saveState(boolean settings, boolean progress) {
		if (settings) {
			this.saveRecord(0);
		}
		if (progress) {
			this.saveRecord(1);
		}
	}

	/** Loads the progress record. */
	public void loadProgress() {
		if (!noRecords) {
			this.loadRecord(1);
		}
	}

	/**
	 * Must read the same fields in the same order that writeState writes them.
	 */
	public void readState(DataInputStream data) throws Exception {
		GMIDlet.settings = data.readByte();
		languageIndex = data.readByte();
	}

	public void writeState(DataOutputStream data) throws Exception {
		data.writeByte(GMIDlet.settings);
		data.writeByte(languageIndex);
	}

	public void loadStrings() {
		InputStream in = this.open(this.stringsPath());
		try {
			// Held so that forms painted under the lock do not draw while commonStrings is being
			// refilled.
			synchronized (this.lock) {
				this.readResources(new DataInputStream(in));
			}
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		TextWrapper form;
		if ((form = this.current) != null) {
			form.layout();
		}
	}

	/** Lays the menus out again after the texts changed. */
	public void relayout() {
		this.mainScreen.layout();
		this.pauseScreen.layout();
	}

	/** l18n: the language's images, the common strings, then the game's texts. */
	public void readResources(DataInputStream data) throws Exception {
		data.readShort();
		int imageCount = data.readUnsignedShort();
		for (int i = 0; i < imageCount; ++i) {
			GMIDlet.images[i] = null;
			GMIDlet.imageFlags[i] = 0;
		}
		readImageSets(data, imageCount);
		data.readShort();
		// Refilling the existing array keeps it the same object that MenuItem.strings refers to,
		// so those rows show the new language.
		commonStrings = readStrings(commonStrings, data);
		data.readShort();
	}

	public static String[] readStrings(String[] existing, DataInputStream data) throws IOException {
		String[] loaded = GMIDlet.readStrings(data);
		if (existing == null) {
			return loaded;
		}
		// In place: existing must hold at least as many entries as the table just read.
		for (int i = 0; i < loaded.length; ++i) {
			existing[i] = loaded[i];
		}
		return existing;
	}

	/** Repaints and waits until paint has run. */
	public static void processFrame() {
		paintPending = true;
		Canvas canvas;
		(canvas = instance).repaint();
		canvas.serviceRepaints();
		while (paintPending) {
			sleep(10);
		}
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y) {
		g.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Repeats the image region (sx, sy, sw, sh) from (tx, ty) on across the area (x, y, w, h). */
	public static void fillTiled(int tx, int ty, int x, int y, int w, int h, Image img, int sx, int sy, int sw, int sh) {
		Graphics g = GMIDlet.graphics;
		g.clipRect(x, y, w, h);
		// Tiles start at (tx, ty), which may lie before the area, so they line up with that
		// origin. Example: tx 0, x 20, w 30, sw 16 draws at 0, 16, 32 and 48.
		for (int i = tx; i < x + w; i += sw) {
			for (int j = ty; j < y + h; j += sh) {
				drawRegion(g, img, sx, sy, sw, sh, i, j);
			}
		}
		// The clip is reset to the full screen, not to the clip that was set before the call.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Flips the pages of a paged menu with left and right (4 and 6); other keys go to the menu. */
	public void handleKeyAction(TextWrapper form, int key) {
		if (form != null) {
			if (form.pages != null) {
				if (key != GMIDlet.keyTable[10] && key != GMIDlet.keyTable[9] && key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM6) {
					form.handleKey(key);
				} else {
					// keyTable[10] or 6 moves to the next page and keyTable[9] or 4 to the
					// previous one. Example: with three pages, going from page 1 to 2 sets
					// hasNextPage to 2 != 2, false.
					if (key != GMIDlet.keyTable[10] && key != Canvas.KEY_NUM6) {
						if (form.hasPrevPage) {
							form.hasNextPage = true;
							form.hasPrevPage = --form.pageIndex != 0;
						}
					} else if (form.hasNextPage) {
						form.hasPrevPage = true;
						form.hasNextPage = ++form.pageIndex != form.pages.length - 1;
					}
					form.items = form.pages[form.pageIndex];
					form.layout();
				}
			} else {
				form.handleKey(key);
			}
		}
	}

	private static void repaintWithSplash() {
		int savedMode = uiMode;
		// Mode 5 makes paint draw splashScreen for this one frame; the previous mode is restored
		// afterwards.
		uiMode = 5;
		processFrame();
		uiMode = savedMode;
	}

	// "jad:" values name an application property, optionally as "property|url"
	private static String resolveUrl(String url) {
		if (!url.startsWith("jad:")) {
			return url;
		}
		int separator = (url = url.substring("jad:".length())).lastIndexOf(124);
		// Example: "jad:P|base" with property P holding "a b" gives "base&url=a+b"; if that
		// exceeds 128 characters the value itself is used.
		if (separator != -1 && url.substring(separator + 1).trim().length() != 0) {
			String propertyName = url.substring(0, separator);
			url = url.substring(separator + 1);
			String value;
			if ((value = WrapperMIDlet.getInstance().handleGetAppProperty(propertyName)) == null) {
				return null;
			}
			if ((url = url + "&url=" + urlEncode(value)).length() > 128) {
				url = value;
			}
			return url;
		}
		// With nothing after the bar, or with no bar, only the property's value is returned.
		if (separator != -1) {
			url = url.substring(0, separator);
		}
		return WrapperMIDlet.getInstance().handleGetAppProperty(url);
	}

	private static String urlEncode(String text) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char c;
			if ((c = text.charAt(i)) == ' ') {
				buffer.append("+");
			} else if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && c != '-' && c != '_' && c != '.') {
				buffer.append("%");
				buffer.append(Integer.toHexString(c).toUpperCase());
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	public abstract boolean handleKey(int keys, int count);

	public abstract void onItemActivated(MenuItem item, TextWrapper screen);

	public abstract void onSelectionChanged(TextWrapper screen, MenuItem prev, MenuItem curr);

	public abstract TextWrapper createMainMenu();

	public abstract TextWrapper createHeaderScreen();

	public abstract TextWrapper createLoadingScreen();

	public abstract GameScreen createGameScene();

	public abstract void readExtraState(DataInputStream data) throws Exception;

	public abstract void writeExtraState(DataOutputStream data) throws Exception;

	public abstract void readSaveData(DataInputStream data) throws Exception;

	public abstract void onScreenEnter(TextWrapper screen);

	public abstract void onScreenExit(TextWrapper screen);

	public abstract int getRowHeight(TextWrapper screen, boolean center);
}
