/*
 * Builds and drives the game's menu layer: the main, pause, mode, career, options, statistics and
 * result screens, the button handling for them, and the per-mode progress kept between runs.
 * createMainMenu must run first. It calls setupPanels, which sets titleX before newScreen uses it,
 * and it builds the shared screens and buttons. Activations arrive in onItemActivated, which
 * branches on button identity and sets modeIndex, gameMode and GameScreen fields before startGame.
 * After a game, updateAfterGame folds the results into the static per-mode arrays and picks the
 * result screen. writeExtraState and readExtraState store those arrays in one fixed byte layout.
 */
package app.menu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

/**
 * Acts as the listener for the TextWrappers it builds, so their focus, activation, enter, exit and
 * drawing callbacks all come back to these methods.
 */
public final class GameMenuScreen extends ScreenMetrics {
	/**
	 * Option captions for soundButton. Slot 0 is filled from commonStrings[8] in readResources and
	 * stays null until then.
	 */
	private String[] separators;
	private MenuItem mode0Button, mode1Button, mode3Button, exitButton, helpButton;
	private MenuItem aboutButton, statsButton, restartButton, listLayout, footerAnchor, rootAnchor;
	private TextWrapper modeMenu;
	private MenuItem startButton, practiceButton, chooseStageButton, endlessButton;
	private TextWrapper stageSelectScreen;
	private MenuItem continueCareerButton, newCareerButton, startCareerButton, detailsButton, detailsAnchor, scrollAnchor, quitButton, continueButton, quitConfirmButton, exitConfirmButton, linkRowAnchor, optionsButton;
	private MenuItem dismissAnchor, soundButton, vibrationButton, brightnessButton, languageButton, tickerButton, ratingButton, secondaryLinkButton;
	private TextWrapper detailsScreen, overlayScreen, statsScreen;
	private TextWrapper linkConfirmScreen;
	private MenuItem linkButton, resumeButton, stageNavButton, linkRowButton;
	/**
	 * Cleared when the options screen opens and set by its setting buttons, so dismissing the
	 * screen saves settings only after a change.
	 */
	private boolean optionsOpen;
	/**
	 * Whether the link entry is unlocked. createMainMenu uses it to decide whether linkButton goes
	 * straight into the main menu, and writeExtraState saves it. Both key code 1799 and career
	 * completion set it, so the link is inserted at most once.
	 */
	private boolean tutorialShown;

	public static String[] uiStrings;
	public static String[] labelStrings;
	public static String[] hintStrings;
	public static String[] tipStrings;
	public static String[] errorStrings;

	/**
	 * Sound level restored when the sound question is answered yes. It is read from saved state
	 * and raised to at least 1 when applied.
	 */
	private int savedSoundLevel = 1;

	/**
	 * Per-mode arrays indexed by modeIndex. The menus only ever select slots 0, 1 and 3.
	 */
	public static int[] bestScores = new int[4];
	/**
	 * Number of career stages completed per mode. It is also the zero-based stage a started game
	 * opens at, capped to the last stage.
	 */
	public static int[] levelProgress = new int[4];
	/**
	 * Nonzero once a career in that mode has been played. It decides whether the continue entry
	 * appears and whether a new career needs confirming.
	 */
	public static int[] playedFlags = new int[4];
	/**
	 * Sum of GameScreen.score over the completed career stages.
	 */
	public static int[] totalScores = new int[4];
	public static int[] packedStats = new int[4]; // One byte-sized counter per rating

	/**
	 * Current mode slot, set to 0, 1 or 3 by the main menu buttons.
	 */
	public static int modeIndex;
	/**
	 * How the next game was started: 1 start, 2 practice, 3 career, 4 endless. Set in
	 * onItemActivated and read again after the game.
	 */
	public static int gameMode;

	private Image backgroundImage;
	private Sprite focusSprite, previewPanel, overlayPanel;
	private int titleX, titleY, previewX, previewY;
	/**
	 * URL handed to the platform when a link confirmation is accepted. It is set just before each
	 * confirmation screen is shown.
	 */
	private String pendingUrl;
	// Bytes: last rating, checkpoint rating, running rating sum, checkpoint rating total
	public static int[] packedCounts = new int[4];
	/**
	 * GameScreen.textEnabled as it was before the mode or stage menu forced it on; onScreenExit
	 * restores it.
	 */
	private boolean savedTextEnabled;

	private int layoutState; // Tracks which dialog set is currently loaded

	public GameMenuScreen() {
		// Turns on setting 32, the slot that createGameScene and the ticker option read into
		// GameScreen.textEnabled, and starts with sound off.
		GMIDlet.setSetting(32, 1);
		Vibrator.soundOn = false;
		this.separators = new String[]{null, "//", "////", "//////"};
	}

	// Sets up menu panels and images
	private void setupPanels() {
		// Slots 7 and 8 reuse the image in slot 6 rather than holding their own.
		GMIDlet.images[7] = GMIDlet.images[6];
		GMIDlet.images[8] = GMIDlet.images[6];

		// Modes 0, 1 and 3 are zeroed before loadProgress runs. setLayoutState(1) then loads the
		// base menu sprites, because layoutState starts at 0.
		resetModeStats(0);
		resetModeStats(1);
		resetModeStats(3);
		loadProgress();
		setLayoutState(1, true);

		backgroundImage = GMIDlet.images[0];
		focusSprite = GameScreen.activateSprite(0);
		focusSprite.visible = true;
		focusSprite.enabled = true;
		focusSprite.setFrame(0, false);
		// titleY is half the gap between the focus sprite's outer and inner width. titleX centres
		// the background image and adds twice that margin. newScreen uses titleX as each menu's
		// left edge, so this must run before any newScreen call.
		titleY = focusSprite.getWidth() - focusSprite.getInnerWidth();
		titleY /= 2;

		previewPanel = GameScreen.activateSprite(1);
		showPreview(0);

		titleX = (screenWidth - backgroundImage.getWidth()) / 2 + (2 * titleY);
		GameScreen.initAssets();
	}

	// Selects the preview animation for a main menu entry
	private void showPreview(int index) {
		// The index wraps over three preview sequences, so entry 4 shows sequence 1. The sprite is
		// reset only when the sequence changes, and it is pinned to the bottom-right corner.
		int idx = Math.max(0, index % 3);
		if (previewPanel.seqIndex != idx) {
			previewPanel.stepSize = 1;
			previewPanel.setState(idx, 0);
			int w = previewPanel.getWidth();
			int h = previewPanel.getHeight();
			previewX = screenWidth - w;
			previewY = screenHeight - h;
			previewPanel.setFrame(idx, false);
		}
	}

	// Handles input codes and special keys
	public final boolean handleKey(int keys, int count) {
		// The top byte of the count-byte code is the prefix. Because - binds tighter than >>>, the
		// shift is 8*count-8 bits.
		int prefix;
		if ((prefix = keys >>> (8 * count) - 8) == 9) {
			// Level jump: two decimal digits packed in the low bytes
			int digits;
			// The tens digit sits in byte 1 and the units in byte 0, and the result is made
			// zero-based. Example: count 3 with keys 0x090102 gives prefix 9, digits 0x0102 and
			// level 10*1+2-1 = 11. With count 2 the tens byte is always 0. The level is then
			// clamped to the mode's last stage.
			int level = 10 * ((digits = keys & ((1 << (8 * count) - 8) - 1)) >> 8 & 255) + (digits & 255) - 1;
			int itemCount = GameMenuScreen.countItemsForMode(GameMenuScreen.modeIndex);
			levelProgress[GameMenuScreen.modeIndex] = MathUtil.clamp(level, 0, itemCount - 1);
			return true;
		} else {
			// Apart from the level jump, only two-byte codes are handled; any other length reports
			// the key as unhandled.
			if (count != 2) {
				return false;
			}
			switch (keys) {
				case 265:
				case 513:
				case 514:
				case 515:
				case 516:
				case 519:
				case 1030:
				case 1284:
				case 1286:
				case 1800:
				// These codes reach the active game only while screenState is 4. Otherwise they
				// are dropped but still reported as handled.
				case 2056: {
					if (super.screenState == 4) {
						activeGame.handleCode(keys);
					}
					break;
				}
				case 1285: {
					// Saves state first, then resets MathUtil.
					saveState(true, true);
					MathUtil.reset();
					break;
				}
				case 1289: {
					// Marks every stage of the current mode as reached.
					levelProgress[GameMenuScreen.modeIndex] = GameMenuScreen.countItemsForMode(GameMenuScreen.modeIndex) - 1;
					break;
				}
				case 1799: {
					// Unlocks the link entry once, and only when a primary URL exists.
					if (tutorialShown || primaryUrl == null) break;
					tutorialShown = true;
					insertPurchaseLink();
					break;
				}
			}
			return true;
		}
	}

	// Returns count of items for a mode
	public static final int countItemsForMode(int mode) {
		// Trial mode exposes a single stage. Mode 3 spans the longest of the three tables, since
		// createGameScene alternates its stages between modes 0 and 1. Any other mode yields 0.
		if (trialMode) {
			return 1;
		}
		int count = 0;
		switch (mode) {
			case 0: {
				count = GameScreen.frameDurations.length;
				break;
			}
			case 1: {
				count = GameScreen.layerId.length;
				break;
			}
			case 3: {
				count = Math.max(GameScreen.frameDurations.length, Math.max(GameScreen.layerId.length, GameScreen.anchorKind.length));
				break;
			}
		}
		return count;
	}

	// Handles menu item commands
	public final void onItemActivated(MenuItem item, TextWrapper screen) {
		if (item == null) {
			return;
		}
		// Flag 4096 marks the language picker from createLoadingScreen, whose items carry their
		// language index as tag. A choice saves settings, reloads strings, relays out and moves on
		// to the sound question.
		if ((screen.flags & 4096) != 0) {
			languageIndex = item.tag;
			saveSettings();
			loadStrings();
			relayout();
			TextWrapper header = this.createHeaderScreen();
			showScreen(header);
			return;
		}
		// Flag 8192 marks a yes/no sound screen. A positive tag turns sound on at the saved level,
		// at least 1; any other tag turns it off.
		if ((screen.flags & 8192) != 0) {
			boolean forward = item.tag > 0;
			if (forward) {
				savedSoundLevel = Math.max(1, savedSoundLevel);
				applySoundSetting(savedSoundLevel);
			} else {
				applySoundSetting(0);
			}
			return;
		}
		if (item == ratingButton) {
			showScreen(overlayScreen);
			return;
		}
		// In endless mode a restart goes back to stage 0; other modes replay the current
		// selectedIndex.
		if (item == restartButton) {
			if (GameMenuScreen.gameMode == 4) {
				GameScreen.selectedIndex = 0;
			}
			this.startGame();
			return;
		}
		if (item == startButton) {
			GameMenuScreen.gameMode = 1;
			// Start opens the furthest reached stage, capped to the last one. Example: progress 12
			// with 10 stages opens index 9.
			GameScreen.selectedIndex = Math.min(levelProgress[GameMenuScreen.modeIndex], GameMenuScreen.countItemsForMode(GameMenuScreen.modeIndex) - 1);
			GameScreen.scrollOffset = bestScores[GameMenuScreen.modeIndex];
			this.startGame();
		}
		// Practice picks a random stage from 0 up to the furthest reached one, and trial mode
		// forces stage 0.
		if (item == practiceButton) {
			GameMenuScreen.gameMode = 2;
			GameScreen.selectedIndex = MathUtil.randomInt(0, Math.min(levelProgress[GameMenuScreen.modeIndex], GameMenuScreen.countItemsForMode(GameMenuScreen.modeIndex) - 1));
			if (trialMode) {
				GameScreen.selectedIndex = 0;
			}
			GameScreen.scrollOffset = bestScores[GameMenuScreen.modeIndex];
			this.startGame();
		}
		if (item == endlessButton) {
			GameMenuScreen.gameMode = 4;
			GameScreen.selectedIndex = 0;
			GameScreen.scrollOffset = bestScores[GameMenuScreen.modeIndex];
			this.startGame();
		}
		if (item == chooseStageButton) {
			GameMenuScreen.gameMode = 3;
			this.refreshStageButtons();
			this.showScreen(stageSelectScreen);
			return;
		}
		if (item == detailsButton) {
			refreshDetailsPanel();
			detailsScreen.okItem = null;
			detailsScreen.backItem = detailsAnchor;
			showScreen(detailsScreen);
			return;
		}
		// A new career in a mode never played skips the confirmation and goes straight to the
		// start branch below.
		if (item == newCareerButton && playedFlags[GameMenuScreen.modeIndex] == 0) {
			item = startCareerButton;
		}
		// Starting a career wipes the mode's stats. Modes 0 and 1 first show the mode's intro
		// text, with continue as the ok action. Mode 3 falls through to continue and starts at
		// stage 0.
		if (item == startCareerButton) {
			resetModeStats(GameMenuScreen.modeIndex);
			refreshStageButtons();
			if (GameMenuScreen.modeIndex != 3) {
				String text = labelStrings[0 + GameMenuScreen.modeIndex * 2];
				showScreen(createTextScreen(continueCareerButton, null, text));
				return;
			}
			item = continueCareerButton;
		}
		if (item == continueCareerButton) {
			GameMenuScreen.gameMode = 3;
			GameScreen.scrollOffset = bestScores[GameMenuScreen.modeIndex];
			GameScreen.selectedIndex = levelProgress[GameMenuScreen.modeIndex];
			this.startGame();
			return;
		}
		// In a mode already played, a new career asks for confirmation, and back returns to the
		// stage list.
		if (item == newCareerButton) {
			TextWrapper dlg = createTextScreen(startCareerButton, stageSelectScreen, ScreenMetrics.commonStrings[42]);
			this.showScreen(dlg);
			return;
		}
		if (item == this.mode0Button) {
			GameMenuScreen.modeIndex = 0;
			this.showScreen(modeMenu);
			return;
		}
		if (item == mode1Button) {
			GameMenuScreen.modeIndex = 1;
			this.showScreen(modeMenu);
			return;
		}
		if (item == mode3Button) {
			GameMenuScreen.modeIndex = 3;
			refreshStageButtons();
			this.showScreen(stageSelectScreen);
			return;
		}
		if (item == stageNavButton) {
			TextWrapper stageList = createStageListScreen();
			this.showScreen(stageList);
			return;
		}
		if (item == resumeButton) {
			TextWrapper help = createHelpScreen();
			this.showScreen(help);
			return;
		}
		// Both link entries share linkConfirmScreen and differ only in URL and message. The
		// confirm branch below reads pendingUrl.
		if (item == linkButton) {
			this.pendingUrl = primaryUrl;
			String message = uiStrings[6];
			linkConfirmScreen = createTextScreen(linkRowAnchor, super.mainScreen, message);
			this.showScreen(linkConfirmScreen);
			return;
		}
		if (item == secondaryLinkButton) {
			this.pendingUrl = secondaryUrl;
			String message = ScreenMetrics.commonStrings[25];
			linkConfirmScreen = createTextScreen(linkRowAnchor, super.mainScreen, message);
			this.showScreen(linkConfirmScreen);
			return;
		}
		// Accepting the link stops sound, asks the platform to open pendingUrl and ignores any
		// failure. It then closes the app in every case.
		if (screen == linkConfirmScreen && item == linkConfirmScreen.okItem) {
			Vibrator.stopSound();
			try {
				GMIDlet midlet = GMIDlet.instance;
				String url = this.pendingUrl;
				WrapperMIDlet.getInstance().handlePlatformRequest(url);
			} catch (Exception ex) {
			}
			GMIDlet.instance.destroyApp(true);
			return;
		}
		if (item == statsButton) {
			buildStatsPages();
			TextWrapper grid = statsScreen;
			showScreen(grid);
			return;
		}
		if (item == continueButton) {
			resumeGame();
			return;
		}
		if (item == aboutButton) {
			// Back from About or Help returns to the pause menu when the panel was opened from
			// there, and to the main menu otherwise.
			MenuItem root = super.pauseScreen == screen ? rootAnchor : footerAnchor;
			TextWrapper about = createAboutPanel(null, root);
			showScreen(about);
			return;
		}
		if (item == helpButton) {
			MenuItem root = super.pauseScreen == screen ? rootAnchor : footerAnchor;
			TextWrapper help = createHelpPanel(null, root);
			showScreen(help);
			return;
		}
		if (item == exitButton) {
			String message = ScreenMetrics.commonStrings[33];
			TextWrapper quitScreen = createTextScreen(exitConfirmButton, super.mainScreen, message);
			this.showScreen(quitScreen);
			return;
		}
		if (item == exitConfirmButton) {
			stop();
			return;
		}
		if (item == quitButton) {
			String message = ScreenMetrics.commonStrings[11];
			TextWrapper exitScreen = createTextScreen(quitConfirmButton, super.pauseScreen, message);
			this.showScreen(exitScreen);
			return;
		}
		if (item == quitConfirmButton) {
			// Quitting a game sets action 3, which updateAfterGame turns into a return to the main
			// menu after recording results.
			GameClock.requestedAction = 3;
			updateAfterGame();
			return;
		}
		if (item == optionsButton) {
			// Opening options clears the change marker; the setting buttons below set it again.
			optionsOpen = false;
			TextWrapper options = createOptionsScreen();
			this.showScreen(options);
			return;
		}
		if (item == soundButton) {
			optionsOpen = true;
			applySoundSetting(soundButton.index);
			return;
		}
		if (item == vibrationButton) {
			optionsOpen = true;
			applyVibrationSetting(vibrationButton.index);
			return;
		}
		if (item == brightnessButton) {
			// Setting slot 4 takes the brightness option's index directly.
			GMIDlet.setSetting(4, brightnessButton.index);
			return;
		}
		if (item == languageButton) {
			optionsOpen = true;
			// Switching language in options reloads strings and relayouts at once. Saving waits
			// for the dismiss entry.
			languageIndex = (byte) languageButton.index;
			this.loadStrings();
			this.relayout();
			return;
		}
		if (item == tickerButton) {
			optionsOpen = true;
			GMIDlet.setSetting(32, tickerButton.index);
			// Slot 32 drives GameScreen.textEnabled. Turning it on from off clears the stored
			// score offsets of all four modes and the current scrollOffset.
			boolean enabled = GMIDlet.getSetting(32) == 1;
			if (!GameScreen.textEnabled && enabled) {
				bestScores[0] = 0;
				bestScores[1] = 0;
				bestScores[2] = 0;
				bestScores[3] = 0;
				GameScreen.scrollOffset = 0;
			}
			GameScreen.textEnabled = enabled;
			GameScreen.resetText();
			return;
		}
		// Each createOptionsScreen call builds a new dismiss entry, so this one is cleared after
		// any pending change is saved.
		if (item == dismissAnchor) {
			if (optionsOpen) {
				saveSettings();
			}
			dismissAnchor = null;
			if (languageButton != null) {
				languageButton.gap = 0;
			}
		}
	}

	// Handles focus changes on items
	public final void onSelectionChanged(TextWrapper screen, MenuItem prev, MenuItem curr) {
		// Flag 512 shifts the focused item 4 pixels left and moves the previous one back. Passing
		// the same item as prev and curr leaves its indent unchanged.
		if ((screen.flags & 512) != 0) {
			if (prev != null) {
				prev.indent += 4;
			}
			if (curr != null) {
				curr.indent -= 4;
			}
		}
		// On the mode menu, each focused entry replaces the hint text that GameScreen draws.
		if (screen == modeMenu) {
			GameScreen.resetText();
			if (curr == startButton) {
				GameScreen.addTextLine(uiStrings[41]);
				return;
			}
			if (curr == practiceButton) {
				GameScreen.addTextLine(uiStrings[19]);
				return;
			}
			if (curr == endlessButton) {
				GameScreen.addTextLine(uiStrings[18]);
				return;
			}
			if (curr == chooseStageButton) {
				GameScreen.addTextLine(uiStrings[20]);
				return;
			}
		}
	}

	// Draws navigation arrows at the screen edges
	public static final void drawBorderLines(TextWrapper screen, boolean top, boolean bottom, boolean left, boolean right) {
		// w and h are both half of image 1's width. Two vertical arrows stack at the bottom
		// centre, 2 pixels apart. The horizontal arrows sit at mid-height on the left and right
		// edges.
		if (!top && !bottom && !left && !right) {
			return;
		}
		int w = GMIDlet.getImageWidth(1) >> 1;
		int h = GMIDlet.getImageWidth(1) >> 1;
		int x = (screenWidth - w) / 2;
		int y = screenHeight - 2 - h;
		if (top) {
			GMIDlet.drawSprite(1, x, y, 1, 2, 0, 1);
		}
		y -= (2 + h);
		if (bottom) {
			GMIDlet.drawSprite(1, x, y, 1, 2, 0, 0);
		}
		y = (screenHeight - h) / 2;
		x = 0;
		if (left) {
			GMIDlet.drawSprite(1, x, y, 2, 1, 0, 0);
		}
		x = screenWidth - w;
		if (right) {
			GMIDlet.drawSprite(1, x, y, 2, 1, 1, 0);
		}
	}

	private void applyVibrationSetting(int value) {
		// Repeating the current value does nothing. A change is stored in setting 64, and with
		// sound on and no game running, sound 0 plays as feedback.
		if (value == GMIDlet.getSetting(64)) {
			return;
		}
		int mode = value;
		GMIDlet.setSetting(64, mode);
		Vibrator.indexBase = mode == 0 ? 0 : 0;
		if (Vibrator.soundOn && activeGame == null) {
			Vibrator.play(0);
		}
	}

	private void applySoundSetting(int value) {
		// Feedback sound 0 plays only when this call switches sound from off to on outside a game.
		boolean wasEnabled = Vibrator.soundOn;
		Vibrator.setLevel(value);
		if (!wasEnabled && Vibrator.soundOn && activeGame == null) {
			Vibrator.play(0);
		}
	}

	/**
	 * Clears every per-mode record for one slot, including both packed rating words.
	 */
	private void resetModeStats(int index) {
		bestScores[index] = 0;
		levelProgress[index] = 0;
		playedFlags[index] = 0;
		totalScores[index] = 0;
		packedStats[index] = 0;
		packedCounts[index] = 0;
	}

	/**
	 * Rebuilds the stage menu for modeIndex. Continue appears only after the mode was played and
	 * while progress is below the stage count, so a finished career offers only new career and
	 * details.
	 */
	private void refreshStageButtons() {
		stageSelectScreen.items.removeAllElements();
		boolean played = playedFlags[GameMenuScreen.modeIndex] != 0;
		int itemCount = GameMenuScreen.countItemsForMode(GameMenuScreen.modeIndex);
		if (played && levelProgress[GameMenuScreen.modeIndex] < itemCount) {
			stageSelectScreen.add(continueCareerButton);
		}
		stageSelectScreen.add(newCareerButton);
		stageSelectScreen.add(detailsButton);
		stageSelectScreen.layout();
	}

	public final TextWrapper createHeaderScreen() {
		return createSoundQuestion(super.mainScreen, 2);
	}

	public final TextWrapper createMainMenu() {
		// setupPanels must come first so titleX is set before newScreen places the menus.
		setupPanels();
		TextWrapper screen = newScreen();
		TextWrapper root = screen;
		// 16897 adds flags 16384, 512 and 1 (preview animation, focus indent, header image) to
		// newScreen's flag 32 for the focus sprite.
		screen.flags |= 16897;
		this.mode0Button = newButton(0, 0);
		this.mode1Button = newButton(1, 0);
		this.mode3Button = newButton(3, 0);
		this.optionsButton = newButton(18, 1);
		this.statsButton = newButton(32, 1);
		this.helpButton = newButton(2, 1);
		this.aboutButton = newButton(3, 1);
		this.exitButton = newButton(1, 2);
		this.mode0Button.strings = uiStrings;
		this.mode1Button.strings = uiStrings;
		this.mode3Button.strings = uiStrings;
		// The sound option cycles through the separators captions. The language option exists only
		// with more than one language.
		this.soundButton = new MenuItem(0, -1, this.separators);
		this.soundButton.captionIndex = 21;
		if (languageCount > 1) {
			int[] ids = new int[languageCount];
			int i = 0;
			while (i < languageCount) {
				ids[i] = 0;
				++i;
			}
			this.languageButton = new MenuItem(0, ids, null);
			this.languageButton.captionIndex = 19;
		}
		this.continueButton = new MenuItem(0, 14);
		this.quitButton = new MenuItem(0, 4);
		// These entries carry a target screen and serve as ok or back actions; these lead back to
		// the main menu root.
		this.quitConfirmButton = new MenuItem(0, 9, root);
		this.exitConfirmButton = new MenuItem(0, 9, root);
		this.linkRowAnchor = new MenuItem(0, 9, root);
		this.listLayout = new MenuItem(3, 17, root);
		this.footerAnchor = new MenuItem(3, 5, root);
		this.restartButton = new MenuItem(0, 37);
		root.add(this.mode0Button);
		root.add(this.mode1Button);
		root.add(this.mode3Button);
		root.add(this.statsButton);
		root.add(this.optionsButton);
		root.add(this.helpButton);
		root.add(this.aboutButton);
		if (secondaryUrl != null) {
			this.secondaryLinkButton = newButton(24, 2);
			root.add(this.secondaryLinkButton);
		}
		// The link entry appears at once only if it is already unlocked. Otherwise resumeButton is
		// made for the completion screen, and insertPurchaseLink adds the link later.
		if (primaryUrl != null) {
			this.linkButton = newButton(5, 2);
			this.linkButton.strings = uiStrings;
			if (this.tutorialShown) {
				root.add(this.linkButton);
			} else {
				this.resumeButton = newButton(31, 1);
			}
		}
		root.add(this.exitButton);
		root.left = 10;
		root.layout();
		// Pause menu with continue, restart, options, help and quit. Flag 513 gives it the focus
		// indent and the header image.
		super.pauseScreen = this.newScreen();
		super.pauseScreen.flags |= 513;
		super.pauseScreen.add(this.continueButton);
		super.pauseScreen.add(this.restartButton);
		super.pauseScreen.add(this.optionsButton);
		super.pauseScreen.add(this.helpButton);
		super.pauseScreen.add(this.quitButton);
		super.pauseScreen.layout();
		// rootAnchor returns to the pause menu; footerAnchor returns to the main menu.
		this.rootAnchor = new MenuItem(3, 5, super.pauseScreen);
		this.startButton = this.newButton(26, 1);
		this.practiceButton = this.newButton(29, 1);
		this.chooseStageButton = this.newButton(30, 1);
		this.endlessButton = this.newButton(27, 1);
		// Mode menu with flags 16896 and 1, set 16 pixels left of the main menu, with back leading
		// to root.
		this.modeMenu = this.newScreen();
		this.modeMenu.flags |= 16896;
		this.modeMenu.flags |= 1;
		this.modeMenu.backItem = new MenuItem(3, 5, root);
		this.modeMenu.add(this.practiceButton);
		this.modeMenu.add(this.chooseStageButton);
		this.modeMenu.add(this.endlessButton);
		this.modeMenu.left -= 16;
		this.modeMenu.layout();
		// The result, overlay and stats screens are built directly, not through newScreen. They
		// start at left 0 with anchor 17 and lack flag 32, so no focus sprite is drawn on them.
		this.detailsScreen = new TextWrapper(screenWidth - 0, screenHeight, -1, -1);
		this.detailsScreen.left = 0;
		this.detailsScreen.contentY = 4;
		this.detailsScreen.flags = 16;
		this.detailsScreen.anchor = 17;
		this.detailsScreen.listener = this;
		this.ratingButton = this.newButton(31, 1);
		this.overlayScreen = new TextWrapper(screenWidth - 0, screenHeight, -1, -1);
		this.overlayScreen.left = 0;
		this.overlayScreen.contentY = 16;
		this.overlayScreen.flags = 16;
		this.overlayScreen.anchor = 17;
		this.overlayScreen.listener = this;
		this.overlayScreen.width -= 10;
		this.statsScreen = new TextWrapper(screenWidth - 0, screenHeight, -1, -1);
		this.statsScreen.flags |= 16400;
		this.statsScreen.left = 0;
		this.statsScreen.contentY = 4;
		this.statsScreen.anchor = 17;
		this.statsScreen.listener = this;
		this.statsScreen.backItem = this.footerAnchor;
		// Career stage list, filled by refreshStageButtons; back goes through listLayout to the
		// root.
		this.stageSelectScreen = this.newScreen();
		this.stageSelectScreen.flags |= 16384;
		this.stageSelectScreen.flags |= 1;
		this.stageSelectScreen.backItem = this.listLayout;
		this.stageSelectScreen.listener = this;
		this.continueCareerButton = this.newButton(31, 1);
		this.newCareerButton = this.newButton(28, 1);
		this.startCareerButton = this.newButton(9, 1);
		this.detailsButton = this.newButton(32, 1);
		this.detailsAnchor = new MenuItem(3, 5, this.stageSelectScreen);
		this.scrollAnchor = new MenuItem(3, 31, this.stageSelectScreen);
		this.stageNavButton = this.newButton(31, 1);
		return root;
	}

	private TextWrapper newScreen() {
		// Every standard menu starts at titleX with anchor 20 and flag 32, the flag that makes
		// onItemFocused paint the focus sprite on the selected item.
		TextWrapper screen = new TextWrapper(screenWidth, screenHeight, -1, -1);
		screen.left = titleX;
		screen.anchor = 20;
		screen.flags = 32;
		screen.listener = this;
		return screen;
	}

	private static MenuItem newButton(int actionCode, int layoutType) {
		// Each button gets frame style 1 and offset 0.
		MenuItem button = new MenuItem(0, actionCode);
		button.frameStyle = 1;
		button.offset = 0;
		return button;
	}

	private MenuItem createPlaceholderButton(int w, int h) {
		return null;
	}

	public final TextWrapper createLoadingScreen() {
		// Language picker. Flag 4096 routes a choice to the language branch of onItemActivated,
		// where each item's tag is its index in languageCodes.
		TextWrapper screen = new TextWrapper(screenWidth - 0, screenHeight, -1, -1);
		TextWrapper root = screen;
		screen.flags |= 4640;
		root.anchor = 20;
		root.contentY = 8;
		root.left = screenWidth / 8;
		int maxHeight = 0;
		int i = 0;
		while (i < ScreenMetrics.languageCodes.length) {
			try {
				Image icon;
				MenuItem item;
				// An image named after the language code is preferred, with the code itself as a
				// text fallback. A failure on one language skips only that entry.
				if ((icon = loadImage("/lp__" + ScreenMetrics.languageCodes[i])) != null) {
					maxHeight = Math.max(maxHeight, icon.getHeight());
					item = root.addText(0, icon, 0);
				} else {
					item = root.addText(0, ScreenMetrics.languageCodes[i], 0);
				}
				item.tag = (byte) i;
			} catch (Exception ex) {
			}
			++i;
		}
		root.okItem = new MenuItem(4, null, loadImage("lpok"));
		root.listener = this;
		root.layout();
		return root;
	}

	private TextWrapper createTextScreen(MenuItem item, TextWrapper list, String message) {
		// item is the ok action, and a non-null list adds a back entry leading to that screen.
		// Flag 1 adds the header image.
		MenuItem nextItem = null;
		if (list != null) {
			nextItem = new MenuItem(3, 10, list);
		}
		TextWrapper screen = createMessageScreen(message, item, nextItem);
		screen.flags |= 1;
		return screen;
	}

	private TextWrapper createMessageScreen(String message, MenuItem selectedItem, MenuItem nextItem) {
		TextWrapper screen;
		(screen = new TextWrapper(screenWidth - 0, screenHeight, -1, -1)).left = screenWidth >> 1;
		screen.anchor = 17;
		screen.left -= 2;
		screen.width -= 6;
		screen.addText(2, message, 2);
		screen.okItem = selectedItem;
		screen.backItem = nextItem;
		screen.layout();
		screen.listener = this;
		return screen;
	}

	private TextWrapper createOptionsScreen() {
		// The sound option is always listed. The language option appears only outside a game and
		// with more than one language, and then flag 64 is set too.
		TextWrapper screen = newScreen();
		TextWrapper list = screen;
		screen.flags |= 1;
		this.soundButton.setValue(Vibrator.getLevel());
		list.add(this.soundButton);
		if (activeGame == null && languageCount > 1) {
			this.languageButton.setValue(languageIndex);
			list.add(this.languageButton);
			list.flags |= 64;
		}
		// Dismissing returns to the pause menu during a game and to the main menu otherwise.
		dismissAnchor = activeGame == null
				? new MenuItem(3, 5, super.mainScreen)
				: new MenuItem(3, 5, super.pauseScreen);
		list.left -= 16;
		list.backItem = this.dismissAnchor;
		list.listener = this;
		list.layout();
		return list;
	}

	private TextWrapper createStageListScreen() {
		// Mode texts at odd labelStrings indexes, 1 + modeIndex*2, sit next to the even start
		// texts used in onItemActivated.
		return createMessageScreen(labelStrings[1 + GameMenuScreen.modeIndex * 2], null, listLayout);
	}

	private TextWrapper createHelpScreen() {
		return createMessageScreen(uiStrings[4], null, listLayout);
	}

	// Reads saved state from stream
	public final void readState(DataInputStream dis) throws Exception {
		// The byte after the base state holds the sound level and must stay in step with
		// writeState.
		super.readState(dis);
		savedSoundLevel = dis.readByte();
		int mode = GMIDlet.getSetting(64);
		Vibrator.indexBase = mode == 0 ? 0 : 0;
	}

	// Writes state to stream
	public final void writeState(DataOutputStream dos) throws Exception {
		super.writeState(dos);
		dos.writeByte(Vibrator.getLevel());
	}

	// Reads extra state (link flag, progress)
	public final void readExtraState(DataInputStream dis) throws Exception {
		// Trial builds ignore saved progress. The record must start with marker byte 14, then the
		// link flag, then four mode records of one int, one unsigned short and four ints, 22 bytes
		// each. Any other marker leaves the arrays untouched.
		if (trialMode) {
			return;
		}
		int id = dis.readUnsignedByte();
		if (id != 14) {
			return;
		}
		// The saved link flag counts only when a primary URL exists and outside trial mode.
		tutorialShown = dis.readBoolean() && primaryUrl != null;
		tutorialShown = tutorialShown && !trialMode;
		int i = 0;
		while (i < 4) {
			bestScores[i] = dis.readInt();
			levelProgress[i] = dis.readUnsignedShort();
			playedFlags[i] = dis.readInt();
			totalScores[i] = dis.readInt();
			packedStats[i] = dis.readInt();
			packedCounts[i] = dis.readInt();
			++i;
		}
	}

	// Writes extra state
	public final void writeExtraState(DataOutputStream dos) throws Exception {
		// Writes the layout readExtraState expects. Progress is stored as a 16-bit short, so it
		// reads back in the range 0 to 65535.
		dos.writeByte(14);
		dos.writeBoolean(tutorialShown);
		int i = 0;
		while (i < 4) {
			dos.writeInt(bestScores[i]);
			dos.writeShort(levelProgress[i]);
			dos.writeInt(playedFlags[i]);
			dos.writeInt(totalScores[i]);
			dos.writeInt(packedStats[i]);
			dos.writeInt(packedCounts[i]);
			++i;
		}
	}

	// Reads resources from stream
	public final void readResources(DataInputStream dis) throws Exception {
		// String tables follow the base resources in this fixed order. The confirmation screen is
		// dropped because its text belongs to the previous language.
		super.readResources(dis);
		labelStrings = readStrings(labelStrings, dis);
		uiStrings = readStrings(uiStrings, dis);
		hintStrings = readStrings(hintStrings, dis);
		tipStrings = readStrings(tipStrings, dis);
		errorStrings = readStrings(errorStrings, dis);
		linkConfirmScreen = null;
		separators[0] = ScreenMetrics.commonStrings[8];
		if (separators.length == 2) {
			separators[1] = ScreenMetrics.commonStrings[7];
		}
	}

	// Reads save data
	public final void readSaveData(DataInputStream dis) throws Exception {
		GameScreen.readLevelData(dis);
	}

	// Creates the game screen for the current mode
	public final GameScreen createGameScene() {
		// Text display follows setting 32 each time a game is created.
		GameScreen.textEnabled = GMIDlet.getSetting(32) == 1;
		GameScreen game = null;
		int mode = modeIndex;
		if (mode == 3) {
			// In mode 3, stages alternate between the two games by parity: selectedIndex 7 runs
			// mode 1. The index is capped to that mode's last stage.
			int max = GameMenuScreen.countItemsForMode(mode = GameScreen.selectedIndex % 2) - 1;
			GameScreen.selectedIndex = Math.min(GameScreen.selectedIndex, max);
		}
		// Modes 0 and 1 also switch the loaded sprite set; any other mode leaves game null.
		switch (mode) {
			case 0: {
				game = new PlayScreen();
				setLayoutState(2, true);
				break;
			}
			case 1: {
				game = new StackPlayScreen();
				setLayoutState(3, true);
				break;
			}
		}
		return game;
	}

	// Called when screen enters view
	public final void onScreenEnter(TextWrapper screen) {
		// While the mode or stage menu is shown, hint text is forced on and placed one font line
		// above a 22-pixel bottom margin. Re-running selection with the same item reprints the
		// focused entry's hint without moving it.
		if (screen == modeMenu || screen == stageSelectScreen) {
			savedTextEnabled = GameScreen.textEnabled;
			GameScreen.textEnabled = true;
			GameScreen.resetText();
			GameScreen.textY = screenHeight - 2 - 20;
			GameScreen.textY -= FontUtil.getHeight(0);
			if (screen == modeMenu && modeMenu.selected != null) {
				onSelectionChanged(modeMenu, modeMenu.selected, modeMenu.selected);
			}
			if (screen == stageSelectScreen && modeIndex == 3) {
				GameScreen.addTextLine(uiStrings[41]);
			}
		}
	}

	// Called when screen exits view
	public final void onScreenExit(TextWrapper screen) {
		if (screen == modeMenu || screen == stageSelectScreen) {
			// Restores the text setting saved on enter.
			GameScreen.textEnabled = savedTextEnabled;
			GameScreen.resetText();
		}
	}

	// Draws the screen header and returns its height
	public final int getRowHeight(TextWrapper screen, boolean center) {
		// Draws the header and returns the y where content starts: 4 for flag 8, otherwise 3 plus
		// the background image height when flag 1 is set. Example: a 40-pixel image gives 43. The
		// mode and stage menus reserve that height without drawing the image.
		if (screen == super.splashScreen) {
			return 0;
		}
		GameScreen.drawBackgroundBands();
		int flags;
		if (((flags = screen.flags) & 8) != 0) {
			return 4;
		}
		int y = 3;
		if ((flags & 1) != 0) {
			int x = (screenWidth - backgroundImage.getWidth()) / 2;
			y += backgroundImage.getHeight();
			GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
			if (screen != modeMenu && screen != stageSelectScreen) {
				GMIDlet.graphics.drawImage(backgroundImage, x, 0, 0);
			}
		}
		// The preview animates only on the main menu, while one of its first three entries (the
		// modes) is selected and uiMode is not 5.
		if ((flags & 16384) != 0 && uiMode != 5 && screen != statsScreen && screen == super.mainScreen
				&& super.mainScreen.selectedIndex < 3) {
			this.showPreview(super.mainScreen.selectedIndex);
			previewPanel.update();
			previewPanel.paint(previewX + 0, previewY + 0);
		}
		return y;
	}

	// Draws screen extras on top of the base screen
	public final void onItemFocused(TextWrapper screen) {
		if (screen == null) {
			return;
		}
		if (screen == super.splashScreen) {
			drawBackground();
			return;
		}
		super.onItemFocused(screen);
		// Flag 32 screens paint the focus sprite at half the item's drawn width, level with the
		// item's vertical middle.
		if ((screen.flags & 32) != 0 && screen.selected != null) {
			MenuItem focused = screen.selected;
			short dx = focused.drawnWidth;
			int dy = focused.y - 1;
			short dh = focused.drawnHeight;
			focusSprite.update();
			focusSprite.paint(dx / 2, dy + dh / 2);
		}
		if (screen == modeMenu || screen == stageSelectScreen) {
			GameScreen.drawText();
		}
		if (screen == detailsScreen && overlayPanel != null) {
			overlayPanel.update();
			return;
		}
	}

	// Draws background
	private void drawBackground() {
		Graphics g = GMIDlet.graphics;
		// Splash background: a white fill with commonStrings[16] along the bottom.
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		FontUtil.drawString(2, commonStrings[16], 0, screenHeight - FontUtil.getHeight(2), 20);
	}

	private void refreshStatsPanel() {
		// Result page: the stage is shown one-based, then the score, then each result entry
		// formatted by kind, 0 as a number and 1 as a time. Other kinds add a placeholder, and
		// entries without a label are left out. Career games add the mode's running total.
		this.detailsScreen.items.removeAllElements();
		MenuItem stage = addStatLine(this.detailsScreen,
				ScreenMetrics.commonStrings[39],
				Integer.toString(GameScreen.selectedIndex + 1),
				4);
		MenuItem score = addStatLine(this.detailsScreen,
				ScreenMetrics.commonStrings[36],
				Integer.toString(GameScreen.score),
				4);
		int count = GameScreen.resultCount;
		int[] kinds = GameScreen.resultKinds;
		int[] values = GameScreen.resultValues;
		String[] labels = GameScreen.resultTexts;
		int i = 0;
		while (i < count) {
			int value = values[i];
			String text = null;
			switch (kinds[i]) {
				case 0: {
					text = Integer.toString(value);
					break;
				}
				case 1: {
					text = MathUtil.formatTime(value);
					break;
				}
			}
			if (text == null) {
				this.detailsScreen.add(this.createPlaceholderButton(0, 1));
			} else if (labels[i] != null) {
				addStatLine(this.detailsScreen, labels[i], text, 4);
			}
			++i;
		}
		if (GameMenuScreen.gameMode == 3) {
			addStatLine(this.detailsScreen,
					ScreenMetrics.commonStrings[41],
					Integer.toString(GameMenuScreen.totalScores[GameMenuScreen.modeIndex]),
					4);
		}
		this.detailsScreen.layout();
	}

	// Fills the rating overlay; returns whether it should be shown
	private boolean showDetailOverlay(boolean careerFinished) {
		// The rating overlay is filled when the career is finished, or when a stage was completed
		// with a rating other than 3.
		this.overlayScreen.items.removeAllElements();
		if (careerFinished || GameClock.requestedAction == 1 && GameScreen.rating != 3) {
			fillRatingScreen(this.overlayScreen);
			return true;
		}
		return false;
	}

	// Refreshes details panel
	private void refreshDetailsPanel() {
		// Career summary for modeIndex: stages completed, total score, and the three rating
		// counters unpacked from bytes 0, 1 and 2 of packedStats.
		this.detailsScreen.items.removeAllElements();
		String header = ScreenMetrics.commonStrings[32];
		addHeaderLabel(this.detailsScreen, header);
		addStatLine(this.detailsScreen,
				ScreenMetrics.commonStrings[39],
				Integer.toString(levelProgress[GameMenuScreen.modeIndex]),
				4);
		addStatLine(this.detailsScreen,
				ScreenMetrics.commonStrings[41],
				Integer.toString(totalScores[GameMenuScreen.modeIndex]),
				4);
		int packed = packedStats[GameMenuScreen.modeIndex];
		int trophies = packed >> 0 & 255;
		int medals = packed >> 8 & 255;
		int stars = packed >> 16 & 255;
		addStatLine(this.detailsScreen,
				labelStrings[11],
				Integer.toString(trophies),
				4);
		addStatLine(this.detailsScreen,
				labelStrings[10],
				Integer.toString(medals),
				4);
		addStatLine(this.detailsScreen,
				labelStrings[9],
				Integer.toString(stars),
				4);
		this.detailsScreen.layout();
	}

	private void fillRatingScreen(TextWrapper screen) {
		Vector items;
		(items = screen.items).removeAllElements();
		// Outside career mode, the last game's rating is shown. In career mode the value comes
		// from packedCounts: the overall average (total+2)/5 once all stages are done, the
		// checkpoint rating at every fifth stage, and the last rating otherwise.
		int bestValue = GameScreen.rating;
		int kind = 0;
		if (GameMenuScreen.gameMode == 3) {
			int progress = levelProgress[GameMenuScreen.modeIndex];
			int packedCount = GameMenuScreen.packedCounts[GameMenuScreen.modeIndex];
			int packedHigh = packedCount & 255;
			int packedMid = packedCount >> 8 & 255;
			int packedTotal = packedCount >> 24 & 255;
			bestValue = packedHigh;
			kind = 0;
			if (progress >= GameMenuScreen.countItemsForMode(GameMenuScreen.modeIndex)) {
				bestValue = (packedTotal + 2) / 5;
				kind = 2;
			} else if (progress > 0 && progress % 5 == 0) {
				bestValue = packedMid;
				kind = 1;
			}
		}
		// Rank is clamped to 0..2, so rating 3 reads as rank 2. Ranks 0, 1 and 2 map to
		// labelStrings 8, 7 and 6, and the title line gets a gap of two font heights.
		int rank = MathUtil.clamp(bestValue, 0, 2);
		int index = items.size();
		if (kind != 2) {
			switch (rank) {
				case 0: {
					screen.addText(2, labelStrings[8], 2);
					break;
				}
				case 1: {
					screen.addText(2, labelStrings[7], 2);
					break;
				}
				case 2: {
					screen.addText(2, labelStrings[6], 2);
					break;
				}
			}
			if (index < items.size()) {
				MenuItem title = (MenuItem)items.elementAt(index);
				title.gap = (short)(2 * FontUtil.getHeight(2));
			}
		} else if (GameMenuScreen.modeIndex != 3) {
			screen.addText(2, labelStrings[1 + GameMenuScreen.modeIndex * 2], 2);
		} else {
			screen.addText(2, uiStrings[7], 2);
		}
		int count = items.size();
		// Only the lines added here are indented to mid-screen and given style 2.
		while (index < count) {
			MenuItem option = (MenuItem)items.elementAt(index++);
			option.indent = (short)(screenWidth >> 1);
			option.style = 2;
		}
		screen.left = -3;
		screen.layout();
	}

	/**
	 * Header line indented by half the screen width, with no gap.
	 */
	private MenuItem addHeaderLabel(TextWrapper screen, String text) {
		MenuItem label;
		(label = new MenuItem(1, null, text)).style = 0;
		label.indent = (short)(screen.width / 2);
		label.gap = 0;
		screen.add(label);
		return label;
	}

	/**
	 * Key and value line spanning the width minus padding on each side.
	 */
	private MenuItem addStatLine(TextWrapper screen, String key, String value, int padding) {
		MenuItem line;
		(line = new MenuItem(7, key, value, screenWidth - 2 * padding)).style = 0;
		line.indent = (short)padding;
		line.gap = 2;
		screen.add(line);
		return line;
	}

	// Saves best scores and decides which screen to show after
	public final void updateAfterGame() {
		// Start games keep the stored scroll offset; every other kind saves the current one.
		if (GameMenuScreen.gameMode != 1) {
			bestScores[GameMenuScreen.modeIndex] = GameScreen.scrollOffset;
		}
		boolean playedNew = false;
		boolean savedProgress = false;
		boolean pendingTutorial = false;
		if (GameMenuScreen.gameMode == 3) {
			boolean refreshButtons = false;
			// Action 1 completes a stage. Progress and total grow, and the rating's byte in
			// packedStats is incremented: rating 1 adds 1<<8 = 256.
			if (GameClock.requestedAction == 1) {
				playedNew = true;
				levelProgress[GameMenuScreen.modeIndex]++;
				totalScores[GameMenuScreen.modeIndex] += GameScreen.score;
				int[] counts = packedStats;
				int modeIndex = GameMenuScreen.modeIndex;
				int bits = GameScreen.rating * 8;
				counts[modeIndex] += 1 << bits;
				updateCheckpointRatings();
				// Reaching the stage count finishes the career. With a primary URL this unlocks
				// the link, and pendingTutorial records whether the unlock is new.
				if (levelProgress[GameMenuScreen.modeIndex] >= GameMenuScreen.countItemsForMode(GameMenuScreen.modeIndex)) {
					savedProgress = true;
					if (primaryUrl != null) {
						refreshButtons = true;
						pendingTutorial = !tutorialShown;
						tutorialShown = true;
					}
				}
			}
			// The first career game in a mode marks it played so the continue entry can appear.
			if (playedFlags[GameMenuScreen.modeIndex] == 0) {
				playedNew = true;
				playedFlags[GameMenuScreen.modeIndex] = 1;
				refreshButtons = true;
			}
			if (savedProgress || refreshButtons) {
				refreshStageButtons();
			}
		}
		// Progress is saved after the base class runs, and only when something new was recorded.
		super.updateAfterGame();
		if (playedNew) {
			this.saveProgress();
		}
		// Trial builds end every game on the trial message, with a link confirmation when the
		// language has a URL, and skip the result screens.
		if (trialMode) {
			String url = trialUrls[languageIndex];
			String cmd = trialMessages[languageIndex];
			if (url != null) {
				if (linkRowButton == null) {
					linkRowButton = newButton(31, 0);
				}
				this.pendingUrl = url;
				linkConfirmScreen = createMessageScreen(cmd, linkRowButton, footerAnchor);
				TextWrapper lw = linkConfirmScreen;
				lw.flags |= 1;
				this.showScreen(linkConfirmScreen);
			} else {
				TextWrapper screen = createMessageScreen(cmd, null, footerAnchor);
				this.showScreen(screen);
			}
			return;
		}
		// A quit returns straight to the main menu.
		if (GameClock.requestedAction == 3) {
			this.showScreen(super.mainScreen);
			return;
		}
		this.refreshStatsPanel();
		detailsScreen.okItem = restartButton;
		detailsScreen.backItem = listLayout;
		// After a completed career stage, ok continues the career. At career end it leads to
		// resumeButton for a newly unlocked link, or to scrollAnchor otherwise, both without a
		// back entry.
		if (GameMenuScreen.gameMode == 3 && GameClock.requestedAction == 1) {
			if (savedProgress) {
				if (pendingTutorial) {
					detailsScreen.okItem = resumeButton;
					detailsScreen.backItem = null;
				} else {
					detailsScreen.okItem = scrollAnchor;
					detailsScreen.backItem = null;
				}
			} else {
				detailsScreen.okItem = continueCareerButton;
				detailsScreen.backItem = listLayout;
			}
		}
		// When the rating overlay applies, it takes over the result page's ok and back actions,
		// and the result page's ok opens it through ratingButton.
		if (showDetailOverlay(savedProgress)) {
			overlayScreen.backItem = detailsScreen.backItem;
			overlayScreen.okItem = detailsScreen.okItem;
			detailsScreen.backItem = null;
			detailsScreen.okItem = ratingButton;
		}
		showScreen(detailsScreen);
		// The link entry is added to the main menu after the result screen is shown.
		if (pendingTutorial && primaryUrl != null) {
			insertPurchaseLink();
		}
	}

	// Inserts the link entry before the exit button
	private void insertPurchaseLink() {
		// Stop if the link entry is already present
		Vector items;
		// Scans the main menu. An existing link entry stops the insert; otherwise the link goes
		// right before the exit entry and the menu is laid out again.
		for (int i = 0; i < (items = super.mainScreen.items).size(); i++) {
			MenuItem item = (MenuItem)items.elementAt(i);
			if (item == linkButton) {
				return;
			}
			if (item == exitButton) {
				linkButton.menu = super.mainScreen;
				items.insertElementAt(linkButton, i);
				break;
			}
		}
		super.mainScreen.layout();
	}

	// Updates packed checkpoint ratings for current mode
	private void updateCheckpointRatings() {
		// index is progress after this stage was counted. Ratings accumulate in byte 2. Every
		// fifth stage, the rounded average becomes byte 1 and is added to byte 3, and the sum
		// restarts: ratings 2,2,1,2,2 give (9+2)/5 = 2.
		int index = levelProgress[GameMenuScreen.modeIndex];
		int packed = packedCounts[GameMenuScreen.modeIndex];
		int checkpointRating = packed >> 8 & 255;
		int ratingSum = packed >> 16 & 255;
		int ratingTotal = packed >> 24 & 255;
		int rating = GameScreen.rating;
		ratingSum += rating;
		if (index > 0 && index % 5 == 0) {
			checkpointRating = (ratingSum + 2) / 5;
			ratingTotal += checkpointRating;
			ratingSum = 0;
		}
		// Byte 0 holds the latest rating.
		packedCounts[GameMenuScreen.modeIndex] = rating | (checkpointRating << 8) | (ratingSum << 16) | (ratingTotal << 24);
	}

	// Fills the per-mode statistics pages
	private void buildStatsPages() {
		// The three page vectors are created once and cleared on later calls.
		Vector[] grids;
		if ((grids = statsScreen.pages) == null) {
			grids = new Vector[3];
			statsScreen.pages = grids;
			int i = 0;
			while (i < grids.length) {
				grids[i] = new Vector();
				++i;
			}
		} else {
			int i = 0;
			while (i < grids.length) {
				grids[i].removeAllElements();
				++i;
			}
		}
		int header = statsScreen.width / 2;
		int row = 0;
		int mode = 0;
		// Fills pages for modes 0, 1 and 3, skipping 2. statsScreen.items is pointed at each page
		// in turn because the add helpers write into items.
		while (mode < 4) {
			if (mode == 2) {
				++mode;
			}
			statsScreen.items = grids[row++];
			int packed = packedStats[mode];
			int trophies = packed >> 0 & 255;
			int medals = packed >> 8 & 255;
			int stars = packed >> 16 & 255;
			MenuItem level = addHeaderLabel(statsScreen, uiStrings[0 + mode]);
			MenuItem stats = addHeaderLabel(statsScreen, ScreenMetrics.commonStrings[30]);
			level.indent = (short)header;
			stats.indent = (short)header;
			MenuItem progressLine = addStatLine(statsScreen, ScreenMetrics.commonStrings[39], Integer.toString(levelProgress[mode]), 8);
			progressLine.gap += 0;
			addStatLine(statsScreen, labelStrings[11], Integer.toString(trophies), 8);
			addStatLine(statsScreen, labelStrings[10], Integer.toString(medals), 8);
			addStatLine(statsScreen, labelStrings[9], Integer.toString(stars), 8);
			++mode;
		}
		// The screen reopens on the first page, with only a next page available.
		statsScreen.pageIndex = 0;
		statsScreen.hasPrevPage = false;
		statsScreen.hasNextPage = true;
		statsScreen.items = grids[0];
	}

	// Sets which dialogs are loaded for the current screen
	private void setLayoutState(int state, boolean animate) {
		// A repeated state changes nothing. Leaving state 0 loads the base sprites 0, 1 and 38;
		// leaving 2 or 3 unloads that game's set, and entering 2 or 3 loads it. State 1 has no
		// set, so moving from 1 to a game unloads nothing. commitLoads runs only when animate is
		// true.
		int prev = this.layoutState;
		if (state == prev) {
			return;
		}
		this.layoutState = state;
		switch (prev) {
			case 0: {
				Sprite.load(0);
				Sprite.load(1);
				Sprite.load(38);
				break;
			}
			case 2: {
				Sprite.unload(2);
				Sprite.unload(3);
				Sprite.unload(4);
				Sprite.unload(6);
				Sprite.unload(10);
				Sprite.unload(33);
				Sprite.unload(13);
				break;
			}
			case 3: {
				Sprite.unload(2);
				Sprite.unload(11);
				Sprite.unload(36);
				Sprite.unload(34);
				Sprite.unload(12);
				Sprite.unload(13);
				Sprite.unload(14);
				Sprite.unload(15);
				Sprite.unload(16);
				Sprite.unload(17);
				Sprite.unload(35);
				Sprite.unload(41);
				break;
			}
		}
		switch (state) {
			case 2: {
				Sprite.load(2);
				Sprite.load(3);
				Sprite.load(4);
				Sprite.load(6);
				Sprite.load(10);
				Sprite.load(33);
				Sprite.load(13);
				break;
			}
			case 3: {
				Sprite.load(2);
				Sprite.load(11);
				Sprite.load(36);
				Sprite.load(34);
				Sprite.load(12);
				Sprite.load(13);
				Sprite.load(14);
				Sprite.load(15);
				Sprite.load(16);
				Sprite.load(17);
				Sprite.load(35);
				Sprite.load(41);
				break;
			}
		}
		if (animate) {
			Sprite.commitLoads();
		}
	}
}
