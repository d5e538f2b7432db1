/*
 * Runs a nine-hole reaction round. Each cycle lights one or two target holes whose key must be
 * pressed before the cycle's wait time ends, plus optional extra holes to leave alone. A timely
 * hit lowers a hole's level, while a miss or the pop character's thrown hammer raises it. The
 * round is won when all levels reach zero and lost when elapsed play time passes the limit.
 * onKeyPressed collects pressed holes as bits, updatePlaying resolves them when a cycle ends, and
 * drawBoard and drawBackground render the board and HUD from the shared static hole arrays.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends GameScreen {
	/**
	 * Vertical centre of the board, fixed 66 pixels above the screen bottom; hole positions are
	 * offsets from it.
	 */
	private static final int baseY = (ScreenMetrics.screenHeight - 66);
	/**
	 * Pick weight per hole level, indexed by holeLevel, so levels must stay within 0..5;
	 * pickHoleIndex chooses a hole at level 5 thirty times as often as an empty one.
	 */
	private static final int[] holeWeights;
	/**
	 * Per displayed hole, the hole index whose key must be pressed, which differs from the hole
	 * itself for decoys. It is -1 until the first cycle, which shifts to bit 31, a bit no key
	 * handler sets, so such a hole never reads as pressed.
	 */
	private static int[] holeTarget;
	// per-hole bits: 8 = target, 4 = extra, 1 = hit effect, 2 = miss effect, 0x10 = extra already hit
	private static int[] holeFlags;
	/**
	 * Remaining level per hole, kept within 0..maxHoleLevel by adjustHole; the sum is kept equal
	 * to remainingHits.
	 */
	private static int[] holeLevel;
	/**
	 * Speed class 0..3 of the last digit press for each key, from classifySpeed; it is read when
	 * that key's target is resolved.
	 */
	private static byte[] reactionClass;
	/**
	 * Mistakes this round, from a struck extra hole or a stray key; any nonzero count denies the
	 * top ranks in publishStats.
	 */
	private static int missCount;
	private static short bestCombo;
	/**
	 * Run of consecutive cycles rated 0. It starts at -1, so the first such cycle makes it 0 and
	 * the on-screen counter appears from the second.
	 */
	private static short combo;
	/**
	 * Level's reaction thresholds in scaled milliseconds; classifySpeed reads entries 1 to 3.
	 */
	private short[] speedThresholds;
	private short[] holeOffsets;
	/**
	 * Length of each cycle in milliseconds; markers fade out over its last 150 ms.
	 */
	private int baseWait;
	private int doubleChance;
	private int spawnDelay;
	private int extraPenalty;
	private int extraChance;
	private int extraCount;
	private int maxHoleLevel;
	/**
	 * Sum of levels at round start (9 * maxHoleLevel), used as the divisor of the progress
	 * percentage.
	 */
	private int maxRemaining;
	/**
	 * Limit in milliseconds compared against playTime. In mode 4 it is set once in initGame, so
	 * elapsed time carries over from level to level.
	 */
	private int timeLimit;
	private int decoyChance;
	private int flashChance;
	private int maxThrows;
	/**
	 * Milliseconds taken back from elapsed time in mode 4 after a cycle rated 0.
	 */
	private int timeBonus;
	/**
	 * Elapsed play time in milliseconds, grown by each frame's delta, raised by extraPenalty when an
	 * extra hole is struck and lowered by timeBonus in mode 4. The timer shows timeLimit minus
	 * this.
	 */
	private int playTime;
	/**
	 * Game time at which the waiting state began, then the start of play; spawnExtra counts
	 * spawnDelay from it.
	 */
	private int lastTick;
	/**
	 * Hole bits (bit n is hole n) set by onKeyPressed; merged into pressedKeys each frame and
	 * cleared when a cycle is resolved.
	 */
	private int pendingKeys;
	private int pressedKeys;
	private int lastSeconds = -1;
	private int lastScore = -1;
	private int lastPercent = -1;
	private int bonusPoints;
	private int bonusTimer;
	/**
	 * Multiplier over 256 applied to reaction time: 256 normally, 200 when two targets are shown,
	 * so each press rates faster.
	 */
	private int timeScale;
	private int lastHole;
	private int remainingHits;
	/**
	 * Game time the current cycle started; drawBoard animates markers and effects from it.
	 */
	private int lastSpawnTime;
	private int centerX;
	private int centerY;
	private int spriteCount;
	/**
	 * Wall-clock milliseconds at cycle start; key events arrive between frames, so reaction time
	 * is measured against this.
	 */
	private int startTime;
	/**
	 * Time allowed for the current cycle. It starts at 0 so the first playing frame spawns at
	 * once, is set to baseWait on each spawn, and drops to 0 when every target key is pressed,
	 * which ends the cycle early.
	 */
	private int waitTime;
	private int comboTextY;
	private Sprite[] holeSprites = new Sprite[9];
	private Sprite boardSprite;
	private Sprite markSprite;
	private Sprite bonusSprite;
	private Sprite popSprite;
	private Sprite hammerSprite;
	private Sprite clockSprite;
	/**
	 * Pop character state: 0 hidden, 1 sliding in, 3 throwing, 2 sliding out.
	 */
	private int phase;
	/**
	 * Horizontal paint coordinate of the pop sprite, moved by slideStep between restX and maxX.
	 */
	private int slideX;
	private int startY;
	private int restX;
	private int minX;
	private int maxX;
	private int slideStep;
	private int throwCount;
	private int targetHole;
	/**
	 * Hammer flight progress in 256ths. A value of 256 means no flight; it climbs by 22 per frame
	 * and arrives after 12 frames.
	 */
	private int hammerProgress;
	private int fromX;
	private int fromY;
	private int drawX;
	private int drawY;
	private int holeX;
	private int holeY;
	private int hammerOffsetX;
	private int clockX;
	private int clockY;

	@Override
	public final void resetMenuFlags() {
		super.resetMenuFlags();
		Vibrator.play(1);
	}

	/**
	 * Lays out the status text and popup rows from the bottom of the screen before super.reset,
	 * then starts a fresh game.
	 */
	@Override
	public final void setupScreen() {
		GameScreen.textY = (ScreenMetrics.screenHeight - GMIDlet.images[2].getHeight() - 2 - GameScreen.textLineHeight);
		GameScreen.viewHeight = (ScreenMetrics.screenHeight);
		GameScreen.popupBaseY = (ScreenMetrics.screenHeight - 4 - FontUtil.getHeight(3));
		this.comboTextY = (GameScreen.popupBaseY - 2 - FontUtil.getHeight(4));
		GameScreen.effectMode = (1);
		super.setupScreen();
		this.initGame();
	}

	/**
	 * Drops the image reference that loadLevel took for the current level's board.
	 */
	@Override
	public final void onLoad() {
		final byte layer = GameScreen.holeBoard[GameScreen.selectedIndex];
		final int imageId = 7 + layer;
		Sprite.unload(imageId);
	}

	@Override
	public final void onTickStart() {
		this.drawBoard();
	}

	// Advances the current game state each frame.
	@Override
	public final void countFrame() {
		// playState 1 waits out the start delay, 2 plays, and 3 keeps the animations running after the
		// round; any other value only counts the frame.
		switch (GameScreen.playState) {
			case 1: {
				this.waitForStart();
				break;
			}
			case 2: {
				this.updatePlaying();
				break;
			}
			case 3: {
				this.updateFinished();
				break;
			}
			default: {
				break;
			}
		}
		super.countFrame();
	}

	@Override
	public final void onKeyPressed(final int key) {
		super.onKeyPressed(key);
		// Keys count only while playing; GameClock.lastAction and keyMask are read after the
		// superclass handler has run.
		if (GameScreen.playState == 2) {
			// digit keys 1-9 hit the nine holes directly
			if (key >= 49 && key <= 57) {
				final int hole = key - 49;
				this.pendingKeys |= 1 << hole;
				final int now = (int) System.currentTimeMillis();
				final int reaction = now - this.startTime;
				// Reaction time is scaled by timeScale/256. With two targets, 600 ms becomes 600 *
				// 200 >>> 8 = 468 before it is classified.
				final int scaled = this.timeScale * reaction >>> 8;
				PlayScreen.reactionClass[hole] = (byte) this.classifySpeed(scaled);
			}
			// Direction keys map onto the 3x3 grid: fire is centre hole 4, left hole 3, right hole
			// 5, up hole 1 and down hole 7. Holding a perpendicular direction also marks the
			// corner, so left with down held marks holes 3 and 6. These presses leave
			// reactionClass unchanged.
			switch (GameClock.lastAction) {
				case 1: {
					this.pendingKeys |= 0x10;
					break;
				}
				case 2: {
					this.pendingKeys |= 8;
					if ((GameClock.keyMask & 0x10) != 0) {
						this.pendingKeys |= 1;
					}
					if ((GameClock.keyMask & 0x20) != 0) {
						this.pendingKeys |= 0x40;
						return;
					}
					break;
				}
				case 3: {
					this.pendingKeys |= 0x20;
					if ((GameClock.keyMask & 0x10) != 0) {
						this.pendingKeys |= 4;
					}
					if ((GameClock.keyMask & 0x20) != 0) {
						this.pendingKeys |= 0x100;
						return;
					}
					break;
				}
				case 4: {
					this.pendingKeys |= 2;
					if ((GameClock.keyMask & 4) != 0) {
						this.pendingKeys |= 1;
					}
					if ((GameClock.keyMask & 8) != 0) {
						this.pendingKeys |= 4;
						return;
					}
					break;
				}
				case 5: {
					this.pendingKeys |= 0x80;
					if ((GameClock.keyMask & 4) != 0) {
						this.pendingKeys |= 0x40;
					}
					if ((GameClock.keyMask & 8) != 0) {
						this.pendingKeys |= 0x100;
						return;
					}
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Resets the whole run: the state goes to waiting, elapsed time and round tallies are cleared,
	 * and the screen's sprites are loaded; loadLevel then sets the per-level values.
	 */
	private void initGame() {
		GameScreen.showEntryLabel(0);
		GameScreen.playState = (1);
		this.playTime = (0);
		this.lastTick = GameClock.gameTime;
		// The clock sits in the top-right corner, aligned by its own bounds.
		final Sprite clock;
		(clock = GameScreen.activateSprite(2)).setState(0, 0);
		this.clockX = (ScreenMetrics.screenWidth - clock.getBoundRight());
		this.clockY = (0 - clock.getBoundTop());
		this.clockSprite = clock;
		this.bonusSprite = GameScreen.activateSprite(6);
		this.markSprite = GameScreen.activateSprite(4);
		final Sprite template = GameScreen.activateSprite(10);
		// Hole sprites start with their sequence done, so drawBoard skips them until a struck
		// extra restarts one.
		for (int i = 0; i < 9; ++i) {
			final Sprite sprite;
			(sprite = new Sprite(template)).sequenceDone = true;
			sprite.enabled = true;
			sprite.visible = true;
			this.holeSprites[i] = sprite;
		}
		this.slideStep = (4);
		this.popSprite = GameScreen.activateSprite(33);
		this.hammerSprite = GameScreen.activateSprite(13);
		this.hammerOffsetX = this.hammerSprite.getBoundLeft();
		final int popWidth = this.popSprite.getWidth();
		final int half = popWidth >> 1;
		// The pop sprite rests with its right bound at the left edge, fully off screen, and slides
		// in as far as half its width.
		this.restX = (-this.popSprite.getBoundRight());
		this.minX = this.restX;
		this.maxX = (1 * half);
		PlayScreen.bestCombo = 0;
		GameScreen.rating = 2;
		PlayScreen.missCount = 0;
		for (int j = 0; j < 6; ++j) {
			GameScreen.resultValues[j] = 0;
		}
		if (GameMenuScreen.gameMode == 4) {
			// Mode 4 gets one limit for the whole run, twice level 0's holeTimeLimit in seconds;
			// loadLevel leaves it alone in that mode.
			this.timeLimit = 2 * GameScreen.holeTimeLimit[0] * 1000;
		}
		this.loadLevel();
	}

	/**
	 * Reads the selected level's tuning from the GameScreen frame tables and refills the board.
	 * playTime is left untouched, so levels loaded from updateFinished keep the elapsed time.
	 */
	private void loadLevel() {
		this.speedThresholds = GameScreen.holeSpeedThresholds[GameScreen.selectedIndex];
		this.baseWait = GameScreen.holeCycleTime[GameScreen.selectedIndex];
		this.doubleChance = GameScreen.holeDoubleChance[GameScreen.selectedIndex];
		this.spawnDelay = GameScreen.holeExtraDelay[GameScreen.selectedIndex] * 1000;
		this.extraPenalty = GameScreen.holeExtraPenalty[GameScreen.selectedIndex] * 1000;
		this.extraChance = GameScreen.holeExtraChance[GameScreen.selectedIndex];
		this.extraCount = GameScreen.holeExtraCount[GameScreen.selectedIndex];
		this.maxHoleLevel = GameScreen.holeMaxLevel[GameScreen.selectedIndex];
		this.decoyChance = GameScreen.holeDecoyChance[GameScreen.selectedIndex];
		this.flashChance = GameScreen.holeFlashChance[GameScreen.selectedIndex];
		this.maxThrows = GameScreen.holeMaxThrows[GameScreen.selectedIndex];
		this.timeBonus = GameScreen.holeTimeBonus[GameScreen.selectedIndex] * 1000;
		if (GameMenuScreen.gameMode != 4) {
			this.timeLimit = GameScreen.holeTimeLimit[GameScreen.selectedIndex] * 1000;
			// Mode 1 has no effective limit; updatePlaying also skips its timeout check there.
			if (GameMenuScreen.gameMode == 1) {
				this.timeLimit = 1073741823;
			}
		}
		final byte layer = GameScreen.holeBoard[GameScreen.selectedIndex];
		final int imageId = 7 + layer;
		// The board image reference taken here is released in finishRound and in onLoad.
		Sprite.load(imageId);
		Sprite.commitLoads();
		this.boardSprite = GameScreen.activateSprite(7 + layer);
		this.holeOffsets = GameScreen.boardHoles[layer];
		this.centerX = (ScreenMetrics.screenWidth / 2);
		this.centerY = baseY;
		this.pressedKeys = (this.pendingKeys = 0);
		this.lastSpawnTime = GameClock.gameTime;
		// Every hole starts full, so the round needs 9 * maxHoleLevel hits, for example 27 for
		// level 3. maxHoleLevel must be 1..5 to fit holeWeights and keep maxRemaining nonzero.
		for (int i = 0; i < PlayScreen.holeLevel.length; ++i) {
			PlayScreen.holeTarget[i] = -1;
			PlayScreen.holeFlags[i] = 0;
			PlayScreen.holeLevel[i] = this.maxHoleLevel;
		}
		final int total;
		this.remainingHits = (total = 9 * this.maxHoleLevel);
		this.maxRemaining = total;
		PlayScreen.combo = -1;
		GameScreen.popupActive = false;
		this.clockSprite.setFrame(0, false);
		this.phase = 0;
		this.hammerProgress = 256;
		if (GameMenuScreen.gameMode == 1) {
			GameScreen.scrollOffset = 0;
		}
	}

	private void waitForStart() {
		// canExit decides when the pre-start delay is over; lastTick is then restamped so
		// spawnDelay counts from the start of play.
		if (this.canExit(this.lastTick)) {
			this.lastTick = GameClock.gameTime;
			this.startPlaying();
		}
	}

	private void startPlaying() {
		GameClock.lastAction = 0;
		GameScreen.playState = 2;
	}

	/**
	 * Runs every playing frame, and also every finished frame with playing false, where it only keeps
	 * the pop and hammer animations going. Within a cycle it scores struck extras; once waitTime
	 * passes it resolves the cycle, rates it and spawns the next one.
	 */
	private void updatePlaying() {
		final boolean playing;
		if (playing = (GameScreen.playState == 2)) {
			this.playTime += GameClock.elapsedDelta;
		}
		// The win is checked before the timeout, so a board emptied on the frame the time runs out
		// still wins.
		if (playing && this.remainingHits <= 0) {
			this.finishRound(3, 1, ScreenMetrics.commonStrings[34]);
			return;
		}
		if (playing && this.playTime > this.timeLimit && GameMenuScreen.gameMode != 1) {
			this.finishRound(3, 2, ScreenMetrics.commonStrings[35]);
			return;
		}
		// Keys build up over the whole cycle; both sets are cleared only at resolution.
		this.pressedKeys |= this.pendingKeys;
		final int elapsed;
		if ((elapsed = GameClock.gameTime - this.lastSpawnTime) < this.waitTime) {
			for (int i = 0; i < 9; ++i) {
				final int target = PlayScreen.holeTarget[i];
				final int flags = PlayScreen.holeFlags[i];
				// An extra hole struck during the cycle adds extraPenalty ms to elapsed time once,
				// with flag 0x10 blocking repeats, and restarts its hit sprite.
				if ((this.pressedKeys & 1 << target) != 0x0 && (flags & 0x4) != 0x0 && (flags & 0x10) == 0x0) {
					this.playTime += this.extraPenalty;
					this.holeSprites[i].setFrame(0, true);
					PlayScreen.holeFlags[i] |= 16;
				}
			}
		} else if (playing) {
			int worstRating = -1;
			int mistakeMade = 0;
			int bestHole = 0;
			int usedMask = 0;
			int k = 0;
			while (k < 9) {
				final int key;
				// usedMask collects every key that some hole expected this cycle.
				usedMask |= 1 << (key = PlayScreen.holeTarget[k]);
				final int flags = PlayScreen.holeFlags[k];
				final boolean pressed = (this.pressedKeys & 1 << key) != 0x0;
				// Targets and flags are cleared before the new flag 1 (hit) or 2 (miss) is set, so
				// these effects carry into the next cycle's drawing.
				PlayScreen.holeTarget[k] = -1;
				PlayScreen.holeFlags[k] = 0;
				if ((flags & 0x8) != 0x0) {
					if (pressed) {
						this.adjustHole(k, -1);
						PlayScreen.holeFlags[k] |= 1;
						final byte rating;
						// worstRating keeps the highest, that is slowest, rating of the cycle;
						// bestHole is where that hit landed and places the effect.
						if ((rating = PlayScreen.reactionClass[key]) > worstRating) {
							bestHole = k;
							worstRating = rating;
						}
					} else {
						// An unpressed target raises its hole and rates the cycle 4, the mistake
						// class; mistakeMade records that a mistake happened.
						mistakeMade = 1;
						this.adjustHole(k, 1);
						PlayScreen.holeFlags[k] |= 2;
						worstRating = Math.max(worstRating, 4);
					}
				}
				if ((flags & 0x4) != 0x0 && pressed) {
					mistakeMade = 1;
					++PlayScreen.missCount;
					++GameScreen.resultValues[4];
					worstRating = Math.max(worstRating, 4);
				}
				++k;
			}
			// The popup and tally show the worst rating. For example, hits rated 0 and 2 give 2,
			// and +5 is spawned at the slower hole.
			if (worstRating > -1) {
				this.showPopup(worstRating, 1000);
				++GameScreen.resultValues[worstRating];
				final int effectX = this.centerX + this.holeOffsets[2 * bestHole + 0];
				final int effectY = this.centerY + this.holeOffsets[2 * bestHole + 1];
				int bonus = 0;
				switch (worstRating) {
					case 0: {
						bonus = 20;
						break;
					}
					case 1: {
						bonus = 10;
						break;
					}
					case 2: {
						bonus = 5;
						break;
					}
					default: {
						break;
					}
				}
				if (bonus > 0) {
					this.spawnEffect(effectX, effectY, bonus);
				}
			}
			// Any pressed key that no hole expected counts as one more mistake for the cycle.
			if ((this.pressedKeys & ~usedMask) != 0x0) {
				mistakeMade = 1;
				++PlayScreen.missCount;
				++GameScreen.resultValues[4];
			}
			// Ratings of 1 and above end the combo after recording it; only a cycle rated 0
			// extends it.
			if (worstRating >= 1) {
				PlayScreen.bestCombo = (short) Math.max(PlayScreen.bestCombo, PlayScreen.combo);
				PlayScreen.combo = -1;
			} else if (worstRating > -1 && worstRating < 1) {
				++PlayScreen.combo;
				PlayScreen.bestCombo = (short) Math.max(PlayScreen.bestCombo, PlayScreen.combo);
			}
			// In mode 4 a cycle rated 0 takes timeBonus ms off elapsed time, never below zero,
			// and shows the seconds gained.
			if (GameMenuScreen.gameMode == 4 && worstRating == 0) {
				this.playTime = Math.max(0, this.playTime - this.timeBonus);
				this.showBonus(this.timeBonus);
			}
			this.pendingKeys = 0;
			this.pressedKeys = 0;
			// No new targets appear once every level is zero; the win check ends the round on the
			// next frame.
			if (this.remainingHits > 0) {
				this.lastSpawnTime = GameClock.gameTime;
				this.startTime = (int) System.currentTimeMillis();
				this.waitTime = this.baseWait;
				this.spawnExtra(this.chooseHoles());
			}
			// A cycle with a mistake brings in the pop character with flashChance percent odds,
			// but only if it is not already out.
			final int randomInRange = MathUtil.randomInt(0, 99);
			if (mistakeMade != 0 && this.phase == 0 && randomInRange < this.flashChance) {
				this.phase = 1;
				this.slideX = this.restX;
				this.startY = ScreenMetrics.screenHeight;
				this.popSprite.forcedFacing = 3;
				this.popSprite.setFrame(1, false);
			}
		}
		// Pop states: 1 slides right by slideStep until maxX and then starts throwing (3). State 3
		// throws on tick 6 of its sequence and repeats while playing until maxThrows throws.
		// State 2 slides back left until it passes minX, then hides.
		switch (this.phase) {
			case 1: {
				this.slideX = Math.min(this.slideX + this.slideStep, this.maxX);
				if (this.slideX == this.maxX) {
					this.phase = 3;
					this.popSprite.forcedFacing = 3;
					this.popSprite.setFrame(2, false);
				}
				this.throwCount = 0;
				break;
			}
			case 2: {
				this.slideX -= this.slideStep;
				if (this.slideX < this.minX) {
					this.phase = 0;
				}
				break;
			}
			case 3: {
				// Tick 6 of sequence 2 releases a hammer from the pop sprite's hand position
				// toward a weighted random hole.
				if (this.popSprite.ticks == 6) {
					this.targetHole = this.pickHoleIndex();
					this.hammerProgress = 0;
					this.fromX = this.slideX + this.popSprite.getBoundLeft() - this.hammerOffsetX;
					this.fromY = this.startY + this.popSprite.getBoundTop();
					this.holeX = this.centerX + this.holeOffsets[2 * this.targetHole + 0];
					this.holeY = this.centerY + this.holeOffsets[2 * this.targetHole + 1];
					this.hammerSprite.setFrame(0, false);
					++this.throwCount;
				}
				if (this.popSprite.sequenceDone) {
					if (playing && this.throwCount < this.maxThrows) {
						this.popSprite.setFrame(2, false);
						break;
					}
					this.phase = 2;
					this.popSprite.forcedFacing = 1;
					this.popSprite.setFrame(3, false);
				}
				break;
			}
			default: {
				break;
			}
		}
		// Hammer flight: hammerProgress rises by 22 per frame, clamped at 256, and the draw position is
		// interpolated between launch point and hole. On arrival during play, that hole gains a
		// level.
		if (this.hammerProgress != 256) {
			this.hammerProgress = Math.min(256, this.hammerProgress + 22);
			this.drawX = MathUtil.lerp(this.fromX, this.holeX, this.hammerProgress);
			this.drawY = MathUtil.lerp(this.fromY, this.holeY, this.hammerProgress);
			if (playing && this.hammerProgress == 256) {
				this.hammerSprite.setFrame(2, false);
				this.adjustHole(this.targetHole, 1);
			}
		}
	}

	/**
	 * Moves a hole's level by delta within 0..maxHoleLevel and changes remainingHits by the actual
	 * change, so a miss on a full hole or a hit on an empty one has no effect.
	 */
	private void adjustHole(final int which, final int delta) {
		final int old = PlayScreen.holeLevel[which];
		final int level = MathUtil.clamp(old + delta, 0, this.maxHoleLevel);
		PlayScreen.holeLevel[which] = level;
		this.remainingHits += level - old;
	}

	/**
	 * Sets up one cycle's targets and returns a bit mask of the holes and keys involved, which
	 * spawnExtra avoids.
	 */
	private int chooseHoles() {
		int main;
		// never pick the same hole twice in a row
		for (main = this.pickHoleIndex(); main == this.lastHole; main = this.pickHoleIndex()) {
		}
		this.lastHole = main;
		this.timeScale = 256;
		int target = main;
		final int decoyRoll;
		// Decoy: with decoyChance percent odds, the required key becomes any of the nine holes,
		// possibly the same one, while the marker still stands at main.
		if ((decoyRoll = MathUtil.randomInt(0, 99)) < this.decoyChance) {
			target = MathUtil.randomInt(0, 8);
		}
		PlayScreen.holeTarget[main] = target;
		PlayScreen.holeFlags[main] |= 8;
		int mask = 1 << main | 1 << target;
		final int doubleRoll;
		// Second target: with doubleChance percent odds, one more hole not already in the mask
		// requires its own key, and timeScale drops to 200 to ease the rating.
		if ((doubleRoll = MathUtil.randomInt(0, 99)) < this.doubleChance) {
			int second;
			do {
				second = MathUtil.randomInt(0, 8);
			} while ((1 << second & mask) != 0x0);
			PlayScreen.holeTarget[second] = second;
			PlayScreen.holeFlags[second] |= 8;
			mask |= 1 << second;
			this.timeScale = 200;
		}
		return mask;
	}

	/**
	 * Adds 1..extraCount extra holes outside mask, only after spawnDelay ms of play and with
	 * extraChance percent odds per cycle.
	 */
	private void spawnExtra(final int mask) {
		if (GameClock.gameTime - this.lastTick < this.spawnDelay) {
			return;
		}
		if (MathUtil.randomInt(0, 99) >= this.extraChance) {
			return;
		}
		int count = MathUtil.randomInt(1, this.extraCount);
		while (count > 0) {
			final int hole = this.pickHoleIndex();
			if ((1 << hole & mask) != 0x0) {
				continue;
			}
			PlayScreen.holeTarget[hole] = hole;
			PlayScreen.holeFlags[hole] |= 4;
			--count;
		}
	}

	/**
	 * Weighted pick where each hole weighs holeWeights at its level. Example: all levels 0 except
	 * hole 2 at 4 give a total of 28; a roll of 5 goes 4, 3, then -17 and returns 2. If no
	 * subtraction goes negative, the loop ends at 8.
	 */
	private int pickHoleIndex() {
		int total = 0;
		for (int i = 0; i < 9; ++i) {
			final int level = PlayScreen.holeLevel[i];
			total += PlayScreen.holeWeights[level];
		}
		int remaining;
		int i;
		for (remaining = MathUtil.randomInt(0, total), i = 0; i < 8; ++i) {
			final int level = PlayScreen.holeLevel[i];
			remaining -= PlayScreen.holeWeights[level];
			if (remaining < 0) {
				break;
			}
		}
		return i;
	}

	/**
	 * Ends the round: publishes the tallies, releases the board image and, if the pop character is
	 * out, sends it away before the result menu opens.
	 */
	public final void finishRound(final int state, final int result, final String message) {
		GameScreen.resetText();
		publishStats(result);
		Sprite.unload(7 + GameScreen.holeBoard[GameScreen.selectedIndex]);
		// Holds only for mode 4 with result 1, which moves to the next level in cyclic order and
		// shows no message.
		if ((GameMenuScreen.gameMode == 4 || GameMenuScreen.gameMode == 1) && result == 1 && GameMenuScreen.gameMode == 4) {
			GameScreen.selectedIndex = (GameScreen.selectedIndex + 1) % GameScreen.frameDurations.length;
		}
		String text = message;
		if ((GameMenuScreen.gameMode == 4 || GameMenuScreen.gameMode == 1) && result == 1 && GameMenuScreen.gameMode == 4) {
			text = null;
		}
		// The dialog box stays hidden while the pop character slides off; updateFinished enables
		// it again once phase reaches 0.
		if (this.phase != 0) {
			this.phase = 2;
			this.popSprite.forcedFacing = 1;
			this.popSprite.setFrame(3, false);
			GameScreen.dialogBox.enabled = false;
		}
		super.showMenu(state, result, text);
	}

	/**
	 * Points are 20 per tally-0 cycle, 10 per tally-1, 5 per tally-2 and 10 per best combo step.
	 * Example: 3, 2 and 0 with a combo of 2 gives 60 + 20 + 0 + 20 = 100.
	 */
	private static void computeScore() {
		GameScreen.score = 20 * GameScreen.resultValues[0] + 10 * GameScreen.resultValues[1] + 5 * GameScreen.resultValues[2] + 10 * PlayScreen.bestCombo;
	}

	/**
	 * Fills six result rows with labels and counts, leaving the counts as they were, and sets the
	 * rank in rating. The rank is 3 by default, 2 for a win with no mistakes, 1 when there were
	 * also no tally-2 or tally-3 cycles, and 0 when every cycle rated 0.
	 */
	private static void publishStats(final int result) {
		computeScore();
		final int excellent = GameScreen.resultValues[0];
		final int good = GameScreen.resultValues[1];
		final int fair = GameScreen.resultValues[2];
		final int slow = GameScreen.resultValues[3];
		final int mistakes = GameScreen.resultValues[4];
		GameScreen.resultCount = 6;
		GameScreen.resultTexts[0] = GameMenuScreen.uiStrings[8];
		GameScreen.resultValues[0] = excellent;
		GameScreen.resultTexts[1] = GameMenuScreen.uiStrings[9];
		GameScreen.resultValues[1] = good;
		GameScreen.resultTexts[2] = GameMenuScreen.uiStrings[10];
		GameScreen.resultValues[2] = fair;
		GameScreen.resultTexts[3] = GameMenuScreen.uiStrings[11];
		GameScreen.resultValues[3] = slow;
		GameScreen.resultTexts[4] = GameMenuScreen.uiStrings[12];
		GameScreen.resultValues[4] = mistakes;
		GameScreen.resultTexts[5] = GameMenuScreen.uiStrings[14];
		GameScreen.resultValues[5] = PlayScreen.bestCombo;
		GameScreen.rating = 3;
		if (result == 1 && mistakes == 0 && PlayScreen.missCount == 0) {
			GameScreen.rating = 2;
			if (slow == 0 && fair == 0) {
				GameScreen.rating = 1;
				if (good == 0) {
					GameScreen.rating = 0;
				}
			}
		}
	}

	/**
	 * Keeps the animations running and waits for the pop character to leave and the transition to
	 * finish. It then either restarts play directly (modes 4 and 1 with roundResult 1 on a non-fixed
	 * layout) or passes roundResult to setAction.
	 */
	private void updateFinished() {
		this.updatePlaying();
		if (this.phase != 0) {
			return;
		}
		GameScreen.dialogBox.enabled = true;
		if (!this.isTransitionDone(GameScreen.menuStartTick)) {
			return;
		}
		final boolean retry = (GameMenuScreen.gameMode == 4 || GameMenuScreen.gameMode == 1) && GameScreen.roundResult == 1;
		if (!ScreenMetrics.trialMode && retry) {
			this.loadLevel();
			this.startPlaying();
		} else {
			this.setAction(GameScreen.roundResult);
			publishStats(GameScreen.roundResult);
		}
	}

	/**
	 * Draws the board, one overlay per hole level with five variants per hole, then the markers,
	 * effects, combo counter, and the pop character with its hammer.
	 */
	private void drawBoard() {
		GameScreen.drawBackgroundBands();
		final Graphics graphics;
		(graphics = GMIDlet.graphics).setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		this.boardSprite.setState(0, 0);
		this.boardSprite.paint(this.centerX, this.centerY);
		for (int holeIndex = 0; holeIndex < 9; ++holeIndex) {
			final int level;
			if ((level = PlayScreen.holeLevel[holeIndex]) > 0) {
				this.boardSprite.setState(1, holeIndex * 5 + (level - 1));
				this.boardSprite.paint(this.centerX, this.centerY);
			}
		}
		final int elapsed = GameClock.gameTime - this.lastSpawnTime;
		final int activationDelay = this.baseWait - 150;
		int shownMask = 0;
		for (int holeIndex = 0; holeIndex < 9; ++holeIndex) {
			final int x = this.centerX + this.holeOffsets[2 * holeIndex + 0];
			final int y = this.centerY + this.holeOffsets[2 * holeIndex + 1];
			final int effectiveHole = PlayScreen.holeTarget[holeIndex];
			final int flags = PlayScreen.holeFlags[holeIndex];
			final int level = PlayScreen.holeLevel[holeIndex];
			final boolean pressed = (this.pressedKeys & 1 << effectiveHole) != 0x0;
			if ((flags & 0x8) != 0x0) {
				shownMask |= 1 << effectiveHole;
				int frame = 2;
				// Marker frames follow the cycle: 0-2 during the first 150 ms, 2 held, then 3-5
				// after baseWait - 150, and hidden from 6. Example: with baseWait 900, elapsed 820
				// gives 3 + 70 / 50 = 4.
				if (elapsed < 150) {
					frame = elapsed / 50;
				} else if (elapsed > activationDelay) {
					frame = 3 + (elapsed - activationDelay) / 50;
				}
				if (frame < 6) {
					if (!pressed) {
						// The variant follows the required key, not the hole the marker stands on,
						// so a decoy shows another hole's variant here.
						this.markSprite.setState(effectiveHole, frame);
						this.markSprite.paint(x, y);
					}
				}
			}
			if (!pressed && (flags & 0x4) != 0x0) {
				int frame = 2;
				if (elapsed < 150) {
					frame = elapsed / 50;
				} else if (elapsed > activationDelay) {
					frame = 3 + (elapsed - activationDelay) / 50;
				}
				if (frame < 6) {
					// Extra holes use marker variants offset by 9.
					this.markSprite.setState(effectiveHole + 9, frame);
					this.markSprite.paint(x, y);
				}
			}
			final Sprite sprite;
			if (!(sprite = this.holeSprites[holeIndex]).sequenceDone) {
				sprite.update();
				sprite.paint(x, y);
			}
			// The hit effect shows only while the hole still has levels, and the miss effect only
			// while it is below the maximum.
			if ((level > 0) & ((flags & 0x1) != 0x0)) {
				this.spriteCount = this.bonusSprite.getStepCount(0);
				final int frame;
				if ((frame = elapsed / 50) < this.spriteCount) {
					this.bonusSprite.setState(0, frame);
					this.bonusSprite.paint(x, y);
				}
			}
			if ((level < this.maxHoleLevel) & ((flags & 0x2) != 0x0)) {
				this.spriteCount = this.bonusSprite.getStepCount(1);
				final int frame;
				if ((frame = elapsed / 50) < this.spriteCount) {
					this.bonusSprite.setState(1, frame);
					this.bonusSprite.paint(x, y);
				}
			}
		}
		// When every shown target's key is pressed, waitTime drops to 0 and the next update
		// resolves the cycle early.
		if (shownMask != 0 && (shownMask & this.pressedKeys) == shownMask) {
			this.waitTime = 0;
		}
		if (GameScreen.playState == 2 && GameScreen.popupActive && PlayScreen.combo > 0) {
			final int digitWidth = FontUtil.charWidth(4, '0');
			final int labelWidth = FontUtil.getWidth(4, GameMenuScreen.uiStrings[13]);
			// Centres the label plus a number two digits wide, with a gap of one digit between
			// them.
			final int startX = (ScreenMetrics.screenWidth - labelWidth - 2 * digitWidth) / 2;
			FontUtil.drawString(4, GameMenuScreen.uiStrings[13], startX, this.comboTextY, 0);
			FontUtil.drawNumber(4, PlayScreen.combo, startX + (labelWidth + digitWidth), this.comboTextY, 0);
		}
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		this.drawEffects();
		if (this.phase != 0) {
			graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
			this.popSprite.update();
			this.popSprite.paint(this.slideX, this.startY);
			final int showHammer;
			// The hammer is drawn during flight and while its impact sequence 2 plays.
			if ((showHammer = ((this.hammerProgress < 256) ? 1 : 0) | ((this.hammerSprite.seqIndex == 2 && !this.hammerSprite.sequenceDone) ? 1 : 0)) != 0x0) {
				this.hammerSprite.update();
				this.hammerSprite.paint(this.drawX, this.drawY);
			}
		}
	}

	/**
	 * Draws the HUD unless a transition is running: remaining time with the clock, completion
	 * percent, live points and a brief +seconds bonus.
	 */
	@Override
	public final void drawBackground() {
		if (GameScreen.transitionState != 0) {
			return;
		}
		final int screenWidth = ScreenMetrics.screenWidth;
		final int screenHeight = ScreenMetrics.screenHeight;
		final int clipY = 0;
		final int clipX = 0;
		final Graphics graphics;
		(graphics = GMIDlet.graphics).setClip(clipX, clipY, screenWidth, screenHeight);
		final Image image = GMIDlet.images[8];
		final int glyphY = 0 + GameScreen.hudHeight - GameScreen.digitHeight - 2;
		if (GameMenuScreen.gameMode != 1) {
			// Remaining seconds are shown as M:SS with a single minute digit, so 125 gives 2:05;
			// under 10 s the clock switches to sequence 1.
			final int seconds = Math.max(0, (this.timeLimit - this.playTime) / 1000);
			if (GameScreen.playState == 2) {
				if (seconds < 10) {
					if (this.clockSprite.seqIndex != 1) {
						this.clockSprite.setFrame(1, false);
					}
				} else if (this.clockSprite.seqIndex != 0) {
					this.clockSprite.setFrame(0, false);
				}
				this.clockSprite.update();
			}
			this.drawHudBar(0);
			this.lastSeconds = seconds;
			GameScreen.charBuffer[0] = (char) (seconds / 60 % 10 + 48);
			GameScreen.charBuffer[1] = ':';
			GameScreen.charBuffer[2] = (char) (seconds % 60 / 10 + 48);
			GameScreen.charBuffer[3] = (char) (seconds % 60 % 10 + 48);
			final int textPosition = this.clockX - 4;
			GameScreen.drawGlyphs(image, "0123456789/%:+", GameScreen.charBuffer, 4, textPosition, glyphY, 8);
		}
		graphics.setClip(clipX, clipY, screenWidth, screenHeight);
		this.clockSprite.paint(this.clockX, this.clockY);
		// Completion percent: 27 in total with 18 left gives 100 - 1800 / 27 = 100 - 66 = 34.
		this.lastPercent = 100 - 100 * this.remainingHits / this.maxRemaining;
		int percentLength = MathUtil.writeDigits(this.lastPercent, 10, GameScreen.charBuffer, 0);
		GameScreen.charBuffer[percentLength++] = '%';
		final Image image2 = GMIDlet.images[7];
		final int textPosition2 = screenWidth / 2 + GameScreen.digitWidth;
		GameScreen.drawGlyphs(image2, "0123456789/%:+", GameScreen.charBuffer, percentLength, textPosition2, glyphY, 8);
		computeScore();
		this.lastScore = GameScreen.score;
		final int scoreLength = MathUtil.writeDigits(GameScreen.score, 10, GameScreen.charBuffer, 0);
		final Image image3 = GMIDlet.images[6];
		GameScreen.drawGlyphs(image3, "0123456789/%:+", GameScreen.charBuffer, scoreLength, 2, glyphY, 4);
		// The bonus text lasts for 10 draws after showBonus.
		if (this.bonusTimer > 0) {
			--this.bonusTimer;
			final Image image4 = GMIDlet.images[6];
			final int textPosition4 = screenWidth;
			final int bonusY = GameScreen.hudHeight;
			GameScreen.charBuffer[0] = '+';
			int bonusLength = 1;
			if (this.bonusPoints >= 10) {
				GameScreen.charBuffer[bonusLength++] = (char) (this.bonusPoints / 10 + 48);
			}
			GameScreen.charBuffer[bonusLength++] = (char) (this.bonusPoints % 10 + 48);
			GameScreen.drawGlyphs(image4, "0123456789/%:+", GameScreen.charBuffer, bonusLength, textPosition4, bonusY, 8);
		}
		super.drawBackground();
	}

	/**
	 * Keeps the amount in whole seconds for the +N text.
	 */
	private void showBonus(final int amount) {
		this.bonusPoints = amount / 1000;
		this.bonusTimer = 10;
	}

	/**
	 * Rates a scaled reaction time: below threshold 1 is 0, below 2 is 1, below 3 is 2, otherwise
	 * 3. These ratings index the tallies that computeScore weighs.
	 */
	private int classifySpeed(final int reaction) {
		if (reaction < this.speedThresholds[1]) {
			return 0;
		}
		if (reaction < this.speedThresholds[2]) {
			return 1;
		}
		if (reaction < this.speedThresholds[3]) {
			return 2;
		}
		return 3;
	}

	/**
	 * Handles codes from the shared index handler: 265 adds 4 to tally 0, 1284 ends the round with
	 * the same result and message as running out of time, 1286 empties every hole so the next
	 * update wins, and 2056 resets the text and scroll.
	 */
	@Override
	public final void onCheatCode(final int code) {
		switch (code) {
			case 265: {
				GameScreen.resultValues[0] += 4;
				return;
			}
			case 1284: {
				this.finishRound(3, 2, ScreenMetrics.commonStrings[35]);
				return;
			}
			case 1286: {
				for (int i = 0; i < PlayScreen.holeLevel.length; ++i) {
					PlayScreen.holeLevel[i] = 0;
				}
				this.remainingHits = 0;
				return;
			}
			case 2056: {
				GameScreen.resetText();
				GameScreen.scrollOffset = 0;
				break;
			}
			default: {
				break;
			}
		}
	}

	static {
		holeWeights = new int[]{1, 5, 8, 12, 20, 30};
		holeTarget = new int[9];
		holeFlags = new int[9];
		holeLevel = new int[9];
		reactionClass = new byte[9];
	}
}
