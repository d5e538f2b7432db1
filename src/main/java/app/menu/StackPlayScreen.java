package app.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StackPlayScreen extends GameScreen {
	/*
	 * Stack-building mode. A hook swings a block across the top of the screen;
	 * tapping drops the block onto the tower. A plane, a helicopter and a bird
	 * can take part in a round.
	 */

	private static final int GRAVITY = 80; // scaled by 1e6 in the fall formulas

	// Round statistics shown on the result screen.
	private static int perfectCount, goodCount, okCount, badCount, dropCount;
	private static int placedCount, failCount;
	private static int comboTextY; // y of the combo banner
	private static short maxCombo; // best combo of the round
	private static short comboCount; // current streak of clean drops

	// Per-level tuning values, taken from the level tables of GameScreen.
	private int tiltChance; // % chance of a tilted or rotated hook
	private int baseSpeed; // default hook speed
	private int slowSpeed; // swing speed
	private int fastSpeed; // swing speed of a tilted hook
	private int swingLimitPct; // horizontal swing range as % of the half screen width
	private int fallDriftBase; // horizontal drift of a dropped block
	private int fallSpeedBase; // initial falling speed
	private int swayPositions; // number of sway positions of the hook (always odd)
	private int swaySpeed; // sway speed of the hook
	private int flyLaunchSpeed; // =fallSpeedBase*3/2: initial speed of the flying piece
	private int timeLimit; // time limit in milliseconds
	private int targetHeight; // number of blocks needed to finish
	private short[] angleBands; // ratio breakpoints for perfect/good/ok/bad
	private int lookback; // blocks kept visible below the tip when scrolling
	private int swingWidthA, swingWidthB; // hook height range in blocks above the tip
	private int helicopterChance; // % chance of the helicopter
	private int planeSpeedBase; // plane horizontal speed
	private int planeChance; // % chance of the plane
	private int birdChance; // % chance of the bird
	private int splitChance; // % chance that a hit low on the tower topples from the hit block
	private int mergeChance; // % chance that an ok hit removes blocks down to an earlier ok hit
	private int dropChance; // % chance that a bad hit also removes the block below

	private int levelElapsed; // time played in this level
	private int introStart; // start time of the intro phase

	private Sprite timerSprite; // sprite 2: countdown clock
	private int timerX, timerY;
	private Sprite markerSprite; // sprite 17
	private int markerHeight;

	private Sprite birdSprite; // sprite 35
	private int birdSpawnTime;
	private int birdState; // 0=none, 1=flying, 2=hit, 3=leaving after a hit
	private int birdX, birdY, birdSpeed;

	private Sprite blockSprite; // sprite 12: the block carried by the hook
	private Sprite hookSprite; // sprite 11: the swinging hook
	private Sprite flyingPiece; // sprite 14: piece thrown off a tilted or rotated hook
	private Sprite towerSprite; // sprite 16: tower base
	private Sprite fallingBlock; // sprite 13: block in free fall
	private int flyX, flyY; // position of flyingPiece
	private int flyDriftX; // horizontal speed of flyingPiece
	private int flySpeed = 5; // initial vertical speed of flyingPiece
	private int flyStartX, flyStartY; // start point of flyingPiece
	private boolean hookRotated, hookTilted;

	private Sprite planeSprite; // sprite 36: plane that carries the block
	private int planeX, planeY, planeSpeed, planeOffset, planeWidth;
	private boolean planeActive;

	/*
	 * Helicopter states: 0=inactive, 1=approaching, 4=hovering, 2=leaving,
	 * 3=hit and falling.
	 */
	private Sprite helicopterSprite; // sprite 15
	private int helicopterX, helicopterY;
	private int helicopterStep = 4;
	private int helicopterState, helicopterTime, helicopterOffsetX, helicopterOffsetY;

	private int hookX, hookY, hookSpeed;
	private int hookTopY, hookLeftX, hookRightX, hookOffsetY;
	private int xLimitLeft, xLimitRight;
	private int hookProgress, hookStartX, hookStartY, hookEndX, hookEndY, hookDirection;
	private boolean hookVisible;

	private int fallingBlockX, fallingBlockY, fallStartTime;
	private int fallSpeedX, fallSpeedY; // falling block X/Y speed
	private int fallOriginX, fallOriginY; // drop point of fallingBlock
	private int elapsedTicks; // drives the sway of the hook
	private int swayFrameCount; // = blockSprite.getStepCount(0)
	private boolean swinging, falling, hookAttached;

	private int toppleStartTime; // start time of the topple animation
	private int droppedCount; // blocks marked as fallen
	private boolean toppling;

	private Sprite stackSprite; // sprite 41: tower blocks
	private int[] blockDamage = new int[100]; // angle band of each block, 100 = fallen
	private int[] stackX = new int[100]; // world X of each block
	private int[] stackY = new int[100]; // world Y of each block
	private int towerCenterX;
	private int towerBaseY;
	private int craneXPos, craneYPos;
	private int blockSize;
	private int lastStackFrame;
	private int scrollX, scrollY;
	private int tipScreenX, tipScreenY; // scroll target
	private int scrollShiftX;
	private int angleSum;
	private int lastHitTime;
	private int stackCount; // total number of blocks in the tower
	private boolean towerDamaged;
	private int bonusSeconds;
	private int bonusTimer;

	public final void resetMenuFlags() {
		super.resetMenuFlags();
		Vibrator.play(2);
	}

	public final void setupScreen() {
		textY = 4;
		viewHeight = ScreenMetrics.screenHeight;
		popupBaseY = ScreenMetrics.screenHeight / 2;
		comboTextY = popupBaseY - 2 - FontUtil.getHeight(4);
		effectMode = 1;
		super.setupScreen();
		initGame();
	}

	public final void onTickStart() {
		renderFrame();
	}

	public final void countFrame() {
		switch (playState) {
		case 4:
			waitForStart();
			break; // intro phase
		case 5:
			evolveGame2Play();
			break; // play
		case 6:
			evolveGame2Finished();
			break; // end of round
		default:
			break;
		}
		super.countFrame();
	}

	/**
	 * Resets the round statistics, loads the sprites of this mode and measures
	 * them.
	 */
	private void initGame() {
		showEntryLabel(1);
		playState = 4;
		levelElapsed = 0;
		introStart = GameClock.gameTime;
		maxCombo = 0;
		comboCount = -1;
		placedCount = 0;
		perfectCount = 0;
		goodCount = 0;
		okCount = 0;
		badCount = 0;
		dropCount = 0;
		failCount = 0;
		blockSprite = activateSprite(12);
		hookSprite = activateSprite(11);
		towerSprite = activateSprite(16);
		fallingBlock = activateSprite(13);
		flyingPiece = activateSprite(14);
		timerSprite = activateSprite(2);
		helicopterSprite = activateSprite(15);
		helicopterSprite.setState(0, 0);
		helicopterOffsetX = helicopterSprite.getBoundLeft();
		helicopterOffsetY = helicopterSprite.getBoundTop();
		markerSprite = activateSprite(17);
		markerSprite.getBoundLeft();
		markerHeight = 0 + markerSprite.getHeight();
		markerSprite.getBoundTop();
		birdSprite = activateSprite(35);
		stackSprite = activateSprite(41);
		stackSprite.visible = true;
		stackSprite.enabled = true;
		stackSprite.setState(0, 0);
		timerSprite.setState(0, 0);
		timerX = ScreenMetrics.screenWidth - timerSprite.getWidth();
		timerY = ScreenMetrics.screenHeight - timerSprite.getHeight();
		timerSprite.setFrame(0, false);
		elapsedTicks = 0;
		swayFrameCount = blockSprite.getStepCount(0);
		hookSprite.setState(0, 0);
		hookLeftX = -hookSprite.getBoundLeft();
		hookRightX = hookSprite.getWidth();
		hookSprite.getBoundTop();
		hookOffsetY = hookSprite.getHeight();
		hookTopY = hookOffsetY + 2 * blockSprite.getHeight();
		planeSprite = activateSprite(36);
		planeSprite.setState(0, 0);
		planeOffset = -planeSprite.getBoundLeft();
		planeWidth = planeSprite.getWidth();
		planeY = -planeSprite.getBoundTop();
		planeSprite.setFrame(0, false);
		loadLevel();
	}

	/**
	 * Loads the tuning values of the selected level and resets the tower.
	 */
	private void loadLevel() {
		targetHeight = towerGoal[selectedIndex] + 1;
		timeLimit = towerTimeLimit[selectedIndex] * 1000;
		slowSpeed = towerSwingSpeed[selectedIndex];
		baseSpeed = towerHookSpeed[selectedIndex];
		fastSpeed = 3 * towerSwingSpeed[selectedIndex] / 2;
		swingLimitPct = towerSwingLimit[selectedIndex];
		tiltChance = towerTiltChance[selectedIndex];
		helicopterChance = towerHelicopterChance[selectedIndex];
		fallDriftBase = towerFallDrift[selectedIndex];
		fallSpeedBase = towerFallSpeed[selectedIndex];
		swaySpeed = towerSwaySpeed[selectedIndex];
		flyLaunchSpeed = fallSpeedBase * 3 / 2;
		angleBands = towerAngleBands[selectedIndex];
		lookback = towerLookback[selectedIndex];
		swingWidthA = towerHookRangeA[selectedIndex];
		swingWidthB = towerHookRangeB[selectedIndex];
		planeSpeedBase = towerPlaneSpeed[selectedIndex];
		planeChance = towerPlaneChance[selectedIndex];
		birdChance = towerBirdChance[selectedIndex];
		splitChance = towerSplitChance[selectedIndex];
		mergeChance = towerMergeChance[selectedIndex];
		dropChance = towerDropChance[selectedIndex];
		swayPositions = 1 + 2 * towerSwayRange[selectedIndex];
		if (GameMenuScreen.gameMode == 1)
			timeLimit = 1073741823;
		if (GameMenuScreen.gameMode == 4)
			timeLimit = 2 * towerTimeLimit[0] * 1000;
		hookVisible = false;
		falling = false;
		hookAttached = false;
		towerCenterX = ScreenMetrics.screenWidth / 2;
		towerBaseY = -10;
		craneXPos = towerCenterX;
		craneYPos = towerBaseY + 20 + stackSprite.getHeight();
		blockSize = stackSprite.getHeight();
		lastStackFrame = stackSprite.getFrameCount() - 1;
		blockDamage[0] = 0;
		stackX[0] = craneXPos;
		stackY[0] = craneYPos;
		stackCount = 1;
		droppedCount = 0;
		toppling = false;
		towerDamaged = false;
		scrollX = 0;
		scrollY = 0;
		helicopterState = 0;
		birdSpawnTime = GameClock.gameTime;
		int centerX = ScreenMetrics.screenWidth / 2;
		xLimitLeft = centerX - swingLimitPct * (centerX - hookLeftX) / 100;
		xLimitRight = centerX + swingLimitPct * (centerX - hookRightX) / 100;
		if (GameMenuScreen.gameMode == 1)
			scrollOffset = 0;
	}

	// ===== Intro phase =====

	/**
	 * Waits for the intro to end, then starts the play phase.
	 */
	private void waitForStart() {
		if (canExit(introStart)) {
			introStart = GameClock.gameTime;
			startPlaying();
		}
	}

	/**
	 * Starts the play phase with a new block entering from the top.
	 */
	private void startPlaying() {
		GameClock.lastAction = 0;
		playState = 5;
		swinging = true;
		hookVisible = true;
		hookAttached = false;
		falling = false;
		hookSprite.setFrame(0, false);
		fallingBlock.setFrame(0, false);
		hookProgress = 0;
		hookSpeed = baseSpeed;
		hookStartX = ScreenMetrics.screenWidth / 2;
		hookStartY = -hookTopY;
		hookDirection = MathUtil.randomInt(0, 1) * 2 - 1;
		hookEndY = pickHookY();
		if (hookDirection > 0)
			hookEndX = xLimitRight;
		else
			hookEndX = xLimitLeft;
		hookX = hookStartX;
		hookY = hookStartY;
		hookRotated = false;
		hookTilted = false;
		blockSprite.mirrored = 0;
		hookSprite.mirrored = 0;
		stackCount = 1;
	}

	/**
	 * Picks a random hook y between swingWidthA and swingWidthB blocks above the
	 * top of the tower.
	 */
	private int pickHookY() {
		int clearance = 4 * blockSize + hookOffsetY;
		int baseTarget = ScreenMetrics.screenHeight - (stackY[stackCount - 1] - scrollY);
		int aboveRange = clearance + swingWidthA * 2 * blockSize;
		int belowRange = clearance + swingWidthB * 2 * blockSize;
		return MathUtil.randomInt(baseTarget - aboveRange, baseTarget - belowRange);
	}

	// ===== Play phase =====

	/**
	 * Per-frame play logic: time limit and goal checks, hook and plane movement,
	 * dropping on tap, scrolling, falling blocks, helicopter and bird.
	 */
	private void evolveGame2Play() {
		int sw = ScreenMetrics.screenWidth;
		int sh = ScreenMetrics.screenHeight;
		boolean playing = playState == 5;
		if (playing)
			levelElapsed += GameClock.elapsedDelta;
		// Enough standing blocks: the level is won.
		if (playing && stackCount - droppedCount >= targetHeight) {
			endRound(6, 1, ScreenMetrics.commonStrings[34]);
			return;
		}
		// Out of time, except in mode 1.
		if (playing && levelElapsed > timeLimit && GameMenuScreen.gameMode != 1) {
			endRound(6, 2, ScreenMetrics.commonStrings[35]);
			return;
		}
		if (planeActive) {
			planeX += planeSpeed;
			boolean offscreen = (planeSpeed > 0 && planeX > sw + planeOffset)
					|| (planeSpeed < 0 && planeX < -planeOffset);
			if (offscreen) {
				System.out.println("Game2.evolveGame2Play: AERO FINISHED");
				planeActive = false;
				if (playing) {
					// The block was dropped: bring the hook back; else the plane turns around.
					if (!swinging) {
						swinging = true;
						hookProgress = 0;
						hookSpeed = baseSpeed;
						hookStartX = sw / 2;
						hookStartY = -hookTopY;
						hookDirection = MathUtil.randomInt(0, 1) * 2 - 1;
						if (hookDirection > 0)
							hookEndX = xLimitRight;
						else
							hookEndX = xLimitLeft;
						hookEndY = pickHookY();
					} else {
						planeActive = true;
						if (planeSpeed < 0) {
							planeSpeed = -planeSpeed;
							planeX = -2 * planeWidth;
							planeSprite.forcedFacing = 1;
						} else {
							planeSpeed = -planeSpeed;
							planeX = sw + 2 * planeWidth;
							planeSprite.forcedFacing = 3;
						}
					}
				}
			}
		}
		/*
		 * hookProgress runs 0..256. At 256 a swinging hook turns around; a hook that
		 * has released its block starts again with a new block.
		 */
		else {
			hookProgress = Math.min(256, hookProgress + hookSpeed);
			hookX = MathUtil.lerp(hookStartX, hookEndX, hookProgress);
			hookY = MathUtil.lerp(hookStartY, hookEndY, hookProgress);
		}
		if (playing && hookProgress == 256) {
			if (swinging) {
				hookProgress = 0;
				if (hookTilted)
					hookSpeed = fastSpeed;
				else
					hookSpeed = slowSpeed;
				hookDirection = -hookDirection;
				hookStartX = hookEndX;
				hookStartY = hookEndY;
				if (hookDirection > 0)
					hookEndX = xLimitRight;
				else
					hookEndX = xLimitLeft;
				hookEndY = pickHookY();
			} else {
				swinging = true;
				GameClock.lastAction = 0;
				hookProgress = 0;
				hookSpeed = baseSpeed;
				hookDirection = MathUtil.randomInt(0, 1) * 2 - 1;
				hookStartX = sw / 2;
				hookStartY = -hookTopY;
				if (hookDirection > 0)
					hookEndX = xLimitRight;
				else
					hookEndX = xLimitLeft;
				hookEndY = pickHookY();
				if (helicopterState == 0 && birdState == 0 && stackCount >= 5) {
					int roll = MathUtil.randomInt(0, 99);
					int helicopterElapsed = GameClock.gameTime - helicopterTime;
					if (helicopterElapsed > 10000 && roll < helicopterChance) {
						helicopterState = 1;
						helicopterSprite.setState(0, 0);
						helicopterX = sw - helicopterSprite.getBoundLeft();
						helicopterY = sh - 3 * blockSize - helicopterOffsetY;
						helicopterSprite.forcedFacing = 1;
						helicopterSprite.setFrame(0, false);
						birdSpawnTime = GameClock.gameTime;
					}
				}
				if (helicopterState == 0 && birdState == 0 && stackCount >= 5) {
					int birdElapsed = GameClock.gameTime - birdSpawnTime;
					if (birdElapsed > 10000) {
						int birdRoll = MathUtil.randomInt(0, 99);
						if (birdRoll < birdChance) {
							birdState = 1;
							birdSprite.forcedFacing = 3;
							birdSprite.setState(0, 0);
							birdX = birdSprite.getBoundLeft();
							birdY = sh / 2 - birdSprite.getBoundTop();
							birdSpawnTime = GameClock.gameTime;
							birdSprite.setFrame(0, false);
							birdSpeed = 6;
							if ((birdRoll & 1) != 0) {
								birdX = sw - birdSprite.getBoundLeft();
								birdSpeed = -6;
								birdSprite.forcedFacing = 1;
							}
						}
					}
				}
				int planeRoll = MathUtil.randomInt(0, 99);
				planeActive = helicopterState == 1 || birdState == 1 || planeRoll < planeChance;
				if (planeActive) {
					planeSpeed = planeSpeedBase;
					if (birdState == 1 || (planeRoll & 1) == 0) {
						planeX = -2 * planeWidth;
						planeSprite.forcedFacing = 1;
					} else {
						planeSpeed = -planeSpeed;
						planeX = sw + 2 * planeWidth;
						planeSprite.forcedFacing = 3;
					}
				} else {
					hookSprite.setFrame(towerDamaged ? 2 : 1, false);
				}
				hookRotated = false;
				hookTilted = false;
				int tiltRoll = MathUtil.randomInt(0, 99);
				if (!hookAttached && tiltRoll < tiltChance) {
					if (planeActive || (tiltRoll & 1) != 0) {
						if (swayPositions != 1)
							hookRotated = true;
					} else {
						hookTilted = true;
						hookSpeed = fastSpeed;
					}
				}
				blockSprite.mirrored = hookRotated ? 1 : 0;
				hookSprite.mirrored = hookTilted ? 1 : 0;
			}
		}
		if (toppling) {
			int toppleElapsed = GameClock.gameTime - toppleStartTime;
			if (toppleElapsed > 1000) {
				toppling = false;
				for (int i = stackCount - 1; i >= 0 && blockDamage[i] == 100; i--)
					stackCount--;
				droppedCount = 0;
			}
		}
		boolean releaseReady = !falling & !hookAttached & !toppling;
		// only while playing: the fire that closes the result dialog drops no block
		if (playing && swinging && releaseReady) {
			int key = GameClock.lastAction;
			GameClock.lastAction = 0;
			if (key == 1) {
				int attachStartX = hookX;
				int attachStartY = hookY + hookOffsetY;
				if (planeActive) {
					attachStartX = planeX;
					attachStartY = planeY;
				}
				int dropX = attachStartX + blockSprite.getBoundLeft() + blockSize;
				int dropY = attachStartY + blockSprite.getBoundTop() + blockSize;
				if (dropX >= 0 && dropX <= sw && dropY >= 0 && dropY <= sh) {
					placedCount++;
					swinging = false;
					hookAttached = false;
					falling = true;
					fallingBlock.setFrame(0, false);
					fallStartTime = GameClock.gameTime;
					fallSpeedY = fallSpeedBase;
					fallOriginX = dropX;
					fallOriginY = dropY;
					fallSpeedX = 0;
					if (swayPositions != 1) {
						// Drift direction follows the current sway direction of the block.
						fallSpeedX = fallDriftBase;
						int currentAnimPos = swaySpeed * elapsedTicks / 100;
						int swayDirection = currentAnimPos / swayPositions;
						swayDirection &= 1;
						if (swayDirection != 0)
							fallSpeedX = -fallSpeedX;
					}
					hookProgress = 0;
					hookSpeed = baseSpeed;
					hookStartX = hookX;
					hookStartY = hookY;
					hookEndX = sw / 2;
					hookEndY = -hookTopY;
					if (hookRotated || hookTilted) {
						hookAttached = true;
						if (hookRotated) {
							hookRotated = false;
							blockSprite.mirrored = 0;
							flyStartX = attachStartX;
							flyStartY = attachStartY;
						} else {
							hookTilted = false;
							hookSprite.mirrored = 0;
							flyStartX = hookX + 19;
							flyStartY = hookY + 19;
						}
						flyingPiece.setFrame(0, false);
						flyDriftX = -fallSpeedX / 2;
						flySpeed = flyLaunchSpeed;
					}
				}
			}
		}
		int index = stackCount - droppedCount - 1;
		int scrollIndex = stackCount - droppedCount - 1 - lookback;
		if (scrollIndex < 0) {
			tipScreenX = stackX[index] - sw / 2;
			tipScreenY = 0;
		} else {
			tipScreenX = stackX[index] - sw / 2;
			tipScreenY = stackY[scrollIndex];
		}
		int scrollDeltaX = MathUtil.clamp(tipScreenX - scrollX, -1, 1);
		int scrollDeltaY = MathUtil.clamp(tipScreenY - scrollY, -4, 4);
		scrollX += scrollDeltaX;
		scrollY += scrollDeltaY;
		updateFalling();
		// A falling block that hits the helicopter knocks it down.
		if (falling && helicopterState != 0 && helicopterState != 3) {
			boolean collision = Sprite.collides(helicopterSprite, helicopterX, helicopterY, fallingBlock, fallingBlockX, fallingBlockY);
			if (collision) {
				helicopterSprite.forcedFacing = 1;
				helicopterSprite.setFrame(2, false);
				fallingBlock.setFrame(2, false);
				if (helicopterState != 2)
					showPopup(0, 1000);
				helicopterState = 3;
			}
		}
		switch (helicopterState) {
		case 1: {
			int stopX = sw / 2 + blockSize - helicopterOffsetX;
			helicopterX = Math.max(helicopterX - helicopterStep, stopX);
			if (helicopterX == stopX) {
				helicopterState = 4;
				helicopterSprite.forcedFacing = 1;
				helicopterSprite.setFrame(1, false);
				helicopterTime = GameClock.gameTime;
			}
			break;
		}
		case 2:
			helicopterY -= helicopterStep;
			helicopterX += helicopterStep;
			if (helicopterX > sw) {
				helicopterState = 0;
				helicopterTime = GameClock.gameTime;
			}
			break;
		case 3:
			helicopterY += helicopterStep;
			if (helicopterY > sh) {
				helicopterState = 0;
				helicopterTime = GameClock.gameTime;
			}
			break;
		case 4: {
			int hoverTime = GameClock.gameTime - helicopterTime;
			if (hoverTime > 10000 || stackCount < 5) {
				helicopterState = 2;
				helicopterSprite.forcedFacing = 1;
				helicopterSprite.setFrame(0, false);
				// Hovering too long knocks off the top blocks.
				if (hoverTime > 10000) {
					int topIdx = Math.max(stackCount - 3, 1);
					int bottomIdx = stackCount - 1;
					markFallen(topIdx, bottomIdx);
				}
			}
			break;
		}
		default:
			break;
		}
		// Bird: hitting it with a falling block gives 20 seconds back.
		switch (birdState) {
		case 1: {
			boolean birdCollision = falling && Sprite.collides(birdSprite, birdX, birdY, fallingBlock, fallingBlockX, fallingBlockY);
			if (birdCollision) {
				birdSpawnTime = GameClock.gameTime;
				birdState = 2;
				birdSprite.setFrame(1, false);
				fallingBlock.setFrame(2, false);
				levelElapsed = Math.max(0, levelElapsed - 20000);
				showBonus(20000);
				return;
			}
			int birdLimit = -birdSprite.getBoundLeft();
			birdX += birdSpeed;
			boolean birdLeft = (birdSpeed > 0 && birdX > sw + birdLimit) || (birdSpeed < 0 && birdX < -birdLimit);
			if (birdLeft) {
				birdState = 0;
				birdSpawnTime = GameClock.gameTime;
				return;
			}
			break;
		}
		case 2:
			if (birdSprite.sequenceDone) {
				birdState = 3;
				birdSprite.setFrame(2, false);
				return;
			}
			break;
		case 3: {
			int birdLimitAfterHit = -birdSprite.getBoundLeft();
			birdX += birdSpeed;
			birdY -= Math.abs(birdSpeed);
			boolean birdLeftAfterHit = (birdSpeed > 0 && birdX > sw + birdLimitAfterHit) || (birdSpeed < 0 && birdX < -birdLimitAfterHit);
			if (birdLeftAfterHit) {
				birdState = 0;
				birdSpawnTime = GameClock.gameTime;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Marks the blocks from {@code topIdx} to {@code bottomIdx} as fallen (damage
	 * 100) and starts the topple animation.
	 */
	private void markFallen(int topIdx, int bottomIdx) {
		toppleStartTime = GameClock.gameTime;
		toppling = true;
		failCount++;
		for (int i = topIdx; i <= bottomIdx; i++) {
			blockDamage[i] = 100;
			droppedCount++;
		}
	}

	// ===== Falling block step =====

	/**
	 * Sways the hook, moves the flying piece and the falling block, and checks the
	 * falling block against the tower.
	 * <p>
	 * On a hit the block is added to the tower, scored by its angle band, and may
	 * knock blocks off the tower.
	 */
	private void updateFalling() {
		elapsedTicks++;
		if (hookRotated)
			elapsedTicks++;
		int swayFrame = swayFrameCount / 2;
		if (swayPositions != 1) {
			int animPos = swaySpeed * elapsedTicks / 100;
			int dir = animPos / swayPositions;
			int pos = animPos % swayPositions;
			if ((dir & 1) != 0)
				pos = swayPositions - pos - 1;
			swayFrame = pos - swayPositions / 2 + swayFrameCount / 2;
		}
		blockSprite.setState(swinging ? 0 : 1, swayFrame);
		if (hookAttached) {
			int flyTime = GameClock.gameTime - fallStartTime;
			if (flyingPiece.seqIndex == 0 && flyingPiece.sequenceDone)
				flyingPiece.setFrame(1, false);
			int horizontal = flyDriftX * flyTime / 3000;
			flyX = flyStartX + horizontal;
			int vertical = flySpeed * flyTime / 1000;
			int verticalAccel = GRAVITY * flyTime * flyTime / 1000000;
			flyY = flyStartY + vertical + verticalAccel;
			if (flyY > ScreenMetrics.screenHeight)
				hookAttached = false;
		}
		if (falling) {
			int fallTime = GameClock.gameTime - fallStartTime;
			if (fallingBlock.seqIndex != 0) {
				if (fallingBlock.sequenceDone)
					falling = false;
				return;
			}
			int horizontal = fallSpeedX * fallTime / 3000;
			fallingBlockX = fallOriginX + horizontal;
			int vertical = fallSpeedY * fallTime / 1000;
			int verticalAccel = GRAVITY * fallTime * fallTime / 1000000;
			fallingBlockY = fallOriginY + vertical + verticalAccel;
			if (fallingBlockY > ScreenMetrics.screenHeight) {
				fallingBlock.setFrame(1, false);
				fallingBlockY = ScreenMetrics.screenHeight - fallingBlock.getHeight();
				dropCount++;
				showPopup(4, 1000);
				maxCombo = (short) Math.max(maxCombo, comboCount);
				comboCount = -1;
				return;
			}
			int height = ScreenMetrics.screenHeight;
			for (int i = stackCount - 1; i >= 0; i--) {
				int px = stackX[i] - (scrollX + scrollShiftX);
				int py = height - (stackY[i] - scrollY);
				if (py - blockSize >= ScreenMetrics.screenHeight)
					return;
				boolean collision = withinRadius(px, py, fallingBlockX, fallingBlockY, blockSize);
				if (collision) {
					lastHitTime = GameClock.gameTime;
					int band = calcAngleBand(px, py, fallingBlockX, fallingBlockY, blockSize);
					int angle = Math.abs(band);
					angleSum += band;
					recordBlock(stackCount, band, px, py, fallingBlockX, fallingBlockY, blockSize);
					stackCount++;
					fallingBlock.setFrame(2, false);
					// Landing on a fallen block counts as bad.
					if (blockDamage[i] == 100)
						angle = 3;
					switch (angle) {
					case 0:
						if (GameMenuScreen.gameMode == 4) {
							levelElapsed = Math.max(0, levelElapsed - 10000);
							showBonus(10000);
						}
						perfectCount++;
						showPopup(0, 1000);
						spawnEffect(fallingBlockX, fallingBlockY, 20);
						break;
					case 1:
						goodCount++;
						showPopup(1, 1000);
						spawnEffect(fallingBlockX, fallingBlockY, 10);
						break;
					case 2:
						okCount++;
						showPopup(2, 1000);
						spawnEffect(fallingBlockX, fallingBlockY, 5);
						break;
					default:
						badCount++;
						showPopup(3, 1000);
						break;
					}
					int roll = MathUtil.randomInt(0, 99);
					if (i < stackCount - 2) {
						// Hit below the top of the tower.
						towerDamaged = true;
						if (roll < splitChance) {
							markFallen(Math.max(i, 1), stackCount - 1);
						} else {
							markFallen(stackCount - 1, stackCount - 1);
						}
					} else if (angle == 3) {
						towerDamaged = true;
						toppleStartTime = GameClock.gameTime;
						toppling = true;
						failCount++;
						if (roll < dropChance && i != 0) {
							angleSum -= blockDamage[i];
							blockDamage[i] = 100;
							droppedCount++;
						}
						angleSum -= blockDamage[i + 1];
						blockDamage[i + 1] = 100;
						droppedCount++;
					} else if (roll < mergeChance && angle == 2) {
						towerDamaged = true;
						for (int index = Math.max(1, i - 3); index <= i; index++) {
							int absDamage = Math.abs(blockDamage[index]);
							if (absDamage == 2) {
								toppleStartTime = GameClock.gameTime;
								toppling = true;
								failCount++;
								angleSum -= blockDamage[i + 1];
								blockDamage[i + 1] = 100;
								droppedCount++;
								while (index <= i) {
									angleSum -= blockDamage[index];
									blockDamage[index] = 100;
									index++;
									droppedCount++;
								}
								break;
							}
						}
					}
					if (toppling) {
						maxCombo = (short) Math.max(maxCombo, comboCount);
						comboCount = -1;
						return;
					}
					comboCount++;
					maxCombo = (short) Math.max(maxCombo, comboCount);
					if (comboCount > 0)
						return;
					return;
				}
			}
		}
	}

	// ===== End of round =====

	/**
	 * Ends the round: publishes the statistics, sends the hook back to the top
	 * and shows the result menu. In mode 4 a won round moves on to the next
	 * level.
	 */
	public final void endRound(int state, int reason, String message) {
		resetText();
		publishStats(reason);
		if (planeActive) {
			hookProgress = 256;
			hookX = ScreenMetrics.screenWidth / 2;
			hookY = -hookTopY;
		} else {
			hookProgress = 0;
		}
		hookSpeed = baseSpeed;
		hookStartX = hookX;
		hookStartY = hookY;
		hookEndX = ScreenMetrics.screenWidth / 2;
		hookEndY = -hookTopY;
		if ((GameMenuScreen.gameMode == 4 || GameMenuScreen.gameMode == 1) && reason == 1) {
			if (GameMenuScreen.gameMode == 4) {
				selectedIndex = (selectedIndex + 1) % layerId.length;
				message = null;
			}
		}
		if (helicopterState != 0) {
			helicopterState = 2;
			helicopterSprite.forcedFacing = 1;
			helicopterSprite.setFrame(0, false);
		}
		dialogBox.visible = false;
		super.showMenu(state, reason, message);
	}

	private static void computeScore() {
		score = 10 * goodCount + 20 * perfectCount + 5 * okCount + 10 * maxCombo;
	}

	/**
	 * Publishes the round statistics and the rating (0 = best) for the result
	 * screen.
	 */
	private static void publishStats(int reason) {
		computeScore();
		resultCount = 6;
		resultTexts[0] = GameMenuScreen.uiStrings[8];
		resultValues[0] = perfectCount;
		resultTexts[1] = GameMenuScreen.uiStrings[9];
		resultValues[1] = goodCount;
		resultTexts[2] = GameMenuScreen.uiStrings[10];
		resultValues[2] = okCount;
		resultTexts[3] = GameMenuScreen.uiStrings[11];
		resultValues[3] = badCount;
		resultTexts[4] = GameMenuScreen.uiStrings[12];
		resultValues[4] = dropCount;
		resultTexts[5] = GameMenuScreen.uiStrings[14];
		resultValues[5] = maxCombo;
		rating = 3;
		if (reason == 1 && dropCount == 0) {
			rating = 2;
			if (failCount == 0) {
				rating = 1;
				if (okCount == 0 && badCount == 0)
					rating = 0;
			}
		}
	}

	/**
	 * End-of-round state: keeps the scene running until the hook is back and the
	 * helicopter is gone, then waits for the menu. In modes 1 and 4 a won round
	 * restarts directly unless trialMode is set.
	 */
	private void evolveGame2Finished() {
		evolveGame2Play();
		if (!planeActive && hookProgress == 256 && helicopterState == 0) {
			dialogBox.visible = true;
			if (!isTransitionDone(menuStartTick))
				return;
			boolean retry = GameMenuScreen.gameMode == 4 || GameMenuScreen.gameMode == 1;
			if (roundResult == 1) {
				if (!ScreenMetrics.trialMode && retry) {
					loadLevel();
					startPlaying();
					return;
				}
				setAction(roundResult);
				publishStats(roundResult);
			} else {
				setAction(roundResult);
				publishStats(roundResult);
			}
		}
	}

	// ===== Collision math =====

	/**
	 * Returns whether two points are at most {@code 2 * size} apart, comparing
	 * squared distances.
	 */
	private boolean withinRadius(int ax, int ay, int bx, int by, int size) {
		int dx = Math.abs(bx - ax);
		int dy = Math.abs(by - ay);
		int dist2 = dx * dx + dy * dy;
		return dist2 <= 4 * size * size;
	}

	/**
	 * Maps a hit position to an angle band:
	 * 
	 * <pre>
	 *   ratio = 256 * dx^2 / (dx^2 + dy^2)
	 *   the first band i with ratio < angleBands[i] wins.
	 * </pre>
	 * 
	 * The band is negative for hits left of the block, and angleBands.length if
	 * no band matches.
	 */
	private int calcAngleBand(int ax, int ay, int bx, int by, int size) {
		int dx = bx - ax;
		int dy = by - ay;
		int dist2 = dx * dx + dy * dy;
		int ratio = 256 * dx * dx / dist2;
		for (int i = 0; i < angleBands.length; i++) {
			if (ratio < angleBands[i])
				return dx >= 0 ? i : -i;
		}
		return angleBands.length;
	}

	/**
	 * Stores a block at {@code idx}, moved along the hit direction so that it
	 * touches the block it landed on, in world coordinates.
	 */
	private void recordBlock(int idx, int state, int ax, int ay, int bx, int by, int size) {
		int dx = bx - ax;
		int dy = by - ay;
		int doubleSize = 2 * size;
		int dist = MathUtil.sqrt(dx * dx + dy * dy);
		int offset = doubleSize - dist;
		offset -= 2;
		bx += dx * offset / dist;
		by += dy * offset / dist;
		int stackWorldX = bx + (scrollX + scrollShiftX);
		int stackWorldY = ScreenMetrics.screenHeight + scrollY - by;
		blockDamage[idx] = state;
		stackX[idx] = stackWorldX;
		stackY[idx] = stackWorldY;
	}

	// ===== Cheat codes =====

	/**
	 * Handles cheat codes:
	 * <ul>
	 * <li>265 = four more perfect drops.
	 * <li>1284 = end the round as lost.
	 * <li>1286 = fill the tower up to targetHeight.
	 * <li>2056 = reset the text and scrollOffset.
	 * </ul>
	 */
	public final void onCheatCode(int value) {
		switch (value) {
		case 1286:
			for (int neededBlocks = stackCount; neededBlocks < targetHeight; neededBlocks++) {
				blockDamage[stackCount] = 0;
				stackX[stackCount] = stackX[stackCount - 1];
				stackY[stackCount] = stackY[stackCount - 1] + 2 * blockSize - 2;
				stackCount++;
			}
			break;
		case 265:
			perfectCount += 4;
			break;
		case 1284:
			endRound(6, 2, ScreenMetrics.commonStrings[35]);
			break;
		case 2056:
			resetText();
			scrollOffset = 0;
			break;
		default:
			break;
		}
	}

	// ===== Rendering =====

	/**
	 * Draws the scene: background, tower, bird, helicopter, flying piece, falling
	 * block, the hook or plane with its block, and the combo banner.
	 */
	private void renderFrame() {
		Graphics g = GMIDlet.graphics;
		int width = ScreenMetrics.screenWidth;
		int height = ScreenMetrics.screenHeight;
		g.setClip(0, 0, width, height);
		drawBackgroundBands();
		drawStack();
		if (birdState != 0) {
			birdSprite.update();
			birdSprite.paint(birdX, birdY);
		}
		if (helicopterState != 0) {
			helicopterSprite.update();
			helicopterSprite.paint(helicopterX, helicopterY);
		}
		if (hookAttached) {
			flyingPiece.update();
			flyingPiece.paint(flyX, flyY);
		}
		if (falling) {
			fallingBlock.update();
			fallingBlock.paint(fallingBlockX, fallingBlockY);
		}
		if (hookVisible) {
			blockSprite.mirrored = hookRotated ? 1 : 0;
			if (planeActive) {
				planeSprite.update();
				planeSprite.paint(planeX, planeY);
				int blockX = planeX;
				int blockY = planeY;
				blockSprite.paint(blockX, blockY);
			} else {
				hookSprite.mirrored = hookTilted ? 1 : 0;
				hookSprite.update();
				hookSprite.paint(hookX, hookY);
				int blockX = hookX;
				int blockY = hookY + hookOffsetY;
				blockSprite.paint(blockX, blockY);
			}
		}
		if (popupActive && comboCount > 0) {
			g.setClip(0, 0, width, height);
			int digitWidth = FontUtil.charWidth(4, '0');
			int labelWidth = FontUtil.getWidth(4, GameMenuScreen.uiStrings[13]);
			int baseX = (width - labelWidth - 2 * digitWidth) / 2;
			FontUtil.drawString(4, GameMenuScreen.uiStrings[13], baseX, comboTextY, 0);
			FontUtil.drawNumber(4, comboCount, baseX + (labelWidth + digitWidth), comboTextY, 0);
		}
		g.setClip(0, 0, width, height);
		drawEffects();
	}

	/**
	 * Draws the tower base and the blocks from the top down, stopping at the
	 * first block below the screen. Fallen blocks play sequence 3 once; the
	 * block that completes the tower uses sequence 6.
	 */
	private void drawStack() {
		Graphics g = GMIDlet.graphics;
		int width = ScreenMetrics.screenWidth;
		int height = ScreenMetrics.screenHeight;
		g.setClip(0, 0, width, height);
		int towerX = towerCenterX - (scrollX + scrollShiftX);
		int towerY = height - (towerBaseY - scrollY);
		towerSprite.setState(0, 0);
		towerSprite.paint(towerX, towerY);
		int sinceTopple = GameClock.gameTime - toppleStartTime;
		for (int i = stackCount - 1; i >= 0; i--) {
			int px = stackX[i] - (scrollX + scrollShiftX);
			int py = height - (stackY[i] - scrollY);
			if (py - blockSize >= ScreenMetrics.screenHeight)
				return;
			if (blockDamage[i] == 100) {
				int seqLen = stackSprite.getStepCount(3);
				int frame = sinceTopple / 100;
				if (frame < seqLen) {
					stackSprite.setState(3, frame);
					stackSprite.paint(px, py);
				}
			} else {
				if (targetHeight - stackCount == 0 && i == stackCount - 1) {
					stackSprite.setState(6, 0);
				} else {
					stackSprite.setState(5, 0);
				}
				stackSprite.paint(px, py);
			}
		}
	}

	// ===== HUD =====

	/**
	 * Draws the bottom HUD: the time left (except in mode 1) with the clock
	 * sprite, the blocks still needed, the score and a "+N" bonus popup.
	 */
	public final void drawBackground() {
		if (transitionState != 0)
			return;
		int width = ScreenMetrics.screenWidth;
		int height = ScreenMetrics.screenHeight;
		int panelY = height - hudHeight;
		drawHudBar(panelY);
		Graphics g = GMIDlet.graphics;
		g.setClip(0, 0, width, height);
		Image img = GMIDlet.images[8];
		int baseY = panelY + hudHeight - digitHeight - 2;
		if (GameMenuScreen.gameMode != 1) {
			int timeLeft = Math.max(0, (timeLimit - levelElapsed) / 1000);
			if (playState == 5) {
				boolean danger = timeLeft < 10;
				if (danger) {
					if (timerSprite.seqIndex != 1)
						timerSprite.setFrame(1, false);
				} else {
					if (timerSprite.seqIndex != 0)
						timerSprite.setFrame(0, false);
				}
				timerSprite.update();
			}
			charBuffer[0] = (char) ('0' + (timeLeft / 60 % 10));
			charBuffer[1] = ':';
			charBuffer[2] = (char) ('0' + (timeLeft % 60 / 10));
			charBuffer[3] = (char) ('0' + (timeLeft % 60 % 10));
			int timeX = timerX - 4;
			drawGlyphs(img, "0123456789/%:+", charBuffer, 4, timeX, baseY, 8);
		}
		g.setClip(0, 0, width, height);
		timerSprite.paint(timerX, timerY);
		int remainingBlocks = targetHeight - stackCount;
		int numDigits = MathUtil.writeDigits(remainingBlocks, 10, charBuffer, 0);
		img = GMIDlet.images[7];
		int centerX = width / 2;
		drawGlyphs(img, "0123456789/%:+", charBuffer, numDigits, centerX, baseY, 1);
		computeScore();
		numDigits = MathUtil.writeDigits(score, 10, charBuffer, 0);
		img = GMIDlet.images[6];
		int scoreX = 2;
		if (GMIDlet.keyTable[11] == GMIDlet.keyTable[0])
			scoreX = 2 + GMIDlet.images[2].getWidth();
		drawGlyphs(img, "0123456789/%:+", charBuffer, numDigits, scoreX, baseY, 4);
		if (bonusTimer > 0) {
			bonusTimer--;
			img = GMIDlet.images[6];
			int drawX = width;
			int drawY = height - hudHeight - img.getHeight();
			charBuffer[0] = '+';
			int length = 1;
			if (bonusSeconds >= 10) {
				charBuffer[1] = (char) ('0' + bonusSeconds / 10);
				++length;
			}
			charBuffer[length++] = (char) ('0' + bonusSeconds % 10);
			drawGlyphs(img, "0123456789/%:+", charBuffer, length, drawX, drawY, 8);
		}
		super.drawBackground();
	}

	/**
	 * Shows a "+N" seconds popup for ten frames.
	 */
	private void showBonus(int value) {
		bonusSeconds = value / 1000;
		bonusTimer = 10;
	}
}
