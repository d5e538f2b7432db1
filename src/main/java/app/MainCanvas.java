/*
 * Runs a game on one background thread. It shows this canvas, loads save data, languages, layout,
 * sprites, font and strings from resources under /a, picks a first screen, and then moves between
 * a menu state and an in-game state until state 4 ends the loop and the wrapper is told the app is
 * destroyed. Key events arrive on the UI thread: outside a game they are handed over through
 * pendingKey under the canvas monitor, in a game they go straight to the active view, and a '#',
 * digits, '*' sequence is collected on its own. Paint draws only when waitForRepaint has set
 * paintPending, so the loop thread and paint take turns, and phase chooses what is drawn.
 * Subclasses supply the main menu, the game view and the hooks for saving, extra resource data and
 * drawing.
 */
package app;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

public abstract class MainCanvas extends FullCanvas implements Runnable {
   /**
    * Set by the constructor so that static helpers such as waitForRepaint, pumpTick, createPanel
    * and setSoundLevel reach the canvas without a reference.
    */
   public static MainCanvas instance;
   public static final int[] offOnIndexes = new int[]{8, 7};
   public static String[] soundLabels;
   /**
    * Loop state read by runLoop: 0 start, 1 loading, 2 menus, 3 in game; 4 ends the outer loop and
    * is set by finish.
    */
   public int state;
   /**
    * Chooses what paint draws: 1 startup, 2 the current screen, 3 the active game view, 4 the
    * splash, which is set only for the duration of repaintWithPhase.
    */
   public static int phase;
   public static Thread loopThread;
   public static GameView activeView;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Last key pressed outside a game, 0 meaning none; keyPressed writes it and the menu loop reads
    * and clears it, both inside synchronized(this), so a second press before a read replaces the
    * first.
    */
   public static int pendingKey;
   /**
    * True only when listRecordStores returned null; loading then skips loadRms, shows a first-run
    * screen and saves slot 0.
    */
   public static boolean noRecords;
   public static int langCount = -1;
   /**
    * Stays -1 unless readState sets it; loadLanguages keeps a value that is in range and otherwise
    * picks one from the device locale.
    */
   public static int langIndex = -1;
   public static String[] langCodes;
   public static String[] strings;
   public static String portalUrl;
   public static boolean demoEnabled;
   public static String[] demoMessages;
   public static String[] demoUrls;
   /**
    * Digits typed after '#', four bits each with the newest in the low nibble; keyDigitCount
    * counts them, and digits are taken only while it is below 4.
    */
   public int keyDigits;
   public int keyDigitCount;
   /**
    * Toggled by the code "#000*"; while it is set, '#' also starts a code during a game and paint
    * shows the code marker.
    */
   public boolean cheatOn;
   public boolean cheatEntry;
   /**
    * Set on the UI thread when a code ends with cheats on; the loop thread clears it and calls
    * runCheatCode with the collected digits.
    */
   public boolean cheatPending;
   public boolean suspended;
   public GameView screen;
   public GameView mainMenu;
   public GameView pauseMenu;
   /**
    * Held while strings are reloaded and while a form with flag 64 draws, so such a draw never
    * sees a half-loaded string table.
    */
   public final Object lock = new Object();
   /**
    * Written by showNotify and hideNotify on the UI thread and polled by handlePause on the loop
    * thread, hence volatile.
    */
   public volatile boolean visible;
   public volatile boolean pausing;
   public static int ticks;
   /**
    * Set by handlePause when the app returns on a menu screen other than the pause menu; music
    * then waits until the next key press instead of restarting at once.
    */
   public static boolean repaintNeeded;
   /**
    * Raised by waitForRepaint and lowered by paint, which lets the loop thread wait for one
    * complete paint.
    */
   public static volatile boolean paintPending;

   public MainCanvas() {
      instance = this;
      new Random(System.currentTimeMillis());
      GMIDlet.setFlag(32, 1);
      GMIDlet.setFlag(64, 1);
      // Audio starts off, and setSoundLevel turns it on later.
      GameView.audioOn = false;
      // Entry 0 is replaced by a loaded string when readStrings runs.
      soundLabels = new String[]{null, "//", "////", "//////"};
   }

   /**
    * The value is truncated to int, but differences over short spans, as in throttle, still come
    * out right because int subtraction wraps the same way.
    */
   public static int timeMillis() {
      return (int)System.currentTimeMillis();
   }

   public void startThread() {
      (loopThread = new Thread(this)).start();
   }

   public void finish() {
      // The inner menu and game loops exit as soon as they see a state other than their own, and
      // the outer loop then ends, so run reports destruction.
      this.state = 4;
      GameView.stopAudio();
   }

   public void showNotify() {
      this.visible = true;
   }

   public void hideNotify() {
      // Only flags are set here; the loop thread notices pausing in handlePause and moves to the
      // pause menu.
      this.pausing = true;
      this.visible = false;
      GameView.stopAudio();
      if (activeView != null) {
         activeView.suspend();
      }

   }

   /**
    * Returns true once after one or more hide events, after waiting until the canvas is shown
    * again; it returns false at once if no hide happened since the last call.
    */
   private boolean handlePause() {
      if (this.pausing) {
         while(this.pausing) {
            // Cleared before the wait, so a hideNotify that arrives during the wait sets it again
            // and makes the outer while wait once more.
            this.pausing = false;
            if (phase != 3 && this.screen != this.pauseMenu) {
               repaintNeeded = true;
            }

            // wait until the canvas is shown again (MicroEmulator may send hideNotify after showNotify
            // when the canvas is made current twice, so a canvas still shown counts as visible)
            do {
               GameView.sleep(100);
            } while(!this.visible && !this.isShown());
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Example: with cheats on, "#123*" packs the digits into 0x123 with a count of 3, and '*' sets
    * cheatPending so the loop calls runCheatCode(0x123, 3); "#000*" gives 0 with a count of 3 and
    * toggles cheatOn instead.
    */
   public void keyPressed(int keyCode) {
      // '#' starts a digit code, '*' ends it
      if (this.cheatEntry) {
         if (keyCode == 42) {
            if (this.keyDigits == 0 && this.keyDigitCount == 3) {
               if (!this.cheatOn) {
                  this.cheatOn = true;
               } else {
                  this.cheatOn = false;
               }
            } else {
               this.cheatPending = this.cheatOn;
            }

            this.cheatEntry = false;
         } else if (this.keyDigitCount != 4 && keyCode >= 48 && keyCode <= 57) {
            keyCode -= 48;
            this.keyDigits = this.keyDigits << 4 | keyCode;
            ++this.keyDigitCount;
         } else {
            this.cheatEntry = false;
         }

      } else if (keyCode == 35 && !this.suspended) {
         if (this.cheatOn || activeView == null) {
            this.keyDigits = 0;
            this.keyDigitCount = 0;
            this.cheatEntry = true;
         }

      } else {
         // In a game the view handles the key on this UI thread; elsewhere the loop thread picks
         // it up from pendingKey.
         if (phase == 3) {
            activeView.onKeyPressed(keyCode);
         } else {
            synchronized (this) {
               pendingKey = keyCode;
            }
         }

      }
   }

   public void keyReleased(int keyCode) {
      if (phase == 3) {
         activeView.onKeyReleased(keyCode);
      }

   }

   /**
    * Maps a fixed set of negative device key codes, and '0', to small indexes; any other code
    * gives -1.
    */
   public static int keyToIndex(int keyCode) {
      switch (keyCode) {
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
         case 48:
            return 14;
         default:
            return -1;
      }
   }

   /**
    * Digit keys 2, 4, 5, 6 and 8 map directly; other codes go through keyToIndex, so code -5 gives
    * index 3 and then 1, the same result as key 5. Unmapped keys give 0.
    */
   public static int mapGameKey(int keyCode) {
      switch (keyCode) {
         case 50:
            return 4;
         case 52:
            return 2;
         case 53:
            return 1;
         case 54:
            return 3;
         case 56:
            return 5;
         default:
            switch (keyToIndex(keyCode)) {
               case 0:
                  return 6;
               case 1:
                  return 7;
               case 3:
                  return 1;
               case 7:
                  return 4;
               case 8:
                  return 5;
               case 9:
                  return 2;
               case 10:
                  return 3;
               default:
                  return 0;
            }
      }
   }

   public void run() {
      // An exception ends the loop just as state 4 does, and both cases end with the wrapper being
      // told the app is destroyed.
      try {
         this.runLoop();
      } catch (Exception e) {
      }

      WrapperMIDlet.getInstance().handleNotifyDestroyed();
   }

   private void runLoop() {
      // The canvas is made current before its width and height are read.
      if (GMIDlet.display.getCurrent() != this) {
         GMIDlet.display.setCurrent(this);
      }

      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      String[] storeNames;
      // Names that start with "a_" lose that prefix, but only whether the list was null feeds into
      // noRecords.
      if ((storeNames = RecordStore.listRecordStores()) != null) {
         for(int i = 0; i < storeNames.length; ++i) {
            if (storeNames[i].indexOf("a_") == 0) {
               storeNames[i] = storeNames[i].substring(2);
            }
         }
      }

      if (storeNames == null) {
         noRecords = true;
      } else {
         noRecords = false;
      }

      GameView.canvas = this;

      while(this.state != 4) {
         switch (this.state) {
            case 0:
               this.state = 1;
               phase = 1;
               break;
            case 1: {
               // Slot 0 is read before loadLanguages so readState can set langIndex; a stored
               // index that is in range makes loadLanguages keep it and return false, which skips
               // the language menu.
               if (!noRecords) {
                  this.loadRms(0);
               }

               boolean multiLanguage = this.loadLanguages();
               // tick is called between loading steps so a subclass can show progress.
               this.tick();
               this.loadLayout();
               this.tick();
               this.loadSprites();
               this.loadFont();
               this.tick();
               this.loadStrings();
               this.tick();

               // Waits until tick reports true; the base tick always does, so this wait only lasts
               // while a subclass override returns false.
               while(!this.tick()) {
                  GameView.sleep(200);
               }

               this.onInit();
               this.mainMenu = this.buildMainMenu();
               // First run with more than one language opens the language menu, first run with one
               // language opens the start screen, and a run with existing records opens the sound
               // prompt.
               if (noRecords) {
                  if (multiLanguage) {
                     this.showForm(this.createLangMenu());
                  } else {
                     this.showForm(this.createStartScreen());
                  }
               } else {
                  this.showForm(this.createSoundPrompt());
               }

               this.onLoaded();
               if (noRecords) {
                  // Saving slot 0 on first run means the next start finds records and goes to the
                  // sound prompt.
                  this.saveRms(0);
               }

               this.state = 2;
               phase = 2;
               // Keys pressed during loading are dropped.
               pendingKey = 0;
               break;
            }
            case 2:
               while(this.state == 2) {
                  // After a return from hiding, music restarts at once only if repaintNeeded was
                  // not set, which means the app returned in a game or on the pause menu;
                  // otherwise the key branch below restarts it.
                  if (this.handlePause() && this.screen != this.pauseMenu && !repaintNeeded) {
                     GameView.startMusic(0);
                  }

                  if (this.cheatPending) {
                     this.cheatPending = false;
                     this.runCheatCode(this.keyDigits, this.keyDigitCount);
                  }

                  int key;
                  // The key is taken and cleared under the same monitor keyPressed uses, so a
                  // press is neither lost between the read and the clear nor read twice.
                  synchronized (this) {
                     key = pendingKey;
                     pendingKey = 0;
                  }
                  if (key != 0) {
                     if (repaintNeeded) {
                        repaintNeeded = false;
                        if (this.screen != this.pauseMenu) {
                           GameView.startMusic(0);
                        }
                     }

                     this.handleKeyAction(this.screen, key);
                     // handleKeyAction may start a level or finish; the loop is left at once so
                     // the new state runs without waiting for a throttle.
                     if (this.state != 2) {
                        break;
                     }
                  }

                  throttle();
               }
               break;
            case 3:
               while(this.state == 3) {
                  // Keys in a game go to the view directly, so any menu key left over is dropped
                  // on every pass; without a pause or an exit request the pass only runs a pending
                  // code and checks whether the game has ended.
                  pendingKey = 0;
                  boolean paused = this.handlePause();
                  boolean exit = GameView.exitRequested;
                  if (!paused && !exit) {
                     if (this.cheatPending) {
                        this.cheatPending = false;
                        this.runCheatCode(this.keyDigits, this.keyDigitCount);
                     }

                     if (GameView.isFinished()) {
                        this.leaveGame();
                     }
                     continue;
                  }

                  // An exit request suspends the view here; on the pause path hideNotify has
                  // already suspended it.
                  if (exit) {
                     activeView.suspend();
                  }

                  this.state = 2;
                  // The pause menu is laid out before it is shown, and state 2 is set before this
                  // so the outer loop runs the menu loop next.
                  this.pauseMenu.layout();
                  this.showForm(this.pauseMenu);
                  if (!paused) {
                     // Audio is stopped here only for an exit request, because hideNotify already
                     // stopped it on the pause path.
                     GameView.stopAudio();
                  }
                  break;
               }
               break;
            default:
               break;
         }
      }
   }

   public void onLoaded() {
   }

   /**
    * Each menu pass lasts about 83 ms: after one complete paint, the rest is slept if more than 10
    * ms is left. For example, a 30 ms paint leaves 53 ms of sleep, while a 78 ms paint leaves 5 ms
    * and only yields.
    */
   private static void throttle() {
      int start = timeMillis();
      waitForRepaint();
      int remaining;
      if ((remaining = 83 - (timeMillis() - start)) > 10) {
         GameView.sleep(Math.min(100, remaining));
      } else {
         Thread.yield();
      }

   }

   public void drawStartup() {
   }

   public void onInit() {
   }

   public boolean tick() {
      // Counts loading steps; the base version always reports done.
      ++ticks;
      return true;
   }

   public static void pumpTick() {
      // Lets code outside this class advance loading progress; it does nothing outside state 1.
      if (instance != null && instance.state == 1) {
         instance.tick();
      }

   }

   public void loadFont() {
      if (GameView.hasFontFile()) {
         Class type = this.getClass();
         String name = GameView.fontFile;
         // Resource names get "/a/" in front, or "/a" if they already start with '/', so a font
         // name "/f" opens "/a/f"; read errors are ignored and the stream is always closed.
         InputStream in = type.getResourceAsStream((!name.startsWith("/") ? "/a/" : "/a") + name);
         new StringBuffer().append("missing font file: ").append(GameView.fontFile).toString();

         try {
            GameView.readFont(new DataInputStream(in));
         } catch (Exception e) {
         } finally {
            try {
               in.close();
            } catch (Exception e) {
            }

         }

      }
   }

   private boolean loadLanguages() {
      Class type = this.getClass();
      String name = "/lang";
      InputStream in;
      // A missing "/a/lang" leaves langCodes null, so strings later come from "/a/l18n", and no
      // language menu is offered.
      if ((in = type.getResourceAsStream((!name.startsWith("/") ? "/a/" : "/a") + name)) == null) {
         langCount = 0;
         langCodes = null;
         return false;
      }

      try {
         DataInputStream data;
         langCodes = GameView.readStringList(data = new DataInputStream(in));
         langCount = 0;

         // keep only the languages that have a string table
         for(int i = 0; i < langCodes.length; ++i) {
            String path = "/l18n__".concat(langCodes[i]);
            InputStream probe;
            if ((probe = this.getClass().getResourceAsStream((!path.startsWith("/") ? "/a/" : "/a") + path)) == null) {
               langCodes[i] = null;
            } else {
               probe.close();
               langCodes[langCount] = langCodes[i];
               ++langCount;
            }
         }

         demoUrls = new String[langCount];
         demoMessages = new String[langCount];

         // key/value entries are read until the stream ends
         while(true) {
            // readUTF throws at the end of the stream, and the catch below turns that into the
            // normal end of the list.
            String key = data.readUTF();
            // "demo" is a flag with no value, so no value is read for it.
            if ("demo".equals(key)) {
               demoEnabled = true;
               continue;
            }

            String value = data.readUTF();
            int keyLength = key.length();
            if ("portalURL".equals(key)) {
               portalUrl = resolveUrl(value);
            }

            if ("bonusURL".equals(key)) {
               resolveUrl(value);
            }

            if ("communityURL".equals(key)) {
               resolveUrl(value);
            }

            // Keys such as "demoURL__de" must be exactly the prefix plus two characters, and those
            // two characters are matched against each kept language code.
            if (key.startsWith("demoURL__") && keyLength == "demoURL__".length() + 2) {
               for(int i = 0; i < langCount; ++i) {
                  if (key.startsWith(langCodes[i], keyLength - 2)) {
                     demoUrls[i] = resolveUrl(value);
                  }
               }
            }

            if (key.startsWith("demoMsg__") && keyLength == "demoMsg__".length() + 2) {
               for(int i = 0; i < langCount; ++i) {
                  if (key.startsWith(langCodes[i], keyLength - 2)) {
                     demoMessages[i] = value;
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

      // A language index restored from save data is kept, and false is returned, so no language
      // menu is shown.
      if (langIndex >= 0 && langIndex < langCount) {
         return false;
      }

      String locale;
      if ((locale = System.getProperty("microedition.locale")) == null) {
         langIndex = 0;
      } else {
         langIndex = 0;

         // The first code that is a prefix of the locale wins, so a locale "de-DE" with codes [en,
         // de] gives index 1; no match, or no locale property, gives 0.
         while(langIndex < langCount && !locale.startsWith(langCodes[langIndex])) {
            ++langIndex;
         }

         if (langIndex >= langCount) {
            langIndex = 0;
         }
      }

      // True asks runLoop to show the language menu, which only makes sense with more than one
      // language.
      if (langCount > 1) {
         return true;
      }
      return false;
   }

   private void loadLayout() {
      Class type = this.getClass();
      String name = "/l";
      // Reads "/a/l": a skipped short, the key table, a skipped byte, an unsigned image count, the
      // image entries, the sounds, and then subclass data through readExtra.
      InputStream in = type.getResourceAsStream((!name.startsWith("/") ? "/a/" : "/a") + name);

      try {
         DataInputStream data;
         (data = new DataInputStream(in)).readShort();
         // Fills the whole existing key table, so the file must hold exactly as many bytes as that
         // array is long.
         data.readFully(GMIDlet.keyTable);
         this.tick();
         data.readByte();
         int count = data.readByte() & 255;
         GMIDlet.allocateImages(22);
         int index = 0;

         while(index < count) {
            GMIDlet.loadImageFrames(data, GMIDlet.images, GMIDlet.imageFlags, index, -1);
            // The flag byte read for an entry is also a repeat count. For example, a count of 3 at
            // index 4 moves the index to 7, and two further entries are read into slot 0; counts
            // of 0 or 1 advance by one.
            int repeat = GMIDlet.imageFlags[index];
            index += Math.max(1, repeat);

            for(; repeat > 1; --repeat) {
               GMIDlet.loadImageFrames(data, GMIDlet.images, GMIDlet.imageFlags, 0, -1);
            }

            this.tick();
         }

         GameView.readSounds(data);
         // readExtra is called last, so a subclass reads whatever follows the sounds.
         this.readExtra(data);
      } catch (Exception e) {
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }

      }

   }

   public void readExtra(DataInputStream data) {
   }

   public void readLevelData(DataInputStream data) {
   }

   private void loadSprites() {
      Class type = this.getClass();
      String name = "/spr";
      // Reads "/a/spr": an image count and the images, then a sprite count and each sprite in
      // order.
      InputStream in = type.getResourceAsStream((!name.startsWith("/") ? "/a/" : "/a") + name);

      try {
         DataInputStream data;
         GameView.allocateImages((data = new DataInputStream(in)).readShort());
         GameView.readImages(data);
         short count;
         GameView.allocateSprites(count = data.readShort());
         GameView shared = null;

         for(int i = 0; i < count; ++i) {
            GameView sprite = new GameView();
            sprite.readSprite(data);
            // sprites without frames share the first such instance
            if (sprite.frames.length == 0) {
               if (shared == null) {
                  shared = sprite;
               } else {
                  sprite = shared;
               }
            }

            GameView.sprites[i] = sprite;
         }

         // prepareSprite runs only after every slot is filled, and finishSprites runs after all of
         // them are prepared.
         for(int i = 0; i < count; ++i) {
            GameView.prepareSprite(i);
         }

         GameView.finishSprites();
      } catch (Exception e) {
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }

      }

   }

   public void startLevel() {
      // Audio is stopped and the splash is painted synchronously before the game view is built, so
      // the splash stays up while prepare runs.
      GameView.stopAudio();
      repaintWithPhase();
      activeView = this.createGameView();
      activeView.prepare();
      activeView.resume();
      this.state = 3;
      // Clearing the screen does not change phase from 2, so phase is set to 3 explicitly
      // afterwards for paint to render the game.
      this.showForm(null);
      phase = 3;
      repaintNeeded = false;
   }

   public GameView createGameView() {
      // Subclasses must override this before a level can start.
      throw new IllegalArgumentException();
   }

   public void leaveGame() {
      GameView.stopAudio();
      this.state = 2;
      phase = 2;
      // The view is released and dropped, so paint in phase 2 and later keys no longer reach it.
      activeView.release();
      activeView = null;
      GameView.startMusic(0);
   }

   public void resumeGame() {
      // Mirrors the end of startLevel, but the existing view is resumed instead of built again.
      this.showForm(null);
      activeView.resume();
      this.state = 3;
      phase = 3;
      repaintNeeded = false;
   }

   /**
    * Synchronized, so only one paint runs at a time; nothing is drawn unless waitForRepaint asked
    * for it, and other repaint requests leave the screen as it is.
    */
   public synchronized void paint(Graphics g) {
      GameView.graphics = g;
      GMIDlet.graphics = g;
      if (paintPending) {
         try {
            // Removes any translation left by the previous paint, so all drawing starts at the
            // top-left of the screen.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            switch (phase) {
               case 1:
                  screenWidth = this.getWidth();
                  screenHeight = this.getHeight();
                  this.drawStartup();
                  break;
               case 2:
                  this.showScreen(this.screen);
                  break;
               case 3:
                  activeView.render();
                  break;
               case 4:
                  this.drawSplash();
            }

            // Draws 'C', plus '#' and the typed digits during entry, in green at the top-left over
            // whatever the phase drew. For example, keyDigits 0x12 with two digits starts with a
            // shift of 4 and gives "C#12".
            if (this.cheatOn) {
               int count = 0;
               char[] chars = GameView.charBuffer;
               ++count;
               chars[0] = 'C';
               if (this.cheatEntry) {
                  ++count;
                  chars[1] = '#';
                  // each entered digit takes four bits
                  int shift = 4 * this.keyDigitCount - 4;

                  for(int i = 0; i < this.keyDigitCount; ++i) {
                     int digit = this.keyDigits >> shift & 15;
                     chars[count++] = (char)(48 + digit);
                     shift -= 4;
                  }
               }

               g.setClip(0, 0, screenWidth, screenHeight);
               g.setColor(65280);
               g.drawChars(chars, 0, count, 0, 0, 0);
            }
         } catch (Exception e) {
         }

         // Clearing the flag releases the wait in waitForRepaint; it is cleared even if drawing
         // threw.
         paintPending = false;
      }
   }

   /**
    * Passing null clears the screen; showing a form while phase is 3 moves phase back to 2 so
    * paint draws the form. Showing the form that is already current does nothing, and in
    * particular does not refresh it.
    */
   public void showForm(GameView form) {
      if (this.screen != form) {
         this.screen = null;
         if (form != null) {
            this.screen = form;
            if (phase == 3) {
               phase = 2;
            }

            this.screen.refresh();
         }
      }
   }

   public static GameView createPanel() {
      // panelH is set to viewHeight below, so showScreen never repositions this panel.
      GameView hud = new GameView(screenWidth - 20, GameView.scaleSize(20, 30));
      hud.marginX = screenWidth / 2;
      hud.marginY = 20;
      hud.panelH = hud.viewHeight;
      hud.lineGap = 17;
      hud.flags = 32;
      hud.owner = instance;
      return hud;
   }

   public static UiElement createChoice(int index, String[] labels) {
      UiElement element;
      (element = new UiElement(0, index)).offset = 0;
      element.spacing = 1;
      element.strings = labels;
      return element;
   }

   public static UiElement createLabel(String label) {
      UiElement element;
      (element = new UiElement(0, label)).offset = 0;
      element.spacing = 1;
      return element;
   }

   private GameView createFramed(GameView form) {
      UiElement confirm;
      (confirm = new UiElement(3, 9, form)).choiceId = 1;
      GameView framed;
      (framed = this.createLabeledItem(confirm, form, strings[37])).flags |= 8192;
      return framed;
   }

   public GameView createLabeledItem(String label, UiElement confirm, UiElement back) {
      // Builds a form centred horizontally, 2 pixels left of the middle, with text 6 pixels
      // narrower than the default, a single label line, and the given confirm and back elements.
      GameView form = new GameView(screenWidth - 10, GameView.scaleSize(12, 22));
      form.flags |= 16;
      form.marginX = screenWidth >> 1;
      form.marginY = 12;
      form.lineGap = 17;
      form.marginX -= 2;
      form.textWidth -= 6;
      form.addTextItem(2, label, 3);
      form.okItem = confirm;
      form.backItem = back;
      form.layout();
      form.owner = this;
      return form;
   }

   public GameView createLabeledItem(UiElement confirm, GameView form, String label) {
      UiElement back = null;
      // With a null form there is no back element; this overload and createOptionItem differ only
      // in the number given to the back element.
      if (form != null) {
         back = new UiElement(3, 10, form);
      }

      return this.createLabeledItem(label, confirm, back);
   }

   public GameView createOptionItem(UiElement confirm, GameView form, String label) {
      UiElement back = null;
      if (form != null) {
         back = new UiElement(3, 5, form);
      }

      return this.createLabeledItem(label, confirm, back);
   }

   private static GameView createBlankScreen() {
      // Shared base for help and about: a form 10 pixels narrower than the screen, left margin 5,
      // with flags set outright to 264.
      GameView form = new GameView(screenWidth - 10, GameView.scaleSize(12, 20));
      form.flags = 264;
      form.lineGap = 20;
      form.marginX = 5;
      form.marginY = 12;
      return form;
   }

   private GameView createHelpForm(DataInputStream data, UiElement back) {
      GameView form = createBlankScreen();
      form.backItem = back;
      if (data != null) {
         // Content comes from the given stream if there is one, otherwise from panel 0 of the
         // language file.
         this.readPanelContent(form, data, 1);
      } else {
         this.loadPanel(form, 0, 1);
      }

      return form;
   }

   private GameView createAboutForm(DataInputStream data, UiElement back) {
      GameView form = createBlankScreen();
      form.backItem = back;
      // The "DEMO" line goes first when the language list set the demo flag.
      if (demoEnabled) {
         form.addEntry(2, (Object)"DEMO");
      }

      if (data != null) {
         this.readPanelContent(form, data, 1);
      } else {
         this.loadPanel(form, 1, 1);
      }

      form.addEntry(2, "");
      // After a blank line, the form ends with string 15 followed by ": " and the fixed version
      // text.
      form.addEntry(2, strings[15].concat(": ").concat("1.0.2"));
      return form;
   }

   private GameView loadPanel(GameView panel, int index, int layout) {
      // Uses the table for the current language, or "/a/l18n" when there is no language list.
      String path = "/l18n";
      if (langCodes != null) {
         path = "/l18n__".concat(langCodes[langIndex]);
      }

      Class type = this.getClass();
      InputStream in = type.getResourceAsStream((!path.startsWith("/") ? "/a/" : "/a") + path);
      new StringBuffer().append("missing ").append(path).toString();

      try {
         DataInputStream data = new DataInputStream(in);
         // skip the three leading sections and the panels before the requested one
         data.skipBytes(data.readUnsignedShort());
         data.skipBytes(data.readUnsignedShort());
         data.skipBytes(data.readUnsignedShort());

         for(int i = 0; i < index; ++i) {
            data.skipBytes(data.readUnsignedShort());
         }

         // The length of the wanted panel is read and ignored, because readPanelContent reads its
         // own line count.
         data.readUnsignedShort();
         this.readPanelContent(panel, data, layout);
      } catch (Exception e) {
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }

      }

      return panel;
   }

   /**
    * With one tab, a line count is followed by that many lines. With more tabs, each tab's lines
    * go into their own Vector, children is swapped per tab, and the form opens on page 0 with only
    * a next page available. Read errors keep the lines read so far, and layout always runs.
    */
   private GameView readPanelContent(GameView view, DataInputStream data, int tabCount) {
      try {
         if (tabCount == 1) {
            int remaining = data.readShort();

            while(remaining-- > 0) {
               this.addLine(view, data.readUTF());
            }
         } else {
            Vector[] pages = new Vector[tabCount];

            for(int i = 0; i < tabCount; ++i) {
               int remaining = data.readShort();

               while(remaining-- > 0) {
                  this.addLine(view, data.readUTF());
               }

               pages[i] = view.children;
               if (i + 1 < tabCount) {
                  view.children = new Vector();
               }
            }

            view.pages = pages;
            view.pageIndex = 0;
            view.hasPrevPage = false;
            view.hasNextPage = true;
            view.children = pages[0];
         }
      } catch (Exception e) {
      }

      view.layout();
      return view;
   }

   private void addLine(GameView view, String line) {
      // "@I" followed by a one- or two-digit number adds an element for that number,
      // optionally followed by text
      if (line.startsWith("@I")) {
         // Examples: "@I5 Ski" gives image 5 followed by the text "Ski"; "@I12 Ski" gives image 12
         // followed by " Ski", keeping the space; "@I7" gives only the image; "@I" or "@Ix" adds
         // nothing.
         int pos = 2;
         int length = line.length();
         if (2 >= length) {
            return;
         }

         int number;
         if ((number = line.charAt(2) - 48) >= 0 && number <= 9) {
            ++pos;
            if (3 < length) {
               char next;
               if ((next = line.charAt(3)) == ' ') {
                  ++pos;
               } else if (next >= '0' && next <= '9') {
                  number = 10 * number + next - 48;
                  ++pos;
               }
            }

            UiElement element;
            if (pos < length) {
               String text = line.substring(pos);
               element = view.addGroup(9, new UiElement[]{createImageRef(view, number), new UiElement(1, -1, text)});
            } else {
               element = createImageRef(view, number);
               view.addChild(element);
            }

            // Image lines are marked not selectable, which applies either to the group or to the
            // lone image.
            element.selectable = false;
         }
      } else {
         view.addEntry(2, line);
      }

   }

   private static UiElement createImageRef(GameView view, int imageIndex) {
      // The index is stored in one byte, followed by a top-left anchor.
      return new UiElement(4, -1, new byte[]{(byte)imageIndex, (byte)(Graphics.TOP | Graphics.LEFT)});
   }

   private GameView createLangMenu() {
      // Builds one item per language, showing the flag image "/lp__" plus the code if it loads and
      // the code as text otherwise; each item's choiceId is its index in langCodes. A language
      // that throws is skipped.
      GameView menu = new GameView(screenWidth - 10, GameView.scaleSize(20, 30));
      menu.flags |= 4640;
      menu.lineGap = 20;
      menu.marginX = screenWidth / 8;
      menu.marginY = 20;
      int maxHeight = 0;

      for(int i = 0; i < langCount; ++i) {
         try {
            Image flagImage;
            UiElement item;
            if ((flagImage = GameView.loadImage("/lp__".concat(langCodes[i]))) != null) {
               maxHeight = Math.max(maxHeight, flagImage.getHeight());
               item = menu.addImageItem(0, flagImage, 0);
            } else {
               item = menu.addTextItem(0, langCodes[i], 0);
            }

            item.choiceId = (byte)i;
         } catch (Exception e) {
         }
      }

      // The confirm element shows the "lpok" image.
      menu.okItem = new UiElement(4, (String)null, GameView.loadImage("lpok"));
      menu.owner = this;
      menu.layout();
      return menu;
   }

   public GameView createStartScreen() {
      // By default a first run with a single language shows the same screen as a normal start.
      return this.createSoundPrompt();
   }

   public void showAbout(UiElement back) {
      this.showForm(this.createAboutForm(null, back));
   }

   public void showHelp(UiElement back) {
      this.showForm(this.createHelpForm(null, back));
   }

   public void showScreen(GameView form) {
      if (form != null) {
         // A negative panelH means the form has not been placed yet, so it is positioned before
         // its first draw.
         if (form.panelH < 0) {
            this.positionScreen(form);
         }

         this.paintBackground(form, false);
         Graphics g;
         (g = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
         if ((form.flags & 64) != 0) {
            // Forms with flag 64 draw under the same lock that loadStrings holds while reloading.
            synchronized(this.lock) {
               form.draw(g);
            }
         } else {
            form.draw(g);
         }

         // Removes the translation left by the form's drawing before control returns to paint.
         g.translate(-g.getTranslateX(), -g.getTranslateY());
      }

   }

   public void positionScreen(GameView form) {
      // The panel height is the view height minus the top margin, and layout then runs for the new
      // height.
      form.panelH = form.viewHeight - form.marginY;
      form.layout();
   }

   public void paintBackground(GameView form, boolean deviceStyle) {
      // Fills the whole screen with one fixed color; the form and style arguments are not used
      // here.
      GMIDlet.graphics.setColor(8897534);
      GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   public static void deleteRecords() {
      GameView.deleteStores("Disney Snow Sports");
   }

   public void loadRms(int slot) {
      // The slot number is appended to the store name. With no record, readState gets null, and
      // any exception it throws is ignored.
      byte[] record = GameView.readRecord("Disney Snow Sports" + slot, 0);
      DataInputStream data = null;
      if (record != null) {
         data = new DataInputStream(new ByteArrayInputStream(record));
      }

      try {
         this.readState(slot, data);
      } catch (Exception e) {
      }

   }

   public void saveRms(int slot) {
      // The 150-byte buffer grows as needed; if writeState or the store write throws, nothing
      // further happens.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
      DataOutputStream data = new DataOutputStream(buffer);

      try {
         this.writeState(slot, data);
         byte[] record = buffer.toByteArray();
         GameView.writeRecord("Disney Snow Sports" + slot, record, 0);
      } catch (Exception e) {
      }

   }

   public void readState(int slot, DataInputStream data) {
   }

   public void writeState(int slot, DataOutputStream data) {
   }

   /**
    * Loads strings for the current language. The same path rule as loadPanel applies, and the
    * current screen is refreshed afterwards so it picks up the new text.
    */
   public void loadStrings() {
      String path = "/l18n";
      if (langCodes != null) {
         path = "/l18n__".concat(langCodes[langIndex]);
      }

      Class type = this.getClass();
      InputStream in = type.getResourceAsStream((!path.startsWith("/") ? "/a/" : "/a") + path);
      new StringBuffer().append("missing ").append(path).toString();

      try {
         synchronized(this.lock) {
            this.readStrings(new DataInputStream(in));
         }
      } catch (Exception e) {
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }

      }

      GameView current;
      if ((current = this.screen) != null) {
         current.refresh();
      }

   }

   private void readStrings(DataInputStream data) throws IOException {
      // The file holds an image table, the string list and level data, each preceded by a short
      // that is read and discarded here.
      data.readShort();
      int imageCount = data.readUnsignedShort();
      // The image arrays are created only if none exist; otherwise the first imageCount slots are
      // cleared and reused.
      if (GMIDlet.images == null) {
         GMIDlet.images = new Image[imageCount];
         GMIDlet.imageFlags = new byte[imageCount];
      }

      for(int i = 0; i < imageCount; ++i) {
         GMIDlet.images[i] = null;
         GMIDlet.imageFlags[i] = 0;
      }

      GameView.readImageTable(data, GMIDlet.images, GMIDlet.imageFlags, imageCount);
      data.readShort();
      strings = readStringArray(strings, data);
      // Sound label 0 takes string 8. Entry 1 would take string 7 only for a two-entry label
      // array, and the constructor creates four.
      soundLabels[0] = strings[8];
      if (soundLabels.length == 2) {
         soundLabels[1] = strings[7];
      }

      data.readShort();
      this.readLevelData(data);
   }

   /**
    * On a reload, the new strings are copied into the existing array, so code holding that array
    * sees the new language.
    */
   public static String[] readStringArray(String[] existing, DataInputStream data) {
      String[] loaded = GameView.readStringList(data);
      if (existing == null) {
         existing = loaded;
      } else {
         new StringBuffer().append("illegal messages: old=").append(existing.length).append(" new=").append(loaded.length).toString();

         for(int i = 0; i < loaded.length; ++i) {
            existing[i] = loaded[i];
         }
      }

      return existing;
   }

   public static void waitForRepaint() {
      // Sets the flag, asks for a repaint, forces it with serviceRepaints, and then polls every 10
      // ms until paint clears the flag.
      paintPending = true;
      Canvas canvas;
      (canvas = instance).repaint();
      canvas.serviceRepaints();

      while(paintPending) {
         GameView.sleep(10);
      }

   }

   public void handleKeyAction(GameView form, int key) {
      if (form != null) {
         // Paged forms turn pages on keyTable[10] or '6' (next) and keyTable[9] or '4' (previous).
         // For example, with 3 pages on page 1, next goes to page 2 and clears hasNextPage, while
         // previous goes to page 0 and clears hasPrevPage. Other keys go to the form.
         if (form.pages != null) {
            if (key != GMIDlet.keyTable[10] && key != GMIDlet.keyTable[9] && key != 52 && key != 54) {
               form.handleKey(key);
            } else {
               if (key != GMIDlet.keyTable[10] && key != 54) {
                  if (form.hasPrevPage) {
                     form.hasNextPage = true;
                     if (--form.pageIndex == 0) {
                        form.hasPrevPage = false;
                     } else {
                        form.hasPrevPage = true;
                     }
                  }
               } else if (form.hasNextPage) {
                  form.hasPrevPage = true;
                  if (++form.pageIndex == form.pages.length - 1) {
                     form.hasNextPage = false;
                  } else {
                     form.hasNextPage = true;
                  }
               }

               // The visible children are swapped to the current page and laid out again, even
               // when the page did not change.
               form.children = form.pages[form.pageIndex];
               form.layout();
            }
         } else {
            form.handleKey(key);
         }
      }

   }

   private static void repaintWithPhase() {
      // Paints one frame in phase 4 and then restores the previous phase.
      int savedPhase = phase;
      phase = 4;
      waitForRepaint();
      phase = savedPhase;
   }

   public void drawSplash() {
   }

   /**
    * The base version ignores the code; subclasses give codes their effect.
    */
   public boolean runCheatCode(int code, int digitCount) {
      return true;
   }

   public GameView createSoundPrompt() {
      return this.createFramed(this.mainMenu);
   }

   public abstract GameView buildMainMenu();

   public abstract void bindItem(UiElement c, GameView form);

   public void drawItem(GameView canvas, UiElement b, int someParam) {
   }

   public static void setSoundLevel(int level) {
      // Music starts only when this call turns audio from off to on and no game is running.
      boolean wasOn = GameView.audioOn;
      GameView.setAudio(level);
      if (!wasOn && GameView.audioOn && activeView == null) {
         GameView.startMusic(0);
      }

   }

   public static void platformRequest(String url) {
      // Audio is stopped, the URL is handed to the wrapper with any failure ignored, and the app
      // is then destroyed.
      GameView.stopAudio();

      try {
         WrapperMIDlet.getInstance().handlePlatformRequest(url);
      } catch (Exception e) {
      }

      GMIDlet.instance.destroyApp(true);
   }

   // "jad:" values name an application property, optionally as "property|url"
   private static String resolveUrl(String url) {
      // Plain URLs are returned as they are.
      if (!url.startsWith("jad:")) {
         return url;
      } else {
         // For "jad:P|U" with a non-blank U, the value of property P is appended as "U&url=" plus
         // the encoded value; if the result exceeds 128 characters, the bare value is returned
         // instead, and a missing property gives null.
         int separator = (url = url.substring("jad:".length())).lastIndexOf(124);
         if (separator != -1 && url.substring(separator + 1).trim().length() != 0) {
            String propertyName = url.substring(0, separator);
            url = url.substring(separator + 1);
            String value;
            if ((value = WrapperMIDlet.getInstance().handleGetAppProperty(propertyName)) == null) {
               return null;
            } else {
               if ((url = url + "&url=" + urlEncode(value)).length() > 128) {
                  url = value;
               }

               return url;
            }
         } else {
            // For "jad:P" or "jad:P|" with nothing after the bar, the property P itself is
            // returned.
            if (separator != -1) {
               url = url.substring(0, separator);
            }

            return WrapperMIDlet.getInstance().handleGetAppProperty(url);
         }
      }
   }

   /**
    * Letters, digits, '-', '_' and '.' are kept, a space becomes '+', and any other character
    * becomes '%' followed by its code in upper-case hex, so '&' becomes "%26" and '/' becomes
    * "%2F".
    */
   private static String urlEncode(String text) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < text.length(); ++i) {
         char c;
         if ((c = text.charAt(i)) == ' ') {
            buffer.append("+");
         } else if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
            if (c != '-' && c != '_' && c != '.') {
               buffer.append("%");
               buffer.append(Integer.toHexString(c).toUpperCase());
            } else {
               buffer.append(c);
            }
         } else {
            buffer.append(c);
         }
      }

      return buffer.toString();
   }
}
