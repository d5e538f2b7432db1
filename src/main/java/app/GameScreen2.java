/*
 * Runs the menu flow, profiles, options, saved progress and the end-of-run story sequence on top
 * of MainCanvas. Every menu selection reaches bindItem, which matches the chosen UiElement by
 * identity against the items and panels built in buildMainMenu. It then shows another GameView
 * with showForm, changes the static per-mode progress arrays, or starts a level. writeState and
 * readState store that state under record id 0 (settings and profile names), 1 (high-score tables)
 * and 2 to 4 (one progress record per profile). leaveGame folds a finished level into the
 * counters, saves them and picks the next screen. initHighScores reads textTable, so readLevelData
 * must have filled it before onInit runs.
 */
package app;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends MainCanvas {
    public UiElement helpItem;
    public UiElement backNavItem;
    public UiElement modeBackItem;
    public GameView profilePanel;
    public GameView profileMenu;
    public UiElement resetItem;
    public UiElement renameItem;
    public UiElement activateItem;
    public GameView eventPanel;
    public GameView modePanel;
    public UiElement okItem;
    public UiElement startItem;
    public GameView championshipPanel;
    public UiElement newItem;
    public UiElement confirmNewItem;
    public UiElement resumeItem;
    /**
     * Three high-score tables of three entries each, indexed by scoreMode. highScoreTexts holds
     * the display strings and is rewritten whenever an entry of highScores changes.
     */
    public static String[][] highScoreNames;
    public static int[][] highScores;
    public static String[][] highScoreTexts;
    public GameView scorePanel;
    /**
     * Selects the high-score table that paintRows and insertScore use. buttons[14] sets it to 2,
     * buttons[15] sets it to 1, and leaveGame copies gameMode into it before inserting a score.
     */
    public int scoreMode;
    public GameView scoreEventPanel;
    public UiElement optionsItem;
    public GameView optionsMenu;
    public GameView gameOptionsMenu;
    public UiElement optionsBackItem;
    public UiElement soundItem;
    public UiElement languageItem;
    public UiElement hintsItem;
    public GameView activePanel;
    public GameView hintPanel;
    public UiElement loadingItem;
    /**
     * Set by any change in the options menus, so that leaving them through optionsBackItem writes
     * record 0 only when something changed.
     */
    public boolean optionsChanged;
    public static String[] textTable;
    public static String[] auxTable;
    /**
     * Chooses the level set (GameView.levelMaps for 1, GameView.trackData for 2), the rider layout
     * and the GameView subclass that createGameView returns. Any other value gives getTileCount 0.
     * The static block sets it to 2.
     */
    public static int gameMode;
    /**
     * Set by bindItem when a start route is chosen: 1 from buttons[10], 2 from buttons[21], 3 for
     * the progress run that advances levelMoves, 4 from buttons[12], and 5 for the player-row
     * setup. leaveGame reads it to decide which screen follows a level.
     */
    public static int playMode;
    /**
     * Incremented on every showScreen call. drawItem and paintOptions test bit value 4, so a
     * blinking element is hidden for 4 frames and shown for the next 4.
     */
    public static int frameCounter;
    /**
     * Persisted in record 0. Choosing the "on" entry in a 0x2000 panel raises it to at least 1
     * before passing it to MainCanvas.setSoundLevel.
     */
    public int soundLevel = 1;
    public static GameView progressPanel;
    /**
     * Advanced only by paintLoading when animate is true. It is reduced modulo layoutSizes[1] to
     * get the animation frame, and it is also passed as the scroll position.
     */
    public static int animTick;
    /**
     * Link that MainCanvas.platformRequest opens when the ok item of activePanel is chosen. It is
     * set either from MainCanvas.portalUrl or from a demo link.
     */
    public String pendingText;
    public GameView messagePanel = new GameView(0, 0);
    /**
     * When non-null, a key on messagePanel after its story goes back to this panel instead of
     * triggering messagePanel.okItem. createStartScreen sets it, and canPlaceTile clears it.
     */
    public GameView returnPanel;
    public GameView endingPanel = new GameView(0, 0);
    public GameView rowPanel;
    public static int playerCount;
    public static String[] labels;
    /**
     * playerCount and pieceIds are rebuilt from the rowPanel selections each time a row changes,
     * keeping only the rows that are not set to the "-" entry.
     */
    public static int[] playerScores;
    public static int[] pieceIds;
    /**
     * Index of the story shown on exitPanel. handleScroll keeps it within 0 and
     * GameView.stories.length - 1.
     */
    public int selectedValue;
    public GameView exitPanel;
    public GameView selectorPanel;
    public UiElement selectedItem;
    public int levelIndex;
    /**
     * profileIndex is the profile currently open in profileMenu, while activeIndex is the profile
     * whose progress record (2 + activeIndex) is loaded. The two differ when another profile is
     * being renamed or reset.
     */
    public int profileIndex;
    public int activeIndex;
    /**
     * Three profile names, persisted in record 0. onInit replaces null or empty ones with a
     * default prefix plus the slot number.
     */
    public String[] names = new String[3];
    public GameView dialogPanel;
    /**
     * Progress arrays indexed by gameMode 0 to 2. levelMoves is the next run level, and leaveGame
     * raises it by one on exitCode 1. levelBest is the highest level reached and limits the
     * selector. levelScore accumulates run scores. levelAttempts holds the rider index picked at
     * start. levelTries becomes 1 once a run has been played. levelSlots keeps six running totals.
     */
    public static int[] levelMoves;
    public static int[] levelBest;
    public static int[] levelTries;
    public static int[] levelScore;
    public static int[] levelAttempts;
    public static int[][] levelSlots;
    /**
     * Four ints per entry: textTable index of the name, sprite id, normal animation frame and
     * highlighted frame, as read by paintOptions. Each table holds two entries.
     */
    public static final int[] trickRiders;
    public static final int[] raceRiders;
    public GameView previewPanel;
    public int[] currentLayout;
    public int highlightIndex;
    /**
     * Six triples. Only the first value of each triple is read: computeScore matches it against a
     * piece id to fill rankCache.
     */
    public static final int[] moveTable;
    public static final int[] rankCache;
    public static final int[] permutation;
    /**
     * Step of the ending sequence driven by updateState. computeScore resets it to 0, and reaching
     * 3 returns to the main menu.
     */
    public static int subState;
    public int splashStart;
    /**
     * splashState steps 0, 1, 2 in tick. splashStart is the timeMillis value at which the current
     * step began.
     */
    public int splashState;
    public Image splashImage;
    /**
     * Colours of the four one-pixel rows of paintProgressBar: fillColors for the filled part,
     * shadowColors for the rest. shadowColors rows 0 and 1 are left at 0.
     */
    public static final int[] fillColors;
    public static final int[] shadowColors;
    /**
     * Mixed-purpose slots. [0] is the rank at which the player's rider finished in computeScore,
     * or 5 when it is not in the top three. [1] is the frame count of the progress animation. [2]
     * is the fill colour used by paintLoading. [3] is the story variant chosen at the end of a
     * run.
     */
    public static int[] layoutSizes = new int[4];
    /**
     * Menu items addressed by fixed index from bindItem and buildMainMenu. buttons[20] is created
     * only when MainCanvas.portalUrl is non-null. bindItem returns early for a null item, so a
     * null slot never matches a real selection.
     */
    public UiElement[] buttons = new UiElement[26];

    static {
        gameMode = 2;
        layoutSizes[2] = 13096959;
        labels = new String[3];
        playerScores = new int[3];
        pieceIds = new int[3];
        trickRiders = new int[] {12, 14, 0, 17, 13, 15, 0, 18};
        raceRiders = new int[] {15, 27, 2, 3, 14, 27, 0, 1};
        moveTable = new int[] {10, 10, 13, 11, 11, 13, 12, 14, 22, 13, 15, 22, 15, 27, 7, 14, 27, 6};
        rankCache = new int[3];
        permutation = new int[6];
        fillColors = new int[] {13754623, 13754623, 11387111, 8824290};
        int[] shades = new int[4];
        shades[2] = 4210752;
        shades[3] = 8421504;
        shadowColors = shades;
    }

    public GameScreen2() {
    }

    /**
     * Builds three tables of three rows and seeds every table with the names at textTable indexes
     * 10, 11 and 16 and the scores 40, 30 and 20. readState(1) later overwrites only as many rows
     * as the saved record holds, so the defaults remain in any rows the record omits.
     */
    private static void initHighScores() {
        highScoreNames = new String[3][];
        highScores = new int[3][];
        highScoreTexts = new String[3][];
        int i = 0;
        while (i < 3) {
            highScoreNames[i] = new String[3];
            highScores[i] = new int[3];
            highScoreTexts[i] = new String[3];
            ++i;
        }
        i = 0;
        while (i < 3) {
            highScoreNames[i][0] = textTable[10];
            highScoreNames[i][1] = textTable[11];
            highScoreNames[i][2] = textTable[16];
            highScores[i][0] = 40;
            highScores[i][1] = 30;
            highScores[i][2] = 20;
            int j = 0;
            while (j < 3) {
                highScoreTexts[i][j] = Integer.toString(highScores[i][j]);
                ++j;
            }
            ++i;
        }
    }

    /**
     * Defaults come first and saved data second: names, high scores and zeroed counters are set up
     * before loadRms reads record 1 and the active profile's record. readState returns without
     * change when it has no stream, so a missing record leaves the defaults in place.
     */
    public void onInit() {
        String prefix = strings[49].toUpperCase();
        int i = 0;
        while (i < 3) {
            String name = this.names[i];
            if (name == null || name.length() == 0) {
                // The prefix is upper-cased and the slot number appended, so slot 2 becomes the
                // prefix followed by "2".
                this.names[i] = new StringBuffer().append(prefix).append(i).toString();
            }
            ++i;
        }
        GameScreen2.initHighScores();
        this.resetCounters();
        this.loadRms(1);
        this.loadRms(2 + this.activeIndex);
        (progressPanel = GameView.createAnimation(screenWidth, screenHeight, GameView.backgroundAnim, 0)).setFrames(0, 0, 4, 1);
        progressPanel.prepare();
        int frameCount = progressPanel.imageWidth / 4;
        layoutSizes[1] = frameCount;
    }

    public boolean runCheatCode(int code, int digitCount) {
        // a typed code starting with 9 followed by two digits jumps to that level
        if (code >>> 4 * digitCount - 4 == 9) {
            // digits keeps the low digitCount-1 nibbles. For example, digitCount 3 and code 0x912
            // pass the test above and give digits 0x12, so x = 1, y = 2, and target = 12 - 1 = 11
            // (zero-based), clamped to the tile range. levelBest is raised as well, so the
            // selector lists the jumped-to level.
            int digits = code & (1 << 4 * digitCount - 4) - 1;
            int x = digits >> 4 & 0xF;
            int y = digits & 0xF;
            int target = GameView.clamp(10 * x + y - 1, 0, getTileCount() - 1);
            levelMoves[gameMode] = target;
            levelBest[gameMode] = Math.max(levelBest[gameMode], levelMoves[gameMode]);
            return true;
        }
        // All remaining codes must have exactly two digits. Any two-digit code not listed below
        // still returns true and counts as consumed.
        if (digitCount != 2) return false;
        switch (code) {
            case 17: {
                MainCanvas.deleteRecords();
                GMIDlet.playErrorTone();
                return true;
            }
            case 84:
            case 85:
            case 86:
            case 87:
            case 89: {
                // These codes are passed to the running game view only when MainCanvas.phase is 3.
                // Otherwise they are swallowed.
                if (MainCanvas.phase == 3) {
                    MainCanvas.activeView.onAction(code);
                }
                return true;
            }
            case 121: {
                levelMoves[gameMode] = getTileCount() - 1;
                levelBest[gameMode] = Math.max(levelBest[gameMode], levelMoves[gameMode]);
                return true;
            }
            case 136: {
                if (this.exitPanel != null) {
                    GameView.startStory(this.selectedValue);
                    this.showForm(this.exitPanel);
                }
                return true;
            }
            case 137: {
                // Writes fixed totals into the first two slots of the current mode and then runs
                // the same standings and ending path that leaveGame uses after the last level.
                int[] slots = levelSlots[gameMode];
                slots[1] = 1000;
                slots[0] = 500;
                GameScreen2.computeScore();
                this.showForm(this.endingPanel);
                return true;
            }
        }
        return true;
    }

    /**
     * Prepares the centred name-entry text and gives dialogPanel an ok item that leads to the
     * sound prompt. If a story exists for key (6, 0, 0), that story is shown first through
     * messagePanel, with returnPanel pointing at the dialog so the dialog follows once the story
     * ends.
     */
    public GameView createStartScreen() {
        GameView.placeText(strings[50], screenWidth / 2, screenHeight / 2, "");
        this.dialogPanel.backItem = null;
        this.dialogPanel.okItem = new UiElement(3, 20, this.createSoundPrompt());
        this.dialogPanel.addEntry(2, strings[51]);
        this.dialogPanel.layout();
        int slot;
        if ((slot = GameView.findSlot(6, 0, 0)) != -1) {
            GameView.startStory(slot);
            GameView.isLocked = false;
            GameView.isShown = false;
            GameView.isActive = false;
            this.messagePanel.okItem = null;
            this.returnPanel = this.dialogPanel;
            return this.messagePanel;
        }
        return this.dialogPanel;
    }

    /**
     * The order of the tests matters. Flag-marked panels (0x1000 for language lists, 0x2000 for
     * sound prompts) are handled before specific items. Some branches rewrite uiElement and fall
     * through: a selector row becomes okItem, and buttons[13] or an early newItem becomes
     * confirmNewItem. A rowPanel change also falls through, but the later tests then fail and the
     * method returns.
     */
    public void bindItem(UiElement uiElement, GameView gameView) {
        if (uiElement == null) {
            return;
        }
        if ((gameView.flags & 0x1000) != 0) {
            // A language chosen here is saved at once, the strings are reloaded and every form is
            // laid out again, then the start screen is rebuilt in the new language.
            MainCanvas.langIndex = uiElement.choiceId;
            this.saveRms(0);
            this.loadStrings();
            this.refreshScreen();
            this.showForm(this.createStartScreen());
            return;
        }
        if ((gameView.flags & 0x2000) != 0) {
            // A choiceId above 0 turns sound on at the saved level, raised to at least 1. Any
            // other choice mutes.
            if (uiElement.choiceId > 0) {
                this.soundLevel = Math.max(1, this.soundLevel);
                MainCanvas.setSoundLevel(this.soundLevel);
                return;
            }
            MainCanvas.setSoundLevel(0);
            return;
        }
        if (uiElement == this.buttons[20]) {
            this.pendingText = MainCanvas.portalUrl;
            this.activePanel = this.createOptionItem(this.okItem, super.mainMenu, strings[26]);
            this.showForm(this.activePanel);
            return;
        }
        if (uiElement == this.buttons[25]) {
            this.showForm(this.hintPanel);
            return;
        }
        if (gameView == this.activePanel && uiElement == this.activePanel.okItem) {
            MainCanvas.platformRequest(this.pendingText);
            return;
        }
        if (uiElement == this.buttons[17]) {
            this.resumeGame();
            return;
        }
        if (uiElement == this.buttons[2]) {
            // About and help return to the pause menu through buttons[5] when opened from it.
            // Otherwise they return to the main menu through backNavItem.
            UiElement target = gameView != super.pauseMenu ? this.backNavItem : this.buttons[5];
            this.showAbout(target);
            return;
        }
        if (uiElement == this.helpItem) {
            UiElement target = gameView != super.pauseMenu ? this.backNavItem : this.buttons[5];
            this.showHelp(target);
            return;
        }
        if (uiElement == this.buttons[1]) {
            this.showForm(this.createLabeledItem(this.buttons[19], super.mainMenu, strings[34]));
            return;
        }
        if (uiElement == this.buttons[19]) {
            this.finish();
            return;
        }
        if (uiElement == this.buttons[16]) {
            this.showForm(this.createLabeledItem(this.buttons[18], super.pauseMenu, strings[11]));
            return;
        }
        if (uiElement == this.buttons[18]) {
            GameView.exitCode = 3;
            this.leaveGame();
            return;
        }
        if (uiElement == this.optionsItem) {
            this.showOptionValues();
            this.optionsChanged = false;
            // A null MainCanvas.activeView means no game is running, so the menu that includes the
            // language item is shown. In game, gameOptionsMenu omits that item.
            if (MainCanvas.activeView == null) {
                this.showForm(this.optionsMenu);
                return;
            }
            this.showForm(this.gameOptionsMenu);
            return;
        }
        if (uiElement == this.soundItem) {
            this.optionsChanged = true;
            MainCanvas.setSoundLevel(this.soundItem.selection);
            return;
        }
        if (uiElement == this.languageItem) {
            this.optionsChanged = true;
            MainCanvas.langIndex = (byte) this.languageItem.selection;
            this.loadStrings();
            this.refreshScreen();
            return;
        }
        if (uiElement == this.buttons[23]) {
            this.optionsChanged = true;
            GMIDlet.setFlag(32, this.buttons[23].selection);
            return;
        }
        if (uiElement == this.hintsItem) {
            this.optionsChanged = true;
            GMIDlet.setFlag(64, this.hintsItem.selection);
            return;
        }
        if (uiElement == this.optionsBackItem) {
            if (this.optionsChanged) {
                this.saveRms(0);
            }
            if (this.languageItem != null) {
                this.languageItem.gap = 0;
            }
            if (MainCanvas.activeView == null) {
                this.showForm(super.mainMenu);
                return;
            }
            this.showForm(super.pauseMenu);
            return;
        }
        if (uiElement == this.buttons[3]) {
            this.showForm(this.scoreEventPanel);
            return;
        }
        if (uiElement == this.buttons[14]) {
            this.scoreMode = 2;
            this.showForm(this.scorePanel);
            return;
        }
        if (uiElement == this.buttons[15]) {
            this.scoreMode = 1;
            this.showForm(this.scorePanel);
            return;
        }
        // The ok of the name dialog stores the typed text (GameView.labels[2]) as the name of the
        // profile being edited, then refreshes the rows and saves record 0.
        if (gameView == this.dialogPanel && uiElement == this.dialogPanel.okItem) {
            this.names[this.profileIndex] = GameView.labels[2];
            this.refreshProfiles();
            this.saveRms(0);
            return;
        }
        if (gameView == this.profilePanel) {
            // indexOf returns -1 for an item that is not a profile row. In that case control
            // continues to the item tests below instead of opening the profile menu.
            this.profileIndex = this.profilePanel.children.indexOf(uiElement);
            if (this.profileIndex >= 0) {
                this.refreshProfileMenu();
                this.showForm(this.profileMenu);
                return;
            }
        }
        if (uiElement == this.activateItem) {
            // Record 0 is saved with the new activeIndex before the counters are zeroed and the
            // new profile's record is loaded. A profile without a saved record therefore starts
            // from zero instead of inheriting the previous profile's progress.
            this.activeIndex = this.profileIndex;
            this.saveRms(0);
            this.resetCounters();
            this.loadRms(2 + this.activeIndex);
            this.showForm(super.mainMenu);
            return;
        }
        if (uiElement == this.renameItem) {
            int top = this.dialogPanel.panelY + (screenHeight - 40) / 2;
            GameView.placeText(strings[50], screenWidth / 2, top, this.names[this.profileIndex]);
            this.dialogPanel.backItem = null;
            this.dialogPanel.okItem = new UiElement(3, 20, this.profilePanel);
            if (this.dialogPanel.children.isEmpty()) {
                this.dialogPanel.addEntry(2, strings[51]);
                this.dialogPanel.layout();
            }
            this.showForm(this.dialogPanel);
            return;
        }
        if (uiElement == this.resetItem) {
            this.showForm(this.createLabeledItem(this.buttons[7], this.profilePanel, strings[34]));
            return;
        }
        if (uiElement == this.buttons[7]) {
            // Zeroed counters are written into the edited profile's record, then the active
            // profile is reloaded. Resetting a profile other than the active one therefore leaves
            // the in-memory progress unchanged.
            this.resetCounters();
            this.saveRms(2 + this.profileIndex);
            this.loadRms(2 + this.activeIndex);
            this.showForm(super.mainMenu);
            return;
        }
        if (uiElement == this.buttons[6]) {
            this.refreshProfiles();
            this.showForm(this.profilePanel);
            return;
        }
        if (uiElement == this.buttons[8]) {
            gameMode = 1;
            this.currentLayout = trickRiders;
            this.refreshModePanel();
            this.showForm(this.modePanel);
            return;
        }
        if (uiElement == this.buttons[9]) {
            gameMode = 2;
            this.currentLayout = raceRiders;
            this.refreshModePanel();
            this.showForm(this.modePanel);
            return;
        }
        if (uiElement == this.buttons[0]) {
            this.showForm(this.eventPanel);
            return;
        }
        if (uiElement == this.buttons[4]) {
            this.startLevel();
            return;
        }
        if (uiElement == this.buttons[10]) {
            if (MainCanvas.demoEnabled) {
                this.showTrail(this.loadingItem, this.backNavItem);
                return;
            }
            playMode = 1;
            // Keeps a stale levelIndex, for example one from the other gameMode, inside 0 and
            // getTileCount() - 1.
            this.levelIndex = GameView.clamp(this.levelIndex, 0, getTileCount() - 1);
            this.previewPanel.okItem = this.okItem;
            this.showForm(this.previewPanel);
            return;
        }
        if (uiElement == this.buttons[21]) {
            playMode = 2;
            this.levelIndex = Math.max(0, levelMoves[gameMode]);
            this.previewPanel.okItem = this.okItem;
            this.showForm(this.previewPanel);
            return;
        }
        if (uiElement == this.buttons[12]) {
            if (MainCanvas.demoEnabled) {
                this.showTrail(this.loadingItem, this.backNavItem);
                return;
            }
            playMode = 4;
            this.levelIndex = getTileCount() - 1;
            this.previewPanel.okItem = this.okItem;
            this.showForm(this.previewPanel);
            return;
        }
        // Choosing a level row stores its position and is then treated as the panel's ok item. A
        // row that is not found leaves without change.
        if (gameView == this.selectorPanel) {
            this.levelIndex = this.selectorPanel.children.indexOf(uiElement);
            if (this.levelIndex == -1) {
                return;
            }
            uiElement = this.selectorPanel.okItem;
        }
        // In gameMode 1 with playMode 4 or 5, the level starts at once at index 0. Otherwise, the
        // ok on the preview opens the level selector, and the ok on the selector starts the chosen
        // level with the highlighted rider. For example, with levelBest 3 the selector offers four
        // levels.
        if (uiElement == this.okItem) {
            if (gameMode == 1 && (playMode == 5 || playMode == 4)) {
                this.levelIndex = 0;
            } else if (gameView != this.selectorPanel) {
                this.levelIndex = GameView.clamp(this.levelIndex, 0, getTileCount() - 1);
                this.updateFrame();
                GameView selector = this.selectorPanel;
                // From the player-row setup, backing out of the selector returns to rowPanel
                // through buttons[24]. Every other route returns to the preview.
                selector.backItem = playMode == 5 ? this.buttons[24] : this.selectedItem;
                this.showForm(this.selectorPanel);
                return;
            }
            GameView.currentLevel = this.levelIndex;
            GameView.currentPiece = this.highlightIndex;
            this.startLevel();
            return;
        }
        if (uiElement == this.buttons[11]) {
            if (MainCanvas.demoEnabled) {
                this.showTrail(this.loadingItem, this.backNavItem);
                return;
            }
            playMode = 5;
            this.rebuildChoices();
            this.showForm(this.rowPanel);
            return;
        }
        if (gameView == this.rowPanel) {
            // The last option of each row is "-", whose index equals the entry count, so it marks
            // an empty row. For example, raceRiders gives noneValue 2, and selections {0, 2, 1}
            // yield pieceIds {0, 1} and playerCount 2.
            int noneValue = this.currentLayout.length / 4;
            int count = 0;
            for (int i = 0; i < 3; i++) {
                short value;
                if ((value = ((UiElement) this.rowPanel.children.elementAt(i)).selection) != noneValue) {
                    pieceIds[count++] = value;
                }
            }
            playerCount = count;
            int size = this.rowPanel.children.size();
            // okItem is kept as the fourth child only while at least two rows are filled. It is
            // appended or removed whenever a row changes.
            if (count < 2) {
                if (size > 3) {
                    this.rowPanel.children.removeElementAt(3);
                    this.rowPanel.layout();
                }
            } else if (size == 3) {
                this.rowPanel.children.addElement(this.okItem);
                this.rowPanel.layout();
            }
        }
        if (uiElement == this.buttons[13]) {
            playMode = 3;
            this.refreshChampionshipPanel();
            // More than one child means a resume entry exists, so the player chooses between
            // resume and new. Otherwise the flow goes straight to a new run as if it had been
            // confirmed.
            if (this.championshipPanel.children.size() > 1) {
                this.showForm(this.championshipPanel);
                return;
            }
            uiElement = this.confirmNewItem;
        }
        if (uiElement == this.newItem && this.championshipPanel.children.size() < 2) {
            uiElement = this.confirmNewItem;
        }
        if (uiElement == this.confirmNewItem) {
            // A new run clears only the current mode's counters, keeping levelBest. The preview
            // then starts the run through startItem instead of okItem.
            GameScreen2.clearCounter(gameMode);
            this.refreshChampionshipPanel();
            this.previewPanel.okItem = this.startItem;
            this.showForm(this.previewPanel);
            return;
        }
        if (uiElement != this.startItem && uiElement != this.resumeItem) {
            if (uiElement == this.newItem) {
                this.showForm(this.createLabeledItem(this.confirmNewItem, this.championshipPanel, strings[41]));
                return;
            }
            return;
        }
        // In demo mode, the run stops with the demo prompt once more than levels 0 to 2 are done.
        if (MainCanvas.demoEnabled && levelMoves[gameMode] > 2) {
            this.showTrail(this.loadingItem, this.backNavItem);
            return;
        }
        if (uiElement == this.startItem) {
            levelAttempts[gameMode] = this.highlightIndex;
        }
        // canPlaceTile shows a stage story and returns true when one exists. messagePanel's ok
        // item is resumeItem, so the key that ends the story comes back here with gameView ==
        // messagePanel, and the level starts then.
        boolean startNow = gameView == this.messagePanel || !this.canPlaceTile();
        if (startNow) {
            playMode = 3;
            GameView.currentLevel = levelMoves[gameMode];
            GameView.currentPiece = levelAttempts[gameMode];
            this.startLevel();
        }
    }

    public void drawItem(GameView gameView, UiElement uiElement, int y) {
        // Skipping the paint on the frames where bit value 4 of frameCounter is clear makes the
        // active item of a 0x20 and 0x1000 panel blink over an 8-frame cycle.
        boolean isActive = (gameView.flags & 0x20) != 0 && gameView.activeItem == uiElement;
        // blink the active item
        if (isActive && (gameView.flags & 0x1000) != 0 && (frameCounter & 4) == 0) {
            return;
        }
        Graphics graphics = GMIDlet.graphics;
        uiElement.paint(graphics, y);
    }

    /**
     * images[0] is cut into four equal slices, and slices 2 and 3 are drawn for left and right.
     * The anchors 24 (RIGHT|TOP) and 20 (LEFT|TOP) place them on either side of the screen centre,
     * 1 pixel apart.
     */
    public static void paintSoftKeys(GameView gameView, boolean showRight, boolean showLeft, boolean showUp, boolean showDown) {
        if (!showRight && !showLeft && !showUp && !showDown) {
            return;
        }
        Image image;
        int arrowWidth = (image = GMIDlet.images[0]).getWidth() / 4;
        int height = image.getHeight();
        Graphics graphics = GMIDlet.graphics;
        int centerX = screenWidth / 2;
        int top = screenHeight - height - 1;
        if (showLeft) {
            GameView.drawImageSlice(graphics, image, 2 * arrowWidth, 0, arrowWidth, height, centerX - 1, top, 24);
        }
        if (showRight) {
            GameView.drawImageSlice(graphics, image, 3 * arrowWidth, 0, arrowWidth, height, centerX + 1, screenHeight - height, 20);
        }
    }

    /**
     * The arrays are allocated lazily on the first call. Unlike clearCounter, this also zeroes
     * levelBest, so it wipes all progress for all three modes.
     */
    private void resetCounters() {
        if (levelMoves == null) {
            GameScreen2.levelMoves = new int[3];
            GameScreen2.levelBest = new int[3];
            GameScreen2.levelScore = new int[3];
            GameScreen2.levelAttempts = new int[3];
            GameScreen2.levelTries = new int[3];
            GameScreen2.levelSlots = new int[3][];
            int i = 0;
            while (i < 3) {
                GameScreen2.levelSlots[i] = new int[6];
                ++i;
            }
        }
        int mode = 0;
        do {
            if (mode >= 3) return;
            GameScreen2.clearCounter(mode);
            levelBest[mode] = 0;
            ++mode;
        } while (true);
    }

    /**
     * levelBest is left untouched, so starting a new run keeps the levels already unlocked in the
     * selector.
     */
    private static void clearCounter(int mode) {
        levelMoves[mode] = 0;
        levelScore[mode] = 0;
        levelAttempts[mode] = 0;
        levelTries[mode] = 0;
        int slot = 0;
        while (slot < 6) {
            levelSlots[mode][slot] = 0;
            ++slot;
        }
    }

    private void refreshChampionshipPanel() {
        this.championshipPanel.children.removeAllElements();
        // Resume is offered only after a run has been started and while levels remain. For
        // example, with 8 tiles and levelMoves 8, only the new-run entry appears.
        boolean canResume = levelTries[gameMode] != 0 && levelMoves[gameMode] < getTileCount();
        if (canResume) {
            this.championshipPanel.addChild(this.resumeItem);
        }
        this.championshipPanel.addChild(this.newItem);
        this.championshipPanel.layout();
    }

    /**
     * Builds every item and panel once, and bindItem later matches selections against them by
     * identity. Items created with type 3 and a panel argument act as back links to that panel.
     * soundItem, languageItem and hintsItem must exist before createMenu runs, because both option
     * menus add them.
     */
    public GameView buildMainMenu() {
        GameView menu = MainCanvas.createPanel();
        menu.flags |= 0x201;
        this.buttons[0] = MainCanvas.createChoice(43, strings);
        this.buttons[3] = MainCanvas.createChoice(33, strings);
        this.optionsItem = MainCanvas.createChoice(18, strings);
        this.buttons[6] = MainCanvas.createChoice(48, strings);
        this.helpItem = MainCanvas.createChoice(2, strings);
        this.buttons[2] = MainCanvas.createChoice(3, strings);
        this.buttons[1] = MainCanvas.createChoice(1, strings);
        menu.backItem = this.buttons[1];
        menu.addChild(this.buttons[0]);
        menu.addChild(this.buttons[6]);
        menu.addChild(this.buttons[3]);
        if (MainCanvas.portalUrl != null) {
            this.buttons[20] = MainCanvas.createChoice(25, strings);
            menu.addChild(this.buttons[20]);
        }
        menu.addChild(this.optionsItem);
        menu.addChild(this.helpItem);
        menu.addChild(this.buttons[2]);
        this.soundItem = new UiElement(0, -1, MainCanvas.soundLabels);
        this.soundItem.startStyle = 0;
        this.soundItem.endStyle = 1;
        this.soundItem.labelIndex = 22;
        // A language selector is built only when more than one language is available. Code that
        // reads languageItem therefore checks it for null.
        if (MainCanvas.langCount > 1) {
            int[] values = new int[MainCanvas.langCount];
            for (int i = 0; i < MainCanvas.langCount; i++) {
                values[i] = 0;
            }
            this.languageItem = new UiElement(0, values, null);
            this.languageItem.labelIndex = 19;
            this.languageItem.startStyle = 0;
            this.languageItem.endStyle = 1;
        }
        this.hintsItem = new UiElement(0, MainCanvas.offOnIndexes, null);
        this.hintsItem.labelIndex = 45;
        this.hintsItem.startStyle = 0;
        this.hintsItem.endStyle = 1;
        this.buttons[17] = MainCanvas.createChoice(14, strings);
        this.buttons[4] = MainCanvas.createChoice(36, strings);
        this.buttons[16] = MainCanvas.createChoice(4, strings);
        this.buttons[18] = new UiElement(0, 9, menu);
        this.buttons[19] = new UiElement(0, 9, menu);
        new UiElement(0, 9, menu);
        new UiElement(3, 17, menu);
        this.backNavItem = new UiElement(3, 5, menu);
        new UiElement(3, 32, menu);
        this.buttons[8] = MainCanvas.createChoice(5, textTable);
        this.buttons[9] = MainCanvas.createChoice(3, textTable);
        this.eventPanel = MainCanvas.createPanel();
        this.eventPanel.flags |= 0x201;
        this.eventPanel.backItem = this.backNavItem;
        this.eventPanel.addChild(this.buttons[9]);
        this.eventPanel.addChild(this.buttons[8]);
        this.eventPanel.layout();
        super.pauseMenu = MainCanvas.createPanel();
        super.pauseMenu.flags |= 0x201;
        super.pauseMenu.addChild(this.buttons[17]);
        super.pauseMenu.addChild(this.buttons[4]);
        super.pauseMenu.addChild(this.optionsItem);
        super.pauseMenu.addChild(this.helpItem);
        super.pauseMenu.addChild(this.buttons[16]);
        super.pauseMenu.layout();
        this.buttons[5] = new UiElement(3, 5, super.pauseMenu);
        this.buttons[10] = MainCanvas.createChoice(9, textTable);
        this.buttons[21] = MainCanvas.createChoice(30, strings);
        this.buttons[13] = MainCanvas.createChoice(31, strings);
        this.buttons[11] = MainCanvas.createChoice(7, textTable);
        this.buttons[12] = MainCanvas.createChoice(8, textTable);
        this.modePanel = MainCanvas.createPanel();
        this.modePanel.flags |= 0x201;
        this.modePanel.backItem = new UiElement(3, 5, this.eventPanel);
        this.modeBackItem = new UiElement(3, 5, this.modePanel);
        this.profilePanel = MainCanvas.createPanel();
        this.profilePanel.flags |= 0x10001;
        this.profilePanel.backItem = this.backNavItem;
        this.profilePanel = MainCanvas.createPanel();
        this.profilePanel.flags |= 0x10001;
        this.profilePanel.backItem = this.backNavItem;
        this.resetItem = MainCanvas.createChoice(53, strings);
        this.renameItem = MainCanvas.createChoice(52, strings);
        this.activateItem = MainCanvas.createChoice(12, strings);
        this.buttons[7] = MainCanvas.createChoice(9, strings);
        this.profileMenu = MainCanvas.createPanel();
        this.profileMenu.flags |= 1;
        this.profileMenu.backItem = new UiElement(3, 5, this.profilePanel);
        this.profileMenu.addChild(this.activateItem);
        this.profileMenu.addChild(this.renameItem);
        this.profileMenu.addChild(this.resetItem);
        this.profileMenu.layout();
        this.rowPanel = MainCanvas.createPanel();
        this.rowPanel.flags |= 0x10001;
        this.rowPanel.backItem = this.modeBackItem;
        this.buttons[24] = new UiElement(3, 5, this.rowPanel);
        this.championshipPanel = MainCanvas.createPanel();
        this.championshipPanel.flags |= 0x201;
        this.championshipPanel.backItem = this.modeBackItem;
        this.championshipPanel.owner = this;
        this.resumeItem = MainCanvas.createChoice(32, strings);
        this.newItem = MainCanvas.createChoice(29, strings);
        this.confirmNewItem = MainCanvas.createChoice(9, strings);
        this.buttons[14] = MainCanvas.createChoice(3, textTable);
        this.buttons[15] = MainCanvas.createChoice(5, textTable);
        this.scoreEventPanel = MainCanvas.createPanel();
        this.scoreEventPanel.flags |= 0x201;
        this.scoreEventPanel.backItem = this.backNavItem;
        this.scoreEventPanel.owner = this;
        this.scoreEventPanel.addChild(this.buttons[14]);
        this.scoreEventPanel.addChild(this.buttons[15]);
        this.scoreEventPanel.layout();
        this.buttons[22] = new UiElement(3, 5, this.scoreEventPanel);
        this.scorePanel = MainCanvas.createPanel();
        this.scorePanel.flags |= 1;
        this.scorePanel.backItem = this.buttons[22];
        this.scorePanel.owner = this;
        this.scorePanel.layout();
        new UiElement(0, 20);
        this.okItem = MainCanvas.createChoice(32, strings);
        this.startItem = MainCanvas.createChoice(32, strings);
        this.optionsMenu = this.createMenu(false);
        this.gameOptionsMenu = this.createMenu(true);
        this.exitPanel = new GameView(screenWidth, screenHeight);
        this.exitPanel.owner = this;
        this.previewPanel = new GameView(screenWidth, screenHeight);
        this.previewPanel.backItem = this.modeBackItem;
        this.previewPanel.okItem = this.okItem;
        this.previewPanel.owner = this;
        this.selectedItem = new UiElement(3, 5, this.previewPanel);
        this.selectorPanel = MainCanvas.createPanel();
        this.selectorPanel.flags |= 1;
        this.selectorPanel.backItem = this.selectedItem;
        this.selectorPanel.okItem = this.okItem;
        this.selectorPanel.owner = this;
        (this.dialogPanel = MainCanvas.createPanel()).closable = false;
        this.dialogPanel.flags |= 0x10010;
        this.dialogPanel.backItem = null;
        this.dialogPanel.okItem = new UiElement(3, 17, menu);
        this.dialogPanel.owner = this;
        this.endingPanel.okItem = this.backNavItem;
        menu.layout();
        return menu;
    }

    /**
     * Lays out every form again after a language change, so the panel sizes follow the new
     * strings. Forms not yet built are skipped.
     */
    private void refreshScreen() {
        GameView[] forms = {super.mainMenu, super.pauseMenu, this.eventPanel, this.modePanel, this.profilePanel, this.profileMenu, this.rowPanel, this.championshipPanel, this.scoreEventPanel, this.scorePanel, this.optionsMenu, this.gameOptionsMenu, this.selectorPanel, this.dialogPanel};
        for (int i = 0; i < forms.length; i++) {
            if (forms[i] != null) {
                forms[i].layout();
            }
        }
    }

    /**
     * The three label rows are created on the first call and reused afterwards. Empty names are
     * shown as strings[46] without being stored.
     */
    private void refreshProfiles() {
        if (this.profilePanel.children.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                UiElement label = MainCanvas.createLabel("");
                this.profilePanel.addChild(label);
            }
        }
        for (int i = 0; i < 3; i++) {
            UiElement label = (UiElement) this.profilePanel.children.elementAt(i);
            String name;
            if ((name = this.names[i]) == null || name.length() == 0) {
                name = strings[46];
            }
            label.content = name;
        }
        this.profilePanel.layout();
    }

    private void refreshProfileMenu() {
        this.profileMenu.children.removeAllElements();
        // Activate is offered only for a profile other than the active one.
        if (this.profileIndex != this.activeIndex) {
            this.profileMenu.addChild(this.activateItem);
        }
        this.profileMenu.addChild(this.renameItem);
        this.profileMenu.addChild(this.resetItem);
        this.profileMenu.layout();
    }

    private void refreshModePanel() {
        this.modePanel.children.removeAllElements();
        this.modePanel.addChild(this.buttons[13]);
        this.modePanel.addChild(this.buttons[10]);
        this.modePanel.addChild(this.buttons[11]);
        // buttons[12] appears only in gameMode 1.
        if (gameMode == 1) {
            this.modePanel.addChild(this.buttons[12]);
        }
        this.modePanel.layout();
    }

    /**
     * Each row offers one entry per four-int layout record, plus a final "-". Every row starts on
     * "-". For example, raceRiders (length 8) gives the options name0, name1, "-" with the initial
     * selection 2. The ok item is removed until bindItem sees at least two filled rows.
     */
    private void rebuildChoices() {
        this.rowPanel.children.removeAllElements();
        int count;
        String[] options = new String[(count = this.currentLayout.length / 4) + 1];
        for (int i = 0; i < count; i++) {
            int textIndex = this.currentLayout[4 * i + 0];
            options[i] = textTable[textIndex];
        }
        options[count] = "-";
        for (int i = 0; i < 3; i++) {
            UiElement choice;
            (choice = new UiElement(0, -1, options)).labelIndex = (short) i;
            choice.strings = labels;
            choice.startStyle = 0;
            choice.endStyle = 1;
            choice.setSelection(count);
            this.rowPanel.children.addElement(choice);
        }
        this.rowPanel.okItem = null;
        this.rowPanel.layout();
    }

    /**
     * soundItem and hintsItem are the same objects in both menus. The language item is added only
     * outside a game, and the flag 0x40 is set with it. optionsBackItem is created once and
     * shared, so bindItem handles the back action the same way from either menu.
     */
    private GameView createMenu(boolean inGame) {
        GameView menu = MainCanvas.createPanel();
        menu.flags |= 0x10001;
        menu.addChild(this.soundItem);
        if (!inGame && MainCanvas.langCount > 1) {
            menu.addChild(this.languageItem);
            menu.flags |= 0x40;
        }
        menu.addChild(this.hintsItem);
        if (this.optionsBackItem == null) {
            this.optionsBackItem = new UiElement(0, 5);
        }
        menu.backItem = this.optionsBackItem;
        menu.owner = this;
        menu.layout();
        return menu;
    }

    /**
     * Copies the current settings into the option items before the menu is shown, because their
     * selections are not kept in step while the menus are hidden.
     */
    private void showOptionValues() {
        if (this.languageItem != null) {
            this.languageItem.setSelection(MainCanvas.langIndex);
        }
        this.soundItem.setSelection(GameView.soundLevel());
        this.hintsItem.setSelection(GMIDlet.getFlag(64));
    }

    /**
     * The record layouts must match writeState field for field. Record 0: flag byte, language,
     * sound, active profile and three UTF names. Record 1: for each table, a short count followed
     * by that many name and int pairs. Records 2 to 4: for each mode, an unsigned short, an int,
     * an unsigned byte, two ints and six ints, which is 39 bytes per mode.
     */
    public void readState(int recordId, DataInputStream in) {
        try {
            if (in == null) {
                return;
            }
            switch (recordId) {
                case 0:
                    GMIDlet.flagMask = in.readByte();
                    MainCanvas.langIndex = in.readByte();
                    this.soundLevel = in.readByte();
                    this.activeIndex = in.readUnsignedByte();
                    for (int i = 0; i < 3; i++) {
                        this.names[i] = in.readUTF();
                    }
                    return;
                case 1:
                    for (int table = 0; table < 3; table++) {
                        int count = in.readShort();
                        for (int i = 0; i < count; i++) {
                            highScoreNames[table][i] = in.readUTF();
                            highScores[table][i] = in.readInt();
                            // The display text uses the absolute value, matching insertScore,
                            // which compares against absolute values.
                            highScoreTexts[table][i] = Integer.toString(Math.abs(highScores[table][i]));
                        }
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    for (int mode = 0; mode < 3; mode++) {
                        levelMoves[mode] = in.readUnsignedShort();
                        levelScore[mode] = in.readInt();
                        levelAttempts[mode] = in.readUnsignedByte();
                        levelBest[mode] = in.readInt();
                        levelTries[mode] = in.readInt();
                        for (int slot = 0; slot < 6; slot++) {
                            levelSlots[mode][slot] = in.readInt();
                        }
                    }
                    return;
                default:
                    break;
            }
        } catch (Throwable thrown) {
            // Any IOException is passed on unchanged through rethrow, since this method declares
            // no checked exceptions.
            throw rethrow(thrown);
        }
    }

    public void writeState(int recordId, DataOutputStream out) {
        try {
            switch (recordId) {
                case 0:
                    out.writeByte(GMIDlet.flagMask);
                    out.writeByte(MainCanvas.langIndex);
                    out.writeByte(GameView.soundLevel());
                    out.writeByte(this.activeIndex);
                    for (int i = 0; i < 3; i++) {
                        String name;
                        if ((name = this.names[i]) == null) {
                            // Only null names are replaced here, with strings[49] plus the slot
                            // number, not upper-cased.
                            name = new StringBuffer().append(strings[49]).append(i).toString();
                        }
                        out.writeUTF(name);
                    }
                    return;
                case 1:
                    for (int table = 0; table < 3; table++) {
                        int count = 0;
                        // Counts only the leading positive scores. For example, {40, 30, 0} is
                        // written with count 2, and the zero entry is not stored.
                        for (int i = 0; i < 3 && highScores[table][i] > 0; i++) {
                            count++;
                        }
                        out.writeShort(count);
                        for (int i = 0; i < count; i++) {
                            out.writeUTF(highScoreNames[table][i]);
                            out.writeInt(highScores[table][i]);
                        }
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    for (int mode = 0; mode < 3; mode++) {
                        out.writeShort(levelMoves[mode]);
                        out.writeInt(levelScore[mode]);
                        out.writeByte(levelAttempts[mode]);
                        out.writeInt(levelBest[mode]);
                        out.writeInt(levelTries[mode]);
                        for (int slot = 0; slot < 6; slot++) {
                            out.writeInt(levelSlots[mode][slot]);
                        }
                    }
                    return;
                default:
                    break;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Replaces both text tables and clears the dialog entries, so the next start screen or rename
     * re-adds its entry in the loaded language. Row labels become strings[47] followed by " 1", "
     * 2" and " 3".
     */
    public void readLevelData(DataInputStream in) {
        textTable = MainCanvas.readStringArray(textTable, in);
        auxTable = MainCanvas.readStringArray(auxTable, in);
        this.activePanel = null;
        if (this.dialogPanel != null) {
            this.dialogPanel.children.removeAllElements();
        }
        for (int i = 0; i < 3; i++) {
            labels[i] = new StringBuffer().append(strings[47]).append(" ").append(i + 1).toString();
        }
    }

    public void readExtra(DataInputStream in) {
        GameView.loadData(in);
    }

    public void positionScreen(GameView gameView) {
        // Gives the panel the view's full height before laying it out.
        gameView.panelH = gameView.viewHeight;
        gameView.layout();
    }

    public static void paintLoading(boolean animate, boolean overlay) {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
        int fillHeight;
        // Fills the band from 50 pixels above the progress panel down to the bottom of the screen,
        // and only when that band has a positive height.
        if ((fillHeight = screenHeight - (progressPanel.panelY - 50)) > 0) {
            graphics.setColor(layoutSizes[2]);
            graphics.fillRect(0, progressPanel.panelY - 50, screenWidth, fillHeight);
        }
        // For example, with 4 frames and animTick 10, frame 2 is drawn. The tick advances only
        // when animate is true.
        int frame = animTick % layoutSizes[1];
        progressPanel.setFrame(frame, 50);
        progressPanel.drawFrame(frame, 50);
        progressPanel.drawScroll(animTick, 50, 0, 4000);
        if (animate) {
            animTick++;
        }
    }

    public void paintBackground(GameView gameView, boolean full) {
        // Panels with any of flags 0x38 get a backdrop: the game world when a game is active,
        // otherwise the animated loading scene. A box sized to the panel is then drawn, centred
        // horizontally, starting 2 pixels above it.
        if ((gameView.flags & 0x38) != 0) {
            if (MainCanvas.activeView != null) {
                MainCanvas.activeView.paintWorld();
                MainCanvas.activeView.paintOverlay();
            } else {
                GameScreen2.paintLoading(true, false);
            }
            int top = gameView.panelY - 2;
            int width = gameView.panelW;
            int height = gameView.panelH + 2;
            GameView.drawBox((screenWidth - width) / 2, top, width, height);
        }
    }

    public void showScreen(GameView gameView) {
        // The counter advances even for a null view, so blinking keeps its pace.
        frameCounter++;
        if (gameView == null) {
            return;
        }
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        // The story, ending, message and preview views are drawn entirely here. The remaining
        // views use the default panel drawing plus the extra drawing below.
        if (gameView == this.exitPanel) {
            GameScreen2.paintLoading(false, true);
            GameView.drawStory();
            GameView.drawSoftKeys(strings[6], strings[39]);
            return;
        }
        if (gameView == this.endingPanel) {
            GameScreen2.paintEnding();
            return;
        }
        if (gameView == this.messagePanel) {
            GameScreen2.paintLoading(false, true);
            GameView.drawStory();
            String title = strings[32];
            if (GameView.isActive) {
                GameView.drawSoftKeys(title, strings[55]);
                return;
            }
            GameView.drawSoftKeys(title, null);
            return;
        }
        if (gameView == this.previewPanel) {
            this.paintOptions();
            GameView.drawSoftKeys(gameView.leftLabel, gameView.rightLabel);
            return;
        }
        super.showScreen(gameView);
        if (gameView == this.eventPanel) {
            int top = gameView.panelY - 2;
            int height = gameView.panelH + 2;
            int lineHeight = GameView.getLineHeight(3);
            // The label and the active profile name sit on the last two text lines of the panel,
            // both using anchor 33 (HCENTER|BOTTOM).
            int y = top + (height - lineHeight);
            GameView.drawText(3, textTable[47], screenWidth / 2, y, 33);
            GameView.drawText(3, this.names[this.activeIndex], screenWidth / 2, y + lineHeight, 33);
            return;
        }
        if (gameView == this.scorePanel) {
            this.paintRows();
            return;
        }
        if (gameView == this.dialogPanel) {
            GameView.layoutPanel(this.dialogPanel);
            GameView.repaintPanel();
        }
    }

    /**
     * Draws the title, then up to three rows of the table chosen by scoreMode, with the name
     * left-aligned (anchor 20) and the score right-aligned (anchor 24) to the panel edges. Drawing
     * stops at the first empty row.
     */
    private void paintRows() {
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        int y = super.screen.panelY - 2;
        int width = super.screen.panelW;
        int left = (screenWidth - width) / 2;
        GameView.drawText(1, strings[33], screenWidth / 2, y, 17);
        y += GameView.getLineHeight(1) + 2;
        int right = left + width;
        int lineHeight = GameView.getLineHeight(0) + 2;
        for (int i = 0; i < 3; i++) {
            String name = highScoreNames[this.scoreMode][i];
            String value = highScoreTexts[this.scoreMode][i];
            if (name == null) {
                break;
            }
            if (value == null) {
                return;
            }
            GameView.drawText(0, name, left, y, 20);
            GameView.drawText(0, value, right, y, 24);
            y += lineHeight;
        }
    }

    /**
     * Scans from the top and takes the first rank whose stored absolute score is not larger, so a
     * tie ranks above the older entry. Lower rows move down one place and the last row is dropped.
     * For example, {40, 30, 20} with 30 becomes {40, 30, 30} with the new entry at rank 1. The
     * method returns -1 for a score of 0 or less, or one below all three entries.
     */
    private int insertScore(int score) {
        if (score <= 0) {
            return -1;
        }
        for (int rank = 0; rank < 3; rank++) {
            if (score >= Math.abs(highScores[this.scoreMode][rank])) {
                if (rank != 2) {
                    System.arraycopy(highScoreNames[this.scoreMode], rank, highScoreNames[this.scoreMode], rank + 1, 3 - rank - 1);
                    System.arraycopy(highScores[this.scoreMode], rank, highScores[this.scoreMode], rank + 1, 3 - rank - 1);
                    System.arraycopy(highScoreTexts[this.scoreMode], rank, highScoreTexts[this.scoreMode], rank + 1, 3 - rank - 1);
                }
                String name = this.names[this.activeIndex];
                highScoreNames[this.scoreMode][rank] = name;
                highScores[this.scoreMode][rank] = score;
                highScoreTexts[this.scoreMode][rank] = Integer.toString(score);
                return rank;
            }
        }
        return -1;
    }

    public void drawSplash() {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 36 (LEFT|BOTTOM) places the text at the bottom-left corner over a black screen.
        GameView.drawText(3, strings[16], 1, screenHeight - 1, 36);
    }

    @Override
    public void handleKeyAction(GameView gameView, int key) {
        if (gameView == this.messagePanel) {
            // While the story consumes keys, nothing else happens. After that, a key either
            // returns to returnPanel or triggers messagePanel's ok item.
            if (GameView.storyKeyPressed(key)) {
                return;
            }
            if (this.returnPanel != null) {
                this.showForm(this.returnPanel);
                return;
            }
            this.bindItem(this.messagePanel.okItem, this.messagePanel);
            return;
        }
        if (gameView == this.endingPanel) {
            this.updateState(key);
            return;
        }
        // Left and right move the rider highlight on the preview. Keys that handleEvent does not
        // take fall through to the default handling.
        if (gameView == this.previewPanel && this.handleEvent(key)) {
            return;
        }
        if (gameView == this.exitPanel && this.handleScroll(key)) {
            return;
        }
        if (gameView == this.dialogPanel) {
            // Keys go to name entry first, and only keys it marks unused reach the default panel
            // handling.
            GameView.nameKeyPressed(key);
            if (GameView.keyUnused) {
                super.handleKeyAction(gameView, key);
            }
            return;
        }
        super.handleKeyAction(gameView, key);
    }

    /**
     * keyTable[11] stops the story and returns to the main menu. Otherwise the key moves one story
     * back or forward. A key the story does not consume is treated as forward, and the index is
     * clamped. For example, at the last story, forward stays there.
     */
    private boolean handleScroll(int key) {
        if (key == GMIDlet.keyTable[11]) {
            GameView.startStory(-1);
            this.showForm(super.mainMenu);
            return true;
        }
        int last = GameView.stories.length - 1;
        int action = MainCanvas.mapGameKey(key);
        if (!GameView.storyKeyPressed(key)) {
            action = 3;
        }
        switch (action) {
            case 2:
                this.selectedValue = GameView.clamp(this.selectedValue - 1, 0, last);
                GameView.startStory(this.selectedValue);
                return true;
            case 3:
                this.selectedValue = GameView.clamp(this.selectedValue + 1, 0, last);
                GameView.startStory(this.selectedValue);
                return true;
            default:
                return false;
        }
    }

    private void paintOptions() {
        GameScreen2.paintLoading(false, true);
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth / 2;
        GameView.drawText(0, textTable[42], centerX, 2, 17);
        // The screen is split into equal cells, one per rider, with each sprite centred in its
        // cell. For example, a width of 176 and two riders give a cellWidth of 88 and centres at
        // 44 and 132.
        int count = this.currentLayout.length / 4;
        int cellWidth;
        int x = (cellWidth = screenWidth / count) / 2;
        int height = screenHeight;
        int spriteY;
        int textY = (spriteY = height - height / 8 - GameView.getLineHeight(0)) + 4;
        for (int i = 0; i < count; i++) {
            boolean selected = this.highlightIndex == i;
            int textIndex = this.currentLayout[4 * i + 0];
            int spriteId = this.currentLayout[4 * i + 1];
            int normalFrame = this.currentLayout[4 * i + 2];
            int selectedFrame = this.currentLayout[4 * i + 3];
            int font = 0;
            int frame = normalFrame;
            if (selected) {
                font = 1;
                frame = selectedFrame;
            }
            GameView sprite;
            (sprite = GameView.getSprite(spriteId)).playAnimation(frame);
            sprite.animate();
            sprite.draw(x, spriteY);
            // The highlighted rider uses font 1 and its selected frame, and its name blinks with
            // bit value 4 of frameCounter.
            if (!selected || (frameCounter & 4) != 0) {
                GameView.drawText(font, textTable[textIndex], x, textY, 17);
            }
            x += cellWidth;
        }
    }

    private boolean handleEvent(int key) {
        // Keeps the highlight within 0 and the last rider. Other keys return false so the caller
        // handles them.
        int last = this.currentLayout.length / 4 - 1;
        switch (MainCanvas.mapGameKey(key)) {
            case 2:
                this.highlightIndex = Math.max(this.highlightIndex - 1, 0);
                return true;
            case 3:
                this.highlightIndex = Math.min(this.highlightIndex + 1, last);
                return true;
            default:
                return false;
        }
    }

    private void updateFrame() {
        // Lists levels 0 up to levelBest, capped at the tile count, and rebuilds the rows only
        // when that count changes. For example, levelBest 2 with 8 tiles gives three rows labelled
        // with strings[54] and 1 to 3.
        int count = Math.min(levelBest[gameMode] + 1, getTileCount());
        if (this.selectorPanel.children.size() != count) {
            this.selectorPanel.children.removeAllElements();
            for (int i = 0; i < count; i++) {
                UiElement label = MainCanvas.createLabel(new StringBuffer().append(strings[54]).append(" ").append(i + 1).toString());
                this.selectorPanel.children.addElement(label);
            }
        }
        this.selectorPanel.selection = this.levelIndex;
        this.selectorPanel.layout();
    }

    /**
     * Returns 0 for any gameMode other than 1 or 2, which leaves clamps to that range empty.
     */
    public static int getTileCount() {
        switch (gameMode) {
            case 1:
                return GameView.levelMaps.length;
            case 2:
                return GameView.trackData.length;
            default:
                return 0;
        }
    }

    private static void computeScore() {
        // permutation starts as 0 to 5 and is passed with the six slot totals to
        // GameView.sortRanks and then GameView.shuffleArray. Its first three entries then give the
        // three top finishers.
        for (int i = 0; i < permutation.length; i++) {
            permutation[i] = i;
        }
        int[] slots = levelSlots[gameMode];
        GameView.sortRanks(permutation, slots, 6);
        GameView.shuffleArray(permutation, 6);
        int choice = levelAttempts[gameMode];
        int pieceId = 0;
        int[] pieces = null;
        switch (gameMode) {
            case 1:
                pieceId = trickRiders[4 * choice + 0];
                pieces = GraphScreen.gradeTable;
                break;
            case 2:
                pieceId = raceRiders[4 * choice + 0];
                pieces = GameScreen.sectorData;
                break;
            default:
                break;
        }
        layoutSizes[0] = 5;
        for (int rank = 0; rank < 3; rank++) {
            int id;
            // When the id of a top-three finisher equals the player's rider, layoutSizes[0]
            // records that rank. If there is no match it stays 5. A rankCache entry whose id
            // matches no moveTable value keeps its earlier value.
            if ((id = pieces[3 * permutation[rank] + 0]) == pieceId) {
                layoutSizes[0] = rank;
            }
            for (int move = 0; move < 6; move++) {
                if (id == moveTable[3 * move]) {
                    rankCache[rank] = move;
                    break;
                }
            }
        }
        subState = 0;
        // The story variant depends on the parity of the winner's moveTable index. For example,
        // rankCache[0] = 3 gives variant 0.
        int variant = 1 - (rankCache[0] & 1);
        layoutSizes[3] = variant;
        GameView.startStory(GameView.findSlot(gameMode, 99, layoutSizes[3]));
        GameView.isActive = false;
    }

    /**
     * In step 0, once the story stops consuming keys, a player who ranked first sees a second
     * story chosen from 2 + (1 - levelAttempts) and moves to step 1. Any other player goes
     * straight to step 3. Steps 1 and 2 wait for their story to finish. Step 3 shows the main
     * menu.
     */
    private void updateState(int key) {
        switch (subState) {
            case 0: {
                int variant = 1 - levelAttempts[gameMode];
                if (!GameView.storyKeyPressed(key)) {
                    if (layoutSizes[0] == 0) {
                        GameView.startStory(GameView.findSlot(gameMode, 99, 2 + variant));
                        GameView.isActive = false;
                        subState = 1;
                        break;
                    }
                    subState = 3;
                }
                break;
            }
            case 1:
                if (!GameView.storyKeyPressed(key)) {
                    subState = 3;
                }
                break;
            case 2:
                if (!GameView.storyKeyPressed(key)) {
                    subState = 3;
                }
                break;
            default:
                break;
        }
        if (subState == 3) {
            this.showForm(super.mainMenu);
        }
    }

    /**
     * Draws the same way as messagePanel in showScreen, over the frozen loading backdrop.
     */
    private static void paintEnding() {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
        GameScreen2.paintLoading(false, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameView.drawStory();
        String title = strings[32];
        if (GameView.isActive) {
            GameView.drawSoftKeys(title, strings[55]);
            return;
        }
        GameView.drawSoftKeys(title, null);
    }

    public GameView createGameView() {
        GameView game = null;
        switch (gameMode) {
            case 1:
                game = new GraphScreen();
                break;
            case 2:
                game = new GameScreen();
                break;
            default:
                break;
        }
        // Returns null for any gameMode other than 1 or 2.
        return game;
    }

    public void leaveGame() {
        boolean newRecord = false;
        boolean progressChanged = false;
        // Counters are updated before super.leaveGame and saved after it. Record 1 is saved only
        // for a new high score, and the profile record only when the run state changed. For
        // example, exitCode 1 at levelMoves 3 moves it to 4, adds GameView.lastScore to
        // levelScore, and saves both records if the total makes the table.
        if (playMode == 3) {
            if (levelTries[gameMode] == 0) {
                progressChanged = true;
                levelTries[gameMode] = 1;
            }
            if (GameView.exitCode == 1) {
                progressChanged = true;
                levelMoves[gameMode]++;
                levelBest[gameMode] = Math.max(levelBest[gameMode], levelMoves[gameMode]);
                this.scoreMode = gameMode;
                levelScore[gameMode] += GameView.lastScore;
                newRecord = this.insertScore(levelScore[gameMode]) != -1;
                // Each of the six positions i adds GameView.placePoints(i) to the slot named by
                // GameView.slotOrder[i]. computeScore later ranks these totals.
                for (int i = 0; i < 6; i++) {
                    int slot = GameView.slotOrder[i];
                    levelSlots[gameMode][slot] += GameView.placePoints(i);
                }
            }
        }
        super.leaveGame();
        if (newRecord || progressChanged) {
            if (newRecord) {
                this.saveRms(1);
            }
            if (progressChanged) {
                this.saveRms(2 + this.activeIndex);
            }
        }
        // exitCode 3 comes from the pause menu's quit item and always returns to the main menu,
        // whatever the mode.
        if (GameView.exitCode == 3) {
            this.showForm(super.mainMenu);
            return;
        }
        if (playMode == 1) {
            this.selectorPanel.backItem = this.selectedItem;
            this.showForm(this.selectorPanel);
            return;
        }
        if (playMode == 3 && levelMoves[gameMode] >= getTileCount()) {
            GameScreen2.computeScore();
            this.showForm(this.endingPanel);
            return;
        }
        // A run with levels remaining re-enters the resume path, which may show the next stage's
        // story before starting it.
        if (playMode == 3) {
            this.bindItem(this.resumeItem, this.championshipPanel);
            return;
        }
        this.showForm(super.mainMenu);
    }

    /**
     * Looks up a story for (gameMode, stage, 1 - levelAttempts). When that is missing and the
     * variant was 1, it tries variant 0. If a story is found, it is shown with resumeItem as the
     * ok item, so the level starts once it is read.
     */
    private boolean canPlaceTile() {
        int stage = levelMoves[gameMode];
        int variant = 1 - levelAttempts[gameMode];
        int slot;
        if ((slot = GameView.findSlot(gameMode, stage, variant)) == -1) {
            if (variant == 0) {
                return false;
            }
            if ((slot = GameView.findSlot(gameMode, stage, 0)) == -1) {
                return false;
            }
        }
        GameView.startStory(slot);
        this.messagePanel.okItem = this.resumeItem;
        this.returnPanel = null;
        this.showForm(this.messagePanel);
        return true;
    }

    /**
     * With a demo link for the current language, a prompt is shown and pendingText is set, so the
     * activePanel branch of bindItem opens that link. Without a link, only the message and a back
     * item are shown.
     */
    private void showTrail(UiElement linkItem, UiElement backItem) {
        String link = MainCanvas.demoUrls[MainCanvas.langIndex];
        String text = MainCanvas.demoMessages[MainCanvas.langIndex];
        if (link != null) {
            if (this.loadingItem == null) {
                this.loadingItem = MainCanvas.createChoice(32, strings);
            }
            this.pendingText = link;
            this.activePanel = this.createLabeledItem(text, this.loadingItem, this.backNavItem);
            this.showForm(this.activePanel);
            return;
        }
        this.showForm(this.createLabeledItem(text, null, this.backNavItem));
    }

    public void onLoaded() {
        this.splashImage = null;
    }

    /**
     * Step 0 loads the splash image and starts timing. Step 1 holds it for 4000 ms. Step 2 counts
     * MainCanvas.ticks, which drawStartup shows as a bar, and returns true 4000 ms after step 2
     * began.
     */
    public boolean tick() {
        int elapsed = MainCanvas.timeMillis() - this.splashStart;
        switch (this.splashState) {
            case 0:
                this.splashState = 1;
                this.splashImage = GameView.loadImage("/br");
                MainCanvas.waitForRepaint();
                this.splashStart = MainCanvas.timeMillis();
                return false;
            case 1:
                if (elapsed > 4000) {
                    this.splashState = 2;
                    this.splashStart = MainCanvas.timeMillis();
                }
                return false;
            case 2:
                MainCanvas.ticks++;
                MainCanvas.waitForRepaint();
                if (elapsed > 4000) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    public void drawStartup() {
        if (this.splashImage == null) {
            return;
        }
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
        // Step 1 centres the image (anchor 3, HCENTER|VCENTER) on white. Step 2 draws a bar 80% of
        // the screen wide that fills over 20 ticks. For example, a width of 176 gives 140, and 10
        // ticks fill 70.
        switch (this.splashState) {
            case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, 3);
                return;
            case 2: {
                int width = 80 * screenWidth / 100;
                int filled = Math.min(width, width * MainCanvas.ticks / 20);
                GameScreen2.paintProgressBar(screenWidth / 2, screenHeight - 4, width, filled);
                break;
            }
            default:
                break;
        }
    }

    public static void paintProgressBar(int centerX, int bottom, int width, int filled) {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
        // A black frame one pixel larger on each side surrounds four one-pixel rows. Each row is
        // split at filled into its fill colour and its shadow colour. Either part is skipped when
        // empty.
        int x = centerX - (width + 2) / 2;
        int y = bottom - 6;
        graphics.setColor(0);
        graphics.fillRect(x - 1, y - 1, width + 2, 6);
        for (int row = 0; row < 4; row++) {
            if (filled > 1) {
                graphics.setColor(fillColors[row]);
                graphics.drawLine(x, y, x + filled - 1, y);
            }
            if (filled < width) {
                graphics.setColor(shadowColors[row]);
                graphics.drawLine(x + filled, y, x + width - 1, y);
            }
            y++;
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does no run-time check and the original Throwable propagates
        // unchanged. The RuntimeException return type lets callers write throw rethrow(x), so
        // their code paths end there.
        throw (T) thrown;
    }
}
